/*
 * Builds menu rows from parallel icon and label arrays, with the icon at position 1 swapped for
 * the like icon when enabled.
 */
package de.dalnolio.smaccloud.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Helper;

public class MenuAdapter extends BaseAdapter {
    /**
     * Activity for this adapter.
     */
    Activity activity;
    /**
     * Array of icon ids.
     */
    int[] iconIds;
    /**
     * Array of names.
     */
    String[] labels;
    
    /**
     * When true, position 1 shows the like icon instead of its own icon.
     */
    boolean likeIconEnabled;
    /**
     * Class for adapter view holder.
     */
    private class MenuHolder {
        
        ImageView icon;
        TextView label;
        
        public MenuHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.img_menu);
            label = (TextView) view.findViewById(R.id.textmenuName);
        }
    }
    
    /**
     * Constructor to initialize adapter.
     */
    public MenuAdapter(Activity activity, boolean likeIconEnabled, int[] iconIds, String[] labels) {
        this.activity = activity;
        this.likeIconEnabled = likeIconEnabled;
        this.iconIds = iconIds;
        this.labels = labels;
    }
    
    @Override
    public int getCount() {
        // The count comes from iconIds, so labels must be at least as long.
        return iconIds.length;
    }
    
    @Override
    public Object getItem(int position) {
        // Items are positions; the caller maps them to actions.
        return position;
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuHolder holder;
        
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.menu_item_single, parent, false);
            holder = new MenuHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (MenuHolder) convertView.getTag();
        }
        // The default typeface is reapplied on each bind, whether the row is new or recycled.
        holder.label.setTypeface(Helper.defaultTypeface);
        
        // E.g. with likeIconEnabled true, row 1 shows ic_like and rows 0, 2, 3 use their own
        // iconIds entries.
        if (position == 1) {
            if (likeIconEnabled) {
                holder.icon.setImageResource(R.drawable.ic_like);
            } else {
                holder.icon.setImageResource(iconIds[position]);
            }
        } else {
            holder.icon.setImageResource(iconIds[position]);
        }
        holder.label.setText(labels[position]);
        return convertView;
    }
}

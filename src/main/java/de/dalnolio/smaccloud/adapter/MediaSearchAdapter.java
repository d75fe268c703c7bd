/*
 * Shows media search results as rows with a thumbnail, a name and a download status icon. Rows in
 * MediaSearchActivity.selectedIds are highlighted. updateSearch replaces the candidate list and
 * runs the filter, which keeps media whose name contains the query, ignoring case. Publishing a
 * result swaps in the shown list and rebuilds matchedMedia. The list given to the constructor is
 * only a candidate source; nothing is shown until a filter pass publishes.
 */
package de.dalnolio.smaccloud.adapter;

import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.activity.MediaSearchActivity;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.model.Media;
import de.dalnolio.smaccloud.widgets.SquareImageView;

import java.util.ArrayList;
import java.util.List;

public class MediaSearchAdapter extends BaseAdapter implements Filterable {
    Activity activity;
    /**
     * Data to be shown.
     */
    private ArrayList<Media> data;
    /**
     * Data for suggestions.
     */
    private ArrayList<Media> typeAheadData;
    LayoutInflater inflater;
    
    /**
     * Rebuilt on the main thread when a filter pass publishes, with the same items as its result.
     */
    public ArrayList<Media> matchedMedia;
    /**
     * Class for adapter view holder.
     */
    private class MediaHolder {
        SquareImageView icon;
        ImageView downloadStatus;
        TextView name;
        LinearLayout parentLayout1;
        LinearLayout parentLayout;
        
        public MediaHolder(View view) {
            icon = (SquareImageView) view.findViewById(R.id.imageIcon);
            downloadStatus = (ImageView) view.findViewById(R.id.imageDownloadStatus);
            name = (TextView) view.findViewById(R.id.txt_media_name);
            parentLayout1 = (LinearLayout) view.findViewById(R.id.parentLayout1);
            parentLayout = (LinearLayout) view.findViewById(R.id.parentLayout);
        }
    }
    
    /**
     * Constructor to initialize adapter.
     */
    public MediaSearchAdapter(Activity activity, ArrayList<Media> data) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        // Starts empty, so getCount is 0 until the first filter publishes.
        this.data = new ArrayList<>();
        matchedMedia = new ArrayList<>();
        this.typeAheadData = new ArrayList<>();
        // Copied, so later changes to the caller's list do not reach filtering.
        typeAheadData.addAll(data);
    }
    
    @Override
    public int getCount() {
        return data.size();
    }
    
    @Override
    public Object getItem(int position) {
        return data.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MediaHolder holder;
        
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_result_list_single, parent, false);
            holder = new MediaHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (MediaHolder) convertView.getTag();
        }
        final Media m = (Media) getItem(position);
        // Selected rows get padding and a light grey background; the else branch resets both for
        // recycled rows.
        if (MediaSearchActivity.selectedIds.contains(m.id)) {
            holder.parentLayout1.setPadding(5, 5, 5, 5);
            holder.parentLayout.setBackgroundColor(activity.getResources().getColor(R.color.light_grey1));
        }
        else {
            holder.parentLayout1.setPadding(0, 0, 0, 0);
            holder.parentLayout.setBackgroundColor(Color.TRANSPARENT);
        }
        // Only isDownloaded == 1 counts as downloaded; the tablet flag picks the 24 or 18 sized
        // icon.
        if (m.isDownloaded == 1) {
            if (activity.getResources().getBoolean(R.bool.isTablet)) {
                holder.downloadStatus.setImageResource(R.drawable.ic_download_complete_24_svg);
            }
            else {
                holder.downloadStatus.setImageResource(R.drawable.ic_download_complete_18_svg);
            }
        }
        else {
            if (activity.getResources().getBoolean(R.bool.isTablet)) {
                holder.downloadStatus.setImageResource(R.drawable.ic_download_24_svg);
            }
            else {
                holder.downloadStatus.setImageResource(R.drawable.ic_download_18_svg);
            }
        }
        holder.name.setText(m.name);
        boolean isTablet = activity.getResources().getBoolean(R.bool.isTablet);
        // Same icon sizing as announcement rows, e.g. a 1080-wide landscape phone gives 1080/5 =
        // 216 pixels wide.
        switch (activity.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                if (isTablet)
                    holder.icon.setLayoutParams(new FrameLayout.LayoutParams(Helper.getScreenWidth(activity) / 8,
                            Helper.getScreenHeight(activity) / 12));
                else
                    holder.icon.setLayoutParams(new FrameLayout.LayoutParams(Helper.getScreenWidth(activity) / 6,
                            Helper.getScreenHeight(activity) / 6));
                break;
            default:
                if (isTablet)
                    holder.icon.setLayoutParams(new FrameLayout.LayoutParams(Helper.getScreenWidth(activity) / 11,
                            Helper.getScreenHeight(activity) / 14));
                else
                    holder.icon.setLayoutParams(new FrameLayout.LayoutParams(Helper.getScreenWidth(activity) / 5,
                            Helper.getScreenHeight(activity) / 6));
                break;
        }
        
        // Loads a 10% thumbnail first and decodes at most 100×100, center-cropped, with the
        // mime-type icon as placeholder and error image.
        Glide.with(activity).load(Uri.parse(m.thumbnailUrl)).thumbnail(0.1f).apply(new RequestOptions().override(100, 100).dontAnimate().placeholder(Helper.getIconForMimeType(m.mimeType))
                .error(Helper.getIconForMimeType(m.mimeType)).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL))
                .into(holder.icon);
        holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        
        Helper.applyThemeToViews(holder.parentLayout);
        return convertView;
    }
    
    public void updateSearch(ArrayList<Media> mediaList, String filter) {
        // A new list, so a filter pass still running keeps iterating the one it started with.
        typeAheadData = new ArrayList<>(mediaList);
        
        // Filtering runs asynchronously, so this notify redraws the old results; the new ones
        // arrive through publishResults.
        getFilter().filter(filter);
        notifyDataSetChanged();
    }
    
    @Override
    public Filter getFilter() {
        // A new Filter is built on each call, so separate calls do not share a filter queue.
        return new Filter() {
            
            @Override
            protected void publishResults(CharSequence charSequence, Filter.FilterResults results) {
                // Null values clear the shown list; otherwise the result list itself becomes the
                // shown data.
                if (results.values != null) {
                    data = (ArrayList<Media>) results.values;
                }
                else {
                    data.clear();
                }
                matchedMedia = new ArrayList<>(data);
                notifyDataSetChanged();
            }
            
            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                Filter.FilterResults results = new Filter.FilterResults();
                List<Media> matches = new ArrayList<Media>();
                
                for (Media m : typeAheadData) {
                    if (m.name.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        matches.add(m);
                    }
                }
                results.values = matches;
                results.count = matches.size();
                return results;
            }
        };
    }
}

/*
 * Lists languages as a flag and a name, from two parallel resource arrays matched by index, and
 * checkmarks the one stored in PreferenceHelper. Position 0 is treated as English ("en") and
 * position 1 as German ("de").
 */
package de.dalnolio.smaccloud.adapter;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;

public class LanguageAdapter extends BaseAdapter {
    private Activity activity;
    
    /**
     * Drawable ids read from the flag array; langNames must have at least as many entries.
     */
    private int[] resIds;
    private String[] langNames;
    /**
     * Class for adapter view holder.
     */
    private class LanguageHolder {
        private ImageView flagImage;
        private ImageView selectedMark;
        private TextView languageName;
        LinearLayout parentLayout;
        View disableView;
        
        private LanguageHolder(View view) {
            this.flagImage = (ImageView) view.findViewById(R.id.imgFlag);
            this.languageName = (TextView) view.findViewById(R.id.textLanguageName);
            this.selectedMark = (ImageView) view.findViewById(R.id.imgSelected);
            parentLayout = (LinearLayout) view.findViewById(R.id.linear_parent);
            // The checkmark is tinted with the theme colour once, when the row is created.
            selectedMark.setColorFilter(Color.parseColor(PreferenceHelper.getThemeColor(activity)));
            disableView = view.findViewById(R.id.layoutDisableView);
            Helper.applyThemeToViews(parentLayout);
        }
    }
    
    /**
     * Constructor to initialize adapter.
     */
    public LanguageAdapter(Activity activity) {
        this.activity = activity;
        resIds = activity.getResources().getIntArray(R.array.arr_flag_res_ids);
        langNames = activity.getResources().getStringArray(R.array.arr_lang_names);
        // A TypedArray resolves each entry to a drawable resource id, with 0 where none resolves;
        // it must be recycled after use.
        TypedArray arr = activity.getResources().obtainTypedArray(R.array.arr_flag_res_ids);
        int length = arr.length();
        resIds = new int[length];
        for (int i = 0; i < length; ++i)
            resIds[i] = arr.getResourceId(i, 0);
        arr.recycle();
    }
    
    @Override
    public int getCount() {
        // The count comes from the flag array alone.
        return resIds.length;
    }
    
    @Override
    public Object getItem(int position) {
        // Items are just positions; callers map a position to a language themselves.
        return position;
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LanguageHolder holder;
        
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.language_item_single, parent, false);
            holder = new LanguageHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (LanguageHolder) convertView.getTag();
        }
        holder.flagImage.setImageResource(resIds[position]);
        holder.languageName.setText(langNames[position]);
        // An empty stored language counts as English: row 0 is checked and "en" is saved. With
        // "de" stored, only row 1 is checked, and with any other value no row is.
        if ((PreferenceHelper.getLanguage(activity).equals("") || PreferenceHelper.getLanguage(activity).equals("en")) && position == 0){
            if (PreferenceHelper.getLanguage(activity).equals("")) {
                PreferenceHelper.setLanguage(activity, "en");
            }
            holder.selectedMark.setVisibility(View.VISIBLE);
        }
        else if (PreferenceHelper.getLanguage(activity).equals("de") && position == 1) {
            if (PreferenceHelper.getLanguage(activity).equals("")) {
                PreferenceHelper.setLanguage(activity, "de");
            }
            holder.selectedMark.setVisibility(View.VISIBLE);
        }
        else {
            // Explicit hiding is needed because recycled rows may still show an earlier checkmark.
            holder.selectedMark.setVisibility(View.GONE);
        }
        return convertView;
    }
}

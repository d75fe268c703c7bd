package de.dalnolio.smaccloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Helper;

import java.util.ArrayList;

/**
 * Shows one country name per row. The selected icon is not changed here.
 */
public class CountryListAdapter extends RecyclerView.Adapter<CountryListAdapter.CountryViewHolder> {

    Context context;
    ArrayList<String> arraylistLocal;
    /**
     * These fields keep only the holder and view created last.
     */
    CountryViewHolder viewHolder;
    TextView textView;
    View itemView;

    // RecyclerView class that requires an adapter and its view holder
    // Adapter just responsible to create and add to final item layout the data from java and xml.
    public CountryListAdapter(Context context, ArrayList<String> arraylist) {
        // The list is kept by reference, so the caller must notify the adapter after changing it.
        arraylistLocal = arraylist;
        this.context = context;
    }

    // how many item you want in your list
    @Override
    public int getItemCount() {
        return arraylistLocal.size();
    }

    /**
     * configure view with data
     */
    @Override
    public void onBindViewHolder(CountryViewHolder holder, int position) {
        String currentItem = arraylistLocal.get(position);
        holder.countryName.setText(currentItem);
    }

    /**
     * this will inflate the layout with our view
     */
    @Override
    public CountryListAdapter.CountryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        itemView = LayoutInflater.from(context).inflate(R.layout.activiti_country_list_item, viewGroup, false);
        viewHolder = new CountryViewHolder(itemView);
        return viewHolder;
    }

    /**
     * this class holding tha particular view and returning to onCreateViewHolder()
     */
    public static class CountryViewHolder extends RecyclerView.ViewHolder {
        public TextView countryName;
        public ImageView selectedIcon;
        public LinearLayout parentLayout;

        public CountryViewHolder(View itemView) {
            super(itemView);

            countryName = (TextView) itemView.findViewById(R.id.country_list_item);
            selectedIcon = (ImageView) itemView.findViewById(R.id.imgSelected);

            parentLayout = (LinearLayout) itemView.findViewById(R.id.parentLayout);
            // The theme is applied once when the holder is created.
            Helper.applyThemeToViews(parentLayout);
        }
    }
}

/*
 * Fills a list with terms entries, one row per TitleDescription showing its title and description.
 * Rows are reused through a holder stored in the view tag, so theming runs only when a row is
 * first inflated.
 */
package de.dalnolio.smaccloud.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.TitleDescription;

import java.util.List;

public class TermsConditionListAdapter extends ArrayAdapter<TitleDescription> {
	 
	/**
	 * Used to get the inflater service and the theme colour.
	 */
	Context context;
 
	public TermsConditionListAdapter(Context context, int resourceId,
			List<TitleDescription> items) {
		super(context, resourceId, items);
		this.context = context;
	}
 
	/*private view holder class*/
	private class TermsViewHolder {
		TextView titleView;
		TextView descriptionView;
		LinearLayout parentLayout;
	}
 
	/**
	 * Recycled rows keep the theming and title colour they got at inflation; only the two texts
	 * are rebound. The row is inflated with a null parent, so the root's layout params from the
	 * XML are not applied.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		TermsViewHolder holder = null;
		TitleDescription rowItem = getItem(position);
 
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.activity_termslist, null);
			holder = new TermsViewHolder();
			holder.titleView = (TextView) convertView
					.findViewById(R.id.txt_terms_title);
			holder.descriptionView = (TextView) convertView
					.findViewById(R.id.txt_terms_description);
			holder.parentLayout = convertView.findViewById(R.id.parentLayout);
			convertView.setTag(holder);
			Helper.applyThemeToViews(holder.parentLayout);
			holder.titleView.setTextColor(Color.parseColor(PreferenceHelper.getThemeColor(context)));

		} else
			holder = (TermsViewHolder) convertView.getTag();

		holder.titleView.setText(rowItem.getTitle());
		holder.descriptionView.setText(rowItem.getDesc());
 
		return convertView;
	}
}

/*
 * Shows the stored recent and most-visited items as two grids, with a segmented control that
 * switches which grid is visible. initializeComponents finds the views, sets the grid columns,
 * loads both lists from DataHelper, attaches adapters and then calls refresh. It also registers a
 * listener that lets FCMMessagingService trigger refresh. onResume reloads both lists into the
 * same list objects, marks the drawer item and refreshes again, while bindEvents routes both radio
 * buttons through one listener.
 */
package de.dalnolio.smaccloud.fragment;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.activity.DashboardActivity;
import de.dalnolio.smaccloud.adapter.MostVisitedItemRecyclerAdapter;
import de.dalnolio.smaccloud.adapter.RecentItemRecyclerAdapter;
import de.dalnolio.smaccloud.base.BaseFragment;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.RecentItem;
import de.dalnolio.smaccloud.service.FCMMessagingService;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.text.ParseException;
import java.util.ArrayList;

public class RecentActivitiesFragment extends BaseFragment {

    SegmentedGroup segmentGroup;
    RadioButton recentRadio, mostVisitedRadio;
    RecyclerView recentRecycler, mostVisitedRecycler;
    /**
     * Created once in initializeComponents and reused: onResume clears and refills these same
     * lists.
     */
    ArrayList<RecentItem> recentItems, mostVisitedItems;
    RecentItemRecyclerAdapter recentAdapter;
    MostVisitedItemRecyclerAdapter mostVisitedAdapter;
    private LinearLayout parentLayout;

    @Override
    protected void initializeComponents() {

        //initializing variables
        parentLayout = getActivity().findViewById(R.id.parentLayout);
        segmentGroup = (SegmentedGroup) getActivity().findViewById(R.id.segmentTab);
        recentRadio = (RadioButton) getActivity().findViewById(R.id.rdoRecent);
        mostVisitedRadio = (RadioButton) getActivity().findViewById(R.id.rdoMostVisited);
        recentRecycler = (RecyclerView) getActivity().findViewById(R.id.recyclerRecent);
        recentRecycler.setHasFixedSize(true);
        mostVisitedRecycler = (RecyclerView) getActivity().findViewById(R.id.recyclerMostVisited);
        mostVisitedRecycler.setHasFixedSize(true);

        // The layout managers are set before any adapter is attached.
        applyGridLayout(getResources().getConfiguration().orientation);

        recentItems = new ArrayList<>();
        mostVisitedItems = new ArrayList<>();

        try {
            DataHelper.getRecentItems(context, recentItems);
            if (recentRecycler != null && recentItems != null) {
                recentAdapter = new RecentItemRecyclerAdapter(getActivity(), recentItems);
                recentRecycler.setAdapter(recentAdapter);
            }

            DataHelper.getMostVisitedItems(context, mostVisitedItems);
            if (mostVisitedRecycler != null && mostVisitedItems != null) {
                mostVisitedAdapter = new MostVisitedItemRecyclerAdapter(getActivity(), mostVisitedItems);
                mostVisitedRecycler.setAdapter(mostVisitedAdapter);
            }
        } catch (ParseException e) {
            Helper.logException(e);
        }

        // A load that threw above leaves its list without an adapter, which refresh skips.
        refresh();

        // The same listener object is stored both in the service's static field and in this
        // fragment's refreshListener. A later instance's registration replaces an earlier one in
        // the service field.
        FCMMessagingService.refreshListener = refreshListener = new FCMMessagingService.RefreshListener() {

            @Override
            public void onRefresh() {
                refresh();
            }
        };
    }

    @Override
    protected void bindEvents() {


        // Toggling fires the callback on both buttons. The isChecked test ignores the one being
        // unchecked, so each switch updates the title and visibility only once.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (compoundButton.isChecked()) {
                    switch (compoundButton.getId()) {
                        case R.id.rdoRecent:
                            if (activity.getSupportActionBar() != null)
                                activity.getSupportActionBar().setTitle(R.string.label_recent);
                            recentRecycler.setVisibility(View.VISIBLE);
                            mostVisitedRecycler.setVisibility(View.GONE);
                            break;
                        case R.id.rdoMostVisited:
                            if (activity.getSupportActionBar() != null)
                                activity.getSupportActionBar().setTitle(R.string.label_most_visited);
                            mostVisitedRecycler.setVisibility(View.VISIBLE);
                            recentRecycler.setVisibility(View.GONE);
                            break;
                    }
                }
            }
        };

        recentRadio.setOnCheckedChangeListener(onCheckedChangeListener);
        mostVisitedRadio.setOnCheckedChangeListener(onCheckedChangeListener);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recent_activities, container, false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The home button is consumed here with no action.
            case android.R.id.home:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (activity.getSupportActionBar() != null)
                activity.getSupportActionBar().setTitle(R.string.label_recent);

            // The drawer item is only marked checked when hosted by DashboardActivity.
            if (activity instanceof DashboardActivity) {
                DashboardActivity dashboardActivity = (DashboardActivity) activity;
                MenuItem recentActivityMenuItem = dashboardActivity.navigationView.getMenu().findItem(R.id.menuActivities);
                recentActivityMenuItem.setCheckable(true).setChecked(true);
            }

            // A ParseException in either load is caught below, so refresh still runs. An adapter
            // missing because the first load failed is skipped.
            recentItems.clear();
            DataHelper.getRecentItems(context, recentItems);
            if (recentAdapter != null && recentItems != null)
                recentAdapter.addMoreData(recentItems);

            mostVisitedItems.clear();
            DataHelper.getMostVisitedItems(context, mostVisitedItems);
            if (mostVisitedAdapter != null && mostVisitedItems != null)
                mostVisitedAdapter.addMoreData(mostVisitedItems);
        } catch (ParseException e) {
            Helper.logException(e);
        }

        refresh();
    }

    /**
     * Requires initializeComponents to have run, since every view used here is looked up there.
     * Color.parseColor throws IllegalArgumentException if the stored theme color cannot be parsed.
     */
    public void refresh() {
        activity.applyThemeColors();
        segmentGroup.setTintColor(Color.parseColor(PreferenceHelper.getThemeColor(context)));
        Helper.applyThemeToViews(parentLayout);
        if (recentRecycler.getAdapter() != null)
            recentRecycler.getAdapter().notifyDataSetChanged();
        if (mostVisitedRecycler.getAdapter() != null)
            mostVisitedRecycler.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyGridLayout(newConfig.orientation);
    }

    /**
     * Both grids always get the same column count: 4 in portrait and 5 in landscape on tablets,
     * and 2 on phones.
     */
    public void applyGridLayout(int orientation) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (Helper.isTablet(activity)) {
                recentRecycler.setLayoutManager(new GridLayoutManager(context, 4));
                mostVisitedRecycler.setLayoutManager(new GridLayoutManager(context, 4));
            } else {
                recentRecycler.setLayoutManager(new GridLayoutManager(context, 2));
                mostVisitedRecycler.setLayoutManager(new GridLayoutManager(context, 2));
            }
        } else {
            if (Helper.isTablet(activity)) {
                recentRecycler.setLayoutManager(new GridLayoutManager(context, 5));
                mostVisitedRecycler.setLayoutManager(new GridLayoutManager(context, 5));
            } else {
                recentRecycler.setLayoutManager(new GridLayoutManager(context, 2));
                mostVisitedRecycler.setLayoutManager(new GridLayoutManager(context, 2));
            }
        }
    }
}

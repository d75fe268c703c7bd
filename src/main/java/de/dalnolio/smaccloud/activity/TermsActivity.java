/*
 * Shows the terms and conditions as a list. onCreate pairs eight title strings with eight
 * description strings into TitleDescription items and hands them to TermsConditionListAdapter with
 * the row layout activity_termslist. Theming works as in StorageActivity: applyTheme styles the
 * toolbar at creation, on resume and when the messaging service's refresh listener fires, and the
 * toolbar's Home item acts as Back.
 */
package de.dalnolio.smaccloud.activity;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.adapter.TermsConditionListAdapter;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.model.TitleDescription;
import de.dalnolio.smaccloud.service.FCMMessagingService;

import java.util.ArrayList;
import java.util.List;

public class TermsActivity extends Activity {

    ListView termsListView;
    /**
     * Built once in onCreate and passed to the adapter; it holds one item per title.
     */
    List<TitleDescription> termsItems;

    /**
     * Styles the toolbar only. Unlike StorageActivity, it does not call Helper.applyThemeToViews on the
     * page body.
     */
    public void applyTheme() {

        initToolbar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.label_terms));
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(PreferenceHelper.getThemeColor(context))));

            Drawable backIcon = getResources().getDrawable(R.drawable.ic_back_material_vector);
            backIcon.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(backIcon);
             toolbar.setTitleTextColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        // Titles and descriptions are matched by index, so the two arrays must keep the same
        // length and order. The loop runs over title.length, so a shorter description array would
        // throw ArrayIndexOutOfBoundsException.
        String[] title = {getString(R.string.title1), getString(R.string.title2), getString(R.string.title3), getString(R.string.title4),

                getString(R.string.title5), getString(R.string.title6), getString(R.string.title7), getString(R.string.title8)};

        String[] description = {getString(R.string.description1), getString(R.string.description2), getString(R.string.description3),

                getString(R.string.description4), getString(R.string.description5), getString(R.string.description6),

                getString(R.string.description7), getString(R.string.description8)};

        termsItems = new ArrayList<>();

        for (int i = 0; i < title.length; i++) {
            TitleDescription td = new TitleDescription(title[i], description[i]);
            termsItems.add(td);
        }

        // setContentView above must run first, or this lookup returns null.
        termsListView = (ListView) findViewById(R.id.termsAndConditionListView);

        TermsConditionListAdapter adapt = new TermsConditionListAdapter(this, R.layout.activity_termslist, termsItems);

        termsListView.setAdapter(adapt);

        applyTheme();

        // Registered only after the list and toolbar are set up, replacing any listener another
        // screen had set.
        FCMMessagingService.refreshListener = refreshListener = new FCMMessagingService.RefreshListener() {
            @Override
            public void onRefresh() {
                applyTheme();
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The Up arrow behaves as Back and returns true so the event is consumed.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-themes the toolbar on every return so preference changes show.
        applyTheme();
    }
}

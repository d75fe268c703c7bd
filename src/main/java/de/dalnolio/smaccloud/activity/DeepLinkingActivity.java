/*
 * Opens a received link inside the app. When the device is online and the launching intent carries
 * data, it shows the themed toolbar and hosts DeepLinkingChannelListFragment with the link's full
 * URI string; otherwise it closes at once. Back navigation first unwinds the fragment back stack.
 * After that it hands over to the dashboard or the splash screen, depending on the login state,
 * and finishes itself.
 */
package de.dalnolio.smaccloud.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.fragment.DeepLinkingChannelListFragment;
import de.dalnolio.smaccloud.helper.PreferenceHelper;

public class DeepLinkingActivity extends Activity {

	public void setupToolbar() {
		initToolbar();
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(R.string.app_name);
			// Theme and accent colours come from PreferenceHelper as strings, so they must be in a
			// form Color.parseColor accepts, such as "#RRGGBB".
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(PreferenceHelper.getThemeColor(context))));
			// Back arrow tinted with the accent colour; getDrawable(int) needs Lollipop
			Drawable backIcon;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				backIcon = getResources().getDrawable(R.drawable.ic_back_material_vector);
			} else {
				backIcon = getDrawable(R.drawable.ic_back_material_vector);
			}
			if (backIcon != null) {
				backIcon.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)), PorterDuff.Mode.SRC_ATOP);
				getSupportActionBar().setHomeAsUpIndicator(backIcon);
			}
			toolbar.setTitleTextColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!Helper.isNetworkAvailable(this)){
			Helper.showMessage(context, getString(R.string.msg_please_check_your_connection));
			finish();
		}
		else{
			// A launch without a URI has nothing to show, so the activity closes before any layout
			// is set.
			if(getIntent() == null || getIntent().getData() == null){
				finish();
			}
			else{
				setContentView(R.layout.activity_deep_linking);
				setupToolbar();
				Fragment deepLinkingFragment = new DeepLinkingChannelListFragment();
				Bundle bundle = new Bundle();
				// The whole URI is handed to the fragment as a string under the key "receivedURL".
				bundle.putString("receivedURL",getIntent().getData().toString());
				deepLinkingFragment.setArguments(bundle);
				addFragment(R.id.layoutDeepLinkingFragmentContainer,deepLinkingFragment,false);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
		case android.R.id.home:
			// The toolbar arrow takes the same route as the hardware back key.
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// With no fragments stacked, the matching entry screen is started and this one is
		// finished.
		if(fragmentManager.getBackStackEntryCount() > 0)
			super.onBackPressed();
		else{
			if (PreferenceHelper.isUserLoggedIn(context)) {
				Intent dashboardIntent = new Intent(this, DashboardActivity.class);
				startActivity(dashboardIntent);
			} else {
				Intent splash = new Intent(this, SplashActivity.class);
				startActivity(splash);
			}
			finish();
		}
	}
}

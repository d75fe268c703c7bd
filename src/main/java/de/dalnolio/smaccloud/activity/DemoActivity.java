/*
 * Landing screen for users who are not signed in, offering login, sign-up, pricing and help pages
 * and a switch between English and German. onCreate binds the views and routes every click through
 * onClick. applyLanguage fixes the stored language, sets the locale and flag, and reloads every
 * visible string. It reruns on configuration changes and, through recreate(), after a choice in
 * the language popup. Once the user is logged in, onResume closes the screen.
 */
package de.dalnolio.smaccloud.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.adapter.LanguageAdapter;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;

import app.view.EasyDialog;

public class DemoActivity extends Activity implements View.OnClickListener {

	Button loginButton, signUpButton;
	TextView titleText, smacLinkText;
	PreferenceHelper settingsHelper;
	/**
	 * Kept in a field so the list's item listener can dismiss the popup it sits in; each
	 * showLanguageDialog call replaces it.
	 */
	public EasyDialog languageDialog;
	ImageView infoImage;
	private ImageView languageChange;
	MenuInflater menuInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demo);

		settingsHelper = new PreferenceHelper(this);
		Helper.setupActivity(this);

		infoImage = (ImageView) findViewById(R.id.img_info);
		titleText = (TextView) findViewById(R.id.demo_title);
		smacLinkText = (TextView) findViewById(R.id.txt_smac_link);
		languageChange = (ImageView) findViewById(R.id.language_english);
		loginButton = (Button) findViewById(R.id.btn_login);
		signUpButton = (Button) findViewById(R.id.btn_sign_up);


		infoImage.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		signUpButton.setOnClickListener(this);
		languageChange.setOnClickListener(this);
		smacLinkText.setOnClickListener(this);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(getString(R.string.app_name));
			getSupportActionBar().setHomeButtonEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
		}

		// Must run after the views are bound, since it writes to the flag, title, buttons and link
		// text.
		applyLanguage();

		// This will change app color scheme
		if (settingsHelper.isCustomTheme()) {
			// Login gets the outlined style and sign-up the filled orange one.
			loginButton.setBackground(getResources().getDrawable(R.drawable.border));
			loginButton.setTextColor(getResources().getColor(R.color.orange));
			signUpButton.setBackground(getResources().getDrawable(R.drawable.orange_border_background));
			signUpButton.setTextColor(getResources().getColor(R.color.white));
		}

		smacLinkText.setTextColor(getResources().getColor(R.color.orange));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_login:
			Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
			startActivity(loginIntent);
			break;

		case R.id.btn_sign_up:
			Intent signUpIntent = new Intent(getApplicationContext(), SignUpActivity.class);
			startActivity(signUpIntent);
			break;

		case R.id.img_info:
			Intent webIntent = new Intent(context, WebViewerActivity.class);
			// The pricing page opens in the in-app viewer, passed as the "webURL" extra, while the
			// site link and the help page go to an external app via ACTION_VIEW.
			webIntent.putExtra("webURL", "https://www.docshare.example/mobile-pricing/");
			startActivity(webIntent);
			break;

		case R.id.language_english:
			showLanguageDialog();
			break;

		case R.id.txt_smac_link:

			Intent webViewIntent = new Intent(Intent.ACTION_VIEW);
			webViewIntent.setData(Uri.parse("https://www.devstudio.example"));
			startActivity(webViewIntent);

		default:
			break;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_activity_information, menu);
		tintInfoIcon(menu);
		return super.onCreateOptionsMenu(menu);
	}

	public void tintInfoIcon(Menu menu) {
		Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_info, null);
		// Wrapping lets DrawableCompat apply the tint on older platform versions too; the inflated
		// menu has to contain action_information for the icon to be set.
		drawable = DrawableCompat.wrap(drawable);
		int color = getResources().getColor(R.color.orange_color);
		DrawableCompat.setTint(drawable, color);
		menu.findItem(R.id.action_information).setIcon(drawable);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.action_information) {

			Intent webViewIntent = new Intent(Intent.ACTION_VIEW);
			webViewIntent.setData(Uri.parse("https://www.docshare.example/help/"));
			startActivity(webViewIntent);
		}

		return super.onOptionsItemSelected(item);
	}

	public void showLanguageDialog() {
		this.languageDialog = new EasyDialog(this);

		LayoutInflater layoutInflater;
		View contentView;

		layoutInflater = getLayoutInflater();
		contentView = layoutInflater.inflate(R.layout.dialog_language_list, null);

		// Popup width is a quarter of the screen on tablets, half on phones
		if (Helper.isTablet(this)) {
			// For example, a 1080-pixel-wide phone gets a 540-pixel popup, and a 1600-pixel tablet
			// a 400-pixel one.
			contentView.setLayoutParams(
					new RelativeLayout.LayoutParams(Helper.getScreenWidth(this) / 4, RelativeLayout.LayoutParams.WRAP_CONTENT));
		} else {
			contentView.setLayoutParams(
					new RelativeLayout.LayoutParams(Helper.getScreenWidth(this) / 2, RelativeLayout.LayoutParams.WRAP_CONTENT));
		}

		ListView list = (ListView) contentView.findViewById(R.id.listLanguage);
		LanguageAdapter adapter = new LanguageAdapter(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Row 0 is English, row 1 German (LanguageAdapter); the screen is built anew in it.
				PreferenceHelper.setLanguage(context, i == 1 ? "de" : "en");
				languageDialog.dismiss();
				recreate();
			}
		});
		languageDialog.setLayout(contentView);
		languageDialog.setGravity(EasyDialog.GRAVITY_BOTTOM);
		languageDialog.setBackgroundColor(getResources().getColor(R.color.white_color));
		// The popup is placed against the flag icon that opened it, and a touch outside closes it.
		languageDialog.setLocationByAttachedView(languageChange);
		languageDialog.setTouchOutsideDismiss(true);
		languageDialog.setMatchParent(false);
		languageDialog.show();
	}

	public void applyLanguage() {

		// Only the stored value "de" selects German, and an empty value or "en" takes the English
		// branch, where an empty value is stored as "en". Any other stored code passes this test
		// but fails the inner one, leaving locale and flag unchanged.
		if (!PreferenceHelper.getLanguage(context).equals("")
				&& !PreferenceHelper.getLanguage(context).equals("en")) {
			if (PreferenceHelper.getLanguage(context).equals("")
					|| PreferenceHelper.getLanguage(context).equals("de")) {

				PreferenceHelper.setLanguage(context, "de");
				Helper.setLocale(context, PreferenceHelper.getLanguage(context));
				languageChange.setImageResource(R.drawable.ic_flag_german);
			}
		} else {

			if (PreferenceHelper.getLanguage(context).equals("")) {
				PreferenceHelper.setLanguage(context, "en");
			}
			Helper.setLocale(context, PreferenceHelper.getLanguage(context));
			languageChange.setImageResource(R.drawable.ic_flag_english);
		}


		// Strings are fetched again after setLocale so the texts switch language without the
		// screen being rebuilt.
		titleText.setText(getResources().getString(R.string.txt_app_intro));
		loginButton.setText(getResources().getString(R.string.login));
		signUpButton.setText(getResources().getString(R.string.txt_create_account));

		// The credit line is joined from three strings, with a space after the first and only the
		// middle one spanned.
		SpannableString poweredByNormalText = new SpannableString(getString(R.string.powered_by_link1) + " ");

		SpannableString linkText = new SpannableString(getString(R.string.powered_by_link2));
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(Color.BLUE);
				ds.setUnderlineText(false);
			}

			@Override
			public void onClick(View widget) {

			}
		};
		linkText.setSpan(clickableSpan, 0, linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		SpannableString poweredByNormalText2 = new SpannableString(getString(R.string.powered_by_link3));

		smacLinkText.setText(TextUtils.concat(poweredByNormalText, linkText, poweredByNormalText2));
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// A configuration change can reset the locale, so the stored language is applied again.
		applyLanguage();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// After a login started from here succeeds, coming back to this screen closes it instead
		// of showing it again.
		if (PreferenceHelper.isUserLoggedIn(context)) {
			finish();
		}
	}
}

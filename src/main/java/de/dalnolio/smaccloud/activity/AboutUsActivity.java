package de.dalnolio.smaccloud.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.base.RequestParams;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.ApiEndpoints;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.service.FCMMessagingService;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class AboutUsActivity extends Activity implements View.OnClickListener {
    /**
     * Keys matched against each Key field of a 101 reply payload. A matching Value replaces the
     * app title, license or plan text, and any other key is skipped.
     */
    public  static String KEY_APP_NAME ="AppName";
    public static  String KEY_LICENSE ="License";
    public static  String KEY_PLAN ="Plan";
    TextView txt_appTitle, txt_releaseNoLabel, txt_releaseNoValue,
            txt_usageLabel, txt_usageValue, txt_licenseLabel, txt_licenseValue,
            txt_planLabel, txt_planValue, txt_appNameYear, txt_copyRight;
    /**
     * The installed values are filled from Helper in the 1001 handler before GetVersionCode
     * starts, and are read by the 5002 handler and onPostExecute. They stay empty until then, so
     * Integer.parseInt on installedVersionCode throws if a 5002 reply comes first, and the catch
     * turns that into the invalid-response message.
     */
    String latestVersionCode = "", installedVersionName = "", installedVersionCode = "";
    ImageView img_logo;
    ProgressBar progressCheckVersion;
    Button btnUpdateApp;
    LinearLayout parentLayout;
    private PreferenceHelper prefManager;

    /**
     * Seeded from the stored associated plan in onCreate and replaced by the 1001 reply.
     * updatePlanInfo turns it into the plan label through Helper.getPlanName.
     */
    private String currentPlanId = "";
    /**
     * Stays false until a 1001 reply carries PlanExpireOrNot, which sets it to the negation of
     * that flag. While it is false, updatePlanInfo falls back to the stored expiry flag.
     */
    private boolean isPlanActive = false;
    @Override
    protected void loadInitialData() {
        super.loadInitialData();
        // When offline, nothing is sent and only the connection message is shown, so the spinner
        // and button keep their layout state.
        if (Helper.isNetworkAvailable(context)) {
            try {
                progressCheckVersion.setVisibility(View.VISIBLE);
                btnUpdateApp.setVisibility(View.GONE);
                // showLoader is cleared so this request runs without the shared loader.
                // onServerResponse and onPause set it back to true.
                Helper.showLoader = false;
                // Code 1001 routes the reply to the plan branch of onServerResponse, which then
                // chains the version check.
                sendRequest(1001, ApiEndpoints.SUBSCRIPTION_PLAN_URL, "GET_SUBSCRIPTION_PLAN_DETAIL",
                        RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(context)),
                        RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))));
            } catch (Exception e) {
                Helper.logException(e);
            }
        } else {
            showMessage(getString(R.string.msg_please_check_your_connection));
        }
    }
    /**
     * Both colors come from stored preference strings passed to Color.parseColor, which throws
     * IllegalArgumentException on a value it cannot parse. onCreate, onResume and the push refresh
     * listener all call this, so every call re-reads the stored colors and runs initToolbar before
     * the action bar is read.
     */
    public void applyThemeColors() {
        initToolbar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.label_about_us));
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(PreferenceHelper.getThemeColor(context))));
            // SRC_ATOP keeps the arrow's shape and paints its visible pixels in the accent color.
            Drawable icon = getResources().getDrawable(R.drawable.ic_back_material_vector);
            icon.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(icon);
            toolbar.setTitleTextColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
        }
        txt_appTitle.setTextColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
        btnUpdateApp.setTextColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
        txt_copyRight.setTextColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
        Helper.applyThemeToViews(parentLayout);
    }

    /**
     * The color is reset to black first because the expired branch paints it red; without the
     * reset, a later call that finds a paid plan would keep the red text. For example, plan
     * "basic" with isPlanActive false and the stored expired flag true gives the Expired label in
     * red. Plan "free_basic" contains "free" (a case-sensitive match) and gives Free whatever the
     * flags say.
     */
    public void updatePlanInfo() {
        if (txt_licenseValue != null && txt_planValue != null) {
            txt_licenseValue.setTextColor(Color.BLACK);
            if (PreferenceHelper.hasPlan(context) && !PreferenceHelper.getAssociatedPlan(context).contains("free")) {
                if (isPlanActive) {
                    txt_licenseValue.setText(R.string.label_paid);
                } else if (PreferenceHelper.isPlanExpired(context)) {
                    txt_licenseValue.setText(R.string.label_expired);
                    txt_licenseValue.setTextColor(Color.RED);
                } else {
                    txt_licenseValue.setText(R.string.label_paid);
                }
            } else {
                txt_licenseValue.setText(R.string.label_free);
            }
            // This runs in every branch, so the plan label follows currentPlanId even when the
            // license label shows Free.
            txt_planValue.setText(Helper.getPlanName(context, currentPlanId));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);
        prefManager = new PreferenceHelper(context);
        Helper.setupActivity(this);
        parentLayout = findViewById(R.id.parentLayout);
        txt_appTitle = findViewById(R.id.txt_app_title);
        img_logo = findViewById(R.id.img_aboutUs_logo);
        txt_releaseNoLabel = findViewById(R.id.txt_release_no);
        txt_releaseNoValue = findViewById(R.id.txt_release_no_value);
        txt_usageLabel = findViewById(R.id.txt_usage);
        txt_usageValue = findViewById(R.id.txt_usage_value);
        txt_licenseLabel = findViewById(R.id.txt_licence);
        txt_licenseValue = findViewById(R.id.txt_licence_value);
        txt_planLabel = findViewById(R.id.txt_plan);
        txt_planValue = findViewById(R.id.txt_plan_value);
        txt_appNameYear = findViewById(R.id.txt_app_name_year);
        txt_copyRight = findViewById(R.id.txt_copyRights);
        progressCheckVersion = findViewById(R.id.progressCheckVersion);
        btnUpdateApp = findViewById(R.id.btnUpdateApp);
        btnUpdateApp.setOnClickListener(this);



        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        final String yrs = getString(R.string.copyright, currentYear);
        SpannableString first = new SpannableString(yrs + " ");
        SpannableString second = new SpannableString(getString(R.string.copyright1));

        // The span's onClick is empty, so it only styles the middle part; taps on the view are
        // handled by the listener set below.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(false);
            }
        };
        second.setSpan(clickableSpan, 0, second.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString third = new SpannableString(getString(R.string.copyright2));

        txt_copyRight.setText(TextUtils.concat(first, second, third));
        txt_copyRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fixed web page opens through ACTION_VIEW only when a network is available;
                // otherwise the connection message is shown.
                if (Helper.isNetworkAvailable(context)) {
                    Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/"));
                    startActivity(openURL);
                } else {
                    showMessage(getString(R.string.msg_please_check_your_connection));
                }
            }
        });
        txt_releaseNoValue.setText("08.04.02");
        // Org types starting with "Pri" get the private label. Every other value, including an
        // empty one, gets the commercial label.
        if (PreferenceHelper.getOrgType(context).startsWith("Pri"))
            txt_usageValue.setText(getString(R.string.private_org));
        else txt_usageValue.setText(getString(R.string.label_commercial_org));

        currentPlanId = PreferenceHelper.getAssociatedPlan(context);

        updatePlanInfo();
        applyThemeColors();
        // The listener is stored both in FCMMessagingService's static field and in the inherited
        // refreshListener field. A push-triggered refresh re-applies the theme colors on this
        // screen.
        FCMMessagingService.refreshListener = refreshListener = new FCMMessagingService.RefreshListener() {
            @Override
            public void onRefresh() {
                applyThemeColors();
            }
        };
        String url = PreferenceHelper.getLogoUrl(context);
        // An empty stored logo URL falls back to the bundled logo. Otherwise Glide loads the URL
        // as a bitmap with DiskCacheStrategy.ALL, which caches both the fetched data and the
        // decoded result on disk.
        if (url.isEmpty()) {
            img_logo.setImageResource(R.drawable.ic_logo);
        } else {
            Glide.with(context)
                    .asBitmap()
                    .load(url)
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(img_logo);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow behaves like the system back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This restores the loader flag cleared in loadInitialData, so the flag is not left false
        // if the screen is left before a reply arrives.
        Helper.showLoader = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Colors are re-applied on each resume, picking up any theme stored while the screen was
        // in the background.
        applyThemeColors();
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnUpdateApp) {
            // Opens the store listing for this app's own package name.
            Helper.openPlayStore(context, getPackageName());
        }
    }


    @Override
    protected void onServerResponse(int requestCode, boolean status, String response) {
        super.onServerResponse(requestCode, status, response);
        // Every reply turns the shared loader flag back on, whatever the request code.
        Helper.showLoader = true;
        // A positive Status is an error code that DataHelper translates for the current language.
        // Zero or a missing Status (optInt gives 0) means success.
        if (requestCode == 101) {
            if (status) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int errorCode = jsonObject.optInt("Status");
                    if (errorCode > 0) {
                        String message = DataHelper.getErrorMessage(context, String.valueOf(errorCode), Helper.languageCode);
                        showMessage(message);
                    } else {
                        // Payload is a list of key/value labels for this screen
                        JSONArray jArray = jsonObject.getJSONArray("Payload");
                        if (jArray.length() > 0) {
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject jsonObj = jArray.getJSONObject(i);
                                final String key = jsonObj.optString("Key");
                                final String value = jsonObj.optString("Value");
                                if (key.equals(KEY_APP_NAME))
                                    txt_appTitle.setText(value);
                                else if (key.equals(KEY_LICENSE))
                                    txt_licenseValue.setText(value);
                                else if (key.equals(KEY_PLAN))
                                    txt_planValue.setText(value);

                            }
                        }
                    }
                } catch (JSONException e) {
                    showMessage(getString(R.string.msg_invalid_response_from_server));
                }
            } else {
                showMessage(getString(R.string.msg_cannot_complete_request));
            }

        } else if (requestCode == 1001) {
            // Each plan field is written to PreferenceHelper only if its key exists, so keys
            // missing from the reply leave earlier stored values untouched.
            if (status) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int errorCode = jsonObject.optInt("Status");
                    if (errorCode > 0) {
                        String message = DataHelper.getErrorMessage(context, String.valueOf(errorCode), Helper.languageCode);
                        showMessage(message);
                        progressCheckVersion.setVisibility(View.GONE);
                    } else {
                        if (jsonObject.has("Payload")) {
                            JSONObject jPayload = jsonObject.getJSONObject("Payload");
                            if (jPayload.has("currentPlan") && !jPayload.isNull("currentPlan")) {
                                JSONObject jCurrentPlan = jPayload.getJSONObject("currentPlan");
                                if (jCurrentPlan.has("Asscociated_Plan")) {
                                    PreferenceHelper.setAssociatedPlan(context, jCurrentPlan.optString("Asscociated_Plan"));
                                    currentPlanId = jCurrentPlan.optString("Asscociated_Plan");
                                }
                                if (jCurrentPlan.has("IsEnableCrypto"))
                                    PreferenceHelper.setCryptoEnabled(context, jCurrentPlan.optBoolean("IsEnableCrypto"));
                                if (jCurrentPlan.has("CtrptoEnableFrom"))
                                    PreferenceHelper.setCryptoEnableFrom(context, jCurrentPlan.optString("CtrptoEnableFrom"));
                                if (jCurrentPlan.has("CtrptoExpireDate"))
                                    PreferenceHelper.setCryptoExpireDate(context, jCurrentPlan.optString("CtrptoExpireDate"));
                                // A LastCtrptoDate that is present but null stores null and clears
                                // any earlier date. An absent key keeps the earlier date.
                                if (jCurrentPlan.has("LastCtrptoDate")) {
                                    if (!jCurrentPlan.isNull("LastCtrptoDate"))
                                        PreferenceHelper.setLastCryptoDate(context, jCurrentPlan.optString("LastCtrptoDate"));
                                    else PreferenceHelper.setLastCryptoDate(context, null);
                                }
                                // isPlanActive is the negation of this flag: PlanExpireOrNot false
                                // makes the plan active, so updatePlanInfo shows Paid.
                                if (jCurrentPlan.has("PlanExpireOrNot")) {
                                    PreferenceHelper.setPlanExpired(context, jCurrentPlan.optBoolean("PlanExpireOrNot"));
                                    isPlanActive = !jCurrentPlan.optBoolean("PlanExpireOrNot");
                                }
                                if (jCurrentPlan.has("CryptoExpireOrNot"))
                                    PreferenceHelper.setCryptoExpired(context, jCurrentPlan.optBoolean("CryptoExpireOrNot"));
                                if (jCurrentPlan.has("CryptoLastDateExpireOrNot"))
                                    PreferenceHelper.setCryptoLastDateExpired(context, jCurrentPlan.optBoolean("CryptoLastDateExpireOrNot"));
                                // Filesize is read as a string and parsed with Long.parseLong. A
                                // non-numeric value throws NumberFormatException, which the outer
                                // catch reports as an invalid reply; the remaining fields and the
                                // version check are then skipped.
                                if (jCurrentPlan.has("Filesize"))
                                    PreferenceHelper.setFileSize(context, Long.parseLong(jCurrentPlan.optString("Filesize")));
                                if (jCurrentPlan.has("TotalFilesize"))
                                    PreferenceHelper.setTotalFileSize(context, jCurrentPlan.optLong("TotalFilesize"));
                                // TotalSpaceUsed is stored only when it is non-null, so a null
                                // value keeps the previous figure.
                                if (jCurrentPlan.has("TotalSpaceUsed") && !jCurrentPlan.isNull("TotalSpaceUsed"))
                                    PreferenceHelper.setTotalSpaceUsed(context, jCurrentPlan.optLong("TotalSpaceUsed"));
                            }
                            // The labels refresh only when Payload exists, using the values just
                            // stored.
                            updatePlanInfo();
                        }
                        // The installed version name and code are captured here because both the
                        // scraped comparison and a 5002 reply read them.
                        installedVersionName = String.valueOf(Helper.getInstalledVersionName(context));
                        installedVersionCode = String.valueOf(Helper.getInstalledVersionCode(context));
                        if (Helper.isNetworkAvailable(context)) {
                            progressCheckVersion.setVisibility(View.VISIBLE);
                            // THREAD_POOL_EXECUTOR lets the scrape run in parallel instead of
                            // queuing behind other AsyncTasks on the default serial executor.
                            new GetVersionCode().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        }
                    }
                } catch (Exception e) {
                    showMessage(getString(R.string.msg_invalid_response_from_server));
                }
            }
        }
        else if (requestCode == 5002) {
            // The spinner is hidden before parsing, so it goes away even on a failed request or an
            // error Status.
            progressCheckVersion.setVisibility(View.GONE);
            if (status) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int errorCode = jsonObject.optInt("Status");
                    if (errorCode <= 0) {
                        JSONObject jPayload = jsonObject.optJSONObject("Payload");
                        // getString returns a JSON boolean as its text, so only the exact string
                        // "false" takes the normal path and any other value forces an update. A
                        // missing Payload or key throws and is reported as an invalid reply.
                        String isNeedForceUpdate = jPayload.getString("IsNeedForceUpdate");
                        if (isNeedForceUpdate.equals("false")) {
                            if (jPayload.has("IsLatestVersion")) {
                                if (jPayload.optBoolean("IsLatestVersion")) {
                                    // When the server says this build is the latest, the installed
                                    // code is remembered as the latest known code.
                                    prefManager.setLatestVersionCode(Integer.parseInt(installedVersionCode));
                                }
                            }
                            latestVersionCode = jPayload.getString("VersionCode");

                            // Worked case: installed 40, server 42. With no stored latest code (0)
                            // the button shows; with a stored latest code of 42 or more it stays
                            // hidden. If the server code is not greater, visibility is left as it
                            // was.
                            if (Integer.parseInt(latestVersionCode) > Integer.parseInt(installedVersionCode)) {
                                if (prefManager.getLatestVersionCode() != 0 && prefManager.getLatestVersionCode() >= Integer.parseInt(latestVersionCode)) {
                                    btnUpdateApp.setVisibility(View.GONE);
                                } else {
                                    btnUpdateApp.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            // A forced update shows both the button and a dialog.
                            btnUpdateApp.setVisibility(View.VISIBLE);
                            Helper.showForceUpdateDialog(this);
                        }

                    }
                } catch (Exception e) {
                    showMessage(getString(R.string.msg_invalid_response_from_server));
                }
            }
        }
    }

    // Reads the published version name from the Play Store page of this app
    private class GetVersionCode extends AsyncTask<Void, String, String> {
        /**
         * Runs off the main thread. It fetches the store page with a 30-second timeout and takes
         * the own text of the eighth element matching the CSS selector. Any failure, including a
         * page with fewer than eight matches, returns null.
         */
        @Override
        protected String doInBackground(Void... voids) {

            String newVersion = null;
            try {
                Document document = Jsoup.connect("https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=it")
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get();
                Elements element = document.select(".hAyfc .htlgb");
                newVersion = element.get(7).ownText();
                return newVersion;
            } catch (Exception e) {
                return newVersion;
            }
        }

        /**
         * Runs on the main thread. The check is plain string inequality, so any differing
         * non-empty value, older or newer, shows the button. For example, "8.4.3" against an
         * installed "8.4.2" shows it, while an equal value or null hides it.
         */
        @Override
        protected void onPostExecute(String onlineVersion) {
            super.onPostExecute(onlineVersion);
            progressCheckVersion.setVisibility(View.GONE);
            if (onlineVersion != null && !onlineVersion.isEmpty()) {
                if (!onlineVersion.equals(installedVersionName)) {
                    btnUpdateApp.setVisibility(View.VISIBLE);

                } else btnUpdateApp.setVisibility(View.GONE);
            } else btnUpdateApp.setVisibility(View.GONE);

        }
    }

}

package de.dalnolio.smaccloud.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;

import im.delight.android.webview.AdvancedWebView;

import java.net.URISyntaxException;

public class WebViewerActivity extends Activity {
    ProgressBar progressBar;
    AdvancedWebView webView;
    String url;
    /**
     * Colours the toolbar and its back arrow from the theme and accent colour strings in
     * preferences, then themes the views under parentLayout. onCreate calls it in both the online
     * and offline branches.
     */
    public void styleActionBar() {
        initToolbar(); if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.app_name));
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(PreferenceHelper.getThemeColor(context))));
            Drawable homeDrawable = getResources().getDrawable(R.drawable.ic_back_material_vector);
            homeDrawable.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(homeDrawable);
            toolbar.setTitleTextColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
        }
        Helper.applyThemeToViews(findViewById(R.id.parentLayout));
    }
    @Override
    public void onBackPressed() {
        // Set before super so the result is in place when the activity finishes; the toolbar home
        // button also comes through here.
        setResult(RESULT_OK);
        super.onBackPressed();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_viewer);
        // Without the webURL extra there is nothing to show, so the else branch finishes the
        // activity.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("webURL")) {
            Helper.setupActivity(this);
            webView=findViewById(R.id.userAgreementWebView);
            url=getIntent().getExtras().getString("webURL");
            webView.loadUrl(url);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            progressBar=findViewById(R.id.progressLoadingData);
            // Offline, loadUrl has already been called, but no progress bar, chrome client or link
            // handler is attached.
            if(Helper.isNetworkAvailable(context)) {
                progressBar.setVisibility(View.VISIBLE);
                webView.setWebChromeClient(new WebChromeClient() {
                    public void onProgressChanged(WebView view, int progress) {
                        // The bar is hidden at 100 percent and nothing shows it again, so later
                        // navigations run without it.
                        if (progress == 100) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
                webView.setWebViewClient(new WebViewClient() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // intent:// links go to a matching app, otherwise the browser fallback URL is loaded
                        if(url.startsWith("intent://"))
                        {
                          try {
                                Intent browserIntent=Intent.parseUri(url,Intent.URI_INTENT_SCHEME);
                                if(browserIntent!=null){
                                    // web content must not address a specific component
                                    browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                    browserIntent.setComponent(null);
                                    browserIntent.setSelector(null);
                                    // Removing the grant flags keeps the link from handing URI
                                    // read, write or persistable permissions to the app that
                                    // receives it.
                                    browserIntent.setFlags(browserIntent.getFlags()
                                            & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                                    view.stopLoading();
                                    PackageManager packageManager=context.getPackageManager();
                                    // MATCH_DEFAULT_ONLY limits the lookup to activities that
                                    // accept CATEGORY_DEFAULT, which are the ones startActivity
                                    // can reach with an implicit intent.
                                    ResolveInfo info= packageManager.resolveActivity(browserIntent,PackageManager.MATCH_DEFAULT_ONLY);
                                    if(info!=null)
                                    {
                                        context.startActivity(browserIntent);
                                    }
                                    else
                                    {
                                        // browser_fallback_url is read from the extras encoded in
                                        // the intent URI; a missing or non-web value falls through
                                        // to reloading the starting page.
                                        String fallbackUrl=browserIntent.getStringExtra("browser_fallback_url");
                                        if(isWebUrl(fallbackUrl)) {
                                            view.loadUrl(fallbackUrl);
                                            return true;
                                        }
                                    }
                                    // Reached after an app was started, or when there is no usable
                                    // fallback. It reloads the field url, not the shadowing
                                    // parameter, and returning true stops the WebView from loading
                                    // the link.
                                    view.loadUrl(WebViewerActivity.this.url);
                                    return true;
                                }
                            } catch (URISyntaxException e) {
                                // A malformed intent URI is only logged, and control goes on to
                                // return false.
                                Helper.logException(e);
                            }
                        }
                        // False lets the WebView load every non-intent link itself.
                        return false;
                    }
                }); }
            else {
                showMessage(getString(R.string.msg_network_connection_not_available));
            }

            styleActionBar();
        }
        else {
            finish();
        }
    }
    private static boolean isWebUrl(String value) {
        if (value == null) {
            return false;
        }
        String scheme = Uri.parse(value).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the toolbar home button is handled here, and it takes the same path as the back
        // key.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

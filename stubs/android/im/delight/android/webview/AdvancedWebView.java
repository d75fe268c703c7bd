/*
 * Stand-in for im.delight.android.webview.AdvancedWebView. The screens (WebViewerActivity,
 * DocumentViewerActivity) inflate it from their layouts and use only the android.webkit.WebView
 * members it inherits, so it is a plain WebView.
 */
package im.delight.android.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class AdvancedWebView extends WebView {

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

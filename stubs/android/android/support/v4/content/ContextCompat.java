/*
 * Stand-in for the old support library's android.support.v4.content.ContextCompat, which the served
 * MaterialBetterSpinner (com.weiwangcn.betterspinner) still calls when it is created. Only that
 * member exists; it hands on to androidx's ContextCompat.
 */
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {
    public static Drawable getDrawable(Context context, int id) {
        return androidx.core.content.ContextCompat.getDrawable(context, id);
    }
}

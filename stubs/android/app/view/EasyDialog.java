/*
 * Stand-in for the anchored popup library EasyDialog (a bubble dialog) that DemoActivity's language
 * list uses. Only the members DemoActivity calls exist. The popup is a full-screen transparent
 * dialog: an outside layer that closes it on touch, and a bubble (pointer triangle plus content)
 * placed next to the anchor view. The view ids are the library's own, kept in app.view.ViewIds.
 */
package app.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class EasyDialog {
    /** Gravity: the bubble opens below the anchor (the value the callers pass). */
    public static final int GRAVITY_BOTTOM = 1;

    private final Context context;
    private final Dialog dialog;
    private final RelativeLayout outsideBackground;
    private final LinearLayout parentForAnimate;
    private final ImageView triangle;
    private final LinearLayout content;
    private final ShapeDrawable triangleShape;
    private final GradientDrawable contentBackground;
    private int gravity = GRAVITY_BOTTOM;
    private View anchor;
    private boolean touchOutsideDismiss = true;
    private boolean matchParent = true;

    public EasyDialog(Context context) {
        this.context = context;
        int size = dp(12);

        outsideBackground = new RelativeLayout(context);
        outsideBackground.setId(ViewIds.rlOutsideBackground);
        outsideBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (touchOutsideDismiss && event.getAction() == MotionEvent.ACTION_DOWN)
                    dismiss();
                return touchOutsideDismiss;
            }
        });

        parentForAnimate = new LinearLayout(context);
        parentForAnimate.setId(ViewIds.rlParentForAnimate);
        parentForAnimate.setOrientation(LinearLayout.VERTICAL);
        outsideBackground.addView(parentForAnimate, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        triangleShape = new ShapeDrawable();
        LayerDrawable triangleLayers = new LayerDrawable(new Drawable[]{triangleShape});
        triangleLayers.setId(0, ViewIds.shape_id);
        triangle = new ImageView(context);
        triangle.setId(ViewIds.ivTriangle);
        triangle.setImageDrawable(triangleLayers);
        triangle.setLayoutParams(new LinearLayout.LayoutParams(size * 2, size));

        contentBackground = new GradientDrawable();
        contentBackground.setCornerRadius(dp(4));
        content = new LinearLayout(context);
        content.setId(ViewIds.llContent);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackground(contentBackground);
        setBackgroundColor(Color.WHITE);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(outsideBackground);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Once the bubble has its size it is moved next to the anchor.
        outsideBackground.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                place();
            }
        });
    }

    /** Sets the view shown inside the bubble. */
    public EasyDialog setLayout(View layout) {
        content.removeAllViews();
        if (layout.getParent() instanceof ViewGroup)
            ((ViewGroup) layout.getParent()).removeView(layout);
        content.addView(layout);
        return this;
    }

    /** Sets the bubble's colour (content background and pointer). */
    public EasyDialog setBackgroundColor(int color) {
        contentBackground.setColor(color);
        triangleShape.getPaint().setColor(color);
        triangle.invalidate();
        return this;
    }

    /** With true the content stretches over the screen width, with false it keeps its own width. */
    public EasyDialog setMatchParent(boolean matchParent) {
        this.matchParent = matchParent;
        return this;
    }

    /** Sets on which side of the anchor the bubble opens. */
    public EasyDialog setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    /** Sets the view the bubble points at. */
    public EasyDialog setLocationByAttachedView(View anchor) {
        this.anchor = anchor;
        return this;
    }

    /** Whether a touch outside the bubble closes it. */
    public EasyDialog setTouchOutsideDismiss(boolean touchOutsideDismiss) {
        this.touchOutsideDismiss = touchOutsideDismiss;
        return this;
    }

    /** Shows the popup. */
    public EasyDialog show() {
        // Any gravity other than GRAVITY_BOTTOM draws the pointer pointing down and places the
        // bubble above the anchor. The library's left and right gravities have no side of their
        // own in this stub.
        boolean below = gravity == GRAVITY_BOTTOM;
        int w = triangle.getLayoutParams().width, h = triangle.getLayoutParams().height;
        Path path = new Path();
        if (below) {
            path.moveTo(w / 2f, 0);
            path.lineTo(w, h);
            path.lineTo(0, h);
        } else {
            path.moveTo(0, 0);
            path.lineTo(w, 0);
            path.lineTo(w / 2f, h);
        }
        path.close();
        triangleShape.setShape(new PathShape(path, w, h));

        parentForAnimate.removeAllViews();
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                matchParent ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        parentForAnimate.getLayoutParams().width = matchParent
                ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        if (below) {
            parentForAnimate.addView(triangle);
            parentForAnimate.addView(content, contentParams);
        } else {
            parentForAnimate.addView(content, contentParams);
            parentForAnimate.addView(triangle);
        }
        dialog.show();
        return this;
    }

    /** Closes the popup. */
    public void dismiss() {
        if (dialog.isShowing())
            dialog.dismiss();
    }

    /** Puts the bubble under (or over) the anchor's centre, kept inside the screen. */
    private void place() {
        if (anchor == null)
            return;
        int[] anchorPos = new int[2];
        int[] rootPos = new int[2];
        anchor.getLocationOnScreen(anchorPos);
        outsideBackground.getLocationOnScreen(rootPos);
        int centreX = anchorPos[0] - rootPos[0] + anchor.getWidth() / 2;
        int width = parentForAnimate.getWidth();
        float x = Math.max(0, Math.min(centreX - width / 2f, outsideBackground.getWidth() - width));
        float y = gravity == GRAVITY_BOTTOM
                ? anchorPos[1] - rootPos[1] + anchor.getHeight()
                : anchorPos[1] - rootPos[1] - parentForAnimate.getHeight();
        parentForAnimate.setX(x);
        parentForAnimate.setY(y);
        triangle.setX(centreX - x - triangle.getWidth() / 2f);
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}

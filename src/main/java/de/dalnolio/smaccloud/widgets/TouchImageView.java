/*
 * Handles pinch, double tap and drag on a full-screen image. imageMatrix is the single drawing
 * state, and zoom tracks its scale relative to the fitted image. Every touch goes to both
 * detectors. Pinch and double tap go through zoomTo, which scales around a focus point, while
 * drags translate the matrix. After each change keepInside corrects the position. resetZoom refits
 * on every new image or size. canScrollHorizontally tells the parent pager when the image still
 * has room to move.
 */
package de.dalnolio.smaccloud.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView for the full-screen image pager. The image is first fitted into the view (zoom 1);
 * pinching zooms between MIN_ZOOM and MAX_ZOOM around the fingers, a double tap zooms in to
 * DOUBLE_TAP_ZOOM at the tapped point or back out to 1, and a zoomed image can be dragged but never
 * leaves a gap at an edge it overflows. While zoomed, horizontal drags go to the image rather than
 * to the pager until its edge is reached.
 */
public class TouchImageView extends ImageView {
    static final float MIN_ZOOM = 1f;
    static final float MAX_ZOOM = 3f;
    static final float DOUBLE_TAP_ZOOM = 2f;

    /**
     * Combines the fit-to-view scale, the zoom on top of it and any drag offset. It is applied
     * through the MATRIX scale type.
     */
    private Matrix imageMatrix;
    private float zoom = MIN_ZOOM;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector reports the change since the last event, so the product is an
                // absolute target. Zoom 2 with a factor of 1.1 asks for 2.2.
                zoomTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above 1, even 1.01, counts as zoomed in, so a double tap then returns
                // to the fitted view.
                if (zoom > MIN_ZOOM)
                    resetZoom();
                else
                    zoomTo(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At zoom 1 drags are ignored and the image stays fitted. The distances are the
                // previous position minus the current one, hence the negation.
                if (zoom > MIN_ZOOM) {
                    imageMatrix.postTranslate(-distanceX, -distanceY);
                    keepInside();
                }
                return true;
            }
        });
        // The view has no size yet at this point, so this mainly switches the matrix on.
        // onSizeChanged does the real fit later.
        resetZoom();
    }

    /** Fits the whole image into the view, centred (zoom 1). */
    public void resetZoom() {
        if (imageMatrix == null)
            return;
        zoom = MIN_ZOOM;
        imageMatrix.reset();
        Drawable drawable = getDrawable();
        // Without a drawable, or while either size is 0, the matrix stays at identity until a
        // later call such as onSizeChanged.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0) {
            // CENTER keeps the aspect ratio. A 2000x1000 image in a 1000x1000 view is scaled by
            // 0.5 to 1000x500 and moved down 250.
            imageMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(imageMatrix);
    }

    /** Sets the zoom (kept between MIN_ZOOM and MAX_ZOOM) around the centre of the view. */
    public void setZoom(float scale) {
        // Resetting first makes the scale relative to the fitted image rather than to the current
        // zoom.
        resetZoom();
        zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        // Clamped to the limits, so a pinch asking for 4 gets 3.
        float target = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, scale));
        // Scales by the ratio to the current zoom around the focus. Going from 2 to 3 applies 1.5,
        // and at the limit the ratio is 1, so nothing changes.
        imageMatrix.postScale(target / zoom, target / zoom, focusX, focusY);
        zoom = target;
        // Scaling around an off-centre point can open gaps at the edges, which keepInside closes.
        keepInside();
    }

    /** Centres the image on an axis where it is smaller than the view, else closes any gap. */
    private void keepInside() {
        RectF bounds = imageBounds();
        if (bounds != null) {
            // Each axis is corrected on its own, so an image wider but not taller than the view is
            // centred vertically only.
            imageMatrix.postTranslate(shift(bounds.left, bounds.right, getWidth()), shift(bounds.top, bounds.bottom, getHeight()));
        }
        setImageMatrix(imageMatrix);
    }

    private static float shift(float start, float end, int size) {
        // Centres the image. In a 1000 px view, an image spanning 100 to 700 gets (1000 - 600) / 2
        // - 100 = 100 and moves to 200-800.
        if (end - start <= size)
            return (size - (end - start)) / 2f - start;
        // An overflowing image with a gap at its start moves back by that gap. A left edge at 50
        // shifts by -50.
        if (start > 0)
            return -start;
        // A gap at the end is closed the same way. A right edge at 900 in a 1000 px view shifts by
        // +100.
        if (end < size)
            return size - end;
        return 0;
    }

    private RectF imageBounds() {
        Drawable drawable = getDrawable();
        if (drawable == null)
            return null;
        // The image's intrinsic rectangle mapped through the matrix gives where it currently lies
        // on screen.
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageMatrix.mapRect(bounds);
        return bounds;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new image starts fitted; the field is still null while the super constructor runs.
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size refits the image and drops any zoom.
        resetZoom();
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF bounds = imageBounds();
        if (zoom <= MIN_ZOOM || bounds == null)
            return false;
        // The 0.5 px margin keeps rounding from reporting an edge that is already reached. With
        // direction < 0 the question is whether part of the image is hidden on the left.
        return direction < 0 ? bounds.left < -0.5f : bounds.right > getWidth() + 0.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true keeps the events of the gesture coming. super.onTouchEvent is not called,
        // so ImageView's own click handling does not run.
        return true;
    }
}

/*
 * A Robolectric test that lays out a 400 x 400 TouchImageView, gives it a 200 x 100 bitmap, and
 * reads the image matrix after each zoom call to check its scale and offsets.
 */
package de.dalnolio.smaccloud.widgets;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The full-screen image keeps its zoom between fitted (1) and MAX_ZOOM times fitted, centred.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchImageViewTest {

    /**
     * Reads the nine matrix values fresh, so each call shows the state after the last zoom change.
     */
    private static float[] matrixOf(TouchImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values;
    }

    @Test
    public void zoomStaysBetweenFittedAndMaximum() {
        TouchImageView view = new TouchImageView(RuntimeEnvironment.getApplication(), null);
        // Laid out before the bitmap is set, so the fit uses the 400 x 400 size.
        view.layout(0, 0, 400, 400);
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // fitted: twice the bitmap's size, centred vertically
        assertEquals(2f, matrixOf(view)[Matrix.MSCALE_X], 0.001f);
        // The fitted image is 400 x 200, so the vertical offset is (400 - 200) / 2 = 100.
        assertEquals(100f, matrixOf(view)[Matrix.MTRANS_Y], 0.001f);

        view.setZoom(10f);
        float[] zoomed = matrixOf(view);
        assertEquals(2f * TouchImageView.MAX_ZOOM, zoomed[Matrix.MSCALE_X], 0.001f);
        // 1200 x 600 over a 400 x 400 view, centred
        assertEquals(-400f, zoomed[Matrix.MTRANS_X], 0.001f);
        // Vertically, (400 - 600) / 2 = -100; horizontally, (400 - 1200) / 2 = -400.
        assertEquals(-100f, zoomed[Matrix.MTRANS_Y], 0.001f);

        view.setZoom(0.5f);
        // A zoom of 0.5 is below 1 and falls back to the fitted scale of 2.
        assertEquals(2f, matrixOf(view)[Matrix.MSCALE_X], 0.001f);

        view.setZoom(2f);
        // After the reset, the scale is back to 2 and the horizontal offset to 0, since the fitted
        // image spans the full width.
        view.resetZoom();
        assertEquals(2f, matrixOf(view)[Matrix.MSCALE_X], 0.001f);
        assertEquals(0f, matrixOf(view)[Matrix.MTRANS_X], 0.001f);
    }
}

/*
 * Makes a TextView square when it is measured and paints a filled, anti-aliased circle behind its
 * text. Centred gravity keeps the text in the middle of that circle.
 */
package de.dalnolio.smaccloud.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A TextView drawn as a round badge: its text is centred on a filled circle, used for counts.
 */
public class CircularTextView extends TextView {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The colour is fixed in code and not read from the layout attributes.
        circlePaint.setColor(Color.RED);
        setGravity(Gravity.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The larger side wins, so a 30x18 text becomes a 30x30 view and the circle is as wide as
        // the text.
        int size = Math.max(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, circlePaint);
        // The circle is drawn first so that the text is painted on top of it.
        super.onDraw(canvas);
    }
}

/*
 * Adds spacing and drawing for list separators. getItemOffsets reserves room after every item
 * except the last, and onDraw paints the divider into that room. Both use thickness(), so the gap
 * and the line always match. The drawable is the theme's listDivider, or light grey when the theme
 * has none.
 */
package de.dalnolio.smaccloud.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the theme's list divider between the items of a RecyclerView, none after the last item.
 * Orientation is that of the list (RecyclerView.VERTICAL: lines between rows).
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;
    private final int orientation;

    public ListDividerDecoration(Context context, int orientation) {
        this.orientation = orientation;
        // Reads listDivider from the context's theme. The TypedArray is recycled right after,
        // because only the drawable is needed.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        Drawable themeDivider = a.getDrawable(0);
        a.recycle();
        // The fallback keeps dividers visible under themes that define no listDivider.
        divider = themeDivider != null ? themeDivider : new ColorDrawable(Color.LTGRAY);
    }

    private int thickness() {
        int size = orientation == RecyclerView.VERTICAL ? divider.getIntrinsicHeight() : divider.getIntrinsicWidth();
        // A ColorDrawable, like the fallback, reports an intrinsic size of -1, so such a divider
        // is drawn 1 px thick.
        return size > 0 ? size : 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Views without an adapter position, such as ones being removed, get no space. The last
        // item is judged against the current item count from state.
        if (position == RecyclerView.NO_POSITION || position == state.getItemCount() - 1) {
            outRect.setEmpty();
        } else if (orientation == RecyclerView.VERTICAL) {
            // Vertical lists get space below each item, horizontal lists to its right.
            outRect.set(0, 0, 0, thickness());
        } else {
            outRect.set(0, 0, thickness(), 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Only the attached children are visited, so only the visible dividers are drawn.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position == state.getItemCount() - 1)
                continue;
            if (orientation == RecyclerView.VERTICAL) {
                // Adding the translation makes the divider follow item animations. A bottom of 200
                // with a translationY of -10.4 puts the top at 190.
                int top = child.getBottom() + Math.round(child.getTranslationY());
                // The line spans the list's width inside its left and right padding.
                divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + thickness());
            } else {
                int left = child.getRight() + Math.round(child.getTranslationX());
                divider.setBounds(left, parent.getPaddingTop(), left + thickness(), parent.getHeight() - parent.getPaddingBottom());
            }
            divider.draw(canvas);
        }
    }
}

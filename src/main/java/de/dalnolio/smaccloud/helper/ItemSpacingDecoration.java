/*
 * Gives every RecyclerView item the same pixel inset on all four sides, taken either as a raw
 * value or from a dimension resource.
 */
package de.dalnolio.smaccloud.helper;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
    private int mItemOffset;
    public ItemSpacingDecoration(int itemOffset) {
        mItemOffset = itemOffset;
    }
    public ItemSpacingDecoration(@NonNull Context context, @DimenRes int itemOffsetId) {
        // The dimension resource is converted to whole pixels for the current screen density.
        this(context.getResources().getDimensionPixelSize(itemOffsetId));
    }
    @Override
    public void getItemOffsets( Rect outRect, View view, RecyclerView parent,  RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Neighbouring items each add their inset, so the gap between two items is twice
        // mItemOffset. For example, 8px gives a 16px gap, while the list edges get 8px.
        outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
    }
}

/*
 * Keeps a RecyclerView from crashing when the stock linear layout pass throws
 * IndexOutOfBoundsException, and otherwise leaves LinearLayoutManager's behaviour unchanged.
 */
package de.dalnolio.smaccloud.widgets;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager for lists whose data is changed from outside the adapter (the upload
 * queue): a layout pass that finds the adapter out of step with its items is skipped instead of
 * crashing, and the next change lays the list out again.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {
    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Only IndexOutOfBoundsException is caught, so any other runtime exception from the stock
        // layout still reaches the caller.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // the list changed while it was laid out
        }
    }
}

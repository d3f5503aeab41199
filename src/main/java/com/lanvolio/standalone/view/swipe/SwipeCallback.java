/*
 * Connects ItemTouchHelper gestures to a SwipeListener. Drags report the from and to adapter
 * positions, and swipes report the swiped position. View holders that implement SwipeStateListener
 * are told when they are picked up and released. Both gestures stay off until the public flags are
 * set. In a grid, items drag in four directions and cannot be swiped; in other layouts they drag
 * vertically and swipe horizontally.
 */
package com.lanvolio.standalone.view.swipe;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * SwipeCallback
 * 
 * Forwards swipes and drags of items to a listener, fading items out while
 * they are swiped
*/
public class SwipeCallback extends ItemTouchHelper.Callback {

    private final SwipeListener listener;

    /**
     * Returned through isLongPressDragEnabled; while false, a long press starts no drag.
     */
    public boolean longPressDragEnabled = false;
    public boolean swipeEnabled = false;

    public SwipeCallback(SwipeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fade out the view as it is swiped out of the parent's bounds
            final float alpha = 1.0f - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            // Opacity falls with distance: on a 300-wide item, a dX of -150 gives 1 - 150/300 =
            // 0.5, and full width gives 0.
            viewHolder.itemView.setAlpha(alpha);
            // This branch skips super.onChildDraw, so the view is moved here by hand.
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Items of different view types never swap; returning false leaves the dragged item where
        // it was.
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        // The listener's boolean result is ignored, and true is always returned once the types
        // match.
        listener.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = 0;
        int swipeFlags = 0;

        // A grid gets no swipe flags, so swipeEnabled alone cannot allow swiping there.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT | ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        }
        else {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        }

        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onItemSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only the start of a drag or swipe notifies the holder; the release reaches it through
        // clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if(viewHolder instanceof SwipeStateListener) {
                SwipeStateListener itemViewHolder = (SwipeStateListener) viewHolder;
                itemViewHolder.onSelected();
            }
        }
        super.onSelectedChanged(viewHolder,actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Undoes the fade from onChildDraw, so a view that returns after a partial swipe is not
        // left translucent.
        viewHolder.itemView.setAlpha(1.0f);

        if(viewHolder instanceof SwipeStateListener) {
            SwipeStateListener itemViewHolder = (SwipeStateListener) viewHolder;
            itemViewHolder.onCleared();
        }
    }
}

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

    public boolean longPressDragEnabled = false;
    public boolean swipeEnabled = false;

    public SwipeCallback(SwipeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean c() {
        return longPressDragEnabled;
    }

    @Override
    public boolean b() {
        return swipeEnabled;
    }

    @Override
    public void a(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fade out the view as it is swiped out of the parent's bounds
            final float alpha = 1.0f - Math.abs(dX) / (float) viewHolder.a.getWidth();
            // Alpha reaches 0 when the view has moved its full width, e.g. dX = -540 on a 1080
            // wide view gives 0.5.
            viewHolder.a.setAlpha(alpha);
            viewHolder.a.setTranslationX(dX);
        } else {
            super.a(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public boolean b(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Items of different view types never swap, so a drag cannot carry a row into another
        // section.
        if (viewHolder.j() != target.j()) {
            return false;
        }
        listener.onItemMoved(viewHolder.h(), target.h());
        return true;
    }

    @Override
    public int c(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = 0;
        int swipeFlags = 0;

        // Grid layouts drag in all four directions and never swipe; lists drag vertically and
        // swipe sideways.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT | ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        }
        else {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        }

        return ItemTouchHelper.Callback.d(dragFlags, swipeFlags);
    }

    @Override
    public void b(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onItemSwiped(viewHolder.h());
    }

    @Override
    public void a(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only a drag or swipe start notifies the holder; the idle transition is reported by the
        // clear step below.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if(viewHolder instanceof SwipeStateListener) {
                SwipeStateListener itemViewHolder = (SwipeStateListener) viewHolder;
                itemViewHolder.onSelected();
            }
        }
        super.a(viewHolder,actionState);
    }

    @Override
    public void a(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.a(recyclerView, viewHolder);
        // Restores the alpha set during the swipe, since recycled views would otherwise stay
        // faded.
        viewHolder.a.setAlpha(1.0f);

        if(viewHolder instanceof SwipeStateListener) {
            SwipeStateListener itemViewHolder = (SwipeStateListener) viewHolder;
            itemViewHolder.onCleared();
        }
    }
}

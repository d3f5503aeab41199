package com.lanvolio.standalone.view.swipe;

/**
 * SwipeListener
 * 
 * Interaction with RecyclerView containing swipe interactions
 */
public interface SwipeListener {
    /**
     * The return value is ignored by SwipeCallback, which reports every same-type move as
     * accepted.
     */
    public abstract boolean onItemMoved(int fromPosition, int toPosition);
    public abstract void onItemSwiped(int itemPosition);
}

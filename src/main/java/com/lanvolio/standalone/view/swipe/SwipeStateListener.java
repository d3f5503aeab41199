package com.lanvolio.standalone.view.swipe;

/**
 * SwipeStateListener
 * 
 * A callback for when selection state changes
 */
public interface SwipeStateListener {
    /**
     * Called once a drag or swipe begins on this holder.
     */
    public abstract void onSelected();
    /**
     * Called after the interaction ends and the view's alpha has been restored.
     */
    public abstract void onCleared();
}

package com.lanvolio.standalone.view.zoom;

import android.util.Log;
import android.view.MotionEvent;

import app.diagnostics.DebugMode;
import app.diagnostics.DisplayInfo;
import com.lanvolio.standalone.view.RenderView;
import com.lanvolio.standalone.view.render.SpriteItem;

/**
 * Layout functionality related to how channels
 * should be displayed within a view
 * 
 * Fullscreen supports zoom and pan
 * Grid supports item movement
 */
public abstract class ChannelLayout {

    protected RenderView renderView = null;
    protected TouchZoomHandler viewport = null;

    protected float screenWidth = 0;
    protected float screenHeight = 0;
    protected float contentWidth = 0;
    protected float contentHeight = 0;

    protected int columns = 0;
    protected int rows = 0;
    protected int cellWidth = 0;
    protected int cellHeight = 0;
    protected float spacing = 0;

    /// Support for channel movement
    protected boolean dragging = false;
    /**
     * Index of the channel held under the finger, or -1 when nothing is dragged.
     */
    protected int floatingIndex = -1;
    protected float lastTouchX = 0;
    protected float lastTouchY = 0;
    /**
     * Scroll step per frame while dragging near an edge, scaled by screen density.
     */
    protected static final float edgeScrollSpeed = 5.f * DisplayInfo.getDensity();

    /**
     * Copy the settings from another layout
     * @param other Layout to copy the settings from
     */
    public void copyFrom(final ChannelLayout other) {
        this.columns = other.columns;
        this.rows = other.rows;
        this.screenWidth = other.screenWidth;
        this.screenHeight = other.screenHeight;
        this.spacing = other.spacing;

        /// Share the zoom/pan settings
        if (viewport != null) {
            // Shares this layout's viewport state into other's own viewport, so zoom and pan
            // survive switching layouts.
            other.bindViewport(viewport);
        }
    }

    /**
     * Initialize the layout with the view it renders into
     *
     * @param renderView Parent container view
     */
    public void setRenderView(final RenderView renderView) {
        this.renderView = renderView;
    }

    /**
     * Bind screen size for computing layout position
     *
     * @param screenWidth View width
     * @param screenHeight View height
     */
    public void setScreenSize(final float screenWidth, final float screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    /**
     * Alternative layout uses all columns
     * @param columns Number of columns to use
     */
    public void setColumns(final int columns) {
        this.columns = columns;
    }

    /**
     * @return Spacing factor between channel rows
     */
    public float getSpacing() {
        return spacing;
    }

    /**
     * Space between channels, mostly used for bulk view
     *
     * @param enabled True if spacing is enabled for bulk view
     */
    public void setSpacingEnabled(boolean enabled) {
        // Extra row gap as a fraction of cell height, e.g. 0.18 on a 200 pixel cell adds 36
        // pixels.
        spacing = enabled ? 0.18f : 0;
    }

    /**
     * @return True if animations are present
     */
    public boolean isAnimating() {
        // Actively dragging
        if (dragging) {
            return true;
        }

        if ((renderView == null) ||(viewport == null)) {
            return false;
        }

        // Scans the fixed set of 32 sprite slots; a duration above -1 marks one as animating.
        for (int n = 0; n < 32; ++n) {
            final SpriteItem sprite = renderView.getSprite(n);
            if ((sprite != null) && (sprite.duration > -1)) {
                return true;
            }
        }

        return viewport != null ? viewport.isMoving() : false;
    }

    /**
     * Compute the layout for the channels.
     *
     * @param animate Animate transitions if enabled
     */
    abstract public void layoutChannels(final boolean animate);

    /**
     * @return True if another page can be viewed
     */
    public abstract boolean hasNextPage();

    /**
     * @return True if a previous page can be viewed
     */
    public abstract boolean hasPreviousPage();

    public boolean canMovePrevious() {
        if ((renderView == null) || (viewport == null)) {
            return false;
        }

        final SpriteItem hires = renderView.getHighresVideo();
        if (hires != null) {
            /// A sprite at start frame 0 can always move
            if (hires.frameWidth == 0) {
                return true;
            }
            // Movement is allowed until the sprite's left edge passes -1, giving one pixel of
            // tolerance.
            return hires.getLeft() > -1.f;
        }

        return viewport.getTranslateX() > -1.f;
    }

    public boolean canMoveNext() {
        if ((renderView == null) || (viewport == null)) {
            return false;
        }

        final SpriteItem hires = renderView.getHighresVideo();
        if (hires != null) {
            /// A sprite at start frame 0 can always move
            if (hires.frameWidth == 0) {
                return true;
            }
            return hires.getRight() < screenWidth + 1;
        }

        /// Determine if the dragging constraints allow panning to the next set
        final float bottom = screenWidth - (columns * cellWidth * viewport.getScale());
        return viewport.getTranslateX() < bottom + 1;
    }

    /**
     * Navigate to the next set of channels
     */
    public void moveNext() {
        if (renderView == null) {
            return;
        }

        final int channels = renderView.getChannelCount();
        final int cellCount = columns * rows;
        // Rounds up so a partial last page counts, e.g. 10 channels in 2x2 cells gives 3 pages and
        // lastChannel 12.
        final int pages = (int)Math.ceil((float)channels / (float)cellCount);
        final int lastChannel = pages * cellCount;
        renderView.currentChannel += cellCount;
        // Past the last page wraps to the start; landing inside the padding of the last page
        // clamps to the last channel.
        if (renderView.currentChannel >= lastChannel) {
            renderView.currentChannel = 0;
        } else if (renderView.currentChannel >= channels) {
            renderView.currentChannel = channels - 1;
        }

        layoutChannels(true);
    }

    /**
     * Navigate to the previous set of channels
     */
    public void movePrevious() {
        if (renderView == null) {
            return;
        }

        final int channels = renderView.getChannelCount();
        final int cellCount = columns * rows;
        renderView.currentChannel -= cellCount;
        if (renderView.currentChannel < 0) {
            // Stepping back before the first page wraps to the last channel rather than the start
            // of the last page.
            renderView.currentChannel = channels - 1;
        }

        layoutChannels(true);
    }

    /**
     * Update time-based animations
     */
    public void update() {
        if (renderView == null) {
            return;
        }

        /// System time for the animation
        final long time = System.currentTimeMillis();

        /// Advance any fling
        if (viewport != null) {
            viewport.stepFling();
        }

        /// Keep the floating channel under the finger
        if (floatingIndex > -1) {
            // Re-run every frame so the held sprite follows the finger even while edge scrolling
            // moves the content.
            dragChannel(renderView.getSprite(floatingIndex), lastTouchX, lastTouchY);
        }

        /// Computing transformations for quads must be relative to position and scroll
        if (viewport != null) {
            final float translateX = viewport.getTranslateX();
            final float translateY = viewport.getTranslateY();
            final float scale = viewport.getScale();
            for (int n = 0; n < 32; ++n) {
                final SpriteItem sprite = renderView.getSprite(n);
                if (sprite != null) {
                    sprite.updateAnimation(time, translateX, translateY, scale);
                }
            }
        }
    }

    /**
     * Copy the state of this layout's viewport into another viewport
     *
     * @param target Viewport receiving the state
     */
    private void bindViewport(final TouchZoomHandler target) {
        if (viewport != null) {
            viewport.copyStateTo(target);
        }
    }

    /**
     * Translate the touch position to the proper channel
     * with respect to scroll position
     *
     * @param touchX A horizontal position where a finger touched the view
     * @param touchY A vertical position where a finger touched the view
     * @return A channel index, or -1 if nothing was touched
     */
    protected abstract int findChannelAt(final float touchX, final float touchY);

    /**
     * Apply gestures onto the viewport.
     *
     * @param event Originating motion event
     */
    public void onTouch(final MotionEvent event) {
        if (renderView == null) {
            return;
        }

        if (viewport != null) {
            // Any new touch stops an ongoing fling before selection is updated.
            viewport.stopFling(event);
        }

        /// Select the touched channel unless selection is locked
        if (!renderView.isSingleChannel()) {

            final int channel = findChannelAt(event.getX(), event.getY());
            if ((channel > -1) && (channel < renderView.getChannelCount())) {
                renderView.currentChannel = channel;
            }
        }
    }

    /**
     * Forward a selection on the view
     *
     * @param event Motion event to use for selection
     */
    public void onSelect(final MotionEvent event) {
        if (renderView == null) {
            return;
        }

        final int channel = findChannelAt(event.getX(), event.getY());
        if ((channel > -1) && (channel < renderView.getChannelCount())) {
            renderView.onChannelSelected(event, channel);
        }
    }

    /**
     * Look for flings to determine if navigation can capture it.
     *
     * @param event Motion event to use for tracking
     */
    public void onFling(final MotionEvent event) {
        if ((renderView == null) || (viewport == null)) {
            return;
        }

        if (viewport.onTouchEvent(event)) {
            /// Flinging is only 1D so prioritize that
            float velocityX = viewport.getVelocityX();
            float velocityY = viewport.getVelocityY();
            final float flingX = velocityX < 0 ? -velocityX : velocityX;
            final float flingY = velocityY < 0 ? -velocityY : velocityY;

            /// Check for fling velocity before overriding gesture
            final float minVelocity = 30.f;
            final float minHorizontalDelta = 2.f;
            if ((flingX > minVelocity) && (flingX > flingY * minHorizontalDelta) && (renderView.renderListener != null)) {
                if (!viewport.hasMoved()) {
                    if ((velocityX > 0) && canMovePrevious()) {
                        // With a high-resolution channel shown or no page left, the fling scrubs
                        // the timeline instead of paging.
                        if ((renderView.getHighResChannel() >= 0) || !hasPreviousPage()) {
                            renderView.renderListener.onFling(false);
                        } else {
                            movePrevious();
                        }
                    } else if ((velocityX < 0) && canMoveNext()) {
                        if ((renderView.getHighResChannel() >= 0) || !hasNextPage()) {
                            renderView.renderListener.onFling(true);
                        } else {
                            moveNext();
                        }
                    }
                }
            }
        }
    }

    /**
     * Dragging is an extension of finger position, so record these results to continually position the dragged channel
     *
     * @param event Motion event with the finger position
     * @param phase 0 starts dragging at the finger, negative ends dragging
     */
    public void handleTouch(final MotionEvent event, final int phase) {
        /// Support continually updating the item position
        lastTouchX = event.getX();
        lastTouchY = event.getY();

        // 0 begins a drag at the finger, a negative phase ends it, and a positive one only records
        // the position.
        if (phase == 0) {
            final int channel = findChannelAt(event.getX(), event.getY());
            // An empty cell of the last row or page has a slot too, but no channel to drag.
            if (channel > -1 && channel < renderView.getChannelCount()) {
                startDrag(channel, event.getX(), event.getY());
            }
        } else if (phase < 0) {
            /// Finish dragging
            startDrag(-1, 0, 0);
        }
    }

    /**
     * Enable dragging on demand
     *
     * @param channel Initial channel to move
     */
    protected abstract void startDrag(final int channel, final float fingerX, final float fingerY);

    /**
     * Support animating movement of channels for bulk view
     *
     * @param floating Sprite of the channel being dragged
     * @param fingerX Finger position
     * @param fingerY Finger position
     */
    private void dragChannel(SpriteItem floating, float fingerX, float fingerY) {
        if ((floating == null) || (viewport == null) || (renderView == null)) {
            return;
        }

        final int channels = renderView.getChannelCount();

        final float scale = 1.f / viewport.getScale();
        final float translateX = viewport.getTranslateX();
        final float translateY = viewport.getTranslateY();

        /// Assign the move on the floating channel
        floating.endX = (fingerX - translateX) * scale;
        floating.endY = (fingerY - translateY) * scale;

        /// Scroll the content when the finger is near any edge
        final float scrollMargin = 0.2f;
        final float edgeLeft = screenWidth * scrollMargin;
        final float edgeTop = screenHeight * scrollMargin;
        final float edgeRight = screenWidth * (1.0f - scrollMargin);
        final float edgeBottom = screenHeight * (1.0f - scrollMargin);

        float scrollX = 0;
        float scrollY = 0;
        if (fingerX < edgeLeft) {
            // Positive delta moves content right, bringing content on the left into view.
            scrollX = edgeScrollSpeed;
        } else if (fingerX > edgeRight) {
            scrollX = -edgeScrollSpeed;
        }
        if (fingerY < edgeTop) {
            scrollY = edgeScrollSpeed;
        } else if (fingerY > edgeBottom) {
            scrollY = -edgeScrollSpeed;
        }
        viewport.setScrollDelta(scrollX, scrollY);

        final int channel = findChannelAt(fingerX, fingerY);
        // Nothing is reordered while the finger is outside the content, over the held channel
        // itself or past the last channel.
        if ((channel < 0) || (channel == floatingIndex) || (channel >= channels)) {
            return;
        }

        final int cellCount = columns * rows;
        if (cellCount < 1) {
            if (DebugMode.debugMode) {
                Log.w("3R_RenderModule", "Invalid size: " + columns + " by " + rows);
            }
            return;
        }

        /// Find the start of the page holding the current channel, or the first page
        int computedIndex;
        for (computedIndex = 0; computedIndex < channels; computedIndex += cellCount) {
            if ((renderView.currentChannel >= computedIndex) && (renderView.currentChannel < computedIndex + cellCount)) {
                break;
            }
        }
        if (computedIndex >= channels) {
            computedIndex = 0;
        }

        // The move must happen before floatingIndex is updated, since the old index names the
        // source slot.
        renderView.moveChannel(floatingIndex, channel);
        floatingIndex = channel;

        /// Lay out the other channels of the page around the floating one
        for (int rowIndex = 0; rowIndex < rows; ++rowIndex) {
            for (int colIndex = 0; colIndex < columns; ++colIndex) {
                if (computedIndex < channels) {
                    if (computedIndex == floatingIndex) {
                        /// Skip the floating channel
                        ++computedIndex;
                        continue;
                    }
                    final SpriteItem sprite = renderView.getSprite(computedIndex);
                    layoutChannel(sprite, colIndex, rowIndex, 0.8f);
                    setChannelAnimating(sprite, true);
                    ++computedIndex;
                }
            }
        }
    }

    /**
     * Allow dragging into view
     *
     * @param sprite Sprite to update
     * @param enabled True if sprite should use time-based animations
     */
    protected void setChannelAnimating(SpriteItem sprite, final boolean enabled) {
        if (sprite == null) {
            return;
        }
        // 300 gives a timed animation; -1 marks the sprite as static, which isAnimating relies on.
        sprite.duration = enabled ? 300 : -1;
        // -1 lets the next update pick the actual start time.
        sprite.startTime = -1;
    }

    /**
     * Keep the channel at its current position and resize it
     *
     * @param sprite Sprite to update
     * @param scale Cell scale to assign as the end size
     */
    protected void resetChannelPosition(SpriteItem sprite, final float scale) {
        if (sprite == null) {
            return;
        }

        final float endWidth = sprite.getWidth();
        final float endHeight = sprite.getHeight();

        /// Preserve the initial animation position
        sprite.startX = sprite.getX();
        sprite.startY = sprite.getY();
        sprite.startWidth = endWidth;
        sprite.startHeight = endHeight;

        /// Maintain end position but possibly scaled
        sprite.endX = sprite.getX();
        sprite.endY = sprite.getY();
        // A negative scale, as passed by the layouts, gives a negative end size.
        sprite.endWidth = cellWidth * scale;
        sprite.endHeight = cellHeight * scale;
    }

    /**
     * Position a channel at the center of a grid cell
     *
     * @param sprite Sprite to update
     * @param column Index of the column
     * @param row Index of the row
     * @param scale Scale at which to render the sprite
     */
    protected void layoutChannel(SpriteItem sprite, final int column, final int row, final float scale) {
        if (sprite == null) {
            return;
        }

        final float x = column * cellWidth + (cellWidth * 0.5f);
        // Each row is pushed down by its spacing gap, including one gap above the first row.
        final float y = row * cellHeight + (cellHeight * 0.5f) + (row + 1) * cellHeight * spacing;
        animateChannelTo(sprite, x, y, scale);
    }

    /**
     * Position a channel and animate it
     *
     * @param sprite Sprite to update
     * @param newX Destination horizontal position
     * @param newY Destination vertical position
     * @param scale Scale at which to render the sprite
     */
    protected void animateChannelTo(SpriteItem sprite, final float newX, final float newY, final float scale) {
        if (sprite == null) {
            return;
        }

        final float startWidth = sprite.getWidth();
        final float startHeight = sprite.getHeight();

        /// If the original size is invalid, use the origin position
        if ((startWidth > 0) && (startHeight > 0)) {
            sprite.startX = sprite.getX();
            sprite.startY = sprite.getY();
            sprite.startWidth = startWidth;
            sprite.startHeight = startHeight;
        } else {
            sprite.startX = newX;
            sprite.startY = newY;
            // A negative start size marks a sprite without a valid prior size.
            sprite.startWidth = -cellWidth;
            sprite.startHeight = -cellHeight;
        }

        sprite.endX = newX;
        sprite.endY = newY;
        sprite.endWidth = cellWidth * scale;
        sprite.endHeight = cellHeight * scale;
    }
}

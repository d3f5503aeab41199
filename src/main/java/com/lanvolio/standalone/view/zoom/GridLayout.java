package com.lanvolio.standalone.view.zoom;

import android.util.Log;

import app.diagnostics.DebugMode;
import com.lanvolio.standalone.view.render.SpriteItem;

/**
 * Layout functionality related to how channels
 * should be displayed in a grid format over a view.
 *
 * The view supports zoom, pan and item movement.
 */
public class GridLayout extends ChannelLayout {

    public GridLayout () {
        super();

        /// Zooming and panning using touch
        viewport = new TouchZoomHandler();
    }

    /**
     * Lay out all channels in one scrollable grid
     *
     * @param animate Animate transitions if enabled
     */
    @Override
    public void layoutChannels(final boolean animate) {
        if (!computeLayout()) {
            return;
        }

        final int MAX_CHANNELS = 32;
        final int channels = renderView.getChannelCount();

        /// Reset content position unless animating
        if ((viewport != null) && !animate) {
            viewport.resetPosition();
        }

        /// Reset all channels
        for (int channel = 0; channel < MAX_CHANNELS; ++channel) {
            final SpriteItem sprite = renderView.getSprite(channel);

            /// Keep the channel at its current position
            resetChannelPosition(sprite, -1);

            setChannelAnimating(sprite, animate);
        }

        /// Place channels into a grid relative to column and row space
        int ch = 0;
        for (int rowIndex = 0; rowIndex < rows; ++rowIndex) {
            for (int colIndex = 0; colIndex < columns; ++colIndex) {
                if (ch < channels) {
                    layoutChannel(renderView.getSprite(ch), colIndex, rowIndex, 1.f);
                    ++ch;
                }
            }
        }

        /// Mark all tracks since all are visible
        if (renderView.renderListener != null) {
            // -1 sets every bit, marking all tracks as visible.
            renderView.renderListener.onVisibleChannelsChanged(-1);
        }
    }

    /**
     * Translate the touch position to the proper channel
     * with respect to scroll position
     *
     * @param touchX A horizontal position where a finger touched the view
     * @param touchY A vertical position where a finger touched the view
     * @return A channel index, or -1 if outside the content
     */
    @Override
    protected int findChannelAt(float touchX, float touchY) {
        if (viewport == null) {
            return -1;
        }

        /// Transform the touch position into place on the content view
        final float contentScale = 1.f / viewport.getScale();
        final float translateX = viewport.getTranslateX();
        final float translateY = viewport.getTranslateY();
        final float posX = (touchX - translateX) * contentScale;
        final float posY = (touchY - translateY) * contentScale;
        if (posX < 0) {
            return -1;
        }
        if (posY < 0) {
            return -1;
        }
        if (posX > contentWidth) {
            return -1;
        }
        if (posY > contentHeight) {
            return -1;
        }

        final float cellScaledWidth = contentWidth / columns;
        final float cellScaledHeight = contentHeight / rows;
        final int colIndex = (int) Math.floor(posX / cellScaledWidth);
        final int rowIndex = (int) Math.floor(posY / cellScaledHeight);

        /// Convert row and column into channel index
        return (rowIndex * columns) + colIndex;
    }

    /**
     * Start or end dragging a channel
     *
     * @param channel Channel to drag, or -1 to end dragging
     * @param fingerX Finger position
     * @param fingerY Finger position
     */
    @Override
    protected void startDrag(final int channel, final float fingerX, final float fingerY) {
        if ((renderView == null) || (viewport == null)) {
            return;
        }

        /// Dragging is active while a channel is held
        dragging = channel > -1;
        floatingIndex = channel;

        final int channels = renderView.getChannelCount();

        if (dragging) {

            /// Update layout for each channel based on deformation to fit in context of moving a dragged item
            int ch = 0;
            for (int rowIndex = 0; rowIndex < rows; ++rowIndex) {
                for (int colIndex = 0; colIndex < columns; ++colIndex) {
                    if (ch < channels) {
                        final float parentScale = 1.2f;
                        final float siblingScale = 0.8f;
                        final SpriteItem sprite = renderView.getSprite(ch);

                        if (ch == floatingIndex) {
                            renderView.setFloatingChannel(sprite);

                            /// The dragged channel originates from the drag position relative to the touch
                            final float scale = 1.0f / viewport.getScale();
                            final float translateX = viewport.getTranslateX();
                            final float translateY = viewport.getTranslateY();
                            final float scaledX = (fingerX - translateX) * scale;
                            final float scaledY = (fingerY - translateY) * scale;
                            animateChannelTo(sprite, scaledX, scaledY, parentScale);
                            setChannelAnimating(sprite, true);
                        } else {
                            /// Animate the movement for all items
                            layoutChannel(sprite, colIndex, rowIndex, siblingScale);
                            setChannelAnimating(sprite, true);
                        }
                        ++ch;
                    }
                }
            }
        } else {
            viewport.setScrollDelta(0,0);

            /// Return back to grid layout
            layoutChannels(true);

            /// Reset the position back to pre-translated local space
            renderView.notifyChannelOrderChanged();

            /// Clear the floating channel
            renderView.setFloatingChannel(null);
        }
    }

    /**
     * @return Always false
     */
    @Override
    public boolean hasNextPage() {
        /// No paging for this view
        return false;
    }

    /**
     * @return Always false
     */
    @Override
    public boolean hasPreviousPage() {
        /// No paging for this view
        return false;
    }

    /**
     * Use at least one column and as many rows as needed.
     */
    public boolean computeLayout() {
        /// Verify bounds are set before continuing
        if ((screenWidth < 1.f) || (screenHeight < 1.f)) {
            if (DebugMode.debugMode) {
                Log.w("3R_RenderModule", "Invalid screen size: " + screenWidth + ", " + screenHeight);
            }
            return false;
        }

        /// Verify columns to a lower bounds
        if (columns < 1) {
            columns = 1;
        }

        /// Fit as much as possible vertically
        rows = (int) Math.ceil((float) renderView.getChannelCount() / (float) columns);

        /// Resize the given content to fit within screen bounds
        cellWidth = (int)(screenWidth / columns);
        // Cells keep 16:9, e.g. a 1080 wide screen with 3 columns gives 360x202.
        cellHeight = (int)(cellWidth * 0.5625f);

        /// Add spacing to enable movement of items
        final float paddedHeight = cellHeight + cellHeight * spacing;

        /// Content spans the screen width and all rows
        contentWidth = screenWidth;
        // Content height covers all rows and their gaps, so the grid scrolls vertically.
        contentHeight = paddedHeight * rows;

        /// Reserve margins layout purposes
        final float marginTop = screenHeight * 0.5f;
        final float paddingBottom = marginTop;

        /// Update the viewport position unless disabled
        if (viewport != null) {
            viewport.setContentSize(contentWidth, contentHeight);
            viewport.setViewSize(screenWidth, screenHeight);
            viewport.setContentBounds(marginTop, paddingBottom);
        }
        return true;
    }
}

package com.lanvolio.standalone.view.zoom;

import android.util.Log;

import app.diagnostics.DebugMode;
import com.lanvolio.standalone.view.render.SpriteItem;

/**
 * Layout functionality related to how channels
 * should be displayed in pages of a square grid over a view.
 *
 * The view supports zoom, pan and item movement.
 */
public class PagedLayout extends ChannelLayout {

    /// Keep track of the relationship between channel index and page index
    private int pageIndex = -1;

    /**
     * Creates a layout with grid view spacing
     */
    public PagedLayout() {
        super();

        /// Zooming and panning using touch
        viewport = new TouchZoomHandler();
    }

    /**
     * Prefer two rows and two columns at least.
     */
    @Override
    public void layoutChannels(final boolean animate) {
        /*
         * Result:
         * Columns: 2 or more
         * Rows: same as columns
         * Content size: Maximized based on screen ratio (16:9)
         * Bottom offset: 1/3 free space
         */

        if (!computeLayout()) {
            return;
        }

        final int MAX_CHANNELS = 32;
        final int channels = renderView.getChannelCount();
        final int cellCount = columns * rows;
        int offset = 0;

        /// Detect which page is being displayed based on the start channel
        for (pageIndex = 0; offset < channels; offset += cellCount) {
            if ((renderView.currentChannel >= offset) && (renderView.currentChannel < offset + cellCount)) {
                break;
            }
            ++pageIndex;
        }
        // When currentChannel is on no page, the first page is shown and counted as such.
        if (offset >= channels) {
            offset = 0;
            pageIndex = 0;
        }

        final float padded = spacing + 1;
        cellWidth = (int)(contentWidth / columns);
        // Height is divided by 1 + spacing so rows plus their gaps fit the content height.
        cellHeight = (int)(contentHeight / padded / rows);

        /// Reset content position unless animating
        if ((viewport != null) && !animate) {
            viewport.resetPosition();
        }

        /// Reset all channels
        for (int channel = 0; channel < MAX_CHANNELS; ++channel) {
            SpriteItem sprite = renderView.getSprite(channel);

            /// Keep the channel at its current position
            resetChannelPosition(sprite, -1);

            /// Set a state if animations are allowed
            setChannelAnimating(sprite, animate);
        }

        /// Bit mask of the tracks being viewed
        int trackIndex = 0;

        /// Place channels into a grid relative to column and row space
        for (int rowIndex = 0; rowIndex < rows; ++rowIndex) {
            for (int colIndex = 0; colIndex < columns; ++colIndex) {
                if (offset < channels) {
                    SpriteItem sprite = renderView.getSprite(offset++);
                    if (sprite != null) {
                        layoutChannel(sprite, colIndex, rowIndex, 1.f);
                        // Collects one bit per visible track; trackIndex must stay below 32 for
                        // the shift to be meaningful.
                        trackIndex |= (1 << sprite.trackIndex);
                    }
                }
            }
        }

        if (renderView.renderListener != null) {
            // Receives the bit mask of visible tracks rather than a count.
            renderView.renderListener.onVisibleChannelsChanged(trackIndex);
        }
    }

    @Override
    protected int findChannelAt(final float touchX, final float touchY) {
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
        // Hit testing uses unpadded row height, so it does not follow the spacing used to lay out
        // rows.
        final float cellScaledHeight = contentHeight / rows;
        final int colIndex = (int) Math.floor(posX / cellScaledWidth);
        final int rowIndex = (int) Math.floor(posY / cellScaledHeight);
        final int cellCount = columns * rows;
        // Adds the page's first channel so indices address all channels, not just the visible
        // page.
        return (pageIndex * cellCount) + (rowIndex * columns) + colIndex;
    }

    @Override
    protected void startDrag(final int channel, final float fingerX, final float fingerY) {
        if ((renderView == null) || viewport == null) {
            return;
        }

        /// Dragging is active while a channel is held
        dragging = channel > -1;
        floatingIndex = channel;

        final int channels = renderView.getChannelCount();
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

        // While held, the dragged channel grows to 1.2 under the finger and its siblings shrink to
        // 0.8.
        if (dragging) {

            /// Lay out the page with the dragged channel enlarged under the finger
            for (int rowIndex = 0; rowIndex < rows; ++rowIndex) {
                for (int colIndex = 0; colIndex < columns; ++colIndex) {
                    if (computedIndex < channels) {
                        final float parentScale = 1.2f;
                        final float siblingScale = 0.8f;
                        final SpriteItem sprite = renderView.getSprite(computedIndex);

                        if (computedIndex == floatingIndex) {
                            renderView.setFloatingChannel(sprite);

                            /// The dragged channel originates from the drag position relative to the touch
                            final float scale = 1.f / viewport.getScale();
                            final float translateX = viewport.getTranslateX();
                            final float translateY = viewport.getTranslateY();
                            final float scaledX = (fingerX - translateX) * scale;
                            final float scaledY = (fingerY - translateY) * scale;

                            /// Animate the channel to be moved
                            animateChannelTo(sprite, scaledX, scaledY, parentScale);
                            setChannelAnimating(sprite, true);
                        } else {
                            /// Animate the movement for all items
                            layoutChannel(sprite, colIndex, rowIndex, siblingScale);
                            setChannelAnimating(sprite, true);
                        }
                        ++computedIndex;
                    }
                }
            }
        } else {
            /// Reset scrolling on drag release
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
     * @return True if another page can be viewed
     */
    @Override
    public boolean hasNextPage() {
        final int maxChannels = renderView.getChannelCount();
        final int cellCount = columns * rows;
        final int pages = (int)Math.ceil((float)maxChannels / (float)cellCount);
        // pageIndex is zero-based, so the last page is pages - 1.
        return pageIndex < pages - 1;
    }

    /**
     * @return True if a previous page can be viewed
     */
    @Override
    public boolean hasPreviousPage() {
        return pageIndex > 0;
    }

    /**
     * Prefer two rows and two columns at least.
     */
    public boolean computeLayout() {
        /// Verify bounds are set before continuing
        if ((screenWidth < 1.f) || (screenHeight < 1.f)) {
            if (DebugMode.debugMode) {
                Log.w("3R_RenderModule", "Invalid screen size: " + screenWidth + ", " + screenHeight);
            }
            return false;
        }

        /// Assign the minimum dimension for rows
        if (columns < 2) {
            // At least a 2x2 grid; rows always equal columns, so a page holds columns squared
            // channels.
            columns = 2;
        }
        rows = columns;

        /// Resize the content to fit within screen bounds at 16:9
        final float widthAtFullHeight = 1.7777778f * screenHeight * (1.0f - spacing);
        final float heightAtFullWidth = 0.5625f * screenWidth;
        final float heightAtFullWidthSpaced = heightAtFullWidth + heightAtFullWidth * spacing;
        // 16:9 fit, e.g. 1080x2000 gives widthAtFullHeight over 1080, so width is 1080 and height
        // 607.5 plus spacing.
        if (widthAtFullHeight > screenWidth) {
            contentWidth = screenWidth;
            contentHeight = heightAtFullWidthSpaced;
        } else {
            contentWidth = widthAtFullHeight;
            contentHeight = screenHeight;
        }

        /// Free space remaining on the screen
        final float diff = screenHeight - contentHeight;
        final float offset = 0.33f;
        // One third of the leftover height goes above the content, two thirds below.
        final float marginTop = diff * offset;
        final float paddingBottom = diff - marginTop;

        /// Update the viewport position unless disabled
        if (viewport != null) {
            viewport.setContentSize(contentWidth, contentHeight);
            viewport.setViewSize(screenWidth, screenHeight);
            viewport.setContentBounds(marginTop, paddingBottom);
        }
        return true;
    }
}

package com.lanvolio.standalone.view.zoom;

import android.util.Log;

import app.diagnostics.DebugMode;
import com.lanvolio.standalone.view.render.SpriteItem;

/**
 * Layout functionality related to how channels
 * should be displayed fullscreen over a view.
 * The view support zoom and pan only.
 */
public class SingleChannelLayout extends ChannelLayout {

    private int currentIndex = -1;
    private boolean reserveFooter = false;

    /**
     * Creates a layout view to focus on one channel
     *
     * @param reserveFooter True allows room for footer area
     */
    public SingleChannelLayout(final boolean reserveFooter) {
        super();

        /// Zooming and panning using touch
        viewport = new TouchZoomHandler();
        this.reserveFooter = reserveFooter;
    }


    @Override
    public void layoutChannels(final boolean animate) {
        /*
         * Result:
         * Content size: Maximized based on screen ratio (16:9)
         */

        if (!computeLayout()) {
            return;
        }

        final int MAX_CHANNELS = 32;
        // Remembered so hit testing returns the channel laid out here even if currentChannel
        // changes later.
        currentIndex = renderView.currentChannel;

        final float padded = spacing + 1;
        cellWidth = (int)(contentWidth);
        cellHeight = (int)(contentHeight / padded);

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

        /// Place channel onto the center
        SpriteItem sprite = renderView.getSprite(currentIndex);
        layoutChannel(sprite, 0, 0, 1.f);
    }

    /**
     * Fit the content to the screen at 16:9
     *
     * @return False if the screen size is invalid
     */
    public boolean computeLayout() {
        /// Verify bounds are set before continuing
        if ((screenWidth < 1.f) || (screenHeight < 1.f)) {
            if (DebugMode.debugMode) {
                Log.w("3R_RenderModule", "Invalid screen size: " + screenWidth + ", " + screenHeight);
            }
            return false;
        }

        /// Resize the given content to fit within screen bounds
        final float widthAtFullHeight = 1.7777778f * screenHeight * (1.0f - spacing);
        final float heightAtFullWidth = 0.5625f * screenWidth;

        final float heightAtFullWidthSpaced = heightAtFullWidth + heightAtFullWidth * spacing;
        if (widthAtFullHeight > screenWidth) {
            contentWidth = screenWidth;
            contentHeight = heightAtFullWidthSpaced;
        } else {
            contentWidth = widthAtFullHeight;
            contentHeight = screenHeight;
        }

        /// Reserve space below for playback controls
        float marginTop;
        float paddingBottom;
        if (reserveFooter) {
            /// Free space remaining on the screen
            final float diff = screenHeight - contentHeight;
            final float offset = 0.33f;
            marginTop = diff * offset;
            paddingBottom = diff - marginTop;
        } else {
            /// Center in the middle of the free space
            marginTop = (screenHeight - contentHeight) * 0.5f;
            paddingBottom = marginTop;
        }

        /// Update the viewport position unless disabled
        if (viewport != null) {
            viewport.setContentSize(contentWidth, contentHeight);
            viewport.setViewSize(screenWidth, screenHeight);
            viewport.setContentBounds(marginTop, paddingBottom);
        }
        return true;
    }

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

        // Any touch inside the content maps to the single displayed channel.
        return currentIndex;
    }

    @Override
    protected void startDrag(final int channel, final float fingerX, final float fingerY) {
        /// Dragging is not supported in this layout
        dragging = false;
        floatingIndex = -1;
    }

    @Override
    public boolean hasNextPage() {
        return false;
    }

    @Override
    public boolean hasPreviousPage() {
        return false;
    }
}

/*
 * Tracks pan, fling and pinch-zoom state for scaled content shown in a view. onTouchEvent sends
 * each event either to the one-finger path or to the pinch path. The one-finger path only updates
 * smoothed fling velocities, with axis locking. The pinch path rescales about the finger midpoint
 * through zoomAt. Translation changes only when stepFling or zoomAt runs, and both finish in
 * clampTranslation, so view and content sizes should be set first.
 */
package com.lanvolio.standalone.view.zoom;

import android.view.MotionEvent;

public class TouchZoomHandler {
	private float viewWidth = 0, viewHeight = 0;
	private float contentWidth = 0, contentHeight = 0;
	private float velocityX = 0, velocityY = 0;
	private float flingVelocityX = 0, flingVelocityY = 0;
	private float scrollDeltaX = 0, scrollDeltaY = 0;
	private float scale = 1f, lastSpacing = 0;
	private float translateX = 0, translateY = 0;
	private float lastTouchX = 0, lastTouchY = 0;
	private float boundTop = 0, boundBottom = 0;
	/**
	 * Axis lock for the current drag: 0 undecided, 1 horizontal, 2 vertical, 3 free. Each
	 * one-finger down resets it.
	 */
	private int lockMode = 0;
	private boolean multiTouch = false;
	private boolean moved = false;

	/**
	 * The choice uses the raw smoothed velocities, and waits until either speed reaches 10. An
	 * axis wins when it is over twice the other: velocityX 30 and velocityY 10 give 30 > 20, so
	 * horizontal lock. A locked drag that turns hard onto the other axis becomes free.
	 */
	private void lockDirection()
	{
		float absX = (velocityX < 0) ? - velocityX : velocityX;
		float absY = (velocityY < 0) ? - velocityY : velocityY;
		
		if (lockMode == 0)
		{
			if (absX < 10 && absY < 10) {
				flingVelocityX = 0; 
				flingVelocityY = 0;
				return;
			}
			
			if (absX > absY * 2)
				lockMode = 1;
			else if (absY > absX * 2)
				lockMode = 2;
			else
				lockMode = 3;
		}
		
		if (lockMode == 1)
		{
			if (absX < 10 && absY < 10)
			{
				flingVelocityY = 0;
			}
			else if (absY > absX * 2)
				lockMode = 3;
			else
			{
				flingVelocityY = 0;
			}
			
		}
		else if (lockMode == 2)
		{
			if (absX < 10 && absY < 10)
			{
				flingVelocityX = 0;
			}
			else if (absX > absY * 2)
				lockMode = 3;
			else
			{
				flingVelocityX = 0;
			}
		}
	}
	
	private void clampTranslation()
	{
		float left = contentWidth * scale;
		float top = boundTop;
		float right = left;
		float bottom = contentHeight * scale + boundBottom;
		float midX = 0;

		float minX = viewWidth - right;
		float minY = viewHeight - bottom;
		
		// content narrower than the view is centred horizontally
		if (minX > 0)
		{
			// When the content is narrower than the view, both limits become half the spare width.
			// For example, view 1000 and content 800 at scale 1 pin translateX to 100.
			midX = minX * 0.5f;
			minX = midX;
		}
		
		if (translateX > midX)
		{
			translateX = midX;
			flingVelocityX = 0;
			scrollDeltaX = 0;
		}
		if (translateX < minX)
		{
			translateX = minX;
			flingVelocityX = 0;
			scrollDeltaX = 0;
		}
		// The top limit is checked before the bottom one. When the content plus its bounds is
		// shorter than the view, translateY ends at minY.
		if (translateY > top)
		{
			translateY = top;
			flingVelocityY = 0;
			scrollDeltaY = 0;
		}
		if (translateY < minY)
		{
			translateY = minY;
			flingVelocityY = 0;
			scrollDeltaY = 0;
		}
		
		// Any fling left after clamping marks the gesture as moved until the next down.
		if (flingVelocityX != 0 || flingVelocityY != 0)
			moved = true;
	}
	
	private void handleSingleTouch(MotionEvent event)
	{
		float touchX = event.getX();
		float touchY = event.getY();
		
		switch (event.getAction())
		{
		    case MotionEvent.ACTION_DOWN:
				lockMode = 0;
		        lastTouchX = touchX;
				lastTouchY = touchY;
				flingVelocityX = 0;
				flingVelocityY = 0;
		        break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				return;
		}

		float dx = touchX - lastTouchX;
		float dy = touchY - lastTouchY;

		// Each move gives the new delta about two-thirds weight: a steady 9 px delta settles near
		// 9. Dragging sets only these values, and stepFling moves the content.
		flingVelocityX = (flingVelocityX + dx + dx) * 0.33f;
		flingVelocityY = (flingVelocityY + dy + dy) * 0.33f;
		velocityX = (velocityX + dx + dx) * 0.33f;
		velocityY = (velocityY + dy + dy) * 0.33f;

		// suppress cross axis drag
		lockDirection();
		
		lastTouchX = touchX;
		lastTouchY = touchY;
	}
	
	private void handleMultiTouch(MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_UP:
				multiTouch = false;
				lastSpacing = 0;
				return;
		}

		if (event.getPointerCount() < 2)
		{
			lastSpacing = 0;
			return;
		}
		
		float x1 = event.getX(0);
		float y1 = event.getY(0);
		float x2 = event.getX(1);
		float y2 = event.getY(1);
		
		float dx = x1 - x2;
		float dy = y1 - y2;
		
		// The 0.1 factor cancels in the ratio. A lastSpacing of zero means there is no earlier
		// two-finger sample.
		float spacing = (float)Math.sqrt((dx * dx) + (dy * dy)) * 0.1f;
		
		if (lastSpacing != 0)
		{
			float x = x2 + dx * 0.5f;
			float y = y2 + dy * 0.5f;
			// Each event's ratio is limited to 0.1..2, and zoomAt then bounds the scale to 1..6.
			float multiplier = spacing / lastSpacing;
			if (multiplier > 2) multiplier = 2;
			if (multiplier < 0.1f) multiplier = 0.1f;
			zoomAt(x, y, scale * multiplier);
		}
		
		lastSpacing = spacing;
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			velocityX = 0;
			velocityY = 0;
			moved = false;
		}
		
		// After a second finger lands, pinch mode lasts until an up, cancel or outside action,
		// even when one finger lifts.
		if (event.getPointerCount() > 1)
		{
			multiTouch = true;
			flingVelocityX = 0;
			flingVelocityY = 0;
		}
		
		if (multiTouch)
		{
			handleMultiTouch(event);
		}
		else
		{
			handleSingleTouch(event);
			
			if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_UP)
				return true;
			
			return false;
		}
		
	    return false;
	}
	
	/**
	 * Only position and zoom are copied. The target keeps its own sizes, bounds and velocities.
	 */
	public void copyStateTo(TouchZoomHandler zoom)
	{
		zoom.translateX = this.translateX;
		zoom.translateY = this.translateY;
		zoom.scale = this.scale;
	}
	
	public void setScrollDelta(float i, float j)
	{
		scrollDeltaX = i;
		scrollDeltaY = j;
	}

	public void setViewSize(float width, float height)
	{
		viewWidth = width;
		viewHeight = height;
	}

	public void setContentBounds(float top, float bottom)
	{
		boundTop = top;
		boundBottom = bottom;
	}
	
	public float getScale()
	{
		return scale;
	}
	
	public boolean isMoving()
	{
		return flingVelocityX != 0 || flingVelocityY != 0 || scrollDeltaX != 0 || scrollDeltaY != 0;
	}
	
	public boolean hasMoved()
	{
		return moved;
	}
	
	public void resetPosition()
	{
		translateX = 0;
		// Unscaled content shorter than the view is centred vertically, otherwise it is
		// top-aligned.
		translateY = (viewHeight - contentHeight) * 0.5f;
		
		if (translateY < 0) translateY = 0;
		clampTranslation();
	}
	
	public void stepFling()
	{
		// Fling loses 10% per call before it is added. The scroll delta is added unchanged until a
		// clamp or setScrollDelta clears it.
		if (flingVelocityX != 0 || flingVelocityY != 0)
		{
			flingVelocityX *= 0.90f;
			flingVelocityY *= 0.90f;
			
			translateX += flingVelocityX;
			translateY += flingVelocityY;
		}
		
		translateX += scrollDeltaX;
		translateY += scrollDeltaY;
		
		clampTranslation();
	}
	
	public float getVelocityY()
	{
		return velocityY;
	}
	
	public float getTranslateX()
	{
		return translateX;
	}
	
	public float getTranslateY()
	{
		return translateY;
	}
	
	public void setContentSize(float width, float height) {
		contentWidth = width;
		contentHeight = height;
	}

	
	public void stopFling(MotionEvent ev)
	{
		flingVelocityX = 0;
		flingVelocityY = 0;
	}
	
	public void zoomAt(float originX, float originY, float newScale)
	{
		if (newScale < 1f) newScale = 1f;
		else if (newScale > 6f) newScale = 6f;
		
		// The content point under the origin stays fixed. With translateX 0, origin 100 and scale
		// 1 to 2: 100 + (0 - 100) * 2 = -100, and content x 100 maps back to 100.
		float zodX = translateX - originX;
		float zodY = translateY - originY;
		
		float multiplier = newScale / scale;
		translateX = originX + zodX * multiplier;
		translateY = originY + zodY * multiplier;
		
		scale = newScale;
		
		clampTranslation();
	}
	
	public float getVelocityX()
	{
		return velocityX;
	}
}

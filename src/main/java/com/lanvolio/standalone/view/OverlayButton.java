/*
 * A full-screen overlay that fans a set of buttons out from an anchor view: upper buttons slide up
 * into columns above it, lower buttons slide down below it, and the overlay fades in. A tap
 * anywhere on the overlay, or on any button, runs hide(), which pulls the buttons back to the
 * anchor and fades the overlay out. setAnchor must be called before show() or hide() do anything,
 * and setUpperButtons before setUpperButtonTexts. The shared visible flag is read by the fade's
 * end listener to decide whether to make the view invisible and what to report.
 */
package com.lanvolio.standalone.view;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import app.diagnostics.DisplayInfo;

public class OverlayButton extends FrameLayout {

	public interface OnOverlayListener {
		void onButtonClick(View button);
		void onVisibilityChanged(boolean visible);
	}

	/**
	 * Fires when the overlay's own fade ends. The view is made INVISIBLE only after the fade-out
	 * finishes so the fade stays visible, and the listener is told the final state after both show
	 * and hide.
	 */
	private class AnimationEndListener implements Animator.AnimatorListener {
		@Override public void onAnimationCancel(Animator animation) {}
		@Override public void onAnimationEnd(Animator animation) {
			if (!visible)
				setVisibility(View.INVISIBLE);
			if (overlayListener != null) overlayListener.onVisibilityChanged(visible);
		}
		@Override public void onAnimationRepeat(Animator animation) {}
		@Override public void onAnimationStart(Animator animation, boolean isReverse) {}
		@Override public void onAnimationStart(Animator animation) {}
		@Override public void onAnimationEnd(Animator animation, boolean isReverse) {}

	}

	/**
	 * Shared by every button: reports the click first, then collapses the overlay.
	 */
	private class ButtonClickListener implements OnClickListener {
		@Override public void onClick(View v) {
			if (overlayListener != null) overlayListener.onButtonClick(v);
			hide();
		}
	}

	private Button[] upperButtons;
	private Button[] lowerButtons;
	private final ButtonClickListener clickListener;
	private OnOverlayListener overlayListener;
	/**
	 * While null, show() and hide() return at once, which also guards the anchor.getHeight() call
	 * in animateLowerButtons.
	 */
	private View anchor = null;
	private boolean visible = false;
	/**
	 * Pixels added to the left padding in show().
	 */
	private int indentOffset = 0;
	/**
	 * Pixel gap added between stacked buttons.
	 */
	private int buttonOffset = 0;

	@SuppressWarnings("unused") public OverlayButton(Context context) {
		super(context);
		clickListener = new ButtonClickListener();
		// Upper buttons move to negative translationY into the top padding area, and would be
		// clipped there without this.
		setClipToPadding(false);
		// View.animate() returns the same animator on each call, so this listener and duration
		// also apply to every later fade in show() and hide().
		animate().setListener(new AnimationEndListener()).setDuration(300);
		// Returns true for all events, so touches on the empty overlay are consumed, and each
		// finger lift closes it.
		setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) hide();
				return true;
			}
		});
	}

	/**
	 * Stacks the buttons downward from the anchor's bottom edge. Example: anchor 100px high,
	 * buttons 48px, offset 8px gives targets 100, 156, 212.
	 */
	private void animateLowerButtons(Interpolator interpolator) {
		if ((lowerButtons == null) || (lowerButtons.length < 1)) return;
		final int screenWidth = getResources().getDisplayMetrics().widthPixels;
		final int screenHeight = getResources().getDisplayMetrics().heightPixels;
		int pos = anchor.getHeight();
		for (Button button : lowerButtons) {
			button.setTranslationY(0);
			button.animate().setInterpolator(interpolator).setDuration(300).translationY(pos).start();
			button.measure(screenWidth, screenHeight);
			pos += button.getMeasuredHeight() + buttonOffset;
		}
	}

	/**
	 * Stacks the buttons upward so the first one's bottom meets the anchor's top, starting over at
	 * 0 after each maxColumnButtons. Example: max 2, 48px buttons, offset 8px gives -48, -104,
	 * -48, -104.
	 */
	private void animateUpperButtons(Interpolator interpolator, int maxColumnButtons) {
		if ((upperButtons == null) || (upperButtons.length < 1)) return;
		final int screenWidth = getResources().getDisplayMetrics().widthPixels;
		final int screenHeight = getResources().getDisplayMetrics().heightPixels;
		int pos = 0;
		int colCount = maxColumnButtons;
		for (Button button : upperButtons) {
			button.measure(screenWidth, screenHeight);
			pos -= button.getMeasuredHeight();
			button.setTranslationY(0);
			button.animate().setInterpolator(interpolator).setDuration(300).translationY(pos).start();
			pos -= buttonOffset;
			colCount--;
			if (colCount < 1) {
				pos = 0;
				colCount = maxColumnButtons;
			}
		}
	}

	/**
	 * Walks the views from last to first, giving each group of maxColumnButtons the same
	 * translationX and the next group one more step. Example: 5 views, max 2: views 4 and 3 at 0,
	 * views 2 and 1 at one step, view 0 at two steps.
	 */
	private void arrangeInColumns(int maxColumnButtons, float translationXDiff, View... views) {
		if (views == null) return;
		int pos = views.length;
		float translationX = 0f;
		int colCount = maxColumnButtons;
		while (pos > 0) {
			views[pos - 1].setTranslationX(translationX);
			colCount--;
			if (colCount < 1) {
				translationX += translationXDiff;
				colCount = maxColumnButtons;
			}
			pos--;
		}
	}

	/**
	 * Same setup as the one-argument constructor.
	 */
	@SuppressWarnings("unused") public OverlayButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		clickListener = new ButtonClickListener();
		setClipToPadding(false);
		animate().setListener(new AnimationEndListener()).setDuration(300);
		setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) hide();
				return true;
			}
		});
	}

	@SuppressWarnings("unused") public OverlayButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		clickListener = new ButtonClickListener();
		setClipToPadding(false);
		animate().setListener(new AnimationEndListener()).setDuration(300);
		setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) hide();
				return true;
			}
		});
	}

	/**
	 * The four-argument FrameLayout constructor exists only from API 21.
	 */
	@SuppressWarnings("unused") @SuppressLint("NewApi")
	public OverlayButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		clickListener = new ButtonClickListener();
		setClipToPadding(false);
		animate().setListener(new AnimationEndListener()).setDuration(300);
		setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) hide();
				return true;
			}
		});
	}

	public void hide() {
		if (anchor == null) return;
		Interpolator interpolator = new AnticipateInterpolator(2);
		// Cleared before the fade starts, so the end listener sees the hidden state.
		visible = false;
		// The anticipate interpolator pulls each button slightly outward before it returns to
		// translationY 0. translationX is left as set.
		resetUpperButtons(interpolator);
		resetLowerButtons(interpolator);
		animate().setInterpolator(interpolator).alpha(0f).start();
	}

	private void resetLowerButtons(Interpolator interpolator) {
		if ((lowerButtons == null) || (lowerButtons.length < 1)) return;
		for (Button button : lowerButtons) {
			button.animate().setInterpolator(interpolator).setDuration(300).translationY(0).start();
		}
	}

	private void resetUpperButtons(Interpolator interpolator) {
		if ((upperButtons == null) || (upperButtons.length < 1)) return;
		for (Button button : upperButtons) {
			button.animate().setInterpolator(interpolator).setDuration(300).translationY(0).start();
		}
	}

	public void setAnchor(View anchor) {
		this.anchor = anchor;
	}

	public void setButtonOffsetDp(int offsetDp) {
		// The dp value is converted to pixels and truncated.
		buttonOffset = (int) DisplayInfo.dpToPx(offsetDp);
	}

	public void setIndentOffsetDp(int offsetDp) {
		indentOffset = (int) DisplayInfo.dpToPx(offsetDp);
	}

	/**
	 * Each button is added as a wrap_content child, so it sits at the padding origin, which is the
	 * anchor's top-left, until animated.
	 */
	@SuppressWarnings("unused") public void setLowerButtons(Button... buttons) {
		lowerButtons = buttons;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		for (Button button : buttons) {
			addView(button, params);
			button.setOnClickListener(clickListener);
		}
	}

	public void setOnOverlayListener(OnOverlayListener listener) {
		overlayListener = listener;
	}

	@SuppressWarnings("unused") public void setUpperButtons(Button... buttons) {
		upperButtons = buttons;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		for (Button button : buttons) {
			addView(button, params);
			button.setOnClickListener(clickListener);
		}
	}

	/**
	 * Texts beyond the number of buttons are ignored. Buttons without a matching text keep their
	 * current text.
	 */
	public void setUpperButtonTexts(String... texts) {
		for (int i = 0; i < upperButtons.length; i++) {
			if (i < texts.length) {
				upperButtons[i].setText(texts[i]);
			}
		}
	}

	public void show() {
		if (anchor == null) return;
		// Up to 10 buttons per column in portrait, 2 in landscape.
		int maxColumnButtons = 10;
		if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			maxColumnButtons = 2;
		}
		final int[] locAnchor = new int[2];
		anchor.getLocationOnScreen(locAnchor);
		final int[] locView = new int[2];
		getLocationOnScreen(locView);
		// Places the children's origin at the anchor's top-left relative to the overlay. Example:
		// anchor at (300, 500), overlay at (0, 80), indent 16 gives padding left 316 and top 420.
		setPadding(locAnchor[0] - locView[0] + indentOffset, locAnchor[1] - locView[1], 0, 0);
		// Columns are spaced 160dp apart.
		arrangeInColumns(maxColumnButtons, DisplayInfo.dpToPx(160), upperButtons);
		final OvershootInterpolator interpolator = new OvershootInterpolator(2);
		visible = true;
		animateUpperButtons(interpolator, maxColumnButtons);
		animateLowerButtons(interpolator);
		// Starts from fully transparent, so the fade-in always runs from 0 even if a fade-out was
		// still in progress.
		setAlpha(0);
		setVisibility(View.VISIBLE);
		animate().setInterpolator(interpolator).alpha(1f).start();
	}

}

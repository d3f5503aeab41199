/*
 * Lets the user drag a view along one axis between minPos and maxPos and settles it at one of
 * them. onTouch feeds events to a GestureDetector: down records the start, scroll clamps and
 * applies the translation, and fling animates toward the direction of recent movement. An up or
 * cancel the detector doesn't consume snaps the view to the side of the midpoint it is on. An
 * optional background view's alpha follows the position, 0 at minPos to 1 at maxPos. setView with
 * a view must come first, as onTouch ignores events until then.
 */
package app.diagnostics;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;

import java.util.ArrayList;

public class SwipeDismissListener implements View.OnTouchListener {

    private boolean locked = false, vertical = false;
    private float durationScale = 1f;
    /**
     * Stays -1 until setView reads the platform's scaled touch slop, in pixels.
     */
    private float touchSlop = -1f;
    private float startTranslation = 0;
    private float startRaw = 0;
    private int minPos = 0, maxPos = 0;
    /**
     * Holds at most the six latest clamped translations, cleared on each down and whenever the
     * drag falls back within the slop.
     */
    private ArrayList<Float> recentPositions = new ArrayList<>();
    private View view = null;
    private View backgroundView = null;
    private GestureDetector gestureDetector = null;
    private SwipeCallback listener = null;

    public SwipeDismissListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from down is what lets the detector deliver the scroll and fling
                // that follow.
                if (listener != null) {
                    listener.onSwipeStart();
                }
                if (vertical) {
                    startTranslation = view.getTranslationY();
                    startRaw = e.getRawY();
                }
                else {
                    startTranslation = view.getTranslationX();
                    startRaw = e.getRawX();
                }
                clearPositions();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
                // The detector's velocities are ignored; the direction comes from recorded
                // positions. A false return leaves the up unconsumed, so onTouch snaps by midpoint
                // instead.
                float velocity = computeVelocity();
                if (velocity == 0) {
                    return false;
                }
                animateTo(velocity > 0);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // no implementation
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distX, float distY) {
                // Example: start translation 0, bounds 0..600 and a raw move of 750 clamps to 600,
                // making alpha 1. Moves within the slop put the view back at its start.
                float delta = (vertical ? e2.getRawY() : e2.getRawX()) - startRaw;
                if (Math.abs(delta) > touchSlop) {

                    // approve
                    float translation = delta + startTranslation;
                    if (translation < minPos) {
                        translation = minPos;
                    }
                    if (translation > maxPos) {
                        translation = maxPos;
                    }
                    recordPosition(translation);

                    // offset
                    if (vertical) {
                        view.setTranslationY(translation);
                    }
                    else {
                        view.setTranslationX(translation);
                    }

                    // background
                    if (backgroundView != null) {
                        float alpha = alphaFor(translation);
                        backgroundView.setAlpha(alpha);
                        backgroundView.setVisibility(alpha > 0 ? View.VISIBLE : View.INVISIBLE);
                    }
                }
                else {
                    // reset to original position
                    clearPositions();
                    if (vertical) {
                        view.setTranslationY(startTranslation);
                    }
                    else {
                        view.setTranslationX(startTranslation);
                    }

                    // background
                    if (backgroundView != null) {
                        float alpha = alphaFor(startTranslation);
                        backgroundView.setAlpha(alpha);
                        backgroundView.setVisibility(alpha > 0 ? View.VISIBLE : View.INVISIBLE);
                    }
                }
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                // no implementation
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (listener != null) {
                    listener.onTapped(isNearerEnd());
                }
                return true;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // view is locked
        if (locked || view == null) {
            return false;
        }

        // gesture detector
        if (!gestureDetector.onTouchEvent(event)) {
            // handle events
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // current view translation
                float translation = vertical ? view.getTranslationY() : view.getTranslationX();
                // Example: with bounds 0 and 600 the midpoint is 300, so a release at 320 settles
                // at maxPos.
                animateTo(translation > (0.5f * (minPos + maxPos)));
                return true;
            }
        }
        // Every event is consumed while unlocked so the gesture keeps arriving here.
        return true;
    }

    public void setBounds(int minPos, int maxPos) {
        this.minPos = minPos;
        this.maxPos = maxPos;
    }

    public void setView(View view) {
        this.view = view;
        if (view != null) {
            touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        }
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }

    private void clearPositions() {
        recentPositions.clear();
    }

    private float computeVelocity() {
        float velocity = 0;
        // Float.MAX_VALUE marks that no earlier position has been seen yet. The summed differences
        // equal last minus first, e.g. 10, 30, 70 gives 60, a move toward maxPos.
        float recorded = Float.MAX_VALUE;
        for (Float dist : recentPositions) {
            if (recorded == Float.MAX_VALUE) {
                recorded = dist;
                continue;
            }
            velocity += dist - recorded;
            recorded = dist;
        }
        return velocity;
    }

    public boolean isNearerEnd() {
        float current = vertical ? view.getTranslationY() : view.getTranslationX();
        float distFromA = Math.abs(minPos - current);
        float distFromB = Math.abs(maxPos - current);
        // A position exactly halfway reports false, the minPos side.
        return distFromB < distFromA;
    }

    private void recordPosition(float translation) {
        if (recentPositions.size() > 5) {
            recentPositions.remove(0);
        }
        recentPositions.add(translation);
    }

    private float alphaFor(float translation) {
        // Example: bounds 0..600 and translation 150 give 0.25.
        return (translation - minPos) / (maxPos - minPos);
    }

    public void setBackgroundView(View backgroundView) {
        this.backgroundView = backgroundView;
    }

    public void setListener(SwipeCallback listener) {
        this.listener = listener;
    }

    public void animateTo(boolean end) {
        if (view == null) {
            return;
        }
        float translation = end ? maxPos : minPos;
        // About 1 ms per density-independent pixel of travel: 300 px at density 2 takes 150 ms.
        // durationScale stays 1 in this class.
        long duration = (long)(Math.abs(translation - (vertical ? view.getTranslationY() : view.getTranslationX())) / DisplayInfo.getDensity() * durationScale);
        ViewPropertyAnimator transformation = view.animate().setDuration(duration);
        if (vertical) {
            transformation.translationY(translation);
        }
        else {
            transformation.translationX(translation);
        }
        transformation.setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // no implementation
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onSwipeEnd(isNearerEnd());
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // no implementation
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // no implementation
            }
        });
        transformation.start();

        // background animation
        if (backgroundView != null) {
            backgroundView.setVisibility(View.VISIBLE);
            backgroundView.animate().alpha(alphaFor(translation)).setDuration(duration).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // no implementation
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The background is made visible before fading and hidden only if the fade
                    // ended fully transparent.
                    if (backgroundView.getAlpha() == 0) {
                        backgroundView.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // no implementation
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    // no implementation
                }
            }).start();
        }
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * onSwipeStart comes on each touch down, onSwipeEnd when a settle animation ends and onTapped
     * on a tap, the last two with whether the view is nearer maxPos.
     */
    public interface SwipeCallback {
        void onSwipeStart();

        void onSwipeEnd(boolean toEnd);

        void onTapped(boolean toEnd);
    }
}

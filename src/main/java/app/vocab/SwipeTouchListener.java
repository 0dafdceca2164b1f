/*
 * Turns touch events on a view into swipe and tap callbacks. onTouch hands every MotionEvent to a
 * GestureDetector. GestureCallbacks classifies each fling by its dominant axis, distance and
 * speed, and calls the matching onSwipe method. Single taps, double taps and long presses go
 * through the static dispatch methods to private handlers on the outer listener.
 */
package app.vocab;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

/**
 * A simple View.OnTouchListener that can convert touch events into swipe and gesture events.
 * Supports the swipe directions: left, right, up, down.
 */
public class SwipeTouchListener implements View.OnTouchListener {
    /**
     * Created once and kept for the listener's life, since the detector tracks state across the
     * events of one gesture.
     */
    private final GestureDetector gestureDetector;

    public SwipeTouchListener(final Context context) {
        gestureDetector = new GestureDetector(context, new GestureCallbacks());
    }

    public void onSwipeLeft() {
        throw null;
    }

    public void onSwipeRight() {
        throw null;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(motionEvent, "motionEvent");
        return gestureDetector.onTouchEvent(motionEvent);
    }

    /**
     * Empty by default, so a vertical swipe does nothing unless a subclass overrides it.
     */
    public void onSwipeUp() {
        // Hook method.
    }

    public void onSwipeDown() {
        // Hook method.
    }

    private void onSingleTap() {
    }

    private void onDoubleTap() {
    }

    private void onLongPress() {
    }

    private final class GestureCallbacks extends GestureDetector.SimpleOnGestureListener {
        /**
         * Both thresholds are strict. The finger must travel more than 100 pixels along the
         * dominant axis, and the fling speed on that axis must exceed 100 in the detector's
         * pixels-per-second units.
         */
        private final int minDistance = 100;

        private final int minVelocity = 100;

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            Intrinsics.checkNotNullParameter(motionEvent, "e");
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            Intrinsics.checkNotNullParameter(motionEvent, "e");
            // Reaches the outer listener's private handler through the static bridge, then still
            // returns the superclass result.
            dispatchDoubleTap(SwipeTouchListener.this);
            return super.onDoubleTap(motionEvent);
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
            Intrinsics.checkNotNullParameter(motionEvent, "e");
            dispatchLongPress(SwipeTouchListener.this);
            super.onLongPress(motionEvent);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            Intrinsics.checkNotNullParameter(motionEvent, "e");
            dispatchSingleTap(SwipeTouchListener.this);
            return super.onSingleTapUp(motionEvent);
        }

        /**
         * When the absolute deltas are equal, the vertical branch runs. A fling that is too short
         * or too slow on its dominant axis calls no hook at all.
         */
        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) {
            Intrinsics.checkNotNullParameter(motionEvent, "e1");
            Intrinsics.checkNotNullParameter(motionEvent2, "e2");
            try {
                // Deltas run from the start event to the end event, and screen y grows downward.
                // Example: start (100,200), end (300,250), velocityX 800. This gives dx 200 and dy
                // 50, so the horizontal branch runs. Since 200 > 100 and 800 > 100, onSwipeRight
                // is called.
                float motionEventYDelta = motionEvent2.getY() - motionEvent.getY();
                float motionEventXDelta = motionEvent2.getX() - motionEvent.getX();
                // Determine the dominant direction:
                if (Math.abs(motionEventXDelta) > Math.abs(motionEventYDelta)) {
                    // Value of delta X > Y:
                    if (Math.abs(motionEventXDelta) > minDistance && Math.abs(velocityX) > minVelocity) {
                        // Swipe right:
                        if (motionEventXDelta > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    // Value of delta Y >= X:
                    if (Math.abs(motionEventYDelta) > minDistance && Math.abs(velocityY) > minVelocity) {
                        // Swipe up:
                        if (motionEventYDelta < 0) {
                            // A negative dy means the finger moved toward the top of the screen.
                            onSwipeUp();
                        } else {
                            onSwipeDown();
                        }
                    }
                }
            } catch (Exception exception) {
                // Any exception from the delta math or from a swipe method is printed and
                // swallowed, so it never reaches the detector or the view.
                exception.printStackTrace();
            }
            // Always false, whichever hook ran, so the fling is never reported as consumed.
            return false;
        }
    }

    /**
     * Static bridge to the private tap handler, called from GestureCallbacks with the outer
     * instance. The two bridges below do the same for double tap and long press.
     */
    public static final void dispatchSingleTap(final SwipeTouchListener swipeTouchListener) {
        swipeTouchListener.onSingleTap();
    }


    public static final void dispatchDoubleTap(final SwipeTouchListener swipeTouchListener) {
        swipeTouchListener.onDoubleTap();
    }

    public static final void dispatchLongPress(final SwipeTouchListener swipeTouchListener) {
        swipeTouchListener.onLongPress();
    }
}

/*
 * Installs a touch listener that turns a vertical swipe of more than 48dp in the chosen direction
 * into the action, and a touch that never moved beyond slop into a click, clearing the pressed
 * state once the finger moves past slop.
 */
package jp.soldeza.ftzine;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

final class PlayerSwipe {
    private PlayerSwipe() { }

    static void attach(View view, boolean upward, Runnable action) {
        view.setOnTouchListener(new View.OnTouchListener() {
            final int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
            float x, y;
            boolean moved;

            @Override
            public boolean onTouch(View touched, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    x = event.getX();
                    y = event.getY();
                    moved = false;
                    // Returning true on DOWN claims the gesture, so MOVE and UP are delivered to
                    // this listener.
                    return true;
                }
                float dx = event.getX() - x;
                float dy = event.getY() - y;
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    // Once set, moved stays true until UP or CANCEL, so drifting back inside the
                    // slop does not turn the drag into a tap.
                    moved |= Math.abs(dx) > slop || Math.abs(dy) > slop;
                    if (moved) touched.setPressed(false);
                    return moved;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    float threshold = 48f * view.getResources().getDisplayMetrics().density;
                    // At density 3 the threshold is 144px: with upward set, dy=-200 and dx=50 runs
                    // the action, while dy=+200 moves past slop and so does nothing.
                    if (Math.abs(dy) > threshold && Math.abs(dy) > Math.abs(dx)
                            && (upward ? dy < 0f : dy > 0f)) action.run();
                    else if (!moved) touched.performClick();
                    moved = false;
                    touched.setPressed(false);
                    return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    moved = false;
                    touched.setPressed(false);
                }
                // Other actions, such as extra-pointer events, are not consumed.
                return false;
            }
        });
    }
}

/*
 * Scroll container for the player content that acts as an ordinary ScrollView only while its
 * content is taller than the space inside its padding. When everything fits, it claims
 * mostly-downward drags that did not begin on a SeekBar and, on release, runs the collapse
 * callback for a drag over 48dp or treats the gesture as a click. onInterceptTouchEvent records
 * the start point and slider state that onTouchEvent reads later.
 */
package jp.soldeza.ftzine;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

final class PlayerPanel extends ScrollView {
    final LinearLayout content;
    private final Runnable collapse;
    private float startY;
    private float startX;
    /**
     * Set on ACTION_DOWN when the touch lands inside any descendant SeekBar; it blocks both
     * interception and collapse for the rest of that gesture.
     */
    private boolean seeking;

    PlayerPanel(Context context, Runnable collapse) {
        super(context);
        this.collapse = collapse;
        setFillViewport(true);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private boolean overflow() {
        return content.getHeight() > getHeight() - getPaddingTop() - getPaddingBottom();
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        setVerticalScrollBarEnabled(overflow());
        // Clears any leftover scroll offset once the content fits, because this view no longer
        // scrolls in that state.
        if (!overflow()) scrollTo(0, 0);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            startY = event.getY();
            seeking = hitsSeek(content, startX, startY);
        }
        // Overflowing content scrolls normally; otherwise claim downward drags that don't start on a slider.
        if (overflow()) return super.onInterceptTouchEvent(event);
        float dx = event.getX() - startX, dy = event.getY() - startY;
        // Example with an 8px slop: a move with dy=20 and dx=5 is intercepted, while dy=20 and
        // dx=25 is left to the children.
        return !seeking && event.getActionMasked() == MotionEvent.ACTION_MOVE
                && dy > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                && dy > Math.abs(dx);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (overflow()) return super.onTouchEvent(event);
        // DOWN arrives here directly when no child consumes it, so the start point is recorded
        // here as well.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            startY = event.getY();
        }
        // A long downward swipe collapses the panel; anything else counts as a click.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && !seeking) {
            float dx = event.getX() - startX, dy = event.getY() - startY;
            float threshold = 48f * getResources().getDisplayMetrics().density;
            // At density 2 the threshold is 96px: a release at dy=120 and dx=30 collapses the
            // panel, and one at dy=60 counts as a click.
            if (dy > threshold && dy > Math.abs(dx)) collapse.run(); else performClick();
        }
        // Consuming every event keeps the rest of the gesture, through UP, coming to this view.
        return true;
    }

    @Override public boolean performClick() { return super.performClick(); }

    /**
     * Searches the views depth-first and maps each SeekBar's drawing rect into this view's
     * coordinates before testing the touch point.
     */
    private boolean hitsSeek(View view, float x, float y) {
        if (view instanceof SeekBar) {
            Rect hit = new Rect(); view.getDrawingRect(hit);
            offsetDescendantRectToMyCoords(view, hit);
            return hit.contains((int) x, (int) y);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hitsSeek(((ViewGroup) view).getChildAt(i), x, y)) return true;
            }
        }
        return false;
    }
}

/*
 * A ViewPager that can block swipes in one direction and, while connected, snaps a rightward
 * release back to its starting page. onInterceptTouchEvent records the down x and the current
 * page. isSwipeAllowed and onTouchEvent compare later events against those values, so the checks
 * depend on that ACTION_DOWN being seen first. A disallowed move ends the gesture with a synthetic
 * ACTION_UP, and a second finger snaps back to the recorded page.
 */
package com.quavonex.videocalllivechat.Others;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.quavonex.videocalllivechat.Utils.CustomLog;

public class RightHoldViewPager extends ViewPager {

    private String TAG = "RightHoldViewPager";
    private float initialXValue;
    private SwipeDirection direction = SwipeDirection.none;
    private boolean ignoreMultipoint;
    private int currentPosition;
    private boolean initialTouchDown = false;
    /**
     * Only initialised to true in the shown code; together with isConnected it gates the snap-back
     * on release.
     */
    private boolean isBlockLeft = true;

    private boolean isConnected;

    @Override
    public int getCurrentItem() {
        return super.getCurrentItem();
    }

    public RightHoldViewPager(Context context) {
        super(context);
    }

    public RightHoldViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // cancel the gesture with a synthetic ACTION_UP once a blocked swipe is detected
        if (initialTouchDown && !isSwipeAllowed(ev) && ev.getAction() != MotionEvent.ACTION_UP) {
            // Example with direction right: down at x=100 and a move to x=140 give a diff of 40,
            // which is disallowed. A synthetic UP is dispatched at x=100 with y 0, and clearing
            // the flag makes this happen once per gesture.
            initialTouchDown = false;
            long upTime = SystemClock.uptimeMillis() + 100;

            dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), upTime,
                    MotionEvent.ACTION_UP, initialXValue, 0, 0));

            // Returning false leaves this move unconsumed.
            return false;
        }

        if (ev.getAction() == MotionEvent.ACTION_UP && isConnected && isBlockLeft && isSwipeAllowed(ev)) {
            float dif = ev.getX() - initialXValue;

            // Example: connected, down at x=100 and up at x=160. The recorded page is restored and
            // the event is consumed before the base pager can settle on another page.
            if (isConnected && dif > 0) { // swipe from left to right detected
                CustomLog.v(TAG, "dif is under 0");
                setCurrentItem(currentPosition);
                return true;
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger snaps back to the recorded page and is consumed, so multi-touch
            // never pages.
            setCurrentItem(currentPosition);
            return true;
        }

        // Exceptions from the base pager are printed and reported as not handled.
        try {
            return super.onTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            initialTouchDown = true;
            initialXValue = ev.getX();
            currentPosition = getCurrentItem();
        }

        if (isSwipeAllowed(ev)) {
            try {
                if (super.onInterceptTouchEvent(ev))
                    return true;
            } catch (Exception e) {
                e.printStackTrace();
                // An exception during interception returns true, taking the event.
                return true;
            }
        } else {
            return false;
        }

        return false;
    }

    protected boolean isSwipeAllowed(MotionEvent event) {
        if (direction == SwipeDirection.all) return true;

        if (direction == SwipeDirection.none)//disable any swipe
            return false;

        // A down event is always allowed. After it, only direction right blocks movement with a
        // positive x difference, and direction left passes both signs.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }

        try {
            float diffX = event.getX() - initialXValue;

            if (diffX > 0 && direction == SwipeDirection.right) {    // right swipe 만 방지.
                return false;

            } else { // left swipe
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    public void setConnected() {
        isConnected = true;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setDisconnected() {
        isConnected = false;
    }

    public void setAllowedSwipeDirection(SwipeDirection direction) {
        this.direction = direction;
    }

    public enum SwipeDirection {
        all, left, right, none
    }
}

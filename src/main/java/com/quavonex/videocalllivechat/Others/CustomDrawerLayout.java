/*
 * DrawerLayout that, while a drawer is open, intercepts touches landing outside the drawer panel
 * and passes them to an optional listener whose return value decides interception; with no
 * listener those touches are always intercepted. All other touches fall back to normal
 * DrawerLayout handling.
 */
package com.quavonex.videocalllivechat.Others;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

public class CustomDrawerLayout extends DrawerLayout {
    public CustomDrawerLayout(Context context) {
        super(context);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private OnBackgroundTouchListener onBackgroundTouchListener;
    public interface OnBackgroundTouchListener{
        boolean onInterceptTouch(MotionEvent motionEvent);
    }

    public void setOnBackgroundTouchListener(OnBackgroundTouchListener onBackgroundTouchListener){
        this.onBackgroundTouchListener = onBackgroundTouchListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        //While a drawer is open, intercept touches on the background outside it
        if(!isDrawerOpen(Gravity.RIGHT)){
            // Child 1 is measured as the drawer: with a 300 px drawer, a touch at x = 350 counts
            // as background.
            if(isDrawerOpen(Gravity.LEFT) && ev.getX() > getChildAt(1).getWidth()){
                if(onBackgroundTouchListener != null){
                    return onBackgroundTouchListener.onInterceptTouch(ev);
                }
                return true;
            }
        }else{
            // The right drawer is checked first and its background lies to its left: in a 1080 px
            // layout with a 300 px child 1, touches with x below 780 are background.
            if(ev.getX() < this.getWidth() - getChildAt(1).getWidth()){
                if(onBackgroundTouchListener != null){
                    return onBackgroundTouchListener.onInterceptTouch(ev);
                }
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}

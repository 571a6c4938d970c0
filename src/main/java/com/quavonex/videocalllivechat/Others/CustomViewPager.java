package com.quavonex.videocalllivechat.Others;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that can be swiped only while the page set by setSwipeablePage is shown; other pages
 * change only through setCurrentItem. No page is swipeable until setSwipeablePage is called.
 */
public class CustomViewPager extends ViewPager {

    private int swipeablePage = -1;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeablePage(int page) {
        swipeablePage = page;
    }

    private boolean isSwipeable() {
        return getCurrentItem() == swipeablePage;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isSwipeable() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isSwipeable() && super.onTouchEvent(ev);
    }
}

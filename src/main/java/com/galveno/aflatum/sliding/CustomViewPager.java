/*
 * ViewPager that lets the ZoomImageView of the current page handle each touch first, and pages
 * only when that image does not consume it. When the pager is disabled, it neither handles nor
 * intercepts touch or hover events.
 */
package com.galveno.aflatum.sliding;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galveno.aflatum.R;

public class CustomViewPager extends ViewPager {

    /**
     * Kept only when the adapter is a MyFragmentPagerAdapter; getCurrentFragment needs it.
     */
    private SlidingTabsFragment.MyFragmentPagerAdapter mAdapter;
    private ZoomImageView mImgView;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Finds the ZoomImageView in the current fragment's view, or returns null when that fragment
     * has no view.
     */
    public ZoomImageView getCurrentImageView() {
        View view = getCurrentView();
        return view != null ? (ZoomImageView) view.findViewById(R.id.fileImg) : null;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof SlidingTabsFragment.MyFragmentPagerAdapter) {
            mAdapter = (SlidingTabsFragment.MyFragmentPagerAdapter) adapter;
        }
    }

    public ContentFragment getCurrentFragment() {
        return (ContentFragment) mAdapter.getItem(super.getCurrentItem());
    }

    public View getCurrentView() {
        return getCurrentFragment().getView();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (this.isEnabled()) {
                // Looked up on every touch, so it is the image of the page shown now.
                mImgView = getCurrentImageView();
                // If the image returns false, as for a drag on an unzoomed image, the swipe goes
                // to the pager. Exceptions, such as a missing image view, end in false.
                return mImgView.onTouchEvent(event) ? true : super.onTouchEvent(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onInterceptHoverEvent(MotionEvent event) {
        return this.isEnabled() ? super.onInterceptHoverEvent(event) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return this.isEnabled() ? super.onInterceptTouchEvent(event) : false;
    }
}

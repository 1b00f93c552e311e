package gr.dorrafen.ui.generic;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that the user cannot swipe. Pages change only through setCurrentItem, which the page
 * adapters call together with setting their targetFragment.
 */
public class ClearViewPager extends ViewPager {

	public ClearViewPager(Context context) {
		super(context);
	}

	public ClearViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}
}

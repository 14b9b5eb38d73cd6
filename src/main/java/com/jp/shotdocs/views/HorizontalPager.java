/*
 * Pages horizontally through its children by scrolling the group itself, one child per page.
 * onMeasure forces every child to the pager's own size, and onLayout puts child i at i times the
 * width, then jumps to the current page unless a slide is running. onInterceptTouchEvent takes
 * over a gesture once it moves past the touch slop. onTouchEvent then follows the finger, clamped
 * to the first and last page. On release it picks a page from the scroll position and the fling
 * speed and hands it to snapToScreen, which clamps the index, runs the Scroller that computeScroll
 * steps frame by frame, and tells the listener only when the page changed.
 */
package com.jp.shotdocs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children side by side, one screen wide each, and pages between them with a horizontal
 * swipe. Screens are numbered from 1 (the first child) in setCurrentScreen and in the listener.
 */
public class HorizontalPager extends ViewGroup {

	/**
	 * Called from snapToScreen with the new page counted from 1, before an animated slide has
	 * finished.
	 */
	public interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}

	// A release faster than this (px/s) turns the page even if less than half of it was dragged.
	private static final int SNAP_VELOCITY = 600;
	/**
	 * Length in milliseconds of the slide that snapToScreen starts.
	 */
	private static final int SNAP_DURATION = 300;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	/**
	 * Only snapToScreen sets this, and it clamps it to 0..childCount-1, or to 0 when there are no
	 * children.
	 */
	private int mCurrentScreen = 0; // child index
	private float mLastMotionX;
	private boolean mDragging = false;
	private int mTouchSlop;
	private OnScreenSwitchListener mOnScreenSwitchListener;

	public HorizontalPager(Context context) {
		super(context);
		init(context);
	}

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		// Finger movement up to this many pixels still counts as a tap, so children keep the
		// gesture.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
		mOnScreenSwitchListener = listener;
	}

	public int getCurrentScreen() {
		return mCurrentScreen + 1;
	}

	/** Shows screen (counted from 1), sliding there when animate is true. */
	public void setCurrentScreen(int screen, boolean animate) {
		// Out-of-range values are clamped: with three children, setCurrentScreen(0) ends on index
		// 0 and setCurrentScreen(9) ends on index 2.
		snapToScreen(screen - 1, animate);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			// Each page is exactly as large as the pager, so one child fills the whole view.
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Width 480 puts child 2 from 960 to 1440, with top 0 and the pager's height.
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		// If a slide is under way, relayout must not snap the scroll and cut the animation short.
		if (mScroller.isFinished()) {
			scrollTo(mCurrentScreen * width, 0);
		}
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset is true while the slide runs, and postInvalidate causes another draw
		// that calls back here, one step per frame.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A touch that lands during a slide is taken at once, so the user can catch the moving
			// page.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mDragging = true;
			}
			break;
		default:
			mDragging = false;
			break;
		}
		// True steals the gesture from the child, and the rest of it goes to onTouchEvent.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		int width = getWidth();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE: {
			// dx is positive when the finger moves left, which scrolls toward later pages.
			int dx = (int) (mLastMotionX - ev.getX());
			mLastMotionX = ev.getX();
			// With three children at width 480, maxX is 960, so dragging stops at either end.
			int maxX = Math.max(0, (getChildCount() - 1) * width);
			scrollTo(Math.max(0, Math.min(maxX, getScrollX() + dx)), 0);
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityX = mVelocityTracker.getXVelocity();
			// This rounds to the nearest page: scrollX 700 at width 480 gives (700+240)/480 = 1. A
			// zero width keeps the current page.
			int target = width > 0 ? (getScrollX() + width / 2) / width : mCurrentScreen;
			// A positive velocity means a rightward fling. It overrides the rounding only if the
			// rounding did not already move that way: on page 1 with scrollX 520, the target is 1,
			// and a velocity of 800 makes it 0.
			if (velocityX > SNAP_VELOCITY && target >= mCurrentScreen) {
				target = mCurrentScreen - 1;
			} else if (velocityX < -SNAP_VELOCITY && target <= mCurrentScreen) {
				target = mCurrentScreen + 1;
			}
			snapToScreen(target, true);
			// The tracker lives for one gesture; the next event obtains a fresh one.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		}
		}
		return true;
	}

	private void snapToScreen(int index, boolean animate) {
		index = Math.max(0, Math.min(index, getChildCount() - 1));
		boolean changed = index != mCurrentScreen;
		mCurrentScreen = index;
		int dx = index * getWidth() - getScrollX();
		if (animate) {
			mScroller.startScroll(getScrollX(), 0, dx, 0, SNAP_DURATION);
			invalidate();
		} else {
			mScroller.abortAnimation();
			scrollTo(index * getWidth(), 0);
		}
		if (changed && mOnScreenSwitchListener != null) {
			mOnScreenSwitchListener.onScreenSwitched(index + 1);
		}
	}
}

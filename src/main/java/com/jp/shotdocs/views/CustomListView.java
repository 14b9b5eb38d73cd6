/*
 * Extends ListView with a header and footer that stretch when pulled: dragging at the top or near
 * the end grows the top margin of an inner header or footer layout, damped by PULL_RESISTANCE. On
 * release, Timer tasks step that margin back to 0 on the UI thread. The header starts hidden by a
 * negative margin equal to its measured height. While bounces run, the list is made taller, and a
 * count of running bounces decides when its own height comes back.
 */
package com.jp.shotdocs.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

public class CustomListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Divides finger travel before it becomes margin: a 45-pixel drag adds 15 pixels.
	 */
	private static final float PULL_RESISTANCE = 3.0f;

	// Pull Animation
	private static final int BOUNCE_ANIMATION_DURATION = 700;
	private static final int BOUNCE_ANIMATION_DELAY = 100;
	private static final float BOUNCE_OVERSHOOT_TENSION = 1.4f;

	private LinearLayout mHeaderContainer;
	private LinearLayout mFooterContainer;
	private RelativeLayout mHeader;
	private RelativeLayout mFooter;

	/**
	 * Last touch Y; 0 means there is no reference yet, so the next MOVE only records Y.
	 */
	private float mPrevY = 0;
	private int mState = 0;
	private int mNumOfItem = -1;
	private int mFirstItem = -1;
	private int mLastItem = -1;
	private int mHeaderPadding = 0;
	private int mFooterPadding = 0;
	private boolean mIsFullDisplay = false;
	/**
	 * Values the bounce timers count down; they are changed on timer threads and read on the UI
	 * thread.
	 */
	private int mTopMargin = 0;
	private int mBotMargin = 0;
	// The list's own layout height, kept while the running bounces (mBounces) raise it.
	private int mListHeight;
	private int mBounces;

	private boolean mIsBounceBackHeader;
	private boolean mIsBounceBackFooter;

	/**
	 * Static, so one value is shared by all instances: the last header height the layout listener
	 * saw.
	 */
	private static int mMeasuredHeaderHeight;
	private boolean mScrollbarEnabled;
	private boolean mHasResetHeader;

	public CustomListView(Context context) {
		super(context);
		init_view();
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_view();
	}

	public CustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init_view();
	}

	/**
	 * Does nothing when the header margin already equals minus its height. While a view animation
	 * is running and the first item shows, it only sets mIsBounceBackHeader for
	 * HeaderAnimationListener to act on; otherwise it bounces at once.
	 */
	public void resetHeader() {
		if (mHeaderPadding != -mHeader.getHeight()) {
			if (getAnimation() != null && !getAnimation().hasEnded() && getFirstVisiblePosition() == 0) {
				mIsBounceBackHeader = true;
			} else {
				bounceBackHeader();
			}
		}
	}

	/**
	 * Adds the header and footer wrappers to the list and measures them so they have sizes before
	 * layout. It also hooks the one-shot listener that hides the header and turns off the platform
	 * over-scroll effect.
	 */
	private void init_view() {
		mHeaderContainer = new LinearLayout(getContext());
		mHeaderContainer.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mHeader = new RelativeLayout(getContext());
		mHeaderContainer.addView(mHeader);

		addHeaderView(mHeaderContainer);
		measureView(mHeaderContainer);

		ViewTreeObserver vto = mHeader.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new PTROnGlobalLayoutListener());

		mFooterContainer = new LinearLayout(getContext());
		mFooterContainer.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mFooter = new RelativeLayout(getContext());
		mFooterContainer.addView(mFooter);

		addFooterView(mFooterContainer);
		measureView(mFooterContainer);

		mScrollbarEnabled = isVerticalScrollBarEnabled();
		setOverScrollMode(OVER_SCROLL_NEVER);
		setOnScrollListener(this);
	}

	/**
	 * On the first global layout it records the header's height, pulls the header up by that much,
	 * then unregisters itself; if the height is still 0 it unregisters without hiding anything.
	 */
	private class PTROnGlobalLayoutListener implements
	ViewTreeObserver.OnGlobalLayoutListener {

		@Override
		public void onGlobalLayout() {
			int initialHeaderHeight = mHeader.getHeight();

			if (initialHeaderHeight > 0) {
				mMeasuredHeaderHeight = initialHeaderHeight;

				if (mMeasuredHeaderHeight > 0) {
					setHeaderPadding(-mMeasuredHeaderHeight);
					requestLayout();
				}
			}

			getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
	}

	/**
	 * At the start of an animation on this list, the list grows by the header wrapper's height; at
	 * the end the header is hidden again, the saved height comes back, and a deferred bounce may
	 * follow.
	 */
	private class HeaderAnimationListener implements Animation.AnimationListener {

		private int height;

		@Override
		public void onAnimationStart(Animation animation) {
			ViewGroup.LayoutParams lp = getLayoutParams();
			height = lp.height;

			lp.height = getHeight() + mHeaderContainer.getHeight();
			setLayoutParams(lp);

			if (mScrollbarEnabled) {
				setVerticalScrollBarEnabled(false);
			}
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			setHeaderPadding(-mHeader.getHeight());

			ViewGroup.LayoutParams lp = getLayoutParams();
			lp.height = height;
			setLayoutParams(lp);

			if (mScrollbarEnabled) {
				setVerticalScrollBarEnabled(true);
			}

			if (mIsBounceBackHeader) {
				mIsBounceBackHeader = false;
				postDelayed(new Runnable() {
					@Override
					public void run() {
						bounceBackHeader();
					}
				}, BOUNCE_ANIMATION_DELAY);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * Same pattern for the footer; at the end the footer margin becomes the footer's own height,
	 * capped at 300.
	 */
	private class FooterAnimationListener implements Animation.AnimationListener {

		private int height;

		@Override
		public void onAnimationStart(Animation animation) {
			ViewGroup.LayoutParams lp = getLayoutParams();
			height = lp.height;

			lp.height = getHeight() + mFooterContainer.getHeight();
			setLayoutParams(lp);

			if (mScrollbarEnabled) {
				setVerticalScrollBarEnabled(false);
			}
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			setFooterPadding(mFooter.getHeight());

			ViewGroup.LayoutParams lp = getLayoutParams();
			lp.height = height;
			setLayoutParams(lp);

			if (mScrollbarEnabled) {
				setVerticalScrollBarEnabled(true);
			}

			if (mIsBounceBackFooter) {
				mIsBounceBackFooter = false;
				postDelayed(new Runnable() {
					@Override
					public void run() {
						bounceBackHeader();
					}
				}, BOUNCE_ANIMATION_DELAY);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * Caps the margin at 300, leaves negative values as they are, and applies the result as
	 * mHeader's top margin; it touches views, so it must run on the UI thread. The cast holds
	 * because children of a LinearLayout get margin params.
	 */
	private void setHeaderPadding(int padding) {
		// limit the padding to 300
		if (padding > 300) {
			padding = 300;
		}

		mHeaderPadding = padding;

		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mHeader
				.getLayoutParams();
		mlp.setMargins(0, padding, 0, 0);
		mHeader.setLayoutParams(mlp);
	}

	private void setFooterPadding(int padding) {
		// limit the padding to 300
		if (padding > 300) {
			padding = 300;
		}

		mFooterPadding = padding;

		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mFooter
				.getLayoutParams();
		mlp.setMargins(0, padding, 0, 0);
		mFooter.setLayoutParams(mlp);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Here mLastItem is one past the last visible position, while a MOVE in onTouchEvent sets
		// it to the last visible position itself.
		mFirstItem = firstVisibleItem;
		mLastItem = firstVisibleItem + visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Measures a view that is not yet laid out: width comes from its own layout width with no
	 * parent space; height is exact for a positive pixel height and unspecified otherwise. Missing
	 * params are replaced, for this measure only, by full width and wrap-content height.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();

		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;

		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}

		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * An adapter must be set before touches arrive, since DOWN and MOVE read its count. Every
	 * event is still passed on to ListView, so normal scrolling continues alongside the margin
	 * changes.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			mPrevY = event.getY();
			mNumOfItem = this.getAdapter().getCount();
			setFooterPadding(50);
			break;
		}

		case MotionEvent.ACTION_UP: {
			bounceBackHeaderFooter();
			mPrevY = 0;
			mNumOfItem = -1;
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			if (mNumOfItem == -1) {
				mNumOfItem = this.getAdapter().getCount();
			}
			mFirstItem = getFirstVisiblePosition();
			mLastItem = getLastVisiblePosition();
			if (mPrevY != 0) {
				float y = event.getY();
				// Distance is absolute; direction is checked only in the header branch. A move
				// from Y 200 to 245 gives 45 / 3 = 15.
				float diff = Math.abs(y - mPrevY);
				if (diff > 0) {
					diff = diff / PULL_RESISTANCE;
				}

				// Dragging down at the top grows the header margin, never below minus the wrapper
				// height and, through setHeaderPadding, never above 300.
				if (mFirstItem == 0 && y > mPrevY) {
					mIsBounceBackHeader = true;
					mIsBounceBackFooter = false;
					int newHeaderPadding = Math.max(mHeaderPadding
							+ Math.round(diff), -mHeaderContainer.getHeight());
					setHeaderPadding(newHeaderPadding);
				} else if (mLastItem >= mNumOfItem - 2 && mFirstItem != 0) {
					mIsBounceBackFooter = true;
					mIsBounceBackHeader = false;
					int newFooterPadding = Math.max(mFooterPadding
							+ Math.round(diff), -mFooterContainer.getHeight());
					setFooterPadding(newFooterPadding);
				} else if (mLastItem >= mNumOfItem - 3 && mFirstItem != 0) {
					setFooterPadding(2);
				}
				mPrevY = y;
			} else {
				mPrevY = event.getY();
			}
			break;
		}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Copies the header's top margin and mFooterPadding into the countdown fields, then starts a
	 * timer only for each side above 0; both may run at once.
	 */
	private void bounceBackHeaderFooter() {
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mHeader
				.getLayoutParams();
		this.mTopMargin = mlp.topMargin;
		this.mBotMargin = mFooterPadding;

		if (mTopMargin > 0) {
			bounceBackHeader();
		}

		if (mBotMargin > 0) {
			bounceBackFooter();
		}
	}

	/**
	 * Every 20 ms subtracts 30 and posts the value to the UI thread. The first value below zero is
	 * shown once as an overshoot, and the next one clamps to 0 and stops: 70 → 40 → 10 → -20 → 0.
	 * The context must be an Activity. The list keeps the added height until the last running
	 * bounce ends.
	 */
	private void bounceBackHeader() {
		// Only the first of overlapping bounces saves the height, since later ones would see the
		// already raised value.
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (mBounces++ == 0) {
			mListHeight = lp.height;
		}
		lp.height = getHeight() + mHeaderContainer.getHeight();
		setLayoutParams(lp);

		Timer t = new Timer();
		t.schedule(new TimerTask() {

			int timeRun = 0;
			boolean overshot = false;

			@Override
			public void run() {
				timeRun++;
				mTopMargin = mTopMargin - 30;
				if (mTopMargin < 0 && overshot) {
					mTopMargin = 0;
				} else if (mTopMargin < 0 && !overshot) {
					overshot = true;
				}
				((Activity) getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Reads the shared field when it runs, so it applies the latest value,
						// which is not necessarily the one from this tick.
						setHeaderPadding(mTopMargin);

					}
				});
				if (mTopMargin == 0) {
					t.cancel();
					((Activity) getContext()).runOnUiThread(mRestoreHeight);
				}
			}

			@Override
			public long scheduledExecutionTime() {
				return timeRun * 40;
			}

		}, 0, 20);
	}

	/**
	 * Footer counterpart of bounceBackHeader, but any value below 0 is clamped at once, so it
	 * stops without overshoot: 50 → 20 → 0.
	 */
	private void bounceBackFooter() {
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (mBounces++ == 0) {
			mListHeight = lp.height;
		}
		lp.height = getHeight() + mFooterContainer.getHeight();
		setLayoutParams(lp);

		Timer t = new Timer();
		t.schedule(new TimerTask() {

			int timeRun = 0;
			boolean overshot = false;

			@Override
			public void run() {
				timeRun++;
				mBotMargin = mBotMargin - 30;
				if (mBotMargin < 0) {
					mBotMargin = 0;
				} else if (mBotMargin < 0 && !overshot) {
					overshot = true;
				}

				((Activity) getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setFooterPadding(mBotMargin);
					}
				});
				if (mBotMargin <= 0) {
					t.cancel();
					((Activity) getContext()).runOnUiThread(mRestoreHeight);
				}
			}

			@Override
			public long scheduledExecutionTime() {
				return timeRun * 40;
			}

		}, 0, 20);

	}

	/**
	 * Runs as a bounce ends; the last one running gives the list back its own layout height.
	 */
	private final Runnable mRestoreHeight = new Runnable() {
		@Override
		public void run() {
			if (--mBounces == 0) {
				ViewGroup.LayoutParams lp = getLayoutParams();
				lp.height = mListHeight;
				setLayoutParams(lp);
			}
		}
	};

	/**
	 * On this instance's first scroll change only, it reapplies the hidden header margin if a
	 * measured height is known; the flag is set even when none is, so it never retries.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (!mHasResetHeader) {
			if (mMeasuredHeaderHeight > 0) {
				setHeaderPadding(-mMeasuredHeaderHeight);
			}
			mHasResetHeader = true;
		}

	}
}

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

/**
 * Implements a list view with elastic headers and footers, with ios bounce
 * effect
 */
public class OverScrollListView extends ListView implements
		AbsListView.OnScrollListener {

	private static final float PULL_RESISTANCE = 3.0f;
	private static final float BOUNCE_OVERSHOOT_TENSION = 1.4f;
	private static final int BOUNCE_ANIMATION_DURATION = 700;
	private static final int BOUNCE_ANIMATION_DELAY = 100;

	private float mPrevY = 0;
	private RelativeLayout mHeader;
	private RelativeLayout mFooter;

	private LinearLayout mHeaderContainer;
	private LinearLayout mFooterContainer;

	private int mState = 0;
	/**
	 * This is static, so every instance shares the last header height measured.
	 */
	private static int mMeasuredHeaderHeight;

	private int mNumOfItem = -1;
	private int mFirstItem = -1;
	private int mLastItem = -1;

	private boolean mIsBounceBackHeader;
	private boolean mIsBounceBackFooter;
	private boolean mHasResetHeader;
	
	private int mHeaderPadding = 0;
	private int mFooterPadding = 0;

	private boolean mIsFullDisplay = false;
	private boolean isSet = false;

	public OverScrollListView(Context context) {
		super(context);
		init_view();
	}

	public OverScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_view();
	}

	public OverScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init_view();
	}

	/**
	 * Reset the header, bouncing it back unless a running animation will do it
	 */
	public void resetHeader() {
		// A padding of minus the header height means the header is already fully hidden, so
		// nothing is reset.
		if (mHeaderPadding != -mHeader.getHeight()) {
			if (getAnimation() != null && !getAnimation().hasEnded()
					&& getFirstVisiblePosition() == 0) {
				mIsBounceBackHeader = true;
			} else {
				bounceBackHeader();
			}
		}
	}

	private void init_view() {
		// The header View
		mHeaderContainer = new LinearLayout(getContext());
		android.widget.AbsListView.LayoutParams layout_p = new android.widget.AbsListView.LayoutParams(
				android.widget.AbsListView.LayoutParams.WRAP_CONTENT,
				android.widget.AbsListView.LayoutParams.WRAP_CONTENT);
		mHeaderContainer.setLayoutParams(layout_p);
		mHeader = new RelativeLayout(getContext());
		mHeaderContainer.addView(mHeader);
		addHeaderView(mHeaderContainer);
		measureView(mHeaderContainer);
		// Adds a listener to get the header height once the view has been
		// loaded
		ViewTreeObserver vto = mHeader.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new PTROnGlobalLayoutListener());

		// the footer view
		mFooterContainer = new LinearLayout(getContext());
		layout_p = new android.widget.AbsListView.LayoutParams(
				android.widget.AbsListView.LayoutParams.WRAP_CONTENT,
				android.widget.AbsListView.LayoutParams.WRAP_CONTENT);
		mFooterContainer.setLayoutParams(layout_p);
		mFooter = new RelativeLayout(getContext());
		mFooterContainer.addView(mFooter);
		addFooterView(mFooterContainer);
		measureView(mFooterContainer);

		// The scrollbar setting is saved so the animation listeners re-enable the scrollbar only
		// if it was on to begin with.
		mScrollbarEnabled = this.isVerticalScrollBarEnabled();
		this.setOverScrollMode(OVER_SCROLL_ALWAYS);
		this.setTranscriptMode(TRANSCRIPT_MODE_DISABLED);

		setOnScrollListener(this);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
			int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		// Super is never called, so the framework's own overscroll displacement is not applied.
		// The stretch comes only from the header and footer margins.
		return false;
	}

	private int mOverScrollY = 0;

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX,
			boolean clampedY) {
		mOverScrollY = scrollY;
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}

	private void setHeaderPadding(int p) {
		// guard, caps the padding at 300
		if (p > 300) p = 300;
		// Updating of the padding 
		mHeaderPadding = p;
		// LinearLayout gives its children LinearLayout.LayoutParams, which extend
		// MarginLayoutParams, so this cast holds for mHeader.
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mHeader
				.getLayoutParams();
		mlp.setMargins(0, p, 0, 0);
		mHeader.setLayoutParams(mlp);
	}

	private void setFooterPadding(int p) {
		// guard, caps the padding at 300
		if (p > 300) p = 300;
		// Updating of the padding 
		mFooterPadding = p;
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mFooter
				.getLayoutParams();
		mlp.setMargins(0, p, 0, 0);
		mFooter.setLayoutParams(mlp);
	}

	private boolean mScrollbarEnabled;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mFirstItem = firstVisibleItem;
		// Here mLastItem is one past the last visible position. During a move it is overwritten
		// with the inclusive last position.
		mLastItem = firstVisibleItem + visibleItemCount;
	}

	// This function allows to measure a view
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		// A positive fixed height is measured exactly. Wrap or match heights are measured
		// unbounded to get the natural height.
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec
					.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Settings of the variable when the user touch the screen
			setOverScrollMode(OVER_SCROLL_NEVER);
			isSet = false;
			mPrevY = event.getY();
			// The adapter must be set before the first touch.
			mNumOfItem = this.getAdapter().getCount();
			// Every press starts the footer margin at 50, so on release mBotMargin is positive and
			// the footer bounce runs.
			setFooterPadding(50);
			break;
		case MotionEvent.ACTION_UP:
			// Reset the flag
			setOverScrollMode(OVER_SCROLL_ALWAYS);
			isSet = false;
			// bounce back the Header and the footer
			bounceBackHeaderFooter();
			// Reset the variable to initial position
			mPrevY = 0;
			mNumOfItem = -1;
			mOverScrollY = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isSet) {
				setOverScrollMode(OVER_SCROLL_NEVER);
				isSet = true;
			}
			// Get the number of elements
			if (mNumOfItem == -1) mNumOfItem = this.getAdapter().getCount();

			// get the visible item
			mFirstItem = getFirstVisiblePosition();
			mLastItem = getLastVisiblePosition();

			// A previous Y of 0 means no earlier sample. A touch exactly at y = 0 is treated the
			// same way.
			if (mPrevY != 0) {
				// Get the current position
				float pos = event.getY();

				// Calculate diff
				float diff = Math.abs(pos - mPrevY);

				// Dampens the finger movement. A 30 px move adds 10 px of padding.
				if (diff > 0) diff /= PULL_RESISTANCE;

				// If header display update the padding
				if ((mFirstItem == 0 && pos > mPrevY)) {
					mIsBounceBackHeader = true;
					mIsBounceBackFooter = false;
					// Set the padding 
					int newHeaderPadding = Math.max(mHeaderPadding
							+ Math.round(diff), -mHeaderContainer.getHeight());
					setHeaderPadding(newHeaderPadding);
				} else if (mLastItem >= mNumOfItem - 2 && mFirstItem != 0) {
					mIsBounceBackFooter = true;
					mIsBounceBackHeader = false;
					int newFooterPadding = Math.max(mFooterPadding
							+ Math.round(diff),
							-mFooterContainer.getHeight());
					setFooterPadding(newFooterPadding);				
				} else if (mLastItem >= mNumOfItem - 3 && mFirstItem != 0) {
					setFooterPadding(2);
				}
				mPrevY = pos;
			} else {
				mPrevY = event.getY();
			}

		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	private void bounceBackHeaderFooter() {
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mHeader
				.getLayoutParams();

		// Set the global variable
		mTopMargin = mlp.topMargin;
		mBotMargin = mFooterPadding;

		// if the header is over displayed, bounce back (go to initial position)
		if (mTopMargin > 0) {
			bounceBackHeader();
		}

		// if the footer is over displayed, bounce back (go to initial position)
		if (mBotMargin > 0) {
			bounceBackFooter();
		}
	}

	// These 2 variables are used to get the top or bottom margin of the
	// header/footer
	private int mTopMargin = 0;
	private int mBotMargin = 0;
	// The list's own layout height, kept while the running bounces (mBounces) raise it.
	private int mListHeight;
	private int mBounces;

	private void bounceBackHeader() {
		ViewGroup.LayoutParams lp = getLayoutParams();
		// The list's layout height is raised by the header container's height until the bounce
		// ends, which needs non-null layout params.
		if (mBounces++ == 0) {
			mListHeight = lp.height;
		}
		lp.height = this.getHeight() + mHeaderContainer.getHeight();
		setLayoutParams(lp);
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			
			int timeRun = 0;
			boolean wasNegative = false;
			@Override
			public long scheduledExecutionTime() {
				return 40 * timeRun;
			}
			@Override
			public void run() {
				timeRun++;
				// Every 20 ms tick lowers the margin by 30. The first negative value is kept as a
				// small overshoot, then the next tick clamps it to 0 and cancels. Example: 100,
				// 70, 40, 10, -20, 0.
				mTopMargin -= 30;
				// guard, lets the margin go negative once before clamping
				if (mTopMargin < 0 && wasNegative) {
					mTopMargin = 0;
				} else if (mTopMargin < 0 && !wasNegative) {
					wasNegative = true;
				}
				((Activity) getContext()).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						setHeaderPadding(mTopMargin);
					}
				});
				if (mTopMargin == 0) {
					timer.cancel();
					((Activity) getContext()).runOnUiThread(mRestoreHeight);
				}
			}
		}, 0, 20);

	}

	private void bounceBackFooter() {
		// Lock the scroll while the animation is done
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (mBounces++ == 0) {
			mListHeight = lp.height;
		}
		lp.height = this.getHeight() + mFooterContainer.getHeight();
		setLayoutParams(lp);
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			
			int timeRun = 0;
			boolean wasNegative = false;
			@Override
			public long scheduledExecutionTime() {
				return 40 * timeRun;
			}
			@Override
			public void run() {
				timeRun++;
				// Unlike the header, the footer clamps at 0 immediately, with no overshoot.
				// Example: 50, 20, 0, then cancel.
				mBotMargin -= 30;
				// guard
				if (mBotMargin < 0) {
					mBotMargin = 0;
				} else if (mBotMargin < 0 && !wasNegative) {
					wasNegative = true;
				}
				((Activity) getContext()).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						setFooterPadding(mBotMargin);
					}
				});
				if (mBotMargin <= 0) {
					timer.cancel();
					((Activity) getContext()).runOnUiThread(mRestoreHeight);
				}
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

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// This allows to hide the header once the view has been laid out
		if (!mHasResetHeader) {
			// Hides the header on the first scroll change, but only if a height has been measured
			// by then.
			if (mMeasuredHeaderHeight > 0) {
				setHeaderPadding(-mMeasuredHeaderHeight);
			}
			mHasResetHeader = true;
		}
	}

	private class PTROnGlobalLayoutListener implements
			ViewTreeObserver.OnGlobalLayoutListener {

		@Override
		public void onGlobalLayout() {
			int initialHeaderHeight = mHeader.getHeight();

			if (initialHeaderHeight > 0) {
				// A zero height is not stored. The listener is removed after the first callback
				// anyway, so the height is then never recorded.
				mMeasuredHeaderHeight = initialHeaderHeight;

				if (mMeasuredHeaderHeight > 0) {

					// Hide the header
					setHeaderPadding(-mMeasuredHeaderHeight);
					requestLayout();
				}
			}
			// The height is only needed once, so stop listening
			getViewTreeObserver().removeGlobalOnLayoutListener(this);

		}

	}

	// Listener for the Footer animation
	private class FooterAnimationListener implements
			Animation.AnimationListener {

		private int height;

		@Override
		public void onAnimationEnd(Animation animation) {

			// reset the padding of the footer to hide the footer
			setFooterPadding(mFooter.getHeight());

			// Restore the scroll
			ViewGroup.LayoutParams lp = getLayoutParams();
			lp.height = height;
			setLayoutParams(lp);

			// Show the scroll bar of the list view again
			if (mScrollbarEnabled) {
				setVerticalScrollBarEnabled(true);
			}

			// trigger a second animation if needed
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

		@Override
		public void onAnimationStart(Animation animation) {
			// Lock the scroll while the animation is done
			ViewGroup.LayoutParams lp = getLayoutParams();
			// The original height is saved here and restored in onAnimationEnd.
			height = lp.height;
			lp.height = OverScrollListView.this.getHeight()
					+ mFooterContainer.getHeight();
			setLayoutParams(lp);

			// Hide the scroll bar of the list view
			if (mScrollbarEnabled) {
				setVerticalScrollBarEnabled(false);
			}

		}

	}

	/*
	 * Listener for the header animation
	 */
	private class HeaderAnimationListener implements
			Animation.AnimationListener {

		private int height;

		@Override
		public void onAnimationEnd(Animation animation) {

			// reset the padding of the header to hide the header
			setHeaderPadding(-mHeader.getHeight());

			// Restore the scroll
			ViewGroup.LayoutParams lp = getLayoutParams();
			lp.height = height;
			setLayoutParams(lp);

			// Show the scroll bar of the list view again
			if (mScrollbarEnabled) {
				setVerticalScrollBarEnabled(true);
			}

			// trigger a second animation if needed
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

		@Override
		public void onAnimationStart(Animation animation) {

			// Lock the scroll while the animation is done
			ViewGroup.LayoutParams lp = getLayoutParams();
			height = lp.height;
			lp.height = OverScrollListView.this.getHeight()
					+ mHeaderContainer.getHeight();
			setLayoutParams(lp);

			// Hide the scroll bar of the list view
			if (mScrollbarEnabled) {
				setVerticalScrollBarEnabled(false);
			}
		}

	}

}

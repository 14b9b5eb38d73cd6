/*
 * A Gallery whose selected child must be a GestureImageView. Single-finger drags go to the image
 * to pan it until it reaches its edge in that direction, then go to the Gallery to change page.
 * Multi-finger touches always go to the image. A fling steps one item through a DPAD key press,
 * but only when it is strong enough and mMoveOneWay is still true. The tap detector is only stored
 * and returned, and click sounds are off.
 */
package com.jp.shotdocs.views;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.jp.shotdocs.libs.gi.GestureImageView;

public class CustomGallery extends Gallery {

	private GestureDetector tapDetector = null;

	private float mStartX = 0;

	private float mStartY = 0;

	/**
	 * Flips on each direction reversal during a drag; onFling resets it to true.
	 */
	private boolean mMoveOneWay = true;

	private float mLastMovingX = 0;

	private float mNextMovingX = 0;

	private float mLastDeltaX = 0;

	private static final double FLING_THRESHOLD_MAXIMUM = 100000.0;

	public CustomGallery(Context context) {
		super(context);
	}

	public CustomGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @return the tapDetector
	 */
	public GestureDetector getTapDetector() {
		return tapDetector;
	}

	/**
	 * @param tapDetector
	 *            the tapDetector to set
	 */
	public void setTapDetector(GestureDetector tapDetector) {
		this.tapDetector = tapDetector;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean bIsHandled = false;
		if (e1 != null && e2 != null && mMoveOneWay) {
			float distanceX = e1.getX() - e2.getX();
			// Example: 200 px travelled at 1000 px/s gives 200000, past the 100000 limit, so the
			// item changes; 50 px at 1500 gives 75000 and the fling is dropped without calling the
			// Gallery's own fling handling.
			double threshold = (double) distanceX * velocityX;

			if (Math.abs(threshold) < FLING_THRESHOLD_MAXIMUM) {
				bIsHandled = false;
				mMoveOneWay = true;
			} else {
				mMoveOneWay = true;

				int keyCode;
				// A finger moving right selects the left key, which moves to the previous item.
				if (isScrollingLeft(e1, e2))
					keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
				else
					keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;

				onKeyDown(keyCode, null);
				bIsHandled = true;
			}
		} else {
			mMoveOneWay = true;
		}

		return bIsHandled;
	}

	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		return e2.getX() > e1.getX();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean bIsHandled = true;
		// With no selected child the event is consumed and ignored; a child of another type makes
		// this cast throw.
		GestureImageView preview = (GestureImageView) this.getSelectedView();

		if (preview != null) {
			RectF boundary = preview.getBoundingRect();
			PointF next = preview.getNextPoint();

			// Measured from the ACTION_DOWN point, so a negative value means the finger has moved
			// left overall.
			float distanceX = event.getX() - mStartX;

			if (event.getPointerCount() > 1) {
				bIsHandled = preview.runTouchEvent(preview, event);

			} else {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					mLastMovingX = event.getX();
					mStartX = event.getX();
					mStartY = event.getY();

					preview.runTouchEvent(preview, event);
					bIsHandled = super.onTouchEvent(event);
					break;
				}
				case MotionEvent.ACTION_UP: {
					// Resetting here means the next drag's first move cannot count as a reversal.
					mLastDeltaX = 0;
					preview.runTouchEvent(preview, event);
					bIsHandled = super.onTouchEvent(event);
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					mNextMovingX = event.getX();
					float currentDeltaX = mNextMovingX - mLastMovingX;
					float multiple = mLastDeltaX * currentDeltaX;
					// direction reversed while moving
					if (mLastDeltaX != 0 && currentDeltaX != 0) {
						if (multiple < 0) {
							mMoveOneWay = !mMoveOneWay;
						}
					}

					mLastMovingX = mNextMovingX;
					if (currentDeltaX != 0) {

						mLastDeltaX = currentDeltaX;
					}

					// The image takes the move while getNextPoint's x stays right of the bounding
					// left edge for a leftward drag, or left of the right edge for a rightward
					// one; otherwise, or when the image is fixed to the screen, the Gallery
					// scrolls.
					if (!preview.isFixScreen()) {
						if (distanceX < 0 && next.x > boundary.left) {
							bIsHandled = preview.runTouchEvent(preview, event);
						} else if (distanceX > 0 && next.x < boundary.right) {
							bIsHandled = preview.runTouchEvent(preview, event);
						} else {
							bIsHandled = super.onTouchEvent(event);
						}
					} else {
						bIsHandled = super.onTouchEvent(event);
					}
					break;
				}
				default:
					bIsHandled = super.onTouchEvent(event);
					break;
				}
			}
		}

		return bIsHandled;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean isSoundEffectsEnabled() {
		// Returning false turns off click sounds for this view.
		return false;
	}
}

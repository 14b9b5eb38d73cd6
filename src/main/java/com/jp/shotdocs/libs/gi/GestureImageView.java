package com.jp.shotdocs.libs.gi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that shows its drawable fitted and centred, and zooms (two fingers, up to MAX_ZOOM
 * times the fitted size) and pans (one finger, only while the zoomed image is larger than the
 * view) it. Position is the centre of the image in view pixels.
 * The view handles its own touches only after enableProcessTouch() and while the shared
 * mIsProcessTouch is true; a parent (CustomGallery) can instead feed it with runTouchEvent. A tap
 * reaches the OnClickListener; an OnTouchListener set on it only watches the events and cannot
 * consume them.
 */
public class GestureImageView extends ImageView {

	public static boolean mIsProcessTouch = false;

	private static final float MAX_ZOOM = 5f;

	private boolean mProcessTouch = false;
	private boolean mRecycle = false;
	private int mLayoutWidth, mLayoutHeight;

	private float mFitScale = 1f, mScale = 1f;
	private final PointF mNext = new PointF();		// image centre
	private final RectF mBoundary = new RectF();	// range the centre may take
	private final PointF mLast = new PointF();
	private float mStartDistance, mStartScale;

	private GestureDetector mTapDetector;
	private OnTouchListener mWatcher;
	private Animation mAnimation;
	private long mAnimationTime;

	public GestureImageView(Context context) {
		super(context);
		init(context);
	}

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (isFixScreen()) {
					return false;
				}
				FlingAnimation fling = new FlingAnimation();
				fling.setVelocityX(velocityX);
				fling.setVelocityY(velocityY);
				fling.setListener(new FlingAnimationListener() {
					@Override
					public void onMove(float x, float y) {
						moveTo(mNext.x + x, mNext.y + y);
					}

					@Override
					public void onComplete() {
					}
				});
				animationStart(fling);
				return true;
			}
		});
	}

	public static void setIsProcessTouch(boolean isProcessTouch) {
		mIsProcessTouch = isProcessTouch;
	}

	/** Lets the view handle the touches that reach it directly. */
	public void enableProcessTouch() {
		mProcessTouch = true;
	}

	/** Size used to fit the image until the view itself has been laid out. */
	public void setLayoutSize(int width, int height) {
		mLayoutWidth = width;
		mLayoutHeight = height;
	}

	/** When true, the bitmap is recycled once the view leaves its window. */
	public void setRecycle(boolean recycle) {
		mRecycle = recycle;
	}

	private int displayWidth() {
		return getWidth() > 0 ? getWidth() : mLayoutWidth;
	}

	private int displayHeight() {
		return getHeight() > 0 ? getHeight() : mLayoutHeight;
	}

	/** Computes the fitted scale for the current drawable and size, then shows it fitted. */
	public void initImage() {
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
				|| displayWidth() <= 0 || displayHeight() <= 0) {
			return;
		}
		mFitScale = Math.min((float) displayWidth() / d.getIntrinsicWidth(),
				(float) displayHeight() / d.getIntrinsicHeight());
		reset();
	}

	/** Back to the fitted scale, centred. */
	public void reset() {
		mScale = mFitScale;
		moveTo(displayWidth() / 2f, displayHeight() / 2f);
	}

	/** Stops any fling and fits the image again from scratch. */
	public void hardReset() {
		mAnimation = null;
		initImage();
		invalidate();
	}

	public boolean isFixScreen() {
		return mScale <= mFitScale * 1.01f;
	}

	public RectF getBoundingRect() {
		return mBoundary;
	}

	public PointF getNextPoint() {
		return mNext;
	}

	/** Moves the centre to x, y kept within the boundary, and applies the matrix. */
	private void moveTo(float x, float y) {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		float halfW = d.getIntrinsicWidth() * mScale / 2f, halfH = d.getIntrinsicHeight() * mScale / 2f;
		float w = displayWidth(), h = displayHeight();
		// An image narrower (shorter) than the view stays centred on that axis.
		if (halfW * 2 <= w) {
			mBoundary.left = mBoundary.right = w / 2f;
		} else {
			mBoundary.left = w - halfW;
			mBoundary.right = halfW;
		}
		if (halfH * 2 <= h) {
			mBoundary.top = mBoundary.bottom = h / 2f;
		} else {
			mBoundary.top = h - halfH;
			mBoundary.bottom = halfH;
		}
		mNext.x = Math.max(mBoundary.left, Math.min(mBoundary.right, x));
		mNext.y = Math.max(mBoundary.top, Math.min(mBoundary.bottom, y));
		Matrix m = new Matrix();
		m.postScale(mScale, mScale);
		m.postTranslate(mNext.x - halfW, mNext.y - halfH);
		setImageMatrix(m);
		invalidate();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		initImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		initImage();
	}

	@Override
	public void setOnTouchListener(OnTouchListener l) {
		mWatcher = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mWatcher != null) {
			mWatcher.onTouch(this, event);
		}
		return isEnabled() && mProcessTouch && mIsProcessTouch && runTouchEvent(this, event);
	}

	/** Zooms and pans view with event; a tap clicks it and a fling keeps it moving. */
	public boolean runTouchEvent(View view, MotionEvent event) {
		mTapDetector.onTouchEvent(event);
		if (getDrawable() == null) {
			return true;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mAnimation = null;
			mLast.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2) {
				mStartDistance = distance(event);
				mStartScale = mScale;
				mLast.set(midX(event), midY(event));
			}
			break;
		case MotionEvent.ACTION_POINTER_UP: {
			// The finger that stays goes on panning from where it is.
			int keep = event.getActionIndex() == 0 ? 1 : 0;
			mLast.set(event.getX(keep), event.getY(keep));
			break;
		}
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() >= 2) {
				float x = midX(event), y = midY(event);
				float scale = mScale;
				if (mStartDistance > 0) {
					scale = Math.max(mFitScale, Math.min(mFitScale * MAX_ZOOM,
							mStartScale * distance(event) / mStartDistance));
				}
				// Zoom about the fingers' midpoint: the image point under it follows it.
				float cx = x - (mLast.x - mNext.x) * scale / mScale;
				float cy = y - (mLast.y - mNext.y) * scale / mScale;
				mScale = scale;
				moveTo(cx, cy);
				mLast.set(x, y);
			} else {
				moveTo(mNext.x + event.getX() - mLast.x, mNext.y + event.getY() - mLast.y);
				mLast.set(event.getX(), event.getY());
			}
			break;
		}
		return true;
	}

	private static float distance(MotionEvent e) {
		float dx = e.getX(0) - e.getX(1), dy = e.getY(0) - e.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	private static float midX(MotionEvent e) {
		return (e.getX(0) + e.getX(1)) / 2f;
	}

	private static float midY(MotionEvent e) {
		return (e.getY(0) + e.getY(1)) / 2f;
	}

	/** Runs animation one frame at a time until its update returns false or a touch stops it. */
	private void animationStart(Animation animation) {
		mAnimation = animation;
		mAnimationTime = SystemClock.uptimeMillis();
		postOnAnimation(new Runnable() {
			@Override
			public void run() {
				if (mAnimation != animation) {
					return;
				}
				long now = SystemClock.uptimeMillis();
				boolean running = animation.update(GestureImageView.this, now - mAnimationTime);
				mAnimationTime = now;
				if (running) {
					postOnAnimation(this);
				} else {
					mAnimation = null;
				}
			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		mAnimation = null;
		Drawable d = getDrawable();
		if (mRecycle && d instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
			super.setImageDrawable(null);
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		super.onDetachedFromWindow();
	}
}

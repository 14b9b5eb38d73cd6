/*
 * Shows a bitmap fitted into the display with a 40 dp margin and lets the user drag a green crop
 * rectangle over it; crop() maps that rectangle through the inverse of the fitting matrix into
 * bitmap pixels. setBitmap must run before the first draw or touch, because it builds the matrix
 * and rectangle that onDraw, onTouch and crop read. On the first move of a gesture, setTouchPos
 * chooses which edges, corner or whole rectangle to drag and snapshots the rectangle. Each move
 * then has updateRect offset that snapshot by the finger's travel and clamp it to the image and a
 * minimum size.
 */
package com.jp.shotdocs.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.jp.shotdocs.R;

import java.io.File;

public class CropImageViewer extends View implements View.OnTouchListener {
	/**
	 * A gesture holds two of these, for example LEFT and TOP for the top-left corner, or ALL with
	 * NONE to move the whole rectangle.
	 */
	private enum TouchPos{ TOP, LEFT, RIGHT, BOTTOM, NONE, ALL, ONCLICK }

	private Bitmap mBitmap;
	private Paint mPaint;

	private RectF mRect; // rectangle boundary of drawing objects. (include
							// cropping area)
	private Matrix mMatrix;
	private float mWidth, mHeight;
	private String mFileRect;

	private String mFileScreen;
	/**
	 * Both slots are NONE between gestures; that state tells setTouchPos a new drag is starting.
	 */
	private TouchPos mTouchPos[];
	private PointF mLastTouch; // touch point where moving started
	private PointF mCurrentTouch; // current touching point
	/**
	 * True from a press until the 200 ms timer ends or the finger lifts.
	 */
	private boolean mIsClick = false;

	private RectF mSavedRect; // when starting moving the cropping area,
								// cropping area.
	private CountDownTimer mTimer;

	private Bitmap mBullet;
	
	private int mWidthScreen; // screen's width
	private int mHeightScreen; // screen's height
	/**
	 * Starts as a 60 by 60 square in bitmap pixels; initMatrix maps it to screen size, and
	 * updateRect uses its mapped size as a floor for the crop size.
	 */
	private RectF mMinRect = null;

	private Context mContext;
	private boolean mIsShowMes = false;

	public CropImageViewer(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public CropImageViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	/**
	 * The matrix holds only a scale and a translation, so it inverts while the scale is nonzero.
	 * Example: with scale 0.5 and offset (40, 100), a screen left edge of 140 maps to bitmap x
	 * (140 - 40) / 0.5 = 200.
	 */
	public RectF crop() {
		Matrix inverse = new Matrix();
		mMatrix.invert(inverse);

		RectF rtCrop = new RectF();
		inverse.mapRect(rtCrop, mRect);
		
		
		return rtCrop;
	}
	public void setBitmap(Bitmap bm) {
		mBitmap = bm;

		initMatrix();
		
		// initialize mRect
		RectF src = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		mRect = new RectF();
		mMatrix.mapRect(mRect, src);
	}
	
	public void Show(){
		setVisibility(View.VISIBLE);
	}

	public void Hide(){
		setVisibility(View.GONE);
	}

	public void SetAlpha(int nAlpha){
		mPaint.setAlpha(nAlpha);
	}
	
	/**
	 * Fits the bitmap inside the display less nBound on every side, keeping its aspect ratio.
	 * Example: a 1080 by 1920 display at density 3 gives nBound 120, and a 2000 by 1500 bitmap
	 * gets width 840, height 630, top (1920 - 630) / 2 = 645 and scale 0.42.
	 */
	private void initMatrix() {
		int nBound = dp2px(40);
		mMatrix.reset();

		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		mWidth = display.getWidth();
		mHeight = display.getHeight();
		float image_ratio = (float)mBitmap.getHeight() / mBitmap.getWidth();

		// calculate position and size of image
		float left = nBound;
		float top = nBound;
		float width = mWidth - nBound * 2;
		float height = width * image_ratio;
		// An image that would overflow vertically is fitted to the height instead: a 1000 by 3000
		// bitmap gets height 1680, width 560, left 260 and top 120.
		if ((mWidth - nBound * 2) * image_ratio > mHeight - nBound * 2) {
			width = (mHeight - nBound * 2) / image_ratio;
			height = width * image_ratio;
			left = (mWidth - width) / 2;
			top = nBound;
		} else {
			top = (mHeight - height) / 2;
		}

		// create matrix from calculated info
		float scale = width / mBitmap.getWidth();
		mMatrix.postScale(scale, scale);
		mMatrix.postTranslate(left, top);
		// Maps mMinRect in place, so with scale 0.42 its 60-pixel sides become 25.2.
		mMatrix.mapRect(mMinRect);
		
	}

	private int dp2px(int dp) {
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		// Adding 0.5 rounds to the nearest pixel: 5 dp at density 2.625 is 13.125, giving 13.
		return (int) (dp * metrics.density + 0.5);
	}

	private void init() {
		mMatrix = new Matrix();

		mFileRect = getContext().getCacheDir().getAbsolutePath()
				+ File.separator + "tmp-evernote-rect.jpg";
		mFileScreen = getContext().getCacheDir().getAbsolutePath()
				+ File.separator + "tmp-evernote-screen.jpg";

		mPaint = new Paint();

		mTouchPos = new TouchPos[] { TouchPos.NONE, TouchPos.NONE };
		mLastTouch = new PointF();
		mCurrentTouch = new PointF();

		// A press held longer than 200 ms clears mIsClick before the finger lifts.
		mTimer = new CountDownTimer(200, 200) {

			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				mIsClick = false;
			}
		};

		setOnTouchListener(this);
		mBullet = BitmapFactory.decodeResource(getResources(), R.drawable.dot_orange);
		
		mMinRect = new RectF(0, 0, 60, 60);
	}

	/**
	 * Returns true when a drag is already under way or the touch hits a handle. An edge counts
	 * within 20 px of its line. The interior, more than 20 px inside every edge, selects ALL.
	 * Being within 40 px of a corner overrides both with that corner's pair. Example: a touch 5 px
	 * right of and 10 px below the top-left corner gives LEFT and TOP.
	 */
	private boolean setTouchPos() {
		boolean ret;
		float x = mCurrentTouch.x;
		float y = mCurrentTouch.y;

		// calculate gaps between touch point and borderline of cropping area.
		float dleft = x - mRect.left;
		float dright = x - mRect.right;
		float dtop = y - mRect.top;
		float dbottom = y - mRect.bottom;

		float dist = 20;
		int nTouchCount = 0;

		// Only the first move of a gesture anchors mLastTouch and picks handles; later moves keep
		// that choice.
		if (mTouchPos[0] == TouchPos.NONE && mTouchPos[1] == TouchPos.NONE) {
			mLastTouch.x = mCurrentTouch.x;
			mLastTouch.y = mCurrentTouch.y;
		} else {
			return true;
		}
		if (Math.abs(dleft) < dist && dtop > -dist && dbottom < dist) {
			mTouchPos[nTouchCount++] = TouchPos.LEFT;
		}
		if (Math.abs(dtop) < dist && dleft > -dist && dright < dist) {
			mTouchPos[nTouchCount++] = TouchPos.TOP;
		}
		// The nTouchCount < 2 checks keep the index inside the two slots when a narrow rectangle
		// puts the finger near both opposite edges.
		if (Math.abs(dright) < dist && nTouchCount < 2  && dtop > -dist
				&& dbottom < dist) {
			mTouchPos[nTouchCount++] = TouchPos.RIGHT;
		}
		if (Math.abs(dbottom) < dist && nTouchCount < 2  && dleft > -dist
				&& dright < dist) {
			mTouchPos[nTouchCount++] = TouchPos.BOTTOM;
		}
		if (x > mRect.left + dist && x < mRect.right - dist && y > mRect.top + dist && y < mRect.bottom - dist) {
			mTouchPos[0] = TouchPos.ALL;
			mTouchPos[1] = TouchPos.NONE;
			nTouchCount++;
		}
		
		if(getDistance(mRect.left, mRect.top) < dist * 2){
			mTouchPos[0] = TouchPos.LEFT;
			mTouchPos[1] = TouchPos.TOP;
			nTouchCount++;
		}
		if(getDistance(mRect.right, mRect.top) < dist * 2){
			mTouchPos[0] = TouchPos.RIGHT;
			mTouchPos[1] = TouchPos.TOP;
			nTouchCount++;
		}
		if(getDistance(mRect.left, mRect.bottom) < dist * 2) {
			mTouchPos[0] = TouchPos.LEFT;
			mTouchPos[1] = TouchPos.BOTTOM;
			nTouchCount++;
		}
		if(getDistance(mRect.right, mRect.bottom) < dist * 2){
			mTouchPos[0] = TouchPos.RIGHT;
			mTouchPos[1] = TouchPos.BOTTOM;
			nTouchCount++;
		}
		
		
		if (nTouchCount > 0) {
			// updateRect offsets this snapshot by the total travel since the anchor instead of
			// stepping mRect event by event.
			mSavedRect = new RectF(mRect);
			ret = true;
		} else{
			ret = false;
		}
		return ret;
		
	}

	private float getDistance(float x, float y){
		float dx = mCurrentTouch.x - x;
		float dy = mCurrentTouch.y - y;
		
		return  (float) Math.sqrt(dx * dx + dy * dy);
	}
	private boolean isClick2Submit() {
	
		float x = mCurrentTouch.x;
		float y = mCurrentTouch.y;

		if (x > mRect.left && x < mRect.right && y > mRect.top && y < mRect.bottom) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Each chosen edge becomes its saved value plus the finger's travel; example: saved left 100,
	 * anchor x 150 and finger at 180 give a new left of 130.
	 */
	private void updateRect() {
		// save previous Rectangle
		RectF previous = new RectF(mRect);
		
		for (TouchPos pos : mTouchPos) {
			switch (pos) {
			case LEFT:
				mRect.left = mCurrentTouch.x - mLastTouch.x + mSavedRect.left;
				break;
				
			case RIGHT:
				mRect.right = mCurrentTouch.x - mLastTouch.x + mSavedRect.right;
				break;
				
			case TOP:
				mRect.top = mCurrentTouch.y - mLastTouch.y + mSavedRect.top;
				break;
				
			case BOTTOM:
				mRect.bottom = mCurrentTouch.y - mLastTouch.y + mSavedRect.bottom;
				break;
			
			case ALL:				
				mRect.left = mCurrentTouch.x - mLastTouch.x + mSavedRect.left;
				mRect.right = mCurrentTouch.x - mLastTouch.x + mSavedRect.right;
				mRect.top = mCurrentTouch.y - mLastTouch.y + mSavedRect.top;
				mRect.bottom = mCurrentTouch.y - mLastTouch.y + mSavedRect.bottom;				
				break;
			default:
				break;
			}
		}
		
		// limit boundary of image
		RectF src = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		RectF dst = new RectF();
		mMatrix.mapRect(dst, src);
		
		// A whole-rectangle drag stops at the image edge, keeping its size.
		if (mTouchPos[0] == TouchPos.ALL) {
			// A rectangle pushed 10 px past the image's left edge gets max(10, 0) = 10 and shifts
			// 10 px right, keeping its size.
			mRect.offset(Math.max(dst.left - mRect.left, 0) + Math.min(dst.right - mRect.right, 0),
					Math.max(dst.top - mRect.top, 0) + Math.min(dst.bottom - mRect.bottom, 0));
		}
		if(mRect.top < dst.top) mRect.top = dst.top;
		if(mRect.left < dst.left) mRect.left = dst.left;
		if(mRect.right > dst.right) mRect.right = dst.right;
		if(mRect.bottom > dst.bottom) mRect.bottom = dst.bottom;
		
		// The minimum side is 10% of the measured view width, or the mapped mMinRect size if that
		// is larger: a 1080-wide view gives 108, which beats 25.2.
		double nMinWidth = mWidthScreen * 0.1;
		double nMinHeight = nMinWidth;
		
		if(nMinWidth < mMinRect.width()){
			nMinWidth = Math.floor(mMinRect.width());
			nMinHeight = Math.floor(mMinRect.height());
		}
		// A side at or below the minimum reverts to its previous values, so the drag halts on that
		// axis instead of shrinking or flipping the rectangle.
		if(mRect.right - mRect.left <= nMinWidth){
			mRect.right = previous.right;
			mRect.left = previous.left;
		}
		if(mRect.bottom - mRect.top <= nMinHeight){
			mRect.bottom = previous.bottom;
			mRect.top = previous.top;
		}
		
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		int action = event.getAction();

		mCurrentTouch.x = event.getX();
		mCurrentTouch.y = event.getY();

		boolean bIsHandled = true;
		switch (action & MotionEvent.ACTION_MASK) {
		// Handles are not chosen on press; the first ACTION_MOVE picks them.
		case MotionEvent.ACTION_DOWN: {
			mIsClick = true;
			mTimer.start();
			break;
		}
		case MotionEvent.ACTION_MOVE:
			if (setTouchPos()) {
				updateRect();
			}
			break;

		case MotionEvent.ACTION_UP:
			
			if (mIsClick) {
				mIsClick = false;
				if(mTouchPos[0] == TouchPos.NONE && mTouchPos[1] == TouchPos.NONE){
				}
			}
			// Fresh NONE slots make the next gesture re-anchor and choose its handles again.
			mTouchPos = new TouchPos[]{ TouchPos.NONE, TouchPos.NONE };
			break;

		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture clears the handles too, so the next one picks them again.
			mTouchPos = new TouchPos[]{ TouchPos.NONE, TouchPos.NONE };
			break;
		}
		invalidate();

		return bIsHandled;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// mWidthScreen is the measured view width, which updateRect uses for the minimum crop
		// size.
		mWidthScreen = MeasureSpec.getSize(widthMeasureSpec);
		mHeightScreen = MeasureSpec.getSize(heightMeasureSpec);

	}
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// mBitmap must already be set. After the bitmap, the rectangle gets a 3-pixel green
		// outline, then filled L-shaped brackets outside each corner, each bar nLine thick and
		// three nLine long, for example 10 by 30 px at density 2.
		canvas.drawBitmap(mBitmap, mMatrix, mPaint);
		mPaint.setColor(Color.GREEN);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(3);
		canvas.drawRect(mRect, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		int nLine = dp2px(5);
		canvas.drawRect(mRect.left - nLine,
						mRect.top,
						mRect.left,
						mRect.top + nLine * 3,
						mPaint);
		canvas.drawRect(mRect.left - nLine,
						mRect.top - nLine,
						mRect.left + nLine * 3,
						mRect.top,
						mPaint);
		
		canvas.drawRect(mRect.right,
				mRect.top,
				mRect.right + nLine,
				mRect.top + nLine * 3,
				mPaint);
		canvas.drawRect(mRect.right - nLine * 3,
						mRect.top - nLine,
						mRect.right + nLine,
						mRect.top,
						mPaint);
		
		canvas.drawRect(mRect.left - nLine,
						mRect.bottom - nLine * 3,
						mRect.left,
						mRect.bottom + nLine,
						mPaint);
		canvas.drawRect(mRect.left - nLine,
						mRect.bottom,
						mRect.left + nLine * 3,
						mRect.bottom + nLine,
						mPaint);
		
		canvas.drawRect(mRect.right,
				mRect.bottom - nLine * 3,
				mRect.right + nLine,
				mRect.bottom + nLine,
				mPaint);
		canvas.drawRect(mRect.right - nLine * 3,
						mRect.bottom,
						mRect.right + nLine,
						mRect.bottom + nLine,
						mPaint);
		
		
	}
}

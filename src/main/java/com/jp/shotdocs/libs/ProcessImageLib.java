/*
 * Shows a circular magnifier overlay: one CircleView is added to the activity's window on first
 * use and draws a given bitmap clipped to a circle, with a gray backing and ring, just above a
 * touch point. The first showCircleImage call adds the view; later calls only update the bitmap
 * and position and make it visible again. reset hides it but keeps its space, and
 * disableCircleImage removes it from layout. The context must be an Activity because of the window
 * cast.
 */
package com.jp.shotdocs.libs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

public class ProcessImageLib {

	private Context mContext;
	/**
	 * Static and overwritten by each constructor; it must be set before CircleView is built,
	 * because CircleView's constructor converts the radius with it.
	 */
	private static float mDensity;
	private boolean mStartFirst = true;
	private CircleView mCircleView;
	/**
	 * Circle radius in dp; at density 2.0 it becomes 100 px.
	 */
	private static int mCircle = 50;

	public ProcessImageLib(Context context) {
		mContext = context;
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		mDensity = dm.density;
		mStartFirst = true;
		mCircleView = new CircleView(mContext);
	}	
	public void showCircleImage(int x, int y, Bitmap bitmap){
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// The view is added to the window only once; a second addContentView would add a duplicate
		// view.
		if (mStartFirst) {
			mCircleView.setBitmap(bitmap, x, y);
				try {
					mCircleView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				} catch (NoSuchMethodError e) {
					// setLayerType is unavailable on older platforms
				}
			mStartFirst = false;
			((Activity)mContext).getWindow().addContentView(mCircleView, params);
		}else{
			mCircleView.setVisibility(View.VISIBLE);
			mCircleView.postInvalidate();
			mCircleView.setBitmap(bitmap, x, y);
			mCircleView.postInvalidate();
		}

	}
	public void reset(){
		mCircleView.setVisibility(View.INVISIBLE);
		mCircleView.postInvalidate();
	}
	public void disableCircleImage(){
		mCircleView.setVisibility(View.GONE);
		mCircleView.postInvalidate();
	}
	private static class CircleView extends View{
		private Bitmap mBitmap;
		private Paint mPaint;
		private Path mPath;
		private int x = 100;
		private int y = 100;
		private int mCircleS;
		private Matrix mat;
		public CircleView(Context context) {
			super(context);
			setFocusable(true);
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPath = new Path();
			mCircleS = dp2px(mCircle);
			mat = new Matrix();
		}
		@Override
		protected void onDraw(Canvas canvas) {
			// position the magnifier circle above the touch point
			canvas.translate(x-mCircleS, y- mCircleS*3/2);
			canvas.save();
			mPaint.setColor(Color.GRAY);
			mPaint.setStyle(Style.FILL);
			mPaint.setStrokeWidth(dp2px(4));
			// The gray disc sits behind the bitmap, so transparent or uncovered parts of the
			// circle show gray.
			canvas.drawCircle(mCircleS, mCircleS, mCircleS-dp2px(5), mPaint);
			canvas.restore();
			
			canvas.save();
			mPath.reset();
			mPath.addCircle(mCircleS, mCircleS, mCircleS - dp2px(5), Path.Direction.CCW);
			// only the circle area receives the bitmap
			canvas.clipPath(mPath);
			// mat is still the identity, so the bitmap's top-left corner sits at the box corner
			// without scaling; the caller supplies content already cut to the circle's area.
			canvas.drawBitmap(mBitmap, mat, mPaint);
			canvas.restore();
			canvas.save();
			mPaint.setColor(Color.GRAY);
			mPaint.setStyle(Style.STROKE);
			mPaint.setStrokeWidth(dp2px(4));
			// The ring is drawn after clipping is undone, so its 4 dp stroke covers the bitmap's
			// edge.
			canvas.drawCircle(mCircleS, mCircleS, mCircleS - dp2px(4), mPaint);
			canvas.restore();
		}
		public void setBitmap(Bitmap bitmap, int x, int y) {
			this.mBitmap = bitmap;
			this.x = x;
			this.y = y;
		}
		private int dp2px(int dp){
			// Rounds to the nearest pixel, e.g. 5 dp at density 1.5 gives 7.5 + 0.5, which is 8
			// px.
			return (int) (dp*mDensity+0.5f);
		}
	}
}

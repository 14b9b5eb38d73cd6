/*
 * Draws a four-sided outline over a camera preview from points passed to setPoints, optionally
 * over a debug bitmap. setPoints and onDraw both lock the view. Each draw consumes the points by
 * clearing them and scheduling another draw 200 ms later, so the outline vanishes unless new
 * points keep arriving. Nothing is outlined while the hosting CameraViewAct reports
 * isShowingManual.
 */
package com.jp.shotdocs.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.jp.shotdocs.CameraViewAct;

import java.util.Vector;

public class CameraDrawView extends View {

	private Paint mPaint;

	private Vector<PointF> mPoints = null;
	private Matrix mMatrix = new Matrix();

	private int mCameraWidth = 0;
	private int mCameraHeight = 0;

	private Bitmap mDebugBitmap = null;

	private Context mContext;
	
	private Path mPath = new Path();
	

	public CameraDrawView(Context context) {
		super(context);
		mContext = context;
		init_view();
	}

	public CameraDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init_view();
	}

	// set camera display size
	public void setCameraSize(int width, int height) {
		mCameraWidth = width;
		mCameraHeight = height;
	}

	public void setDebugBitmap(Bitmap bm) {
		mDebugBitmap = bm;
	}

	/**
	 * postInvalidate lets this be called from a non-UI thread, such as a camera frame callback;
	 * it waits for a draw in progress, so the draw's clearing cannot drop the new points.
	 */
	public synchronized void setPoints(Vector<PointF> points) {
		mPoints = points;

		postInvalidate();
	}

	@SuppressLint("NewApi")
	private void init_view() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.GREEN);
		
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Displays wider than 500 pixels, such as a 1080-pixel one, get a 6-pixel stroke; narrower
		// ones get 3.
		if(display.getWidth() > 500)
			mPaint.setStrokeWidth(6);
		else
			mPaint.setStrokeWidth(3);
		
		setBackgroundColor(Color.TRANSPARENT);
	}

	protected synchronized void onDraw(Canvas canvas) {
		// draw debug bitmap if exist
		if (mDebugBitmap != null) {
			canvas.drawBitmap(mDebugBitmap, 0, 0, mPaint);
		}
		// The context must be a CameraViewAct; any other context makes this cast throw, outside
		// the try below.
		if(((CameraViewAct)mContext).isShowingManual)
			return;
		
		// cameraMode 1 draws green and any other value orange; the color is reapplied on every
		// draw.
		if(CameraViewAct.cameraMode == 1)
			mPaint.setColor(Color.GREEN);
		else
			mPaint.setColor(Color.parseColor("#F99E00"));

		try{			
			// check points
			if (mPoints == null || mPoints.size() < 4)
				return;
	
			PointF[] pointArr = new PointF[4];
			for (int i = 0; i < 4; i ++) {
				pointArr[i] = mPoints.get(i);
			}
	
			// draw lines between points
			canvas.drawLine(pointArr[0].x, pointArr[0].y, pointArr[1].x, pointArr[1].y, mPaint);
			canvas.drawLine(pointArr[1].x, pointArr[1].y, pointArr[2].x, pointArr[2].y, mPaint);
			canvas.drawLine(pointArr[2].x, pointArr[2].y, pointArr[3].x, pointArr[3].y, mPaint);
			canvas.drawLine(pointArr[0].x, pointArr[0].y, pointArr[3].x, pointArr[3].y, mPaint);
			
			
		}catch(Exception e){
			e.printStackTrace();
		}
		// Clearing and then redrawing after 200 ms erases the outline about 200 ms after the last
		// setPoints call.
		if (mPoints != null) {
			mPoints = null;
			
			postInvalidateDelayed(200);
		}
		
		
	}

}

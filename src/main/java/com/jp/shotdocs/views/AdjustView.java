package com.jp.shotdocs.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws a bitmap fitted and centred in the view, with up to three outlines (red, green, blue) on
 * it. Outline points are in view coordinates and are joined in list order, so a curve list reads
 * top-left, the points along the top edge, top-right, bottom-right, bottom-left. The user drags
 * the points of the active outline, within the drawn image. Setters may be called from worker
 * threads.
 */
public class AdjustView extends View {

	private Bitmap mBitmap;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	private ArrayList<PointF> mListRed = new ArrayList<PointF>();
	private ArrayList<PointF> mListGreen = new ArrayList<PointF>();
	private ArrayList<PointF> mListBlue = new ArrayList<PointF>();
	// Which outline takes the touches; in three-line mode the others are drawn only when their
	// save flag is set.
	private boolean mActiveRed = true, mActiveGreen = false, mActiveBlue = false;
	private boolean mRedSave = false, mGreenSave = false, mBlueSave = false;
	private boolean mDrawThreeLine = false;
	private int mColorOneLine = Color.RED;
	private int mLineWidth = 3;
	private int mRadius = 10;

	private PointF mDragPoint;

	public AdjustView(Context context) {
		super(context);
	}

	public AdjustView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		postInvalidate();
	}

	/** The bitmap as it was given, unscaled. */
	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void DestroyBitmap() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	public void setWithLineAndRadius(int lineWidth, int radius) {
		mLineWidth = lineWidth;
		mRadius = radius;
		postInvalidate();
	}

	/** Colour of the outline when only one is drawn. */
	public void setColorOneLine(int color) {
		mColorOneLine = color;
		postInvalidate();
	}

	public void setDrawThreeLine(boolean drawThreeLine) {
		mDrawThreeLine = drawThreeLine;
		postInvalidate();
	}

	public void changActive(boolean red, boolean green, boolean blue, boolean redSave,
			boolean greenSave, boolean blueSave) {
		mActiveRed = red;
		mActiveGreen = green;
		mActiveBlue = blue;
		mRedSave = redSave;
		mGreenSave = greenSave;
		mBlueSave = blueSave;
		postInvalidate();
	}

	/** Where the bitmap is drawn, in view coordinates. */
	private RectF getImageRect() {
		if (mBitmap == null || mBitmap.getWidth() == 0 || mBitmap.getHeight() == 0) {
			return new RectF();
		}
		float scale = Math.min((float) getWidth() / mBitmap.getWidth(),
				(float) getHeight() / mBitmap.getHeight());
		float w = mBitmap.getWidth() * scale, h = mBitmap.getHeight() * scale;
		float left = (getWidth() - w) / 2f, top = (getHeight() - h) / 2f;
		return new RectF(left, top, left + w, top + h);
	}

	/** Corners of the drawn image: top-left, top-right, bottom-right, bottom-left (a new list). */
	public ArrayList<PointF> getPointImage() {
		return corners(getImageRect());
	}

	/** Outline offered when nothing was detected: the drawn image inset by a tenth each side. */
	public ArrayList<PointF> getListNotDetect() {
		RectF r = getImageRect();
		r.inset(r.width() / 10f, r.height() / 10f);
		return corners(r);
	}

	// top-left, top-right, bottom-right, bottom-left
	private static ArrayList<PointF> corners(RectF r) {
		ArrayList<PointF> list = new ArrayList<PointF>();
		list.add(new PointF(r.left, r.top));
		list.add(new PointF(r.right, r.top));
		list.add(new PointF(r.right, r.bottom));
		list.add(new PointF(r.left, r.bottom));
		return list;
	}

	public void setPoint(ArrayList<PointF> red, ArrayList<PointF> green, ArrayList<PointF> blue) {
		mListRed = red;
		mListGreen = green;
		mListBlue = blue;
		postInvalidate();
	}

	public void setListPointRed(ArrayList<PointF> list) {
		mListRed = list;
		postInvalidate();
	}

	public void setListPointGreen(ArrayList<PointF> list) {
		mListGreen = list;
		postInvalidate();
	}

	public void setListPointBlue(ArrayList<PointF> list) {
		mListBlue = list;
		postInvalidate();
	}

	/** Like setListPointRed, on a copy, so the caller's points are not moved by a drag. */
	public void saveListPointRed(ArrayList<PointF> list) {
		setListPointRed(copy(list));
	}

	public void saveListPointGreen(ArrayList<PointF> list) {
		setListPointGreen(copy(list));
	}

	public void saveListPointBlue(ArrayList<PointF> list) {
		setListPointBlue(copy(list));
	}

	private static ArrayList<PointF> copy(ArrayList<PointF> list) {
		ArrayList<PointF> result = new ArrayList<PointF>();
		for (PointF p : list) {
			result.add(new PointF(p.x, p.y));
		}
		return result;
	}

	public ArrayList<PointF> getPointListRed() {
		return mListRed;
	}

	public ArrayList<PointF> getPointListGreen() {
		return mListGreen;
	}

	public ArrayList<PointF> getPointListBlue() {
		return mListBlue;
	}

	private ArrayList<PointF> activeList() {
		if (mDrawThreeLine && mActiveGreen) {
			return mListGreen;
		}
		if (mDrawThreeLine && mActiveBlue) {
			return mListBlue;
		}
		return mListRed;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap == null || mBitmap.isRecycled()) {
			return;
		}
		canvas.drawBitmap(mBitmap, null, getImageRect(), mPaint);
		if (mDrawThreeLine) {
			if (!mActiveRed && mRedSave) drawLine(canvas, mListRed, Color.RED, false);
			if (!mActiveGreen && mGreenSave) drawLine(canvas, mListGreen, Color.GREEN, false);
			if (!mActiveBlue && mBlueSave) drawLine(canvas, mListBlue, Color.BLUE, false);
			drawLine(canvas, activeList(), mActiveGreen ? Color.GREEN : mActiveBlue ? Color.BLUE : Color.RED, true);
		} else {
			drawLine(canvas, mListRed, mColorOneLine, true);
		}
	}

	private void drawLine(Canvas canvas, ArrayList<PointF> list, int color, boolean handles) {
		if (list == null || list.isEmpty()) {
			return;
		}
		Path path = new Path();
		path.moveTo(list.get(0).x, list.get(0).y);
		for (int i = 1; i < list.size(); i++) {
			path.lineTo(list.get(i).x, list.get(i).y);
		}
		path.close();
		mPaint.setColor(color);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mLineWidth);
		canvas.drawPath(path, mPaint);
		if (handles) {
			mPaint.setStyle(Paint.Style.FILL);
			for (PointF p : list) {
				canvas.drawCircle(p.x, p.y, mRadius, mPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// The nearest point of the active outline, if the finger is within three handle radii.
			mDragPoint = null;
			float best = mRadius * 3f;
			ArrayList<PointF> list = activeList();
			if (list != null) {
				for (PointF p : list) {
					float d = (float) Math.hypot(p.x - event.getX(), p.y - event.getY());
					if (d <= best) {
						best = d;
						mDragPoint = p;
					}
				}
			}
			return mDragPoint != null;
		}
		case MotionEvent.ACTION_MOVE:
			if (mDragPoint != null) {
				RectF r = getImageRect();
				mDragPoint.set(Math.max(r.left, Math.min(r.right, event.getX())),
						Math.max(r.top, Math.min(r.bottom, event.getY())));
				invalidate();
			}
			return true;
		default:
			mDragPoint = null;
			return true;
		}
	}
}

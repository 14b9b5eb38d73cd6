/*
 * Flattens a page whose top edge bends through a curve point. The constructor reads four corners
 * and up to three curve points from a PointF array. The crop methods use getPointIntersection to
 * find where lines through those points meet, build perspective maps with GetMat, and warp the
 * bitmap onto a square canvas. Both crop methods copy and then recycle mBitmap, so each instance
 * supports one crop call. Helpers measure distances, average the sides of a MyRect, place one
 * bitmap beside another and write a bitmap as PNG.
 */
package com.jp.shotdocs.detector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;

public class CropPerspectiveCurveLib {
	private Bitmap mBitmap;
	private Point mTopLeft, mTopRight, mBotLeft, mBotRight;
	private Point mCurve1 = null;
	private Point mCurve2 = null;
	private Point mCurve3 = null;

	/**
	 * Number of curve points supplied: 1 by default, or 2 or 3 when the array holds 6 or 7 points.
	 */
	private int mCountCurve = 1;
	private int xMin, xMax, yMin, yMax;

	// width , hight of rectangle
	private int mWidth = 0;
	private int mHight = 0;
	private int mModeScreen = 0;

	/**
	 * Expects the top-left, top-right, bottom-left and bottom-right corners, then at least one
	 * curve point. Fewer than five points throws ArrayIndexOutOfBoundsException, and any length
	 * other than 6 or 7 keeps only mCurve1.
	 */
	public CropPerspectiveCurveLib(Bitmap mBitmapOkResult,
			PointF[] mCornerLocations, int mScreenWidth, int mScreenHight,int mTypeView) {
		mModeScreen = mTypeView;
		this.mBitmap = mBitmapOkResult;
		this.mTopLeft = new Point(mCornerLocations[0].x, mCornerLocations[0].y);
		this.mTopRight = new Point(mCornerLocations[1].x, mCornerLocations[1].y);
		this.mBotLeft = new Point(mCornerLocations[2].x, mCornerLocations[2].y);
		this.mBotRight = new Point(mCornerLocations[3].x, mCornerLocations[3].y);
		this.mCurve1 = new Point(mCornerLocations[4].x, mCornerLocations[4].y);

		switch (mCornerLocations.length) {
		case 6:
			this.mCurve2 = new Point(mCornerLocations[5].x,
					mCornerLocations[5].y);
			this.mCountCurve = 2;
			break;
		case 7:
			this.mCurve2 = new Point(mCornerLocations[5].x,
					mCornerLocations[5].y);
			this.mCurve3 = new Point(mCornerLocations[6].x,
					mCornerLocations[6].y);
			this.mCountCurve = 3;
			break;
		}

		// Heights use only y and widths only x, each truncated to int; mWidthButtom measures the
		// top edge and mWidthTop the bottom edge. E.g. TL(10,20), TR(300,18), BL(12,220),
		// BR(310,230) give heights 200 and 212 and widths 290 and 298, so mHight = 212 and mWidth
		// = 298.
		int mHightLeft = (int) (this.mBotLeft.y - this.mTopLeft.y);
		int mHightRight = (int) (this.mBotRight.y - this.mTopRight.y);
		int mWidthButtom = (int) (this.mTopRight.x - this.mTopLeft.x);
		int mWidthTop = (int) (this.mBotRight.x - this.mBotLeft.x);
		if (mHightLeft > mHightRight) {
			mHight = mHightLeft;
		} else {
			mHight = mHightRight;
		}

		if (mWidthTop > mWidthButtom) {
			mWidth = mWidthTop;
		} else {
			mWidth = mWidthButtom;
		}

	}

	/**
	 * Same setup as the five-argument constructor, except mModeScreen stays 0.
	 */
	public CropPerspectiveCurveLib(Bitmap mBitmapOkResult,
			PointF[] mCornerLocations, int mScreenWidth, int mScreenHight) {
		this.mBitmap = mBitmapOkResult;
		this.mTopLeft = new Point(mCornerLocations[0].x, mCornerLocations[0].y);
		this.mTopRight = new Point(mCornerLocations[1].x, mCornerLocations[1].y);
		this.mBotLeft = new Point(mCornerLocations[2].x, mCornerLocations[2].y);
		this.mBotRight = new Point(mCornerLocations[3].x, mCornerLocations[3].y);
		this.mCurve1 = new Point(mCornerLocations[4].x, mCornerLocations[4].y);

		switch (mCornerLocations.length) {
		case 6:
			this.mCurve2 = new Point(mCornerLocations[5].x,
					mCornerLocations[5].y);
			this.mCountCurve = 2;
			break;
		case 7:
			this.mCurve2 = new Point(mCornerLocations[5].x,
					mCornerLocations[5].y);
			this.mCurve3 = new Point(mCornerLocations[6].x,
					mCornerLocations[6].y);
			this.mCountCurve = 3;
			break;
		}

		int mHightLeft = (int) (this.mBotLeft.y - this.mTopLeft.y);
		int mHightRight = (int) (this.mBotRight.y - this.mTopRight.y);
		int mWidthButtom = (int) (this.mTopRight.x - this.mTopLeft.x);
		int mWidthTop = (int) (this.mBotRight.x - this.mBotLeft.x);
		if (mHightLeft > mHightRight) {
			mHight = mHightLeft;
		} else {
			mHight = mHightRight;
		}

		if (mWidthTop > mWidthButtom) {
			mWidth = mWidthTop;
		} else {
			mWidth = mWidthButtom;
		}

	}

	/**
	 * Returns the perspective map that sends the quad p1..p4 onto p1_..p4_. Each quad's points
	 * arrive in the order top-left, top-right, bottom-left, bottom-right, and both quads must use
	 * that same order.
	 */
	public Mat GetMat(Bitmap mBitmapOriginal, Point p1, Point p2, Point p3,
			Point p4, Point p1_, Point p2_, Point p3_, Point p4_) {

		// Reordering to p1, p3, p4, p2 walks around the quad's outline. The destination list uses
		// the same order, so the point pairs stay matched.
		List<Point> src_pnt = new ArrayList<Point>();
		src_pnt.add(new Point(p1.x, p1.y));
		src_pnt.add(new Point(p3.x, p3.y));
		src_pnt.add(new Point(p4.x, p4.y));
		src_pnt.add(new Point(p2.x, p2.y));

		Mat startM = Converters.vector_Point2f_to_Mat(src_pnt);
		// end Mat
		List<Point> dst_pnt = new ArrayList<Point>();
		dst_pnt.add(new Point(p1_.x, p1_.y));
		dst_pnt.add(new Point(p3_.x, p3_.y));
		dst_pnt.add(new Point(p4_.x, p4_.y));
		dst_pnt.add(new Point(p2_.x, p2_.y));
		// Creating Mat matEnd to store the end coordinates
		Mat endM = Converters.vector_Point2f_to_Mat(dst_pnt);

		// This function will return a mat of the type CV_64FC1
		return Imgproc.getPerspectiveTransform(startM, endM);
	}

	/**
	 * Intersects the infinite lines through p1-p2 and p3-p4, not the segments, so the result may
	 * lie outside both. Each line is written as a*x + b*y = c, where c1 = a1*p1.x + b1*p1.y, and
	 * solved by Cramer's rule. E.g. (0,0)-(2,2) with (0,2)-(2,0) gives d = -8, bx = -8, by = -8,
	 * so the result is (1,1).
	 */
	public static Point getPointIntersection(Point p1, Point p2, Point p3,
			Point p4) {
		double a1, b1, c1, a2, b2, c2, d;

		

		a1 = p1.y - p2.y; 
		b1 = p2.x - p1.x; 
		c1 = p1.x * (p1.y - p2.y) - p1.y * (p1.x - p2.x); 
		a2 = p3.y - p4.y;
		b2 = p4.x - p3.x;
		c2 = p3.x * (p3.y - p4.y) - p3.y * (p3.x - p4.x);

		// d is exactly zero for parallel or coincident lines, or when a pair repeats a point.
		// Nearly parallel lines return a very distant point instead of null.
		d = a1 * b2 - a2 * b1;
        double by = a1 * c2 - a2 * c1;
		double bx = c1 * b2 - c2 * b1;  

		Point pIntersection;
		// parallel lines have no intersection
		if (d == 0) { 
			pIntersection = null;
		} else {
			pIntersection = new Point( (bx / d) , (by / d));
		}

		return pIntersection;
	}

	// calculate between 2 point
	public double calculateDistance(Point p1, Point p2) {
		return Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y)
				* (p1.y - p2.y));
	}

	/**
	 * Holds four corners; both average helpers read all four, so none may be null.
	 */
	class MyRect {
		Point topLeft, topRight, botRight, botLeft;
	}

	// get average width 2 point
	public int getAverageWidth(MyRect myRect) {

		// Each side is truncated before averaging, and the sum is halved with integer division:
		// sides 100.9 and 103.2 give (100 + 103) / 2 = 101.
		int s1 = (int) calculateDistance(myRect.topLeft, myRect.topRight);

		int s2 = (int) calculateDistance(myRect.botLeft, myRect.botRight);

		return (s1 + s2) / 2;
	}

	/**
	 * Same scheme as getAverageWidth, applied to the left and right sides.
	 */
	public int getAverageHeight(MyRect myRect) {

		int s1 = (int) calculateDistance(myRect.topLeft, myRect.botLeft);

		int s2 = (int) calculateDistance(myRect.topRight, myRect.botRight);

		return (s1 + s2) / 2;
	}

	/**
	 * Flattens against the vertical line through mCurve1. The quad top-left, bottom-left, bottom
	 * hit, mCurve1 is mapped so that mCurve1 moves to the top edge at the same x.
	 */
	public Bitmap getBitmapCropTemp() {
		// The helper point (mCurve1.x, 0) makes the second line vertical. If the top or bottom
		// edge is itself vertical, the hit is null and GetMat throws NullPointerException.
		Point pIntersectionBot = getPointIntersection(mBotLeft, mBotRight,
				mCurve1, new Point(mCurve1.x, 0));

		Point pIntersectionTop = getPointIntersection(mTopLeft, mTopRight,
				mCurve1, new Point(mCurve1.x, 0));

		Mat M1 = GetMat(null, mTopLeft, mCurve1, mBotLeft, pIntersectionBot,
				mTopLeft, pIntersectionTop, mBotLeft, pIntersectionBot);

		Size size = null;
		// The canvas is a square on the bitmap's longer side, e.g. 1080x1920 gives 1920x1920.
		if (mBitmap.getHeight() > mBitmap.getWidth()) {
			size = new Size(mBitmap.getHeight(), mBitmap.getHeight());
		} else {
			size = new Size(mBitmap.getWidth(), mBitmap.getWidth());
		}

		// mBitmap is recycled right after the copy, which is why an instance supports only one
		// crop call.
		Bitmap mb = mBitmap.copy(Bitmap.Config.ARGB_8888, false);
		mBitmap.recycle();
		Mat inputMat = new Mat();

		Utils.bitmapToMat(mb, inputMat);
		mb.recycle();
		Mat outputMat = new Mat(
				new Size(pIntersectionBot.x - mBotLeft.x, 500), 0);
		// Creating output Mat which will store the final image

		Imgproc.warpPerspective(inputMat, outputMat, M1, size);

		// outputMat already has the square size, so the Rect covers the whole destination and
		// square holds a full copy.
		Mat square = copyToSubmat(outputMat, new Mat(size, outputMat.type()),
				new Rect(0, 0, outputMat.width(), outputMat.height()));

		Bitmap dstBitmap = Bitmap.createBitmap(square.width(), square.height(),
				Bitmap.Config.ARGB_8888);

		Utils.matToBitmap(square, dstBitmap);

		return dstBitmap;
	}

	/**
	 * submat shares b's memory, so copying a into it writes into b. roi must lie inside b and
	 * match a's size.
	 */
	public Mat copyToSubmat(Mat a, Mat b, Rect roi) {
		Mat bSubmat = b.submat(roi);
		a.copyTo(bSubmat);

		return b;
	}

	/**
	 * This Mat constructor makes a view over normalImage, so edits to the result appear in
	 * normalImage.
	 */
	private Mat croppMat(Mat normalImage, Rect roi) {
		Mat cropped = new Mat(normalImage, roi);

		return cropped;
	}
	
	/**
	 * PNG is lossless, so the quality value of 100 has no effect. Failures to open or close the
	 * file are printed, not thrown.
	 */
	private void SaveToSDCard(String path, Bitmap bitmap) {
		File mFileSave = new File(path);
		try {
			FileOutputStream out = new FileOutputStream(mFileSave);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	
	// places s to the right of c in a new bitmap
	public Bitmap combineImages(Bitmap c, Bitmap s) {
		Bitmap combined = null;

		int width, height = 0;

		// Width is always the sum of both widths and height is the taller one. E.g. c 100x200 and
		// s 50x300 give 150x300, with s drawn from x = 100.
		if (c.getHeight() > s.getHeight()) {
			width = c.getWidth() + s.getWidth();
			height = c.getHeight();
		} else {
			width = s.getWidth() + c.getWidth();
			height = s.getHeight();
		}

		combined = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas comboImage = new Canvas(combined);

		comboImage.drawBitmap(c, 0f, 0f, null);
		comboImage.drawBitmap(s, c.getWidth(), 0f, null);

		return combined;

	}

	/**
	 * mTopCurve is where the extended left and right edges meet. The line from it through mCurve1
	 * meets the bottom edge at mTopCurve1 and the top edge at mTopCurve2. Parallel side edges have
	 * no such point, so mTopCurve is then taken one side edge's length from mCurve1 along them.
	 */
	public Bitmap getBitmapCrop() {

		Point mTopCurve = getPointIntersection(mTopLeft, mBotLeft,
				mTopRight, mBotRight);
		if (mTopCurve == null)
			mTopCurve = new Point(mCurve1.x + mTopLeft.x - mBotLeft.x, mCurve1.y + mTopLeft.y - mBotLeft.y);
		// The result is null when the line through mCurve1 runs parallel to the bottom or top
		// edge, and GetMat then throws.
		Point mTopCurve1 = getPointIntersection(mTopCurve, mCurve1,
				mBotLeft, mBotRight);
		Point mTopCurve2 = getPointIntersection(mTopCurve, mCurve1,
				mTopLeft, mTopRight);

		// M1 maps the left part (top-left, bottom-left, mTopCurve1, mCurve1). mCurve1 slides along
		// the line from mTopCurve onto the top edge at mTopCurve2, while the other three corners
		// stay in place.
		Mat M1 = GetMat(null,mTopLeft,mCurve1,mBotLeft,mTopCurve1,mTopLeft,mTopCurve2,mBotLeft,mTopCurve1);
		// M2 is the matching map for the right part: it sends mCurve1 to mTopCurve2, while
		// mTopRight, mTopCurve1 and mBotRight stay in place.
		Mat M2 = GetMat(null,mCurve1,mTopRight,mTopCurve1,mBotRight,mTopCurve2,mTopRight,mTopCurve1,mBotRight);
		Size size = null;
		if (mBitmap.getHeight() > mBitmap.getWidth()) {
			size = new Size(mBitmap.getHeight(), mBitmap.getHeight());
		} else {
			size = new Size(mBitmap.getWidth(), mBitmap.getWidth());
		}
		// bitmapToMat fills a four-channel RGBA Mat. Both mBitmap and its copy are recycled, so
		// this method can run only once per instance.
		Bitmap mb = mBitmap.copy(Bitmap.Config.ARGB_8888, false);
		mBitmap.recycle();
		Mat inputMat = new Mat();
		Utils.bitmapToMat(mb, inputMat);
		Mat outputMat = new Mat();
		mb.recycle();
		Imgproc.warpPerspective(inputMat, outputMat, M1, size);
		Mat b = new Mat(size, 0);
		// The Rect fits inside b, which has the warp's size.
		Mat a = new Mat(b,new Rect(0,0,outputMat.width(),outputMat.height()));
		outputMat.copyTo(a);
		// Rows are passed as width and columns as height. Both equal the square side, so the
		// bitmap's size matches a, as matToBitmap requires.
		Bitmap outputBitmap = Bitmap.createBitmap(a.rows(),a.cols(), Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(a, outputBitmap);
		
		PointF[] mTopL = new PointF[4];
		mTopL[0] = new PointF((float) mTopLeft.x,(float) mTopLeft.y);
		mTopL[1] = new PointF((float) mTopRight.x,(float) mTopRight.y);
		mTopL[2] = new PointF((float) mBotLeft.x,(float) mBotLeft.y);
		mTopL[3] = new PointF((float) mBotRight.x,(float) mBotRight.y);
		
		
		
		return outputBitmap;
	}

	

	}

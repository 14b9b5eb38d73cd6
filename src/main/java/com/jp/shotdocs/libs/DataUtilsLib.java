/*
 * Converts between point lists and flat float arrays laid out x0, y0, x1, y1, so the points (1,2)
 * and (3,4) become {1, 2, 3, 4}.
 */
package com.jp.shotdocs.libs;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class DataUtilsLib {

	public static float[] getDataFromListPoints(List<PointF> points) {
		int n = 0;

		float[] data = new float[points.size() * 2];
		for (int i = 0; i < points.size(); i++) {
			data[n++] = points.get(i).x;
			data[n++] = points.get(i).y;
		}

		return data;
	}

	public static float[] getDataFromListPoints(PointF[] pointfs) {
		int n = 0;

		float[] data = new float[pointfs.length * 2];
		for (int i = 0; i < pointfs.length; i++) {
			data[n++] = pointfs[i].x;
			data[n++] = pointfs[i].y;
		}

		return data;
	}

	/**
	 * A null array gives an empty list; with an odd length the last value is ignored, because only
	 * data.length / 2 points are read.
	 */
	public static List<PointF> getListPointFromData(float[] data) {
		int n = 0;

		List<PointF> points = new ArrayList<PointF>();
		if (data != null) {
			for (int i = 0; i < data.length / 2; i++) {
				PointF p = new PointF();
				p.x = data[n++];
				p.y = data[n++];

				points.add(p);
			}
		}

		return points;
	}
}

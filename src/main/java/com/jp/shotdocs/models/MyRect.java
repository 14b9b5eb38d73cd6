/*
 * Mutable holder for four OpenCV corner points, all public and null until assigned.
 */
package com.jp.shotdocs.models;

import org.opencv.core.Point;

public class MyRect {
	public Point topLeft;
	public Point topRight;
	public Point botLeft;
	public Point botRight;
	
}

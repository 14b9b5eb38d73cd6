package com.jp.shotdocs.models;

import org.opencv.core.Point;

/**
 * A line through point1 and point2, or a polyline whose first numberOfPoint entries of arrPoint
 * are its points.
 */
public class Line {
    public Point point1;
    public Point point2;
    public Point[] arrPoint;
    public int numberOfPoint = 0;
}

/*
 * Holds curve-merge thresholds and image sizes in static fields shared by every reader. They stay
 * 0 until setCaptureType or setStillType runs, and the most recent call wins.
 */
package com.jp.shotdocs.libs;

public class CurveProcessingParameters {
    public static int MIN_NEAR_RECT_WIDTH_TO_MERGE;
    
    public static int MIN_NEAR_CURVED_POINT_DISTANCE_TO_MERGE;
    
    public static int MINIMUM_MERGE_DISTANCE_AFTER_APPROX_POLY;
    
    public static int IMAGE_WIDTH;
    public static int IMAGE_HEIGHT;
    
    public void setCaptureType() {
        MIN_NEAR_RECT_WIDTH_TO_MERGE = 40;
        
        MIN_NEAR_CURVED_POINT_DISTANCE_TO_MERGE = 8;
        
        MINIMUM_MERGE_DISTANCE_AFTER_APPROX_POLY = 8;
        IMAGE_WIDTH = 720;
        IMAGE_HEIGHT = 1280;
        
    }
    
    /**
     * Leaves IMAGE_WIDTH and IMAGE_HEIGHT as they were, which is 0 if setCaptureType never ran.
     */
    public void setStillType() {
        MIN_NEAR_RECT_WIDTH_TO_MERGE = 200;
        
        MIN_NEAR_CURVED_POINT_DISTANCE_TO_MERGE = 15;
        
        MINIMUM_MERGE_DISTANCE_AFTER_APPROX_POLY = 15;
    }
    
    

}

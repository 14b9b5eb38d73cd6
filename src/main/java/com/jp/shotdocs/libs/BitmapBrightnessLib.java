/*
 * Applies brightness shifts, contrast scaling and quarter-turn rotations through OpenCV,
 * converting between Android bitmaps and Mats. The Bitmap overload rotates by 90, 180 or 270
 * degrees and adds a fixed offset per level. The Mat overload first picks a per-model gain and
 * offset in checkDevice, then scales every channel. Both overloads consume their input: the source
 * bitmap is recycled, or the source Mat is released.
 */
package com.jp.shotdocs.libs;

import android.graphics.Bitmap;
import android.os.Build;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class BitmapBrightnessLib {

    private int mPixelNum = 1; //NOT USED
    private int mRegionNum = 5; //NOT USED
    private int mStartX = 10;
    private int mStartY = 10;
    
    private final int BETA_CONST    = 15;
    private final double ALPHA_CONST    = 0.5;
    private final int BRIGHT_CONST   = 10;
    
    private float mBrightness = 0;
    
    private int mBeta       = 1;
    private double mAlpha   = 1.0;
    
    double minLevel = 0; 
    double maxLevel  = 0; 
    
    
    private String DEVICE_SAMSUNG_S3    = "GT-I9300";
    private String DEVICE_SONY_ACRO_SO_03D  = "SO-03D";
    private String DEVICE_SONY_GX_SO_04D    = "SO-04D";
    private String DEVICE_SAMSUNG_S2    = "GT-I9100G";
    private String DEVICE_ARROWF_05D    = "F-05D";
    
    private int mLevelDistan    = 15;
    
    /**
     * setting parameter of brightness
     */
    private void checkDevice(){
        // The first model is matched exactly and the others by suffix; any model that matches none
        // gets beta 8 and alpha 0.22. Only the Mat overload calls this method.
        String decviceName = Build.MODEL;
        if(decviceName.equals(DEVICE_SAMSUNG_S2)){
            mBeta  = 14;
            mAlpha = 0.24;
        }
        else if (decviceName.endsWith(DEVICE_SAMSUNG_S3)){
            mBeta  = 8;
            mAlpha = 0.3;
        }
        else if (decviceName.endsWith(DEVICE_SONY_ACRO_SO_03D)){
            mBeta  = 26;
            mAlpha = 0.27;
        }
        
        else if (decviceName.endsWith(DEVICE_SONY_GX_SO_04D)){
            mBeta  = 26;
            mAlpha = 0.26;
        }
        else if (decviceName.endsWith(DEVICE_ARROWF_05D)){
            mBeta  = 8;
            mAlpha = 0.2;
        }
        
        else{
            mBeta = 8;
            mAlpha = 0.22;
        }
    }
    
    
    // rotates the matrix by 90 degrees clockwise
    private static Mat rotateMatrix(Mat src) {
    	// Applying this twice gives 180 degrees and three times gives 270, as the switch in
    	// getBitmapContrast does.
    	Mat des = new Mat();
    	Core.transpose(src, des);
    	Core.flip(des, des, 1);
    	return des;
    }
    
    public Bitmap getBitmapContrast(Bitmap src, int level,float rotate)
	{

		// negative levels darken twice as strongly as positive levels brighten
		int shift =  (level < 0) ? mLevelDistan * level *2 : mLevelDistan * level ;
		int drawWidth = src.getWidth();
		int drawHeight = src.getHeight();

		// With mLevelDistan 15, level 2 gives a shift of +30 and level -1 gives -30. A quarter
		// turn swaps the output's sides, so the bitmap is created at the rotated size.
		if((rotate == 90) || (rotate == 270)) {
			drawWidth = drawHeight;
			drawHeight = src.getWidth();
		}
		Mat srouce = new Mat();
		Mat new_image = new Mat();
		Utils.bitmapToMat(src, srouce);
        // src is recycled here, so callers must not use it after this call.
        src.recycle();
		Bitmap alteredBitmap = null;
		try
		{
			alteredBitmap = Bitmap.createBitmap(drawWidth, drawHeight, Bitmap.Config.ARGB_8888);

		}
		catch(OutOfMemoryError e)
		{
			// Only images above 1280*720 pixels are scaled, to 720 wide keeping their ratio, e.g.
			// 2160x3840 gives 720x1280. A quarter turn swaps the bitmap's sides as above.
			if( (drawWidth * drawHeight) > 1280 * 720){
				Imgproc.resize(srouce,srouce,new Size(720,srouce.height() * 720 / srouce.width()));
			}
			if((rotate == 90) || (rotate == 270))
				alteredBitmap = Bitmap.createBitmap(srouce.height(), srouce.width(), Bitmap.Config.ARGB_8888);
			else
				alteredBitmap = Bitmap.createBitmap(srouce.width(), srouce.height(), Bitmap.Config.ARGB_8888);
		}
		
		new_image = Mat.zeros(srouce.size(), srouce.type());

		// Only 90, 180 and 270 rotate the image; any other value, including 0 or 360, leaves it
		// unrotated. The int cast drops fractions.
		switch ( (int)rotate ){
     		case 90:
     			new_image = rotateMatrix(srouce);
     			break;
     		case 180:
     			new_image = rotateMatrix(rotateMatrix(srouce));
     			break;
     		case 270:
     			new_image = rotateMatrix(rotateMatrix(rotateMatrix(srouce)));
     			break;
     		default:
     			new_image = srouce;
     			break;
     	}
     		
		// identity kernel: only the delta (shift) changes the pixel values
		Mat kernel = new Mat(1,1,CvType.CV_64FC1,new Scalar(1));
		// shift is added to every channel value, saturating at 0 and 255 for 8-bit data. In the
		// default case new_image is srouce, so the filter runs in place.
		Imgproc.filter2D(new_image, new_image, -1, kernel,new Point(0,0),shift,Core.BORDER_DEFAULT);

		// alteredBitmap was sized to match new_image, which matToBitmap requires.
		Utils.matToBitmap(new_image, alteredBitmap);
		
		kernel.release();
		srouce.release();
		new_image.release();
		
		return alteredBitmap;
	}
    
    
    /**
     * Change brightness and contrast bitmap
     * @param   srouce  Input Mat
     * @return  Bitmap after changing brightness and contrast
     */
    public Bitmap getBitmapContrast(Mat srouce){
        checkDevice();
        Bitmap alteredBitmap = null;
		try
		{
			alteredBitmap = Bitmap.createBitmap(srouce.width(), srouce.height(), Bitmap.Config.ARGB_8888);

		}
		catch(OutOfMemoryError e)
		{
			// On low memory, only Mats over 1280x720 pixels are shrunk to 720 wide, and the resize
			// happens in place on the caller's Mat.
			if( (srouce.width() * srouce.height()) > 1280 * 720){
				Imgproc.resize(srouce,srouce,new Size(720,srouce.height() * 720 / srouce.width()));
			}
			alteredBitmap = Bitmap.createBitmap(srouce.width(), srouce.height(), Bitmap.Config.ARGB_8888);
		}
        
        Mat new_image = Mat.zeros(srouce.size(), srouce.type());	
        // Each channel becomes value * (1 + mAlpha) - mBeta. With the defaults 0.22 and 8, 100
        // becomes 114, and 220 becomes 260, which saturates to 255.
        Mat kernel = new Mat(1,1,CvType.CV_32FC1,new Scalar(1+mAlpha));
        Imgproc.filter2D(srouce, new_image, -1, kernel,new Point(0,0),-mBeta,Core.BORDER_DEFAULT);
        // srouce belongs to the caller but is released here once the filter has read it.
        srouce.release();
        Utils.matToBitmap(new_image, alteredBitmap);
        kernel.release();
        new_image.release();
        return alteredBitmap;
    }
}

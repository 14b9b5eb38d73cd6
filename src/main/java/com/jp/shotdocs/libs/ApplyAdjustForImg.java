/*
 * Rebuilds the edited full-size image for a display file. It reads the stored rotation and
 * brightness for the file name from DataSQLLib, decodes the matching _full.JPGG file, and passes
 * both to BitmapBrightnessLib.getBitmapContrast.
 */
package com.jp.shotdocs.libs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jp.shotdocs.configs.ConfigLib;

public class ApplyAdjustForImg {
	private String path;
	private Context mContext;
	private DataSQLLib mDataSQLLib;

	public ApplyAdjustForImg(String path, Context context,
			DataSQLLib dataSQLLib) {
		this.path = path;
		this.mDataSQLLib = dataSQLLib;
	}

	public Bitmap AdjustImg() {

		/* Apply adjust for img */
		// The rotation and brightness records are looked up by the path with SDCARD_FOLDER
		// removed.
		String imgName = path.replace(ConfigLib.SDCARD_FOLDER, "");
		float rotateValue = mDataSQLLib.getEventRotate(imgName);

		// A full turn is treated as no rotation.
		if (rotateValue == 360) {
			rotateValue = 0;
		}
		int numbrightness = mDataSQLLib.getEventBrightness(imgName);
		BitmapBrightnessLib light = new BitmapBrightnessLib();

		Bitmap before = BitmapFactory.decodeFile(path.replace("_display.JPGG",
				"_full.JPGG"));
		// A stored brightness of 4 means no change; e.g. 6 gives level 2, which is a shift of +30
		// per channel.
		return light.getBitmapContrast(before, numbrightness - 4,
				rotateValue);

	}

}

/*
 * Lets the user fit a document outline onto a photo, then perspective-crops the photo to that
 * outline. onResume reads the image path and mode flags from the launching intent, decodes and may
 * rotate the bitmap, and starts this object as a worker thread. The worker detects one or three
 * outlines by Hough lines and maps their corners into view coordinates. It adds extra top-edge
 * points for a curved outline and stores every outline in the parent MainAct through writeData.
 * The adjust button starts a second worker that maps the chosen outline back to bitmap space,
 * checks it, crops it and saves a file. The handler then broadcasts ACTION_CHANGE_MAIN or shows an
 * error, while runningWorkers lets onDestroy and the handler agree on who frees the bitmap.
 */
package com.jp.shotdocs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jp.shotdocs.configs.ConfigLib;
import com.jp.shotdocs.detector.CheckIntoEdgeLib;
import com.jp.shotdocs.detector.CropPersectiveLib2;
import com.jp.shotdocs.detector.DetectorUtilsLib;
import com.jp.shotdocs.detector.ImageDetectorLib;
import com.jp.shotdocs.libs.Utility;
import com.jp.shotdocs.views.AdjustView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Runs with a MainAct as its parent activity, and implements Runnable so the detection worker
 * started in onResume is this object itself.
 */
public class AdjustImageAct extends Activity implements View.OnClickListener,
		Runnable {
	/**
	 * Parent whose mLineRed, mLineGreen and mLineBlue holders are the store behind writeData and
	 * readData; set in onCreate, and both methods need it to be a MainAct.
	 */
	private MainAct mMainActivity;

	private static final String TAG = "AdjustImageAct";
	/**
	 * Message codes for handler: PROCESS_IMAGE ends detection or the back path, ADJUST_IMAGE ends
	 * a crop attempt.
	 */
	private static final int PROCESS_IMAGE = 0;
	private static final int ADJUST_IMAGE = 1;
	/**
	 * Keys that writeData and readData use to pick a holder list; each colour has a corner list
	 * and a _CURVE list that also holds the extra top-edge points.
	 */
	public static final String DATA_RED = "data_adjust";
	public static final String DATA_BLUE = "data_adjust_blue";
	public static final String DATA_GREEN = "data_adjust_green";
	public static final String DATA_RED_CURVE = "data_adjust_curve";
	public static final String DATA_BLUE_CURVE = "data_adjust_curve_blue";
	public static final String DATA_GREEN_CURVE = "data_adjust_curve_green";
	private String imagePath = null;
	private String imagePathFull = null;
	/**
	 * Set by getData when the intent carries a BACK extra; run then skips detection, and the
	 * outlines are restored from MainAct instead.
	 */
	private boolean isBack = false;
	private boolean isAdjustFromCamera;
	/**
	 * Passed to AdjustView.changActive and forwarded by savePoint; run sets all three only when
	 * the second and third outlines both have four corners.
	 */
	private boolean isBlueSave;
	private boolean isGreenSave;
	private boolean isRedSave;
	/**
	 * Intent extra keys read in getData and written into the outgoing broadcast, so the next
	 * launch can restore the same mode, colour and outlines.
	 */
	public static String ADJUST_CURVE = "adjust_curve";
	public static String POINT_RED_SAVE = "point_red_save";
	public static String POINT_GREEN_SAVE = "point_green_save";
	public static String POINT_BLUE_SAVE = "point_blue_save";
	public static String ACTIVE_COLOR = "active_color";
	public static String DRAW_THREE_LINE = "draw_three_line";
	public static String CAN_DETECT = "can_detect";

	private Button mBtnAdjust;
	private Button mBtnRetake;
	private Button mBtnAdjustLeft,mBtnAdjustRight;
	private ImageView mImageAdjustLeft,mImageAdjustRight;
	private AdjustView mAdjustView;
	private Button mBtnAdjustRed, mBtnAdjustGreen, mBtnAdjustBlue;
	private ImageView mImgAdjustChosedRed, mImgAdjustChosedGreen,
			mImgAdjustChosedBlue;

	/**
	 * Outlines in view coordinates. The plain lists hold four corners, and the Curve lists hold
	 * the first corner, the extra top-edge points, then the other three corners; the handler gives
	 * AdjustView.setPoint one of these two sets of lists depending on isAdjustCurve.
	 */
	ArrayList<PointF> mLineRed = new ArrayList<PointF>();
	ArrayList<PointF> mLineGreen = new ArrayList<PointF>();
	ArrayList<PointF> mLineBlue = new ArrayList<PointF>();
	ArrayList<PointF> mLineRedCurve = new ArrayList<PointF>();
	ArrayList<PointF> mLineGreenCurve = new ArrayList<PointF>();
	ArrayList<PointF> mLineBlueCurve = new ArrayList<PointF>();

	private Bitmap mBitmap;
	/**
	 * Base path of the crop file; saveBitmapToSdcard and the ADJUST_IMAGE case both append .JPGG,
	 * so the two must stay in step.
	 */
	private String pathImageAdjust = ConfigLib.SDCARD_FOLDER + "adjust";
	private boolean isAdjustCurve;
	/**
	 * True after run finds at least one outline, or when the intent says CAN_DETECT; false makes
	 * the handler show the failure dialog and disable both mode toggles.
	 */
	private boolean isDetected = false;
	/**
	 * Colour name from the intent (red, green or blue) that decides which chosen marker the
	 * handler shows.
	 */
	private String activeColor;
	private boolean isDrawThreeLine = false;
	/**
	 * Extra top-edge points of each outline, already in view coordinates, as returned by
	 * caculatorPointAdd.
	 */
	PointF[] listPointRedAdd;
	PointF[] listPointBlueAdd;
	PointF[] listPointGreenAdd;
	/**
	 * Makes onResume load the data and start detection only once for each instance.
	 */
	private boolean isThreadRuned = false;
	/**
	 * Set at the end of onDestroy; after that the handler skips all UI work, and the last worker
	 * to report frees the bitmap.
	 */
	private boolean isOnDetroy = false;
	/**
	 * Worker threads still using the bitmap; while any runs, onDestroy leaves its release to the
	 * handler.
	 */
	private int runningWorkers = 0;
	/**
	 * False after onPause or onDestroy and true again in onResume; it only decides between the
	 * error dialog and quietly re-enabling the button after a failed crop.
	 */
	private boolean isAppRunning = true;
	/**
	 * Result of the last caculatorPointAdjust, read by the ADJUST_IMAGE case.
	 */
	private boolean isCanAdjustImage = false;
	private ProgressDialog pdProgress;
	/**
	 * Delay in milliseconds, used both before the progress dialog appears and before detection
	 * starts in run.
	 */
	private final int TIMEOUT = 400;
	/**
	 * Colour names compared with activeColor and sent as ACTIVE_COLOR.
	 */
	private String red = "red";
	private String green = "green";
	private String blue = "blue";

	/**
	 * Only builds the views here; data loading waits for onResume, by which time mMainActivity is
	 * set for writeData and readData.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adjust_image_view);
		initResource();
		mMainActivity = (MainAct) getParent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Guarded so that returning from onPause neither decodes the image nor starts detection
		// again.
		if (!isThreadRuned) {
			getData();
			// With no image path AdjustView gets the launcher icon while mBitmap stays null, so
			// detection in run throws, is caught, and the handler still gets PROCESS_IMAGE.
			if (imagePath != null) {
				mAdjustView.setBitmap(mBitmap);
			} else {
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_launcher);
				mAdjustView.setBitmap(bitmap);
			}
			// The progress dialog appears after TIMEOUT only on a fresh run; the back path does no
			// detection and shows none.
			if (!isBack) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (pdProgress != null)
							pdProgress.show();
					}
				}, TIMEOUT);
			}
			Thread thread = new Thread(this);
			// Counted before start so that the handler's decrement for this worker never finds the
			// count already at zero.
			runningWorkers++;
			thread.start();
			isThreadRuned = true;
		}
		isAppRunning = true;

	}

	/**
	 * Worker body. On the back path it only flags three-line drawing; otherwise it detects
	 * outlines and fills both the line fields and the MainAct store. Every path, including a
	 * caught exception, sends exactly one PROCESS_IMAGE, which the handler needs to dismiss the
	 * progress dialog and count down runningWorkers.
	 */
	public void run() {
		try {
			if (isBack) {
				if (isDrawThreeLine)
					mAdjustView.setDrawThreeLine(true);
				handler.sendEmptyMessage(PROCESS_IMAGE);
				return;
			}
			// Waits the same TIMEOUT that delays the progress dialog, so detection starts after
			// the dialog has been posted.
			Thread.sleep(TIMEOUT);
			ImageDetectorLib detector = new ImageDetectorLib(
					mBitmap.getWidth(), mBitmap.getHeight());
			detector.setDesHeight(480);
			Vector<Vector<PointF>> result = detector.detectByHoughLine(mBitmap);
			// kiem tra xem detect duoc bao nhieu duong line
			float[] list ;
			ArrayList<PointF> listTemp;
			// An empty result leaves isDetected as the intent set it and falls back to the view's
			// default outline in the else branch.
			if (result.size() > 0) {

				isDetected = true;
				// draw 4 line chinh
				// red
				Vector<PointF> red = sortList(result.get(0));

				// sortList returns corners as top-left, top-right, bottom-right, bottom-left, the
				// order caculatorPointRecieve expects in its flat x,y array.
				list = new float[] { red.get(0).x, red.get(0).y,
						red.get(1).x, red.get(1).y, red.get(2).x, red.get(2).y,
						red.get(3).x, red.get(3).y };
				mLineRed = caculatorPointRecieve(list);
				// findPoint orders the mapped corners by nearness to the drawn image's corners;
				// that order is what is stored and drawn.
				listTemp = findPoint(mLineRed);
				mAdjustView.saveListPointRed(listTemp);
				// add more vertex to curve
				PointF p0 = new PointF(list[0], list[1]);
				// Only the top edge, between the first two corners in bitmap coordinates, is
				// searched for extra points; caculatorPointAdd then maps them into view space.
				PointF p1 = new PointF(list[2], list[3]);
				PointF[] listPoint = detectCurveLine(p0, p1);
				// end
				listPointRedAdd = caculatorPointAdd(listPoint);
				writeData(listTemp, DATA_RED);
				// Curve order is top-left, the extra top-edge points, top-right, bottom-right,
				// bottom-left, so the extra points sit between the two top corners.
				ArrayList<PointF> listCurve = new ArrayList<PointF>();
				listCurve.add(listTemp.get(0));
				if (listPointRedAdd.length > 0) {
					for (PointF point : listPointRedAdd) {
						listCurve.add(point);
					}
				}
				listCurve.add(listTemp.get(1));
				listCurve.add(listTemp.get(2));
				listCurve.add(listTemp.get(3));
				mLineRedCurve = listCurve;
				writeData(mLineRedCurve, DATA_RED_CURVE);

				// The second and third outlines are used only when exactly three come back; with
				// two, or with more than three, only the first is kept.
				if (result.size() == 3) {

					// blue
					Vector<PointF> blue = sortList(result.get(1));
					if (blue.size() == 4) {
						list = new float[] { blue.get(0).x, blue.get(0).y,
								blue.get(1).x, blue.get(1).y, blue.get(2).x,
								blue.get(2).y, blue.get(3).x, blue.get(3).y };
						mLineBlue = caculatorPointRecieve(list);
						listTemp = findPoint(mLineBlue);
						writeData(listTemp, DATA_BLUE);
						mAdjustView.saveListPointBlue(listTemp);
						p0 = new PointF(list[0], list[1]);
						p1 = new PointF(list[2], list[3]);
						// add more vertex to curve
						listPoint = detectCurveLine(p0, p1);
						listPointBlueAdd = caculatorPointAdd(listPoint);
						listCurve = new ArrayList<PointF>();
						listCurve.add(listTemp.get(0));
						if (listPointBlueAdd.length > 0) {
							for (PointF point : listPointBlueAdd) {
								listCurve.add(point);
							}
						}
						listCurve.add(listTemp.get(1));
						listCurve.add(listTemp.get(2));
						listCurve.add(listTemp.get(3));
						mLineBlueCurve = listCurve;
						writeData(mLineBlueCurve, DATA_BLUE_CURVE);
					}
					// green
					Vector<PointF> green = sortList(result.get(2));
					if (green.size() == 4) {
						list = new float[] { green.get(0).x, green.get(0).y,
								green.get(1).x, green.get(1).y,
								green.get(2).x, green.get(2).y,
								green.get(3).x, green.get(3).y };
						mLineGreen = caculatorPointRecieve(list);
						listTemp = findPoint(mLineGreen);
						writeData(listTemp, DATA_GREEN);
						mAdjustView.saveListPointGreen(listTemp);
						p0 = new PointF(list[0], list[1]);
						p1 = new PointF(list[2], list[3]);
						// add more vertex to curve
						listPoint = detectCurveLine(p0, p1);
						listPointGreenAdd = caculatorPointAdd(listPoint);
						listCurve = new ArrayList<PointF>();
						listCurve.add(listTemp.get(0));
						if (listPointGreenAdd.length > 0) {
							for (PointF point : listPointGreenAdd) {
								listCurve.add(point);
							}
						}
						listCurve.add(listTemp.get(1));
						listCurve.add(listTemp.get(2));
						listCurve.add(listTemp.get(3));
						mLineGreenCurve = listCurve;
						writeData(mLineGreenCurve, DATA_GREEN_CURVE);
					}

					// Three-line mode and all three saved flags are switched on only when both
					// extra outlines were built.
					if (blue.size() == 4 && green.size() == 4) {
						isDrawThreeLine = true;
						isBlueSave = true;
						isRedSave = true;
						isGreenSave = true;
						mAdjustView.setDrawThreeLine(true);
					}
				}
				mAdjustView.changActive(true, false, false, isRedSave,
						isGreenSave, isBlueSave);

			} else {
				// Without detection the red outline becomes the view's default outline, and green
				// and blue keep whatever they held.
				mLineRed = mAdjustView.getListNotDetect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(PROCESS_IMAGE);
	}

	@SuppressWarnings("deprecation")
    private void showDialog() {
		if (!isOnDetroy)
			// show dialog
			Utility.showDialogMessage(this, R.string.detection_fail,
					R.string.detection_Contour).show();
	}

	/**
	 * Message dialog used after a failed crop: no title bar, not cancelable, and the message is
	 * parsed as HTML. Its OK button re-enables mBtnAdjust, the way back from a failed crop while
	 * in the foreground.
	 */
	private Dialog showDialogMessage(Context context, int idTitle,
			int idMessage) {

		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_error);
		TextView message = (TextView) dialog
				.findViewById(R.id.error_message);
		TextView title = (TextView) dialog
				.findViewById(R.id.error_title);
		dialog.setCancelable(false);
		title.setText(context.getString(idTitle));
		message.setText(Html.fromHtml(context.getString(idMessage)));

		dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				mBtnAdjust.setEnabled(true);
			}
		});
		return dialog;
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The last worker is done with the bitmap that onDestroy left to it.
			if (--runningWorkers == 0 && isOnDetroy) {
				mAdjustView.DestroyBitmap();
				mBitmap = null;
			}
			switch (msg.what) {
			case PROCESS_IMAGE:
				if (pdProgress != null)
					pdProgress.dismiss();
				if (!isOnDetroy) {
					// The failure dialog is shown only on a fresh run; the back path restores
					// outlines instead and stays quiet.
					if (!isDetected && !isBack) {
						showDialog();
					}
					// Enabled here because initResource leaves the button disabled until an
					// outline is ready.
					mBtnAdjust.setEnabled(true);
					if (!isDetected) {
						mBtnAdjustRight.setEnabled(false);
						mBtnAdjustLeft.setEnabled(false);
					}
					// In three-line mode the adjust button moves beside the blue button and the
					// colour buttons appear. The chosen marker follows activeColor, and falls back
					// to red when it is null or not a known colour.
					if (isDrawThreeLine) {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBtnAdjust
								.getLayoutParams();
						params.addRule(RelativeLayout.RIGHT_OF,
								R.id.btn_adjust_blue);
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						mBtnAdjust.setLayoutParams(params);
						mBtnAdjustRed.setVisibility(View.VISIBLE);
						mBtnAdjustGreen.setVisibility(View.VISIBLE);
						mBtnAdjustBlue.setVisibility(View.VISIBLE);
						if (activeColor != null) {
							if (activeColor.equals(green))
								mImgAdjustChosedGreen.setVisibility(View.VISIBLE);
							else if (activeColor.equals(blue))
								mImgAdjustChosedBlue
										.setVisibility(View.VISIBLE);
							else
								mImgAdjustChosedRed.setVisibility(View.VISIBLE);
						} else {
							mImgAdjustChosedRed.setVisibility(View.VISIBLE);
						}
					} else {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBtnAdjust
								.getLayoutParams();
						params.addRule(RelativeLayout.CENTER_HORIZONTAL);
						mBtnAdjust.setLayoutParams(params);
					}
					// Gives AdjustView the curve lists or the corner lists, according to the mode
					// read in getData.
					if (isAdjustCurve)
						mAdjustView.setPoint(mLineRedCurve, mLineGreenCurve,
								mLineBlueCurve);
					else
						mAdjustView.setPoint(mLineRed, mLineGreen, mLineBlue);
				}
				break;

			case ADJUST_IMAGE:
				if (pdProgress != null)
					pdProgress.dismiss();
				if (!isOnDetroy) {
					// Proceeds only when the crop succeeded. The error dialog is shown only while in
					// the foreground; after onPause the adjust button is enabled again instead.
					if (isCanAdjustImage) {
						// The broadcast carries everything needed to come back to this screen:
						// source path, crop path, mode, the three-line and detection flags, the
						// saved flags and the active colour.
						Intent intent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
						intent.putExtra("image_adjust", imagePath);
						if (isAdjustFromCamera) {
							intent.putExtra("SCREEN", "SaveImageCameraAct");
							intent.putExtra(ADJUST_CURVE, isAdjustCurve);
						} else {
							intent.putExtra(ADJUST_CURVE, isAdjustCurve);
							intent.putExtra("SCREEN", "SaveImageAct");
						}

						intent.putExtra("image_adjust_crop", pathImageAdjust + ".JPGG");
						intent.putExtra("adjust_from_camera", isAdjustFromCamera);
						intent.putExtra(DRAW_THREE_LINE, isDrawThreeLine);
						intent.putExtra(CAN_DETECT, isDetected);
						intent.putExtra("KEY_SHOW_PROCCESS_DIALOG", true);
						savePoint(intent);
						// The active colour is read from the marker views, so it reflects the
						// user's last colour choice rather than the launch extra.
						if (mImgAdjustChosedGreen.getVisibility() == View.VISIBLE)
							intent.putExtra(ACTIVE_COLOR, green);
						else if (mImgAdjustChosedBlue.getVisibility() == View.VISIBLE)
							intent.putExtra(ACTIVE_COLOR, blue);
						else
							intent.putExtra(ACTIVE_COLOR, red);
						// save point adjust to data
						if (isAdjustCurve) {
							writeData(mAdjustView.getPointListRed(),
									DATA_RED_CURVE);
							writeData(mAdjustView.getPointListBlue(),
									DATA_BLUE_CURVE);
							writeData(mAdjustView.getPointListGreen(),
									DATA_GREEN_CURVE);
						} else {
							writeData(mAdjustView.getPointListRed(), DATA_RED);
							writeData(mAdjustView.getPointListBlue(), DATA_BLUE);
							writeData(mAdjustView.getPointListGreen(),
									DATA_GREEN);
						}
						sendBroadcast(intent);

					} else {
						if (isAppRunning) {
							showDialogMessage(AdjustImageAct.this,
									R.string.error, R.string.Please_fit_edge)
									.show();
						} else {
							mBtnAdjust.setEnabled(true);
						}

					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Returns image_home only when the image did not come from the camera; otherwise the intent
	 * has no extras.
	 */
	public Intent getPathSelection() {
		Intent intent = new Intent();
		if (!isAdjustFromCamera) {
			intent.putExtra("image_home", imagePath);
		}
		return intent;
	}

	/**
	 * Reads the launch extras; with none, every field keeps its default. It decodes mBitmap here,
	 * on the main thread, before the worker needs it.
	 */
	private void getData() {

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			imagePath = extras.getString("image_adjust");
			imagePathFull = extras.getString("image_source");
			isAdjustFromCamera = extras.getBoolean("adjust_from_camera", false);
			isDrawThreeLine = extras.getBoolean(DRAW_THREE_LINE, false);
			isRedSave = extras.getBoolean(POINT_RED_SAVE, false);
			isGreenSave = extras.getBoolean(POINT_GREEN_SAVE, false);
			isBlueSave = extras.getBoolean(POINT_BLUE_SAVE, false);
			isAdjustCurve = extras.getBoolean(ADJUST_CURVE, false);
			isDetected = extras.getBoolean(CAN_DETECT, false);
			String keyBack = extras.getString("BACK");
			if (keyBack != null) {
				isBack = true;
				// The back path enables adjust at once, before the handler does it again, since no
				// detection has to finish first.
				mBtnAdjust.setEnabled(true);
			}
			if (imagePath != null) {
				String fileName = imagePath;
				File imgFile = new File(fileName);
				if (imgFile.exists()) {
					try {
						// Camera images are decoded at full size and never rotated; other images
						// are subsampled by decodeFile and turned according to their EXIF
						// orientation.
						if (isAdjustFromCamera) {
							mBitmap = BitmapFactory.decodeFile(fileName);
						} else {
							mBitmap = decodeFile(imgFile);
							// kiem tra xem co can xoay lai anh khong neu can
							// xoay anh va update lai size anh
							String exifOrientation = new ExifInterface(fileName)
									.getAttribute(ExifInterface.TAG_ORIENTATION);
							// no orientation tag: leave the image as it is
							int orientation = exifOrientation == null ? 0
									: Integer.parseInt(exifOrientation);
							ImageDetectorLib imageDetectorLib = new ImageDetectorLib();
							// Orientation codes 6, 3 and 8 turn the image by 90, 180 and -90
							// degrees; any other value, including 0 for a missing tag, leaves it
							// as it is.
							if (orientation == 6) {
								mBitmap = imageDetectorLib.rotateBitmap(mBitmap,
										90);

							} else if (orientation == 3) {
								mBitmap = imageDetectorLib.rotateBitmap(mBitmap,
										180);

							} else if (orientation == 8) {
								mBitmap = imageDetectorLib.rotateBitmap(mBitmap,
										-90);
							}
						}

					} catch (OutOfMemoryError e1) {
						// On OutOfMemoryError the image is decoded again through decodeFile's
						// subsampling, without the rotation step.
						e1.printStackTrace();
						System.gc();
						mBitmap = decodeFile(imgFile);
					} catch (IOException e) {
						// An EXIF read failure keeps the bitmap already decoded, unrotated.
						e.printStackTrace();
					}

				}
			}
			if (isAdjustFromCamera) {
				mBtnRetake.setVisibility(View.VISIBLE);
			} else {
				mBtnRetake.setVisibility(View.GONE);
			}
			
			// Curve mode shows the right marker and enables only the left button, so each toggle
			// switches to the other mode.
			if (isAdjustCurve) {
				mImageAdjustLeft.setVisibility(View.INVISIBLE);
				mImageAdjustRight.setVisibility(View.VISIBLE);
				mBtnAdjustRight.setEnabled(false);
				mBtnAdjustLeft.setEnabled(true);
			} else {
				mImageAdjustLeft.setVisibility(View.VISIBLE);
				mImageAdjustRight.setVisibility(View.INVISIBLE);
				mBtnAdjustRight.setEnabled(true);
				mBtnAdjustLeft.setEnabled(false);
			}

			// On return, outlines come back from MainAct's store as the last detection or crop
			// wrote them.
			if (isBack) {
				mLineRedCurve = readData(DATA_RED_CURVE);
				mLineRed = readData(DATA_RED);
				if (isDrawThreeLine) {
					mLineGreen = readData(DATA_GREEN);
					mLineGreenCurve = readData(DATA_GREEN_CURVE);
					mLineBlue = readData(DATA_BLUE);
					mLineBlueCurve = readData(DATA_BLUE_CURVE);

				}
			}
			// The active colour chooses which outline AdjustView edits; an unknown name changes
			// nothing.
			activeColor = extras.getString(ACTIVE_COLOR);
			if (activeColor != null) {
				if (activeColor.equals(red)) {
					mAdjustView.changActive(true, false, false, isRedSave,
							isGreenSave, isBlueSave);
				} else if (activeColor.equals(green)) {
					mAdjustView.changActive(false, true, false, isRedSave,
							isGreenSave, isBlueSave);
				} else if (activeColor.equals(blue)) {
					mAdjustView.changActive(false, false, true, isRedSave,
							isGreenSave, isBlueSave);
				}
			}
		}
	}

	/**
	 * Maps four bitmap corners, given as x0,y0 to x3,y3 in top-left, top-right, bottom-right,
	 * bottom-left order, into view coordinates. It uses one uniform scale, the smaller of the two
	 * axis ratios, and measures each corner from its nearest edge of the drawn image. E.g. a
	 * 1000x2000 bitmap drawn 500 wide and 800 high at (100,50) gives scales 0.5 and 0.4, so scale
	 * 0.4; corner (100,200) maps to (140,130).
	 */
	private ArrayList<PointF> caculatorPointRecieve(float[] list) {
		ArrayList<PointF> mPointImageAdjust;
		float heightBitmap = mBitmap.getHeight();
		float widthBitmap = mBitmap.getWidth();
		ArrayList<PointF> mPointImage = mAdjustView.getPointImage();

		float widthImageDraw = mPointImage.get(1).x - mPointImage.get(0).x;
		float heightImageDraw = mPointImage.get(2).y - mPointImage.get(0).y;
		// calculator intital scale by width
		float scaleHeight = heightImageDraw / heightBitmap;
		float scaleWidth = widthImageDraw / widthBitmap;
		float scale = Math.min(scaleWidth, scaleHeight);

		float x0 = mPointImage.get(0).x + list[0] * scale;
		float y0 = mPointImage.get(0).y + list[1] * scale;

		// Right and bottom corners are offset inward from the right and bottom edges; e.g. x 900
		// in a 1000-wide bitmap at scale 0.4 lands 40 left of the drawn right edge.
		float x1 = mPointImage.get(1).x - (widthBitmap - list[2]) * scale;
		float y1 = mPointImage.get(1).y + list[3] * scale;

		float x2 = mPointImage.get(2).x - (widthBitmap - list[4]) * scale;
		float y2 = mPointImage.get(2).y - (heightBitmap - list[5]) * scale;

		float x3 = mPointImage.get(3).x + list[6] * scale;
		float y3 = mPointImage.get(3).y - (heightBitmap - list[7]) * scale;
		PointF p0 = new PointF(x0, y0);
		PointF p1 = new PointF(x1, y1);
		PointF p2 = new PointF(x2, y2);
		PointF p3 = new PointF(x3, y3);
		mPointImageAdjust = new ArrayList<PointF>();
		mPointImageAdjust.add(p0);
		mPointImageAdjust.add(p1);
		mPointImageAdjust.add(p2);
		mPointImageAdjust.add(p3);
		return mPointImageAdjust;
	}

	/**
	 * Maps the corners back from view to bitmap space with separate x and y scales, then builds
	 * the outline, checks it and crops. Its only result is isCanAdjustImage, plus the crop file
	 * when it succeeds.
	 */
	private void caculatorPointAdjust(ArrayList<PointF> pointAdjust,
			ArrayList<PointF> pointCurve, boolean isAdjustCurve) {

		// scale the points from the view back to the bitmap
		float heightBitmap = mBitmap.getHeight();
		float widthBitmap = mBitmap.getWidth();
		ArrayList<PointF> mPointImage = mAdjustView.getPointImage();

		// calculator again size list point
		float widthImageDraw = mPointImage.get(1).x - mPointImage.get(0).x;
		float heightImageDraw = mPointImage.get(2).y - mPointImage.get(0).y;
		// end
		// calculator intital scale by width
		float scaleHeight = heightImageDraw / heightBitmap;
		float scaleWidth = widthImageDraw / widthBitmap;
		// calculator point when scale
		ArrayList<PointF> mPointImageAdjust = new ArrayList<PointF>();

		// Each corner becomes a distance from its own image corner, horizontal and vertical, as in
		// the forward mapping; ps below turns the right and bottom distances back into absolute
		// bitmap positions.
		float x0 = pointAdjust.get(0).x - mPointImage.get(0).x;
		float y0 = pointAdjust.get(0).y - mPointImage.get(0).y;
		float x1 = mPointImage.get(1).x - pointAdjust.get(1).x;
		float y1 = pointAdjust.get(1).y - mPointImage.get(1).y;
		float x2 = mPointImage.get(2).x - pointAdjust.get(2).x;
		float y2 = mPointImage.get(2).y - pointAdjust.get(2).y;
		float x3 = pointAdjust.get(3).x - mPointImage.get(3).x;
		float y3 = mPointImage.get(3).y - pointAdjust.get(3).y;

		// E.g. with scaleWidth 0.5 and scaleHeight 0.4, view point (140,130) against image corner
		// (100,50) gives (40/0.5, 80/0.4) = (80,200).
		PointF p0 = new PointF(x0 / scaleWidth, y0 / scaleHeight);
		PointF p1 = new PointF(x1 / scaleWidth, y1 / scaleHeight);
		PointF p2 = new PointF(x2 / scaleWidth, y2 / scaleHeight);
		PointF p3 = new PointF(x3 / scaleWidth, y3 / scaleHeight);

		mPointImageAdjust.add(p0);
		mPointImageAdjust.add(p1);
		mPointImageAdjust.add(p2);
		mPointImageAdjust.add(p3);

		ArrayList<PointF> mPointImageCurve = new ArrayList<PointF>();
		// Curve points are all measured from the top-left image corner, so they come out as
		// absolute bitmap positions.
		for (int i = 0; i < pointCurve.size(); i++) {
			float x = pointCurve.get(i).x - mPointImage.get(0).x;
			float y = pointCurve.get(i).y - mPointImage.get(0).y;
			PointF p = new PointF(x / scaleWidth, y / scaleHeight);
			mPointImageCurve.add(p);
		}
		// #end scale

		// #cropbitmap
		// top_left top_right bottom_left bottom_right
		PointF ps[] = new PointF[mPointImageAdjust.size()];

		ps[0] = new PointF(p0.x, p0.y);
		ps[1] = new PointF(mBitmap.getWidth() - p1.x, p1.y);
		ps[2] = new PointF(p3.x, mBitmap.getHeight() - p3.y);
		ps[3] = new PointF(mBitmap.getWidth() - p2.x, mBitmap.getHeight()
				- p2.y);
		// end
		// check frame is captured at outofimage
		boolean isValidImage;
		// check when have curve line
		ArrayList<PointF> psCurve = new ArrayList<PointF>();
		// psCurve keeps the ps order: top-left, the top-edge points, top-right, bottom-left,
		// bottom-right; both the edge check and cropPerspective receive it in that order.
		psCurve.add(ps[0]);
		for (PointF pointF : mPointImageCurve) {
			psCurve.add(new PointF(pointF.x, pointF.y));
		}
		psCurve.add(ps[1]);
		psCurve.add(ps[2]);
		psCurve.add(ps[3]);
		PointF[] outline = new PointF[psCurve.size()];
		psCurve.toArray(outline);
		isValidImage = CheckIntoEdgeLib
				.checkImageIsCaptureAtValidSide(outline, psCurve.size(), true);
		// end check
		// check corner is duplicate
		boolean isDuplicate = checkCornerDuplicate(ps[0], ps[1], ps[2], ps[3]);
		// Any two corners closer than 20 bitmap units also reject the crop, and then no file is
		// written, so any earlier crop file stays.
		if (!isValidImage) {
			isCanAdjustImage = false;
		} else if (isDuplicate) {
			isCanAdjustImage = false;
		} else {
			CropPersectiveLib2 cropPersectiveLib2 = new CropPersectiveLib2();
			Bitmap bmResult = cropPersectiveLib2.cropPerspective(mBitmap,
					psCurve, false);
			psCurve.clear();
			mPointImage.clear();
			mPointImageCurve.clear();
			// A null crop result or a failed write counts as a failed adjustment, the same as an
			// invalid outline.
			if (bmResult != null) {
				isCanAdjustImage = saveBitmapToSdcard(bmResult);
				bmResult.recycle();
			} else {
				isCanAdjustImage = false;
			}
		}
	}

	/**
	 * Compares all six pairs of the four corners and returns true as soon as
	 * DetectorUtilsLib.getDistance of any pair is below 20.
	 */
	public static boolean checkCornerDuplicate(PointF topleft,
			PointF topright, PointF botleft, PointF botright) {
		PointF[] listpoint = new PointF[] { topleft, topright, botright,
				botleft };
		for (int i = 0; i < 4; i++) {
			for (int j = i + 1; j < 4; j++) {
				PointF p1 = listpoint[i];
				PointF p2 = listpoint[j];
				if (DetectorUtilsLib.getDistance(p1, p2) < 20) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Shows the fit-edge error through Utility, without the button re-enable of showDialogMessage.
	 */
	private void showDialogErrorPoint() {
		Utility.showDialogMessage(AdjustImageAct.this, R.string.error,
				R.string.Please_fit_edge).show();

	}

	/**
	 * Maps extra top-edge points from bitmap to view space with the same uniform scale as
	 * caculatorPointRecieve, measuring x from the drawn right edge and y from the drawn top. E.g.
	 * scale 0.4, bitmap width 1000, top-right corner (600,50) and point (600,210) give x = 600 -
	 * 400*0.4 = 440 and y = 50 + 84 = 134. An empty input gives an empty array.
	 */
	private PointF[] caculatorPointAdd(PointF[] list) {
		PointF[] result;
		float heightBitmap = mBitmap.getHeight();
		float widthBitmap = mBitmap.getWidth();
		ArrayList<PointF> mPointImage = mAdjustView.getPointImage();

		float widthImageDraw = mPointImage.get(1).x - mPointImage.get(0).x;
		float heightImageDraw = mPointImage.get(2).y - mPointImage.get(0).y;

		float scaleHeight = heightImageDraw / heightBitmap;
		float scaleWidth = widthImageDraw / widthBitmap;
		float scale = Math.min(scaleWidth, scaleHeight);
		result = new PointF[list.length];
		for (int i = 0; i < list.length; i++) {
			float x = mPointImage.get(1).x - (widthBitmap - list[i].x) * scale;
			float y = mPointImage.get(1).y + list[i].y * scale;
			PointF p = new PointF(x, y);
			result[i] = p;
		}
		return result;
	}

	/**
	 * Writes the crop as PNG even though the name ends in .JPGG, so the quality value 95 is
	 * ignored. The path must match the image_adjust_crop extra. Errors are printed, and the
	 * result tells whether the file was written.
	 */
	private boolean saveBitmapToSdcard(Bitmap bitmap) {
		File file = new File(pathImageAdjust + ".JPGG");
		OutputStream outStream = null;
		try {
			outStream = new FileOutputStream(file);
			// The compress result is returned after the stream is closed, so false means encoding
			// failed even when the file was created.
			boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 95, outStream);
			outStream.flush();
			outStream.close();
			return written;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@SuppressWarnings("unused")
	private Bitmap rotateBitmap(Bitmap source, int angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
				source.getHeight(), matrix, true);
	}

	/**
	 * Decodes in two passes: the first reads only the size, and the second decodes with
	 * inSampleSize doubled while both halved sides stay at least 600 wide and 1000 high. E.g.
	 * 3000x4000 passes at scale 1 and 2, fails at 4 (375 wide), so it decodes at 4 to about
	 * 750x1000. Returns null when the file is missing or a read fails.
	 */
	private Bitmap decodeFile(File f) {
		Bitmap b = null;

		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;

		FileInputStream fis;
		try {
			fis = new FileInputStream(f);

			BitmapFactory.decodeStream(fis, null, o);
			fis.close();
			int scale = 1;
			// Both limits must hold; a wide, short 4000x1500 image is not subsampled, since 750 is
			// under 1000.
			while (o.outWidth / scale / 2 >= 600
					&& o.outHeight / scale / 2 >= 1000) {
				scale *= 2;
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			fis = new FileInputStream(f);

			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return b;
	}

	/**
	 * Same two-pass subsampling on an encoded image in memory; any exception, including one from a
	 * null array, yields null.
	 */
	public Bitmap decodeByteArray(byte[] source) {

		Bitmap b = null;
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;

			BitmapFactory.decodeByteArray(source, 0, source.length, o);
			int scale = 1;
			while (o.outWidth / scale / 2 >= 600
					&& o.outHeight / scale / 2 >= 1000) {
				scale *= 2;
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			b = BitmapFactory.decodeByteArray(source, 0, source.length, o2);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return b;
	}

	@SuppressWarnings("unused")
	private Bitmap scaleBitmapToScreen(Bitmap mBitmap) {
		float mSale;
		if (mBitmap.getWidth() > 720 && mBitmap.getHeight() > 720) {
			if (mBitmap.getWidth() > mBitmap.getHeight()) {
				mSale = (float) mBitmap.getHeight() / mBitmap.getWidth();
				mBitmap = Bitmap.createScaledBitmap(mBitmap, 1280,
						(int) (1280 * mSale), true);
			} else {
				mSale = (float) mBitmap.getHeight() / mBitmap.getWidth();
				mBitmap = Bitmap.createScaledBitmap(mBitmap, 720,
						(int) (720 * mSale), true);
			}
		}
		return mBitmap;

	}

	/**
	 * Binds views and listeners, sets AdjustView's line width and handle radius by screen density
	 * (3 and 10 below density 2, otherwise 5 and 15), and creates the detecting progress dialog.
	 * mBtnAdjust starts disabled until the handler or the back path enables it.
	 */
	private void initResource() {

		DisplayMetrics metrics = new DisplayMetrics();
		AdjustImageAct.this.getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
			mAdjustView = (AdjustView) findViewById(R.id.adjustView);
		if (metrics.density < 2) {
			mAdjustView.setWithLineAndRadius(3, 10);
		} else {
			mAdjustView.setWithLineAndRadius(5, 15);

		}
		
		mBtnAdjustLeft = (Button) findViewById(R.id.btn_adjust_left);
		mBtnAdjustLeft.setOnClickListener(this);
		mBtnAdjustRight = (Button) findViewById(R.id.btn_adjust_right);
		mBtnAdjustRight.setOnClickListener(this);
				
		mBtnAdjust = (Button) findViewById(R.id.btn_adjust);
		mBtnAdjust.setOnClickListener(this);
	
		mBtnAdjust.setEnabled(false);

		mBtnRetake = (Button) findViewById(R.id.btn_retake);
		mBtnRetake.setOnClickListener(this);
		mBtnAdjustRed = (Button) findViewById(R.id.btn_adjust_red);
		mBtnAdjustRed.setOnClickListener(this);
		mBtnAdjustGreen = (Button) findViewById(R.id.btn_adjust_green);
		mBtnAdjustGreen.setOnClickListener(this);
		mBtnAdjustBlue = (Button) findViewById(R.id.btn_adjust_blue);
		mBtnAdjustBlue.setOnClickListener(this);
		mImgAdjustChosedRed = (ImageView) findViewById(R.id.image_adjust_chosed_red);
		mImgAdjustChosedGreen = (ImageView) findViewById(R.id.image_adjust_chosed_green);
		mImgAdjustChosedBlue = (ImageView) findViewById(R.id.image_adjust_chosed_blue);
		mImageAdjustLeft = (ImageView) findViewById(R.id.image_adjust_left);
		mImageAdjustRight = (ImageView) findViewById(R.id.image_adjust_right);
		if (pdProgress == null) {
			pdProgress = new ProgressDialog(this);
			pdProgress.setCanceledOnTouchOutside(false);
			pdProgress.setCancelable(false);
			pdProgress.setMessage(getString(R.string.detecting));
		}
		// Straight mode is the default; getData overrides it from the ADJUST_CURVE extra.
		mBtnAdjustRight.setEnabled(true);
		mBtnAdjustLeft.setEnabled(false);

	}

	/**
	 * Copies the three saved flags into the outgoing intent so getData can restore them on the
	 * next launch.
	 */
	private void savePoint(Intent intent) {
		intent.putExtra(POINT_GREEN_SAVE, isGreenSave);
		intent.putExtra(POINT_BLUE_SAVE, isBlueSave);
		intent.putExtra(POINT_RED_SAVE, isRedSave);

	}

	/**
	 * Uses DetectorUtilsLib.findBestPoint to pick the detected point for each bitmap corner, and
	 * always returns four entries in top-left, top-right, bottom-right, bottom-left order.
	 */
	private Vector<PointF> sortList(Vector<PointF> list) {
		Vector<PointF> result = new Vector<PointF>();
		PointF[] points = new PointF[list.size()];
		list.toArray(points);

		int width = mBitmap.getWidth();
		int height = mBitmap.getHeight();

		// left top
		PointF zeroPoint = new PointF(0, 0);
		PointF p0 = DetectorUtilsLib.findBestPoint(list, zeroPoint);

		// end;
		// left bottom
		PointF bottomLeftPoint = new PointF(0, height);
		PointF p1 = DetectorUtilsLib.findBestPoint(list, bottomLeftPoint);

		// end
		// right bottom
		PointF bottomRightPoint = new PointF(width, height);
		PointF p2 = DetectorUtilsLib.findBestPoint(list, bottomRightPoint);

		// end
		// right top
		PointF topRightPoint = new PointF(width, 0);
		PointF p3 = DetectorUtilsLib.findBestPoint(list, topRightPoint);

		// end
		result.add(p0);
		result.add(p3);
		result.add(p2);
		result.add(p1);
		return result;
	}

	/**
	 * Returns the four points of list nearest to the drawn image's corners, in top-left,
	 * top-right, bottom-right, bottom-left order. They are the list's own objects, which is why
	 * contains in the adjust worker can split corners from curve points. An empty list throws
	 * inside findBestPoint.
	 */
	private ArrayList<PointF> findPoint(ArrayList<PointF> list) {
		ArrayList<PointF> mPointImage = mAdjustView.getPointImage();
		ArrayList<PointF> result = new ArrayList<PointF>();
		PointF[] points = new PointF[list.size()];
		list.toArray(points);
		// topleft
		PointF p0 = findBestPoint(points, mPointImage.get(0));
		// topright
		PointF p1 = findBestPoint(points, mPointImage.get(1));
		// botright
		PointF p2 = findBestPoint(points, mPointImage.get(2));
		// botleft
		PointF p3 = findBestPoint(points, mPointImage.get(3));
		// end
		result.add(p0);
		result.add(p1);
		result.add(p2);
		result.add(p3);
		return result;

	}

	/**
	 * Straight-line distance; e.g. (0,0) to (3,4) is 5.
	 */
	private double getDistance(PointF p1, PointF p2) {
		return Math.sqrt((Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2)));
	}

	/**
	 * Linear scan for the point nearest the anchor; only a strictly smaller distance replaces the
	 * current pick, so ties keep the earlier point. E.g. anchor (0,0) with (3,4), (5,0), (0,5),
	 * all at 5, returns (3,4).
	 */
	private PointF findBestPoint(PointF[] points, PointF anchor) {
		PointF result = points[0];
		float min = Float.MAX_VALUE;
		for (PointF p : points) {
			float d = (float) getDistance(p, anchor);
			if (min > d) {
				min = d;
				result = p;

			}
		}
		return result;

	}

	/**
	 * A colour button first reloads the outline of the currently marked colour from MainAct's
	 * store, replacing what AdjustView holds for it, then moves the marker and makes the new
	 * colour active. The mode buttons load all three outlines, or red only, for the other mode.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_adjust_red:
			if (mImgAdjustChosedGreen.getVisibility() == View.VISIBLE) {
				if (isAdjustCurve) {
					mLineGreenCurve = readData(DATA_GREEN_CURVE);
					mAdjustView.setListPointGreen(mLineGreenCurve);
				} else {
					mLineGreen = readData(DATA_GREEN);
					mAdjustView.setListPointGreen(mLineGreen);
				}
			} else if (mImgAdjustChosedBlue.getVisibility() == View.VISIBLE) {
				if (isAdjustCurve) {
					mLineBlueCurve = readData(DATA_BLUE_CURVE);
					mAdjustView.setListPointBlue(mLineBlueCurve);
				} else {
					mLineBlue = readData(DATA_BLUE);
					mAdjustView.setListPointBlue(mLineBlue);
				}

			}
			mImgAdjustChosedRed.setVisibility(View.VISIBLE);
			mImgAdjustChosedGreen.setVisibility(View.INVISIBLE);
			mImgAdjustChosedBlue.setVisibility(View.INVISIBLE);
			mAdjustView.changActive(true, false, false, isRedSave, isGreenSave,
					isBlueSave);
			break;
		case R.id.btn_adjust_green:
			if (mImgAdjustChosedRed.getVisibility() == View.VISIBLE) {
				if (isAdjustCurve) {
					mLineRedCurve = readData(DATA_RED_CURVE);
					mAdjustView.setListPointRed(mLineRedCurve);
				} else {
					mLineRed = readData(DATA_RED);
					mAdjustView.setListPointRed(mLineRed);
				}

			} else if (mImgAdjustChosedBlue.getVisibility() == View.VISIBLE) {
				if (isAdjustCurve) {
					mLineBlueCurve = readData(DATA_BLUE_CURVE);
					mAdjustView.setListPointBlue(mLineBlueCurve);
				} else {
					mLineBlue = readData(DATA_BLUE);
					mAdjustView.setListPointBlue(mLineBlue);
				}

			}
			mImgAdjustChosedRed.setVisibility(View.INVISIBLE);
			mImgAdjustChosedGreen.setVisibility(View.VISIBLE);
			mImgAdjustChosedBlue.setVisibility(View.INVISIBLE);
			mAdjustView.changActive(false, true, false, isRedSave, isGreenSave,
					isBlueSave);
			break;
		case R.id.btn_adjust_blue:
			if (mImgAdjustChosedRed.getVisibility() == View.VISIBLE) {
				if (isAdjustCurve) {
					mLineRedCurve = readData(DATA_RED_CURVE);
					mAdjustView.setListPointRed(mLineRedCurve);
				} else {
					mLineRed = readData(DATA_RED);
					mAdjustView.setListPointRed(mLineRed);
				}
			} else if (mImgAdjustChosedGreen.getVisibility() == View.VISIBLE) {
				if (isAdjustCurve) {
					mLineGreenCurve = readData(DATA_GREEN_CURVE);
					mAdjustView.setListPointGreen(mLineGreenCurve);
				} else {
					mLineGreen = readData(DATA_GREEN);
					mAdjustView.setListPointGreen(mLineGreen);
				}

			}
			mImgAdjustChosedRed.setVisibility(View.INVISIBLE);
			mImgAdjustChosedGreen.setVisibility(View.INVISIBLE);
			mImgAdjustChosedBlue.setVisibility(View.VISIBLE);
			mAdjustView.changActive(false, false, true, isRedSave, isGreenSave,
					isBlueSave);
			break;
		case R.id.btn_adjust_right:
			mImageAdjustLeft.setVisibility(View.INVISIBLE);
			mImageAdjustRight.setVisibility(View.VISIBLE);
			// Curve outlines always come from the _CURVE store, whichever colour is marked.
			if (isDrawThreeLine) {
				// ve 3 duong red, green,blue
				ArrayList<PointF> red = readData(DATA_RED_CURVE);
				ArrayList<PointF> blue = readData(DATA_BLUE_CURVE);
				ArrayList<PointF> green = readData(DATA_GREEN_CURVE);
				mAdjustView.setListPointRed(red);
				mAdjustView.setListPointBlue(blue);
				mAdjustView.setListPointGreen(green);
			} else {
				// ve 1 duong red
				ArrayList<PointF> red = readData(DATA_RED_CURVE);
				mAdjustView.setListPointRed(red);
			}
			// The mode flag changes after loading, so the handler and the adjust worker read the
			// new mode.
			isAdjustCurve = true;
			mBtnAdjustRight.setEnabled(false);
			mBtnAdjustLeft.setEnabled(true);

			break;
		case R.id.btn_adjust_left:
			if (isDrawThreeLine) {
				// ve 3 duong red, green,blue
				ArrayList<PointF> red = readData(DATA_RED);
				ArrayList<PointF> blue = readData(DATA_BLUE);
				ArrayList<PointF> green = readData(DATA_GREEN);
				mAdjustView.setListPointRed(red);
				mAdjustView.setListPointBlue(blue);
				mAdjustView.setListPointGreen(green);

			} else {
				// ve 1 duong red
				ArrayList<PointF> red = readData(DATA_RED);
				mAdjustView.setListPointRed(red);
			}
			isAdjustCurve = false;
			mImageAdjustLeft.setVisibility(View.VISIBLE);
			mImageAdjustRight.setVisibility(View.INVISIBLE);

			mBtnAdjustRight.setEnabled(true);
			mBtnAdjustLeft.setEnabled(false);

			break;
		case R.id.btn_adjust:
			// Disabled to block a second crop while one runs. It is enabled again by the OK button
			// of the error dialog, or by the handler when a crop fails after onPause.
			mBtnAdjust.setEnabled(false);
			if (pdProgress != null) {
				pdProgress.setMessage(getString(R.string.adjusting));
				pdProgress.show();
			} else {
				pdProgress = new ProgressDialog(AdjustImageAct.this);
				pdProgress.setCanceledOnTouchOutside(false);
				pdProgress.setCancelable(false);
				pdProgress.setMessage(getString(R.string.adjusting));
				pdProgress.show();
			}
			// Reads the marked colour's points from AdjustView, splits them into four corners and
			// any extra points, and crops through caculatorPointAdjust; it ends with ADJUST_IMAGE
			// for the handler.
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					ArrayList<PointF> listMain;
					ArrayList<PointF> listCurve;
					if (mImgAdjustChosedGreen.getVisibility() == View.VISIBLE) {
						ArrayList<PointF> listGreen = mAdjustView
								.getPointListGreen();
						ArrayList<PointF> listGreenMain = findPoint(listGreen);
						ArrayList<PointF> listGreenCurve = new ArrayList<PointF>();
						// get curve line
						if (listGreen.size() > 4) {
							for (PointF point : listGreen) {
								if (!listGreenMain.contains(point)) {
									listGreenCurve.add(point);
								}
							}
						}
						// end
						if (listGreenMain.size() > 0) {
							caculatorPointAdjust(listGreenMain, listGreenCurve,
									true);
						} else {
							caculatorPointAdjust(listGreenMain, listGreenCurve,
									false);
						}

					} else if (mImgAdjustChosedBlue.getVisibility() == View.VISIBLE) {
						ArrayList<PointF> listBlue = mAdjustView
								.getPointListBlue();
						ArrayList<PointF> listBlueMain = findPoint(listBlue);
						ArrayList<PointF> listBlueCurve = new ArrayList<PointF>();
						if (listBlue.size() > 4) {
							for (PointF point : listBlue) {
								if (!listBlueMain.contains(point)) {
									listBlueCurve.add(point);
								}
							}
						}
						if (listBlueCurve.size() > 0) {
							caculatorPointAdjust(listBlueMain, listBlueCurve,
									true);
						} else {
							caculatorPointAdjust(listBlueMain, listBlueCurve,
									false);
						}

					} else {// line red
						ArrayList<PointF> listRed = mAdjustView
								.getPointListRed();
						listMain = findPoint(listRed);
						listCurve = new ArrayList<PointF>();
						if (listRed.size() > 4) {
							for (PointF point : listRed) {
								if (!listMain.contains(point)) {
									listCurve.add(point);
								}
							}
						}
						if (listCurve.size() > 0) {
							caculatorPointAdjust(listMain, listCurve, true);
						} else {
							caculatorPointAdjust(listMain, listCurve, false);
						}

					}
					handler.sendEmptyMessage(ADJUST_IMAGE);
				}
			});
			// Counted before start, as in onResume, so onDestroy leaves the bitmap to the handler
			// until this crop reports.
			runningWorkers++;
			thread.start();
			break;

		case R.id.btn_retake:
			// Asks for a retake through the same ACTION_CHANGE_MAIN broadcast, marked only by the
			// presence of a BACK extra.
			Intent intent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
			intent.putExtra("BACK", "");
			sendBroadcast(intent);

		}
	}

	/**
	 * Deep copy with a new PointF for each item, so later edits to the source points do not reach
	 * the copy.
	 */
	private ArrayList<PointF> cloneList(ArrayList<PointF> list) {
		ArrayList<PointF> clone = new ArrayList<PointF>(list.size());
		for (PointF item : list)
			clone.add(new PointF(item.x, item.y));
		return clone;
	}

	/**
	 * Replaces the MainAct list chosen by type with copies of list's points; an unknown type
	 * changes nothing. The store lives in the parent, so a new instance under the same parent
	 * reads it back in getData.
	 */
	private void writeData(ArrayList<PointF> list, String type) {
		ArrayList<PointF> temp = cloneList(list);
		if (type.equals(DATA_RED)) {
			mMainActivity.mLineRed.mLine.clear();
			for (PointF point : temp) {
				mMainActivity.mLineRed.mLine.add(point);

			}
		} else if (type.equals(DATA_RED_CURVE)) {
			mMainActivity.mLineRed.mLineCurve.clear();
			for (PointF point : temp) {
				mMainActivity.mLineRed.mLineCurve.add(point);

			}
		} else if (type.equals(DATA_GREEN)) {
			mMainActivity.mLineGreen.mLine.clear();
			for (PointF point : temp) {
				mMainActivity.mLineGreen.mLine.add(point);

			}
		} else if (type.equals(DATA_GREEN_CURVE)) {
			mMainActivity.mLineGreen.mLineCurve.clear();
			for (PointF point : temp) {
				mMainActivity.mLineGreen.mLineCurve.add(point);

			}
		} else if (type.equals(DATA_BLUE)) {
			mMainActivity.mLineBlue.mLine.clear();
			for (PointF point : temp) {
				mMainActivity.mLineBlue.mLine.add(point);

			}
		} else if (type.equals(DATA_BLUE_CURVE)) {
			mMainActivity.mLineBlue.mLineCurve.clear();
			for (PointF point : temp) {
				mMainActivity.mLineBlue.mLineCurve.add(point);

			}
		}
	}

	/**
	 * Returns fresh copies of the stored points, so AdjustView can edit them without touching the
	 * store; an unknown type returns null.
	 */
	private ArrayList<PointF> readData(String type) {
		ArrayList<PointF> result = new ArrayList<PointF>();
		ArrayList<PointF> tempCurve = new ArrayList<PointF>();

		if (type.equals(DATA_RED)) {
			for (PointF point : mMainActivity.mLineRed.mLine) {
				result.add(new PointF(point.x, point.y));
			}
		} else if (type.equals(DATA_RED_CURVE)) {
			for (PointF point : mMainActivity.mLineRed.mLineCurve) {
				tempCurve.add(new PointF(point.x, point.y));
			}
			result = tempCurve;
		} else if (type.equals(DATA_GREEN)) {
			for (PointF point : mMainActivity.mLineGreen.mLine) {
				result.add(new PointF(point.x, point.y));
			}
		} else if (type.equals(DATA_GREEN_CURVE)) {
			for (PointF point : mMainActivity.mLineGreen.mLineCurve) {
				tempCurve.add(new PointF(point.x, point.y));
			}
			result = tempCurve;
		} else if (type.equals(DATA_BLUE)) {
			for (PointF point : mMainActivity.mLineBlue.mLine) {
				result.add(new PointF(point.x, point.y));
			}
		} else if (type.equals(DATA_BLUE_CURVE)) {
			for (PointF point : mMainActivity.mLineBlue.mLineCurve) {
				tempCurve.add(new PointF(point.x, point.y));
			}
			result = tempCurve;
		} else {
			result = null;

		}

		return result;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (runningWorkers == 0)
			mAdjustView.DestroyBitmap();
		mAdjustView.destroyDrawingCache();
		// Dropped so that a late handler message finds pdProgress null and skips dismissing it.
		if(pdProgress!=null)
		{
			pdProgress.dismiss();
			pdProgress.cancel();
			pdProgress =null;
		}
		if (mBitmap != null && runningWorkers == 0) {
			mBitmap.recycle();
			mBitmap = null;
		}
		isAppRunning = false;
		isOnDetroy = true;
}

	@Override
	protected void onPause() {
		super.onPause();
		// A failed ADJUST_IMAGE that arrives now shows no error dialog.
		isAppRunning = false;

	}
    /**
     * Looks for extra points along the top edge from topleft to topright in AdjustView's bitmap,
     * with a target height of 800, and returns them as an array, empty when none are found. Inputs
     * and outputs are in bitmap coordinates, and the two corners are also printed to standard
     * error.
     */
    private PointF[] detectCurveLine(PointF topleft,PointF topright)
    {

        Bitmap bm = mAdjustView.getBitmap();
        System.err.println("points[0]  x " + topleft.x + " y "  + topleft.y);
        System.err.println("points[0]  x " + topright.x + " y "  + topright.y);
        ImageDetectorLib detector = new ImageDetectorLib(bm.getWidth(), bm.getHeight());
        detector.setDesHeight(800);
        Vector<PointF> result =  detector.detectPointsInTopline(bm,topleft,topright);
        PointF[] listPoints = new PointF[result.size()];
        result.toArray(listPoints);
        return listPoints;
    }
    /**
     * Packs the points into x,y pairs, maps them through matrix in one mapPoints call, and unpacks
     * them into new PointF objects, leaving the input array unchanged. E.g. a translation by
     * (10,0) turns (1,2) into (11,2).
     */
    private PointF[] ApplyMatrixToPoints(PointF[] points,Matrix matrix )
    {
        float[] mfloat = new float[points.length*2];
        PointF[] mResult = new PointF[points.length];
        for(int i=0,k=0;i<points.length;i++)
        {
            mfloat[k++] = points[i].x;
            mfloat[k++] = points[i].y;
        }
        matrix.mapPoints(mfloat);
        for(int i=0,k=0;i<points.length;i++)
        {
            mResult[i] = new PointF();
            mResult[i].x = mfloat[k++];
            mResult[i].y = mfloat[k++];
        }
        mfloat = null;
        return mResult;
    }
}

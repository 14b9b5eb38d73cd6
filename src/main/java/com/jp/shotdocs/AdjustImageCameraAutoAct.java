/*
 * Shows a captured image with a draggable red outline, converts outline points between bitmap
 * pixels and the on-screen drawn image, and on the adjust button crops the bitmap to that outline
 * and saves it. onResume calls getData, which decodes the bitmap and posts a 400 ms task that
 * turns the outline kept in the parent MainAct into view coordinates for AdjustView. A click
 * copies the view's points back into that shared MainAct state. A worker thread then converts them
 * to bitmap pixels, validates them, crops, writes the file and messages the main-thread handler.
 * The handler either shows an error dialog or broadcasts ConfigLib.ACTION_CHANGE_MAIN with the
 * result paths.
 */
package com.jp.shotdocs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jp.shotdocs.configs.ConfigLib;
import com.jp.shotdocs.detector.CheckIntoEdgeLib;
import com.jp.shotdocs.detector.CropPersectiveLib2;
import com.jp.shotdocs.detector.DetectorUtilsLib;
import com.jp.shotdocs.views.AdjustView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for all four buttons, but onClick only reacts to btn_adjust; run() is
 * the Runnable part.
 */
public class AdjustImageCameraAutoAct extends Activity implements View.OnClickListener, Runnable {
    private Button mBtnAdjust;
    private Button mBtnAdjustRed;
    private Button mBtnAdjustGreen;
    private Button mBtnAdjustBlue;


    private Bitmap mBitmap;
    private AdjustView mAdjustView;
    /**
     * imagePath comes from the "image_adjust" extra and imagePathFull from "image_source"; in auto
     * mode the bitmap is decoded from imagePathFull instead.
     */
    private String imagePath = null;
    private String imagePathFull = null;
    public static final String FILE_NAME = "data_adjust";
    public static final String FILE_NAME_BLUE = "data_adjust_blue";
    public static final String FILE_NAME_GREEN = "data_adjust_green";

    public static final String FILE_NAME_CURVE = "data_adjust_curve";
    public static final String FILE_NAME_BLUE_CURVE = "data_adjust_curve_blue";
    public static final String FILE_NAME_GREEN_CURVE = "data_adjust_curve_green";

    /**
     * Bundle keys read in getData; the POINT_*_SAVE keys fill isRedSave, isGreenSave and
     * isBlueSave.
     */
    public static String ADJUST_CURVE = "adjust_curve";
    public static String POINT_RED_SAVE = "point_red_save";
    public static String POINT_GREEN_SAVE = "point_green_save";
    public static String POINT_BLUE_SAVE = "point_blue_save";
    public static String ACTIVE_COLOR = "active_color";
    public static String DRAW_THREE_LINE = "draw_three_line";

    /**
     * Outline corners in view coordinates as produced by caculatorPointRecieve; mLineRedCurve
     * holds the curve variant, with interior points between the first and second corner.
     */
    ArrayList<PointF> mLineRed = new ArrayList<PointF>();
    ArrayList<PointF> mLineRedCurve = new ArrayList<PointF>();


    private boolean isAdjustFromCamera;
    private boolean isAdjustFromCameraAuto;
    /**
     * Chooses the curve outline over the plain four-corner one throughout: which MainAct list is
     * read and written, which output file is saved, and which "image_adjust" value is broadcast.
     */
    private boolean isAdjustFromCameraAutoCurve;

    private boolean isRedSave;
    private boolean isGreenSave;
    private boolean isBlueSave;

    /**
     * Written on the worker thread by caculatorPointAdjust and read by the handler after
     * ADJUST_IMAGE; it is true only after a crop was produced and written.
     */
    private boolean isCanAdjustImage = false;
    /**
     * Both are flipped in onDestroy so an ADJUST_IMAGE message arriving after destruction shows no
     * dialog and sends no broadcast.
     */
    private boolean isAppRunning = true;
    private boolean isOnDetroy = false;
    private MainAct mMainActivity;
    /**
     * Interior curve points in view coordinates; stays null when the stored curve has no points
     * between its first corner and last three.
     */
    PointF[] listPointRedAdd;

    private ProgressDialog pdProgress;

    /**
     * Set only by decodeFile, to the full undecoded size rather than the sampled one.
     */
    private int mWidthBitmap;
    private int mHeightBitmap;


    private static final int PROCESS_IMAGE = 0;
    private static final int ADJUST_IMAGE = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adjust_image_view_camera_auto);
        // Views, buttons and the progress dialog must exist before onResume, which uses
        // mAdjustView.
        initResource();

        // The cast assumes this activity is hosted inside a MainAct, whose mLineRed all the point
        // logic reads and writes.
        mMainActivity = (MainAct) getParent();

    }

    /**
     * getData posts the point task before the bitmap is set here, but that task runs at least 400
     * ms later on the main thread, so the view already has the bitmap when the points are mapped
     * onto it. Without an image path the launcher icon is shown.
     */
    protected void onResume() {
        super.onResume();
        getData();
        if (imagePath != null) {
            mAdjustView.setBitmap(mBitmap);
        } else {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            mAdjustView.setBitmap(bitmap);
        }
        isAppRunning = true;
    }

    /**
     * Treats the first four stored corners as bitmap pixels, converts them to view coordinates in
     * mLineRed, then asks the handler to dismiss the progress dialog; mLine must hold at least
     * four points.
     */
    @Override
    public void run() {
        List<PointF> red = mMainActivity.mLineRed.mLine;

        float[] list = new float[]{red.get(0).x, red.get(0).y,
                red.get(1).x, red.get(1).y,
                red.get(2).x, red.get(2).y,
                red.get(3).x, red.get(3).y};
        mLineRed = caculatorPointRecieve(list);
        handler.sendEmptyMessage(PROCESS_IMAGE);
    }

    private void showDialogErrorPoint() {
        final Dialog dialog = showDialogMessage(AdjustImageCameraAutoAct.this, R.string.error, R.string.Please_fit_edge);
        dialog.show();
    }

    /**
     * Created on the main thread when the activity is constructed, so messages sent from the
     * worker thread are handled there, where dialogs and broadcasts can be shown and sent.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PROCESS_IMAGE:
                    pdProgress.dismiss();
                    break;
                case ADJUST_IMAGE:
                    // pdProgress is null after onDestroy, so it is checked before dismissing.
                    if (pdProgress != null && pdProgress.isShowing()) {
                        pdProgress.dismiss();
                    }
                    if (!isOnDetroy) {
                        // On failure the error dialog appears; its OK button re-enables the adjust
                        // button that onClick disabled, so the user can move the points and retry.
                        if (!isCanAdjustImage && isAppRunning) {
                            showDialogErrorPoint();
                        } else {
                            // "image_adjust" is put again below and the later put replaces this
                            // one: in curve mode it stays imagePath, otherwise it becomes the
                            // cropped file path that saveBitmapToSdcard writes.
                            Intent intent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
                            intent.putExtra("image_adjust", imagePath);
                            intent.putExtra("adjust_from_camera_auto_curve", isAdjustFromCameraAutoCurve);
                            intent.putExtra("BACK", "");

                            if (isAdjustFromCameraAutoCurve) {
                                intent.putExtra("image_adjust", imagePath);
                            } else {
                                intent.putExtra("image_adjust", ConfigLib.pathImageAdjust + ".JPGG");
                            }
                            intent.putExtra("image_source", imagePathFull);
                            intent.putExtra("image_adjust_curve", ConfigLib.pathImageAdjustCurve + ".JPGG");
                            intent.putExtra("image_adjust_crop", ConfigLib.pathImageAdjust + ".JPGG");

                            intent.putExtra("KEY_SHOW_PROCCESS_DIALOG", true);

                            sendBroadcast(intent);
                        }
                    }
                    break;
            }
        }

    };

    /**
     * Builds a titleless dialog from dialog_error that cannot be dismissed with back; the message
     * string is parsed as HTML, and OK both closes it and re-enables the adjust button.
     */
    private Dialog showDialogMessage(Context context, int title, int message) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_error);
        TextView messageView = (TextView) dialog.findViewById(R.id.error_message);
        TextView titleView = (TextView) dialog.findViewById(R.id.error_title);
        dialog.setCancelable(false);

        titleView.setText(context.getString(title));
        messageView.setText(Html.fromHtml(context.getString(message)));
        dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mBtnAdjust.setEnabled(true);
            }
        });
        return dialog;
    }


    /**
     * image_home is added only when not adjusting from the camera, and the auto extras only in
     * auto mode, so the returned intent can carry no extras at all.
     */
    public Intent getPathSelection() {
        Intent intent = new Intent();
        if (!isAdjustFromCamera) {
            intent.putExtra("image_home", imagePath);
        }

        if (isAdjustFromCameraAuto) {
            intent.putExtra("image_adjust", imagePath);
            intent.putExtra("image_source", imagePathFull);
            intent.putExtra("adjust_from_camera_auto_curve", isAdjustFromCameraAutoCurve);
            intent.putExtra("image_adjust_curve", ConfigLib.pathImageAdjustCurve + ".JPGG");
        }
        return intent;
    }


    /**
     * With no extras nothing is decoded and no point task is posted, so the adjust button stays
     * disabled.
     */
    private void getData() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            imagePath = extras.getString("image_adjust");

            imagePathFull = extras.getString("image_source");
            isAdjustFromCamera = extras.getBoolean("adjust_from_camera", false);
            isAdjustFromCameraAuto = extras.getBoolean("adjust_from_camera_auto", false);
            isAdjustFromCameraAutoCurve = extras.getBoolean("adjust_from_camera_auto_curve", false);

            isRedSave = extras.getBoolean(POINT_RED_SAVE, false);
            isGreenSave = extras.getBoolean(POINT_GREEN_SAVE, false);
            isBlueSave = extras.getBoolean(POINT_BLUE_SAVE, false);

            extras.getBoolean(ADJUST_CURVE, false);

            if (imagePath != null) {
                String fileName = imagePath;
                if (isAdjustFromCameraAuto) {
                    fileName = imagePathFull;
                }
                File imgFile = new File(fileName);
                if (imgFile.exists()) {
                    try {
                        mBitmap = BitmapFactory.decodeFile(fileName);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        System.gc();
                        mBitmap = BitmapFactory.decodeFile(fileName);
                    }
                }
            }
            // This Handler is created on the main thread, so the task runs there after the delay.
            // It enables the adjust button only if it reaches the end; the early return for an
            // empty curve leaves the button disabled.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdjustFromCameraAutoCurve) {
                        // While isSaveCurve is false the MainAct curve is treated as bitmap pixels
                        // and converted; once onClick has saved it, it already holds view
                        // coordinates and is only copied point by point.
                        if (!mMainActivity.mLineRed.isSaveCurve) {
                            List<PointF> redCurve = mMainActivity.mLineRed.mLineCurve;
                            int size = mMainActivity.mLineRed.mLineCurve.size();
                            if (size == 0) return;
                            // caculatorPointRecieve reads its input as the corners nearest the
                            // drawn image's top-left, top-right, bottom-right and bottom-left, so
                            // indices 0, size-3, size-1 and size-2 take those roles; any non-empty
                            // curve therefore needs at least four points.
                            float[] list = new float[]{redCurve.get(0).x, redCurve.get(0).y,
                                    redCurve.get(size - 3).x, redCurve.get(size - 3).y,
                                    redCurve.get(size - 1).x, redCurve.get(size - 1).y,
                                    redCurve.get(size - 2).x, redCurve.get(size - 2).y};
                            listPointRedAdd = null;
                            if (size > 4) {
                                // Interior points are indices 1 to size-4. They are only
                                // computed when there is at least one of them, and otherwise
                                // listPointRedAdd stays null.
                                PointF[] interiorPoints = new PointF[size - 4];
                                for (int i = 0; i < size - 4; i++) {
                                    interiorPoints[i] = redCurve.get(i + 1);
                                }
                                listPointRedAdd = caculatorPointAdd(interiorPoints);
                            }
                            // The rebuilt outline is top-left, interior points, then top-right,
                            // bottom-right and bottom-left, all in view coordinates.
                            ArrayList<PointF> listMain = caculatorPointRecieve(list);
                            ArrayList<PointF> listCurve = new ArrayList<PointF>();
                            listCurve.add(listMain.get(0));
                            if (listPointRedAdd != null && listPointRedAdd.length > 0) {
                                for (PointF p : listPointRedAdd) {
                                    listCurve.add(p);
                                }
                            }
                            listCurve.add(listMain.get(1));
                            listCurve.add(listMain.get(2));
                            listCurve.add(listMain.get(3));
                            mLineRedCurve = listCurve;
                            mAdjustView.setListPointRed(listCurve);
                        } else {
                            ArrayList<PointF> temp = new ArrayList<PointF>();
                            for (PointF p : mMainActivity.mLineRed.mLineCurve) {
                                temp.add(new PointF(p.x, p.y));
                            }
                            mAdjustView.setListPointRed(temp);
                        }
                    } else {
                        if (!mMainActivity.mLineRed.isSave) {
                            List<PointF> red = mMainActivity.mLineRed.mLine;
                            // An empty plain outline leaves the view's points as they were.
                            if (red.size() > 0) {
                                float[] list = new float[]{red.get(0).x, red.get(0).y,
                                        red.get(1).x, red.get(1).y,
                                        red.get(2).x, red.get(2).y,
                                        red.get(3).x, red.get(3).y};
                                mLineRed = caculatorPointRecieve(list);
                                mAdjustView.setListPointRed(mLineRed);
                            }
                        } else {
                            ArrayList<PointF> temp = new ArrayList<PointF>();
                            for (PointF p : mMainActivity.mLineRed.mLine) {
                                temp.add(new PointF(p.x, p.y));
                            }
                            mAdjustView.setListPointRed(temp);
                        }
                    }
                    mBtnAdjust.setEnabled(true);
                }
            }, 400);
        }
    }

    /**
     * Maps four bitmap-pixel corners into view coordinates, measuring each from the drawn-image
     * corner it sits nearest with one uniform scale. Example: a 1000x2000 bitmap drawn from
     * (0,100) to (500,1100) gives scale 0.5; a top-right corner (900,100) maps to x = 500 -
     * (1000-900)*0.5 = 450, y = 100 + 100*0.5 = 150.
     */
    private ArrayList<PointF> caculatorPointRecieve(float list[]) {
        float heightImageDraw, widthImageDraw, widthBitmap, heightBitmap, scaleWidth, scaleHeight, scale;
        float x0, y0, x1, y1, x2, y2, x3, y3;
        heightBitmap = mBitmap.getHeight();
        widthBitmap = mBitmap.getWidth();

        ArrayList<PointF> pointImageAdjust;

        ArrayList<PointF> mPointImage = mAdjustView.getPointImage();

        /**计算比例*/
        widthImageDraw = mPointImage.get(1).x - mPointImage.get(0).x;
        // getPointImage must list the drawn corners as top-left, top-right, bottom-right,
        // bottom-left: width comes from corners 0 and 1, height from corners 0 and 2.
        heightImageDraw = mPointImage.get(2).y - mPointImage.get(0).y;

        scaleHeight = heightImageDraw / heightBitmap;
        scaleWidth = widthImageDraw / widthBitmap;
        // The smaller ratio is used for both axes.
        scale = Math.min(scaleWidth, scaleHeight);
        x0 = mPointImage.get(0).x + list[0] * scale;
        y0 = mPointImage.get(0).y + list[1] * scale;

        x1 = mPointImage.get(1).x - (widthBitmap - list[2]) * scale;
        y1 = mPointImage.get(1).y + list[3] * scale;

        x2 = mPointImage.get(2).x - (widthBitmap - list[4]) * scale;
        y2 = mPointImage.get(2).y - (heightBitmap - list[5]) * scale;

        x3 = mPointImage.get(3).x + list[6] * scale;
        y3 = mPointImage.get(3).y - (heightBitmap - list[7]) * scale;


        PointF p0 = new PointF(x0, y0);
        PointF p1 = new PointF(x1, y1);
        PointF p2 = new PointF(x2, y2);
        PointF p3 = new PointF(x3, y3);

        pointImageAdjust = new ArrayList<PointF>();
        pointImageAdjust.add(p0);
        pointImageAdjust.add(p1);
        pointImageAdjust.add(p2);
        pointImageAdjust.add(p3);

        return pointImageAdjust;
    }

    /**
     * Inverse of caculatorPointRecieve: turns view points back into bitmap pixels, validates the
     * outline, crops it and saves the result, recording success in isCanAdjustImage. Unlike the
     * forward mapping it divides by separate width and height scales. With the example above, view
     * point (450,150) gives edge distances (50,50), then (100,100), then x = 1000-100 = 900, y =
     * 100: the original corner.
     */
    private void caculatorPointAdjust(ArrayList<PointF> pointAdjust, ArrayList<PointF> pointCurve, boolean isTranform) {

        float heightImageDraw, widthImageDraw, widthBitmap, heightBitmap, scaleWidth, scaleHeight;
        float x0, y0, x1, y1, x2, y2, x3, y3;
        heightBitmap = mBitmap.getHeight();
        widthBitmap = mBitmap.getWidth();

        ArrayList<PointF> mPointImageAdjust;

        ArrayList<PointF> mPointImage = mAdjustView.getPointImage();

        /**计算比例*/
        widthImageDraw = mPointImage.get(1).x - mPointImage.get(0).x;
        heightImageDraw = mPointImage.get(2).y - mPointImage.get(0).y;
        scaleHeight = heightImageDraw / heightBitmap;
        scaleWidth = widthImageDraw / widthBitmap;


        mPointImageAdjust = new ArrayList<PointF>();

        // Each corner becomes its distance from the two drawn-image edges that meet at its own
        // corner, so right and bottom values count inward from those edges.
        x0 = pointAdjust.get(0).x - mPointImage.get(0).x;
        y0 = pointAdjust.get(0).y - mPointImage.get(0).y;

        x1 = mPointImage.get(1).x - pointAdjust.get(1).x;
        y1 = pointAdjust.get(1).y - mPointImage.get(1).y;


        x2 = mPointImage.get(2).x - pointAdjust.get(2).x;
        y2 = mPointImage.get(2).y - pointAdjust.get(2).y;

        x3 = pointAdjust.get(3).x - mPointImage.get(3).x;
        y3 = mPointImage.get(3).y - pointAdjust.get(3).y;


        PointF p0 = new PointF(x0 / scaleWidth, y0 / scaleHeight);
        PointF p1 = new PointF(x1 / scaleWidth, y1 / scaleHeight);
        PointF p2 = new PointF(x2 / scaleWidth, y2 / scaleHeight);
        PointF p3 = new PointF(x3 / scaleWidth, y3 / scaleHeight);

        mPointImageAdjust.add(p0);
        mPointImageAdjust.add(p1);
        mPointImageAdjust.add(p2);
        mPointImageAdjust.add(p3);


        ArrayList<PointF> mPointImageCurve = new ArrayList<PointF>();
        PointF pointCurveNew;
        float xc, yc;
        for (int i = 0; i < pointCurve.size(); i++) {
            // Curve points are all measured from the drawn top-left corner, so they come out as
            // absolute bitmap coordinates with no edge flipping.
            xc = pointCurve.get(i).x - mPointImage.get(0).x;
            yc = pointCurve.get(i).y - mPointImage.get(0).y;
            pointCurveNew = new PointF(xc / scaleWidth, yc / scaleHeight);
            mPointImageCurve.add(pointCurveNew);
        }


        // Edge distances are turned back into absolute bitmap coordinates; p[2] is built from the
        // bottom-left corner p3 and p[3] from the bottom-right p2, so the order becomes top-left,
        // top-right, bottom-left, bottom-right.
        PointF[] p = new PointF[mPointImageAdjust.size()];
        p[0] = new PointF(p0.x, p0.y);
        p[1] = new PointF((mBitmap.getWidth() - p1.x), p1.y);
        p[2] = new PointF(p3.x, (mBitmap.getHeight() - p3.y));
        p[3] = new PointF((mBitmap.getWidth() - p2.x), (mBitmap.getHeight() - p2.y));

        // The outline passed to both the validity check and the crop is top-left, curve points,
        // top-right, bottom-left, bottom-right.
        ArrayList<PointF> psCurve = new ArrayList<PointF>();
        psCurve.add(p[0]);
        for (PointF pf : mPointImageCurve) {
            psCurve.add(new PointF(pf.x, pf.y));

        }
        psCurve.add(p[1]);
        psCurve.add(p[2]);
        psCurve.add(p[3]);


        PointF[] outline = new PointF[psCurve.size()];
        psCurve.toArray(outline);
        // The outline is rejected when the edge check fails or when any two corners lie too close
        // together; only otherwise is a crop attempted.
        if (!CheckIntoEdgeLib.checkImageIsCaptureAtValidSide(outline, outline.length, true)) {

            isCanAdjustImage = false;

        } else if (checkCornerDuplicate(p[0], p[1], p[2], p[3])) {

            isCanAdjustImage = false;
        } else {
            CropPersectiveLib2 cropPersectiveLib2 = new CropPersectiveLib2();
            Bitmap bmResult = cropPersectiveLib2.cropPerspective(mBitmap, psCurve, false);
            mPointImage.clear();
            mPointImageAdjust.clear();
            mPointImageCurve.clear();
            psCurve.clear();
            // A null crop or a failed write counts as a failure. Only a successful crop is written
            // to disk, and its bitmap is recycled right after saving.
            if (bmResult != null) {
                isCanAdjustImage = saveBitmapToSdcard(bmResult);
                bmResult.recycle();
            } else {
                isCanAdjustImage = false;
            }
        }


    }

    /**
     * Compares all six pairs of the four corners and returns true as soon as one pair is closer
     * than 20, in the units of the inputs (bitmap pixels where caculatorPointAdjust calls it). The
     * array order does not change the result because every pair is checked.
     */
    public static boolean checkCornerDuplicate(PointF topleft, PointF topright, PointF botleft, PointF botright) {
        PointF[] listpoint = new PointF[4];
        listpoint[0] = topleft;
        listpoint[1] = topright;
        listpoint[2] = botright;
        listpoint[3] = botleft;
        for (int i = 0; i < listpoint.length; i++) {
            for (int j = i + 1; j < listpoint.length; j++) {
                PointF vertex1 = listpoint[i];
                PointF vertex2 = listpoint[j];
                double distance = DetectorUtilsLib.getDistance(vertex1, vertex2);
                if (distance < 20.0)
                    return true;
            }
        }

        return false;
    }

    /**
     * Maps interior curve points from bitmap pixels to view coordinates using the top-right drawn
     * corner as anchor, the same formula as corner 1 in caculatorPointRecieve. Example: scale 0.5,
     * bitmap width 1000, top-right at (500,100), point (600,300) gives x = 500 - 400*0.5 = 300, y
     * = 100 + 300*0.5 = 250.
     */
    private PointF[] caculatorPointAdd(PointF[] list) {
        float heightImageDraw, widthImageDraw, widthBitmap, heightBitmap, scaleWidth, scaleHeight, scale;
        float x, y;
        heightBitmap = mBitmap.getHeight();
        widthBitmap = mBitmap.getWidth();

        ArrayList<PointF> mPointImage = mAdjustView.getPointImage();

        /**计算比例*/
        widthImageDraw = mPointImage.get(1).x - mPointImage.get(0).x;
        heightImageDraw = mPointImage.get(2).y - mPointImage.get(0).y;

        scaleHeight = heightImageDraw / heightBitmap;
        scaleWidth = widthImageDraw / widthBitmap;
        scale = Math.min(scaleWidth, scaleHeight);

        PointF[] result = new PointF[list.length];
        for (int i = 0; i < list.length; i++) {
            x = mPointImage.get(1).x - (widthBitmap - list[i].x) * scale;
            y = mPointImage.get(1).y + list[i].y * scale;
            result[i] = new PointF(x, y);
        }
        return result;
    }


    /**
     * The parameter shadows the field, so the cropped bitmap is written, not the source. The file
     * is chosen by mode, and the PNG encoder ignores the quality argument. The result is whatever
     * compress returns, and any exception yields false.
     */
    private boolean saveBitmapToSdcard(Bitmap mBitmap) {
        File file;
        if (isAdjustFromCameraAutoCurve) {
            file = new File(ConfigLib.pathImageAdjustCurve + ".JPGG");
        } else {
            file = new File(ConfigLib.pathImageAdjust + ".JPGG");
        }

        try {
            OutputStream outStream = new FileOutputStream(file);
            boolean written = mBitmap.compress(Bitmap.CompressFormat.PNG, 95, outStream);
            outStream.flush();
            outStream.close();
            return written;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Decodes the image with a power-of-two sample size and records the full width and height in
     * mWidthBitmap and mHeightBitmap.
     */
    private Bitmap decodeFile(File f) {
        Bitmap bitmap = null;
        try {
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without allocating pixels.
            o.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(new FileInputStream(f), null, o);

            int scale = 1;
            mHeightBitmap = o.outHeight;
            mWidthBitmap = o.outWidth;
            // The sample size doubles while the halved image would still be at least 480 wide and
            // 800 high. Example: 3000x4000 gives 2 (1500x2000 still fits), then 4 (750x1000 still
            // fits), and stops because 375 < 480, so the result is 750x1000.
            while (true) {
                if (o.outWidth / scale / 2 >= 480 && o.outHeight / scale / 2 >= 800) {
                    scale *= 2;
                } else {
                    break;
                }
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            // A fresh stream is opened because the bounds pass already consumed the first one.
            bitmap = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Lines are thinner on screens with density below 2, and the outline is orange when
     * CameraViewAct.cameraMode is not the normal mode. The adjust button starts disabled until the
     * delayed point task enables it. The progress dialog is created once and cannot be cancelled.
     */
    private void initResource() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mAdjustView = (AdjustView) findViewById(R.id.adjustView);
        if (metrics.density < 2) {
            mAdjustView.setWithLineAndRadius(3, 10);
        } else {
            mAdjustView.setWithLineAndRadius(5, 15);
        }

        if (CameraViewAct.cameraMode == ConfigLib.CAMERA_MODE_NORMAL) {
            mAdjustView.setColorOneLine(Color.GREEN);
        } else {
            mAdjustView.setColorOneLine(Color.parseColor("#F99E00"));
        }
        mBtnAdjust = (Button) findViewById(R.id.btn_adjust);
        mBtnAdjust.setOnClickListener(this);
        mBtnAdjust.setEnabled(false);

        mBtnAdjustRed = (Button) findViewById(R.id.btn_adjust_red);
        mBtnAdjustRed.setOnClickListener(this);

        mBtnAdjustGreen = (Button) findViewById(R.id.btn_adjust_green);
        mBtnAdjustGreen.setOnClickListener(this);

        mBtnAdjustBlue = (Button) findViewById(R.id.btn_adjust_blue);
        mBtnAdjustBlue.setOnClickListener(this);

        if (pdProgress == null) {
            pdProgress = new ProgressDialog(AdjustImageCameraAutoAct.this);
            pdProgress.setCanceledOnTouchOutside(false);
            pdProgress.setCancelable(false);
            pdProgress.setMessage(getString(R.string.detecting));
        }
    }

    /**
     * For each of the four drawn-image corners it picks the red point nearest to it. One point can
     * win several corners, so the result can contain repeats; an empty list throws at
     * findBestPoint.
     */
    private ArrayList<PointF> findPoint(ArrayList<PointF> list) {

        ArrayList<PointF> pointImageDraw = mAdjustView.getPointImage();

        ArrayList<PointF> result = new ArrayList<PointF>();
        PointF[] points = new PointF[list.size()];
        list.toArray(points);
        PointF p0 = findBestPoint(points, pointImageDraw.get(0));
        PointF p1 = findBestPoint(points, pointImageDraw.get(1));
        PointF p2 = findBestPoint(points, pointImageDraw.get(2));
        PointF p3 = findBestPoint(points, pointImageDraw.get(3));
        result.add(p0);
        result.add(p1);
        result.add(p2);
        result.add(p3);
        return result;
    }

    private double getDistance(PointF p1, PointF p2) {
        return Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    /**
     * The strict comparison keeps the first of equally distant points; an empty array throws when
     * reading points[0].
     */
    private PointF findBestPoint(PointF[] points, PointF anchor) {
        PointF result = points[0];
        float min = Float.MAX_VALUE;
        for (PointF pointF : points) {
            float tmp = (float) getDistance(pointF, anchor);
            if (min > tmp) {
                min = tmp;
                result = pointF;
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_adjust: {
                // The button stays disabled while the work runs and is re-enabled only from the
                // error dialog.
                mBtnAdjust.setEnabled(false);
                if (pdProgress != null) {
                    pdProgress.setMessage(getString(R.string.adjusting));
                    pdProgress.show();
                }
                if (isAdjustFromCameraAutoCurve) {

                    // The view's points are stored in MainAct before the worker starts, and the
                    // saved flag is set, so the next getData restores these view coordinates
                    // directly instead of converting them again.
                    mMainActivity.mLineRed.mLineCurve.clear();
                    ArrayList<PointF> temp = cloneList(mAdjustView.getPointListRed());
                    for (PointF p : temp) {
                        mMainActivity.mLineRed.mLineCurve.add(p);
                    }

                    mMainActivity.mLineRed.isSaveCurve = true;
                } else {
                    mMainActivity.mLineRed.mLine.clear();
                    ArrayList<PointF> temp = cloneList(mAdjustView.getPointListRed());
                    for (PointF p : temp) {
                        mMainActivity.mLineRed.mLine.add(p);
                    }
                    mMainActivity.mLineRed.isSave = true;
                }

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Points not chosen as corners count as curve points, but only when the
                        // outline has more than four points.
                        ArrayList<PointF> listRed = mAdjustView.getPointListRed();
                        ArrayList<PointF> listMain = findPoint(listRed);
                        ArrayList<PointF> listCurve = new ArrayList<PointF>();
                        if (listRed.size() > 4) {
                            for (PointF p : listRed) {
                                if (!listMain.contains(p)) listCurve.add(p);
                            }
                        }
                        if (listCurve.size() > 0) {
                            caculatorPointAdjust(listMain, listCurve, false);
                        } else {
                            caculatorPointAdjust(listMain, listCurve, true);
                        }
                        // ADJUST_IMAGE is sent whether or not the crop succeeded; the handler
                        // decides using isCanAdjustImage.
                        handler.sendEmptyMessage(ADJUST_IMAGE);
                    }
                });
                thread.start();
                break;
            }
        }
    }

    /**
     * Builds new PointF objects, so the stored list shares no point objects with the view's list.
     */
    private ArrayList<PointF> cloneList(ArrayList<PointF> list) {
        ArrayList<PointF> clone = new ArrayList<PointF>(list.size());
        for (PointF item : list) clone.add(new PointF(item.x, item.y));
        return clone;
    }

    @Override
    protected void onDestroy() {
        // The view's bitmap and the decoded source are released. The flags set below make any
        // ADJUST_IMAGE message still in flight skip its UI work.
        mAdjustView.DestroyBitmap();
        mAdjustView.destroyDrawingCache();
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }

        isAppRunning = false;
        if (pdProgress != null) {
            pdProgress.cancel();
            pdProgress = null;
        }
        isOnDetroy = true;
        super.onDestroy();
    }

    /**
     * Flattens the points into an x,y float array, lets Matrix.mapPoints transform it in place,
     * then rebuilds a new PointF array of the same length.
     */
    private PointF[] ApplyMatrixToPoints(PointF[] points, Matrix matrix) {
        float[] mfloat = new float[points.length * 2];
        PointF[] mResult;
        mResult = new PointF[points.length];
        int k = 0;
        for (int i = 0; i < points.length; i++) {
            mfloat[k++] = points[i].x;
            mfloat[k++] = points[i].y;
        }
        matrix.mapPoints(mfloat);
        k = 0;
        for (int i = 0; i < points.length; i++) {
            mResult[i] = new PointF();
            mResult[i].x = mfloat[k++];
            mResult[i].y = mfloat[k++];
        }
        return mResult;
    }

}

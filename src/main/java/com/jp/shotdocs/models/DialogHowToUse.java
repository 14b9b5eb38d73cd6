/*
 * Modal how-to-use dialog that shows four slide images in a HorizontalPager with four page dots.
 * onCreate inflates the layout, runs init and fades the slide container in. init picks English or
 * default slides from language, opens on screen 1 with dot 1 lit, and wires the close button and
 * the screen-switch listener. Switching screens clears every dot and lights the one for screens 1
 * to 4. Closing fades the container out and dismisses at animation end, and every dismiss clears
 * HomeListAct.isShowInfo.
 */
package com.jp.shotdocs.models;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jp.shotdocs.HomeListAct;
import com.jp.shotdocs.R;
import com.jp.shotdocs.views.HorizontalPager;

public class DialogHowToUse extends Dialog {

	private RelativeLayout rlSlide;
	private HorizontalPager slide;

	private ImageView im_close;
	private ImageView imPage1, imPage2, imPage3, imPage4;
	private String language = "";

	/**
	 * Dismissal waits for onAnimationEnd, so the fade-out is seen before the window closes.
	 */
	private View.OnClickListener closeLisener = new View.OnClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			Animation animationFadeout = AnimationUtils.loadAnimation(context,
					R.anim.fade_out);
			animationFadeout.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					dismiss();
				}
			});
			rlSlide.startAnimation(animationFadeout);

		}
	};

	private Context context;

	public DialogHowToUse(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	/**
	 * Must be set before the dialog is first shown, because initSlide reads it once inside
	 * onCreate. "en" picks the _en images and anything else the default ones; null would make
	 * initSlide throw.
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_how_to_use);
		init();
		// dialog start fade in
		Animation animationFadeIn = AnimationUtils.loadAnimation(context,
				R.anim.fade_in);
		animationFadeIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		rlSlide.startAnimation(animationFadeIn);
	}

	@Override
	public void hide() {
		// Because this goes through dismiss, hiding also clears HomeListAct.isShowInfo.
		dismiss();
		super.hide();
	}

	@SuppressLint("NewApi")
	private void init() {
		// Runs after setContentView, so the slide ImageViews can already be found.
		initSlide();
		slide = (HorizontalPager) findViewById(R.id.horizontalpager);
		// Screens are numbered from 1 here, the same numbering the switch listener's cases use.
		slide.setCurrentScreen(1, false);
		rlSlide = (RelativeLayout) findViewById(R.id.rlsliding);
		im_close = (ImageView) findViewById(R.id.imclose);
		RelativeLayout rlMain = (RelativeLayout) findViewById(R.id.rlmain);
		// Drawable alpha runs from 0 to 255, so 190 leaves the backdrop partly transparent.
		rlMain.getBackground().setAlpha(190);
		imPage1 = (ImageView) findViewById(R.id.im_page1);
		imPage2 = (ImageView) findViewById(R.id.im_page2);
		imPage3 = (ImageView) findViewById(R.id.im_page3);
		imPage4 = (ImageView) findViewById(R.id.im_page4);
		// All dots go off, then dot 1 goes on, matching the opening screen.
		defatuPaging();
		imPage1.setBackgroundResource(R.drawable.paging_on);
		initEvent();

	}

	private void initEvent() {
		im_close.setOnClickListener(closeLisener);
		slide.setOnScreenSwitchListener(onScreenSwitchListener);
	}

	private void initSlide() {
		if (language.equals("en")) {
			((ImageView) findViewById(R.id.slide1))
					.setImageResource(R.drawable.slide1_en);
			((ImageView) findViewById(R.id.slide2))
					.setImageResource(R.drawable.slide2_en);
			((ImageView) findViewById(R.id.slide3))
					.setImageResource(R.drawable.slide3_en);
			((ImageView) findViewById(R.id.slide4))
					.setImageResource(R.drawable.slide4_en);
		} else {
			((ImageView) findViewById(R.id.slide1))
					.setImageResource(R.drawable.slide1);
			((ImageView) findViewById(R.id.slide2))
					.setImageResource(R.drawable.slide2);
			((ImageView) findViewById(R.id.slide3))
					.setImageResource(R.drawable.slide3);
			((ImageView) findViewById(R.id.slide4))
					.setImageResource(R.drawable.slide4);
		}
	}

	/**
	 * Turns all four dots off; each caller then lights exactly one.
	 */
	private void defatuPaging() {
		imPage1.setBackgroundResource(R.drawable.paging_off);
		imPage2.setBackgroundResource(R.drawable.paging_off);
		imPage3.setBackgroundResource(R.drawable.paging_off);
		imPage4.setBackgroundResource(R.drawable.paging_off);
	}

	private final HorizontalPager.OnScreenSwitchListener onScreenSwitchListener = new HorizontalPager.OnScreenSwitchListener() {

		@Override
		public void onScreenSwitched(int screen) {
			// Any screen outside 1 to 4 leaves the dots as they are.
			switch (screen) {
			case 1:
				defatuPaging();
				imPage1.setBackgroundResource(R.drawable.paging_on);
				break;
			case 2:
				defatuPaging();
				imPage2.setBackgroundResource(R.drawable.paging_on);
				break;
			case 3:
				defatuPaging();
				imPage3.setBackgroundResource(R.drawable.paging_on);
				break;
			case 4:
				defatuPaging();
				imPage4.setBackgroundResource(R.drawable.paging_on);
				break;

			default:
				break;
			}

		}
	};

	@Override
	public void dismiss() {
		// Set here so each close path, including hide and the fade-out, resets the flag before the
		// window goes.
		HomeListAct.isShowInfo = false;
		super.dismiss();
	}
}

/*
 * Shows a strip of seven brush images whose order comes from penId, a rotation of the pen numbers
 * 1 to 7. The constructor inflates the layout and fades every slot except brush03 to half alpha,
 * so the middle slot stands out. It then loads each slot's image through setBrushImage and sizes
 * the slots with setBrushImageScale. brushId only rewrites penId; the images change only when
 * setBrushImage is called again.
 */
package com.briribex.android.animationdesk.drawview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.DrawBrush;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.ScreenSize;

public class BrushSelectView extends RelativeLayout {

	private View desktiopSelectBrush;
	private ImageView brush01;
	private ImageView brush02;
	private ImageView brush03;
	private ImageView brush04;
	private ImageView brush05;
	private ImageView brush06;
	private ImageView paint_bucket;

	/**
	 * Pen number shown in each slot, in slot order brush01 to brush06 and then paint_bucket.
	 * Values are 1-based and become Brushs indexes by subtracting one.
	 */
	private int[] penId = { 1, 2, 3, 4, 5, 6, 7 };

	public BrushSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		desktiopSelectBrush = inflater.inflate(
				R.layout.desktop_brushselect_layout, null, true);
		addView(desktiopSelectBrush);

		brush01 = (ImageView) desktiopSelectBrush.findViewById(R.id.brush01);
		// Half alpha (128 of 255) marks the side slots. brush03 stays opaque because brushId
		// always puts the current pen in that slot.
		brush01.setAlpha(128);
		brush02 = (ImageView) desktiopSelectBrush.findViewById(R.id.brush02);
		brush02.setAlpha(128);
		brush03 = (ImageView) desktiopSelectBrush.findViewById(R.id.brush03);
		brush04 = (ImageView) desktiopSelectBrush.findViewById(R.id.brush04);
		brush04.setAlpha(128);
		brush05 = (ImageView) desktiopSelectBrush.findViewById(R.id.brush05);
		brush05.setAlpha(128);
		brush06 = (ImageView) desktiopSelectBrush.findViewById(R.id.brush06);
		brush06.setAlpha(128);
		paint_bucket = (ImageView) desktiopSelectBrush.findViewById(R.id.paint_bucket);
		paint_bucket.setAlpha(128);

		// An oversized bitmap is logged and construction goes on. The exception leaves the loop,
		// so slots after the failing one keep the image the layout gave them.
		try {
			setBrushImage();
		} catch (FileUtils.BitmapTooBigForMemoryException e) {
			e.logException();
		}
		setBrushImageScale(ScreenSize.shareScreenSize().scale);
	}

	/**
	 * Sizes each slot through the shared ScreenSize, using a width that differs per slot and a
	 * common height of 165 in unscaled units. Every slot after brush01 also gets a -60 top margin.
	 * The four numbers after the size are the left, top, right and bottom margins.
	 */
	public void setBrushImageScale(float scale) {
		RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) brush01
				.getLayoutParams();
		ScreenSize.shareScreenSize().matchSize(params1, 220, 165);
		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) brush02
				.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(params2, 280, 165, 0,
				-60, 0, 0);
		RelativeLayout.LayoutParams params31 = (RelativeLayout.LayoutParams) brush03
				.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(params31, 360, 165, 0,
				-60, 0, 0);
		RelativeLayout.LayoutParams params41 = (RelativeLayout.LayoutParams) brush04
				.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(params41, 300, 165, 0,
				-60, 0, 0);
		RelativeLayout.LayoutParams params51 = (RelativeLayout.LayoutParams) brush05
				.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(params51, 260, 165, 0,
				-60, 0, 0);
		RelativeLayout.LayoutParams params61 = (RelativeLayout.LayoutParams) brush06
				.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(params61, 170, 165, 0,
				-60, 0, 0);
		RelativeLayout.LayoutParams params71 = (RelativeLayout.LayoutParams) paint_bucket
				.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(params71, 120, 165, 0,
				-60, 0, 0);
	}

	/**
	 * Walks penId slot by slot, looks up the brush for that pen number and decodes its pen
	 * resource at the slot view's current width and height. If a pen number has no matching brush,
	 * that slot's image is left unchanged.
	 */
	public void setBrushImage() throws FileUtils.BitmapTooBigForMemoryException {
		for (int place = 0; place < penId.length; place++) {
			int penTypeInPlace = penId[place];
			DrawBrush.Brushs mBrushs = DrawBrush.Brushs.getBurshByIndex(penTypeInPlace - 1);
			if (mBrushs != null) {
				switch (place) {
				case 0:
					Bitmap bitmap = FileUtils.getBitmapFromResource(mBrushs.getBrushPenId(),
							brush01.getWidth(),
							brush01.getHeight());
					brush01.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
					break;
				case 1:
					Bitmap bitmap2 = FileUtils.getBitmapFromResource(mBrushs.getBrushPenId(),
							brush02.getWidth(),
							brush02.getHeight());
					brush02.setImageDrawable(new BitmapDrawable(getResources(), bitmap2));
					break;
				case 2:
					Bitmap bitmap3 = FileUtils.getBitmapFromResource(mBrushs.getBrushPenId(),
							brush03.getWidth(),
							brush03.getHeight());
					brush03.setImageDrawable(new BitmapDrawable(getResources(), bitmap3));
					break;
				case 3:
					Bitmap bitmap4 = FileUtils.getBitmapFromResource(mBrushs.getBrushPenId(),
							brush04.getWidth(),
							brush04.getHeight());
					brush04.setImageDrawable(new BitmapDrawable(getResources(), bitmap4));
					break;
				case 4:
					Bitmap bitmap5 = FileUtils.getBitmapFromResource(mBrushs.getBrushPenId(),
							brush05.getWidth(),
							brush05.getHeight());
					brush05.setImageDrawable(new BitmapDrawable(getResources(), bitmap5));
					break;
				case 5:
					Bitmap bitmap6 = FileUtils.getBitmapFromResource(mBrushs.getBrushPenId(),
							brush06.getWidth(),
							brush06.getHeight());
					brush06.setImageDrawable(new BitmapDrawable(getResources(), bitmap6));
					break;
				case 6:

					Bitmap bitmap7 = FileUtils.getBitmapFromResource(mBrushs.getBrushPenId(),
							paint_bucket.getWidth(),
							paint_bucket.getHeight());
					paint_bucket.setImageDrawable(new BitmapDrawable(getResources(), bitmap7));
				}
			}
		}
	}

	// Rotates the pen order so that currentPen lands in the third slot (brush03)
	public void brushId(int currentPen) {
		// Worked example: currentPen 3 gives s = 0 and penId {1,2,3,4,5,6,7}. currentPen 1 gives s
		// = -2, so the first slot is (5 % 7) + 1 = 6 and penId becomes {6,7,1,2,3,4,5}. Adding 7
		// keeps the modulus non-negative for pens 1 to 7, because Java's % keeps the sign of a
		// negative left side.
		int s = currentPen - 3;
		for (int i = 0; i < penId.length; i++) {
			penId[i] = (s + 7) % 7 + 1;
			s++;
		}

	}

}

/*
 * Shows seven paint cans, each tinted with the matching entry of DrawBrush's brushColors and
 * placed at fixed unscaled offsets from x and y. A ring view marks the can that holds the current
 * color. The constructor inflates the layout, collects the can views, positions them, tints them
 * and attaches one click listener per can, in that order, because each step reads the views that
 * initView found. A single tap moves the ring and sets the static currentColor, index and color,
 * which every instance shares. A second tap on the same can within 300 ms also reports to a
 * ShowColorPaletteCallBack.
 */
package com.briribex.android.animationdesk.drawview;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.DrawBrush;
import com.briribex.android.animationdesk.model.ScreenSize;

public class ColorSelectView extends RelativeLayout {

	private static final int selectorOffset = 25;// 顔色塊置中偏移值
	private View desktopColorSelectLayout;
	private ImageView paintCans;
	private ImageView colorSelected;
	private ImageView paintCansMatte01;
	private ImageView paintCansMatte02;
	private ImageView paintCansMatte03;
	private ImageView paintCansMatte04;
	private ImageView paintCansMatte05;
	private ImageView paintCansMatte06;
	private ImageView paintCansMatte07;

	/**
	 * Right margins (x) and top margins (y) of the cans in unscaled units, indexed in step with
	 * brushColors and paintCansMarttesId. y is built from yBase, which must stay declared above it
	 * so that yBase is set first.
	 */
	private final int[] x = { 178, 89, 21, 43, 137, 200, 108 };
	private int yBase = 60;

	private final int[] y = { yBase + 29, yBase, yBase + 65, yBase + 150,
			yBase + 192, yBase + 122, yBase + 97 };

	/**
	 * Entries start null because the named fields are still unassigned at this point. initView
	 * fills each entry with the view found for the id at the same index of paintCansMarttesId.
	 */
	private ImageView[] paintCansMarttes = { paintCansMatte01, paintCansMatte02, paintCansMatte03, paintCansMatte04,
			paintCansMatte05, paintCansMatte06, paintCansMatte07 };

	private int[] paintCansMarttesId = { R.id.paint_cans_matte01,
			R.id.paint_cans_matte02, R.id.paint_cans_matte03, R.id.paint_cans_matte04,
			R.id.paint_cans_matte05, R.id.paint_cans_matte06, R.id.paint_cans_matte07 };

	/**
	 * Double-tap state: the time and view id of the first tap, plus the tap count. A zero time or
	 * id means there is no pending first tap.
	 */
	private long firstClickPaintCans;
	private long lastClickPaintCans;
	private int clickPaintCansCount;
	private int firstPaintCansId;

	/**
	 * These fields are static, so the selected color and the last tapped can index outlive any one
	 * instance. matchScreenColorLayout places the ring by comparing each brushColors entry with
	 * currentColor.
	 */
	public static int currentColor = DrawBrush.getInstance().brushColors[0];

	public static int index, color;
	private RelativeLayout.LayoutParams paramsColorSelected;

	private ShowColorPaletteCallBack showPaletteCallBack;

	public void setShowPaletteCallBack(ShowColorPaletteCallBack showPaletteCallBack) {
		this.showPaletteCallBack = showPaletteCallBack;
	}

	public ColorSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		desktopColorSelectLayout = LayoutInflater.from(context).inflate(
				R.layout.desktop_colorselect_layout, null, true);
		// The content is sized 356 by 417 unscaled units, the same size given to the paint_cans
		// background view.
		addView(desktopColorSelectLayout, (int) (356 * ScreenSize.shareScreenSize().scale),
				(int) (417 * ScreenSize.shareScreenSize().scale));
		initView();
		matchScreenColorLayout();
		setImageViewColor();
		paintCansMatteonClick();
	}

	private void initView() {
		paintCans = (ImageView) desktopColorSelectLayout
				.findViewById(R.id.paint_cans);
		colorSelected = (ImageView) desktopColorSelectLayout
				.findViewById(R.id.color_selected);
		for (int i = 0; i < paintCansMarttes.length; i++) {
			paintCansMarttes[i] = (ImageView) desktopColorSelectLayout
					.findViewById(paintCansMarttesId[i]);
		}
	}

	private void matchScreenColorLayout() {
		RelativeLayout.LayoutParams paramsPaintCansMatte01 = (RelativeLayout.LayoutParams) paintCansMarttes[0]
				.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(
				paramsPaintCansMatte01, 123, 107, 0, y[0], x[0], 0);
		RelativeLayout.LayoutParams paramsPaintCansMatte02 = (RelativeLayout.LayoutParams) paintCansMarttes[1]
				.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(
				paramsPaintCansMatte02, 123, 107, 0, y[1], x[1], 0);
		RelativeLayout.LayoutParams paramsPaintCansMatte03 = (RelativeLayout.LayoutParams) paintCansMarttes[2]
				.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(
				paramsPaintCansMatte03, 123, 107, 0, y[2], x[2], 0);
		RelativeLayout.LayoutParams paramsPaintCansMatte04 = (RelativeLayout.LayoutParams) paintCansMarttes[3]
				.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(
				paramsPaintCansMatte04, 123, 107, 0, y[3], x[3], 0);
		RelativeLayout.LayoutParams paramsPaintCansMatte05 = (RelativeLayout.LayoutParams) paintCansMarttes[4]
				.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(
				paramsPaintCansMatte05, 123, 107, 0, y[4], x[4], 0);
		RelativeLayout.LayoutParams paramsPaintCansMatte06 = (RelativeLayout.LayoutParams) paintCansMarttes[5]
				.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(
				paramsPaintCansMatte06, 123, 107, 0, y[5], x[5], 0);
		RelativeLayout.LayoutParams paramsPaintCansMatte07 = (RelativeLayout.LayoutParams) paintCansMarttes[6]
				.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(
				paramsPaintCansMatte07, 123, 107, 0, y[6], x[6], 0);
		RelativeLayout.LayoutParams paramsPaintCans = (RelativeLayout.LayoutParams) paintCans
				.getLayoutParams();
		ScreenSize.shareScreenSize().matchSize(paramsPaintCans, 356, 417);

		paramsColorSelected = (RelativeLayout.LayoutParams) colorSelected
				.getLayoutParams();

		// Every color equal to currentColor moves the ring, so with duplicate colors the last
		// match wins. With no match, the ring keeps the visibility set in the layout. A match
		// above index 6 would fall outside x and y.
		for (int i = 0; i < DrawBrush.getInstance().brushColors.length; i++) {
			if (DrawBrush.getInstance().brushColors[i] == currentColor) {
				ScreenSize.shareScreenSize().matchSizeWithMargin(
						paramsColorSelected, 84,
						84, 0, y[i] + selectorOffset, x[i], 0);
				colorSelected.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setImageViewColor() {
		for (int i = 0; i < paintCansMarttes.length; i++) {
			// SRC_ATOP paints the color only where the can image is opaque, so the can's
			// transparent areas stay transparent.
			paintCansMarttes[i].setColorFilter(new PorterDuffColorFilter(DrawBrush.getInstance().brushColors[i],
					PorterDuff.Mode.SRC_ATOP));
		}
	}

	private void paintCansMatteonClick() {
		for (int i = 0; i < paintCansMarttes.length; i++) {
			paintCansMarttes[i].setOnClickListener(new paintCansMatteonClickListener());
		}
	}

	/**
	 * There is no bounds check, so index must be 0 to 6.
	 */
	public ImageView getPaintCansMartte(int index) {
		return paintCansMarttes[index];
	}

	/**
	 * Uses the static index of the last single tap, which is 0 until any can is tapped.
	 */
	public ImageView getCurrentPaintCansMartte() {
		return getPaintCansMartte(index);
	}

	class paintCansMatteonClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// A first tap older than 300 ms is dropped, so this tap starts a new sequence. For
			// example, taps at 0 and 400 ms count as two single taps.
			if (firstClickPaintCans != 0 && firstPaintCansId != 0) {
				if ((System.currentTimeMillis() - firstClickPaintCans) > 300) {
					clickPaintCansCount = 0;
					firstPaintCansId = 0;
				}

			}
			clickPaintCansCount++;
			if (clickPaintCansCount == 1) {
				firstClickPaintCans = System.currentTimeMillis();
				Log.d("-------firstClick", "" + firstClickPaintCans);

				firstPaintCansId = v.getId();
				// relies on the paint can view ids being consecutive
				index = firstPaintCansId - R.id.paint_cans_matte01;
				Log.d("------------------", "" + index);

				// The margins are scaled by hand here, the same way matchSizeWithMargin did: top
				// is y plus the offset, right is x. For the second can (index 1) at scale 1, that
				// is top 60 + 25 = 85 and right 89.
				paramsColorSelected.setMargins(0,
						(int) ((y[index] + selectorOffset) * ScreenSize.shareScreenSize().scale),
						(int) (x[index] * ScreenSize.shareScreenSize().scale), 0);
				colorSelected.setLayoutParams(paramsColorSelected);

				colorSelected.setVisibility(View.VISIBLE);
				// Both color and currentColor take the tapped can's color. The filter is reapplied
				// from brushColors, so a changed entry shows on the can.
				currentColor = DrawBrush.getInstance().brushColors[index];

				color = DrawBrush.getInstance().brushColors[index];
				getPaintCansMartte(index).setColorFilter(
						new PorterDuffColorFilter(DrawBrush.getInstance().brushColors[index],
								PorterDuff.Mode.SRC_ATOP));

			} else if (clickPaintCansCount == 2) {
				lastClickPaintCans = System.currentTimeMillis();

				// Only a second tap on the same can within 300 ms, such as taps at 0 and 200 ms,
				// opens the palette. A quick tap on a different can is neither a double tap nor a
				// new selection, because clear() ends the sequence either way.
				if (lastClickPaintCans - firstClickPaintCans < 300
						&& v.getId() == firstPaintCansId) {
					int i = v.getId() - R.id.paint_cans_matte01;

					// colorOriginal receives the can's current color before showColorPalette
					// receives the view id.
					if (showPaletteCallBack != null) {
						showPaletteCallBack.colorOriginal(DrawBrush.getInstance().brushColors[i]);
						showPaletteCallBack.showColorPalette(v.getId());
					}
				}

				clear();
			}
		}

		/**
		 * Zeroes all four fields, so the next tap counts as a first tap.
		 */
		private void clear() {
			clickPaintCansCount = 0;
			firstClickPaintCans = 0;
			lastClickPaintCans = 0;
			firstPaintCansId = 0;
		}
	}

	/**
	 * A class with empty methods rather than an interface, so a caller overrides only the methods
	 * it needs.
	 */
	public static class ShowColorPaletteCallBack {
		public void showColorPalette(int viewId) {

		}

		public void colorOriginal(int color) {

		}
	}
}

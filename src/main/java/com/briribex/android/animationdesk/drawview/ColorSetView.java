/*
 * Lets the user pick a colour for the paint can at ColorSelectView.index by dragging on a bitmap
 * colour ring, and darken that colour with a vertical gradient slider. Each result is written
 * straight into DrawBrush's brushColors and the swatch filter. A ring drag reads a pixel from the
 * ring bitmap, darkens it by the slider ratio and moves the selector. A slider drag recomputes the
 * ratio, fades in a matte over the ring and darkens the last undarkened colour. Per-can arrays of
 * size COLOR_CAN_NUM keep each can's margins, colours and ratio, and saveColorSetSelectors and
 * initColorSetSelectors both use ColorSelectView.index as it is at call time, so save must run
 * while it still names the can being left and init after it names the next.
 */
package com.briribex.android.animationdesk.drawview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.DrawBrush;
import com.briribex.android.animationdesk.model.ScreenSize;

/**
 * 配色界面
 */

public class ColorSetView extends RelativeLayout {

	// 配色的彩虹色环
	private ImageView desktopColorRgb;
	// 配色色环上的透明渐变胶片
	private ImageView desktiopColorRgbMatte;
	// 配色界面的根布局
	private View desktopColorSetViewLayout;

	// 配色背景view
	private ImageView desktopColorPalette;
	// 选择配色后的色表
	public ImageView desktopColorChanged;

	// 底部原来的色表
	private ImageView desktopColorOriginal;
	// 还原Button
	private ImageView desktopRevert;
	/**
	 * Pixel source for ring picks, taken from the ring view's drawable; touch coordinates are
	 * scaled to its size before getPixel.
	 */
	private Bitmap rgbBitmap;
	// 选择色环色条view
	public ImageView desktopColorSelection;
	/**
	 * Strip that receives slider touches; the thumb below is moved by setting its topMargin to the
	 * touch y.
	 */
	private ImageView desktopGradient;
	private ImageView desktopGradientSlider;
	/**
	 * Null until setColorChangeBack is called, and setColor and the slider handler call it without
	 * a check, so it must be set before any drag.
	 */
	private ColorChangeCallBack colorChangeBack;

	// 颜料罐的数量
	private static final int COLOR_CAN_NUM = 7;
	/**
	 * Undarkened ARGB colour of the current pick, split into the four fields below; loaded per can
	 * by initLocalColors and replaced by each accepted ring pick.
	 */
	private int color;

	private int red;
	private int green;
	private int blue;
	private int sAlpha;

	// 渐变条对应的变暗比例，0-1
	private float touchAlpha1 = 0;

	/**
	 * False until the first ring pick; decides which colour source the slider handler darkens.
	 */
	private boolean ringColorPicked = false;

	// store color selector
	private int[] desktopColorFilterParams = new int[COLOR_CAN_NUM];

	// store color ring slider alpha
	private float[] desktiopColorRgbAlphaParams = new float[COLOR_CAN_NUM];

	// store the color before the slider darkens it
	private int[] desktopColorBaseParams = new int[COLOR_CAN_NUM];

	// store color selector margins
	private MarginParamStore[] desktopColorSelParams = new MarginParamStore[COLOR_CAN_NUM];

	// store color slider margins
	private MarginParamStore[] desktopGradientSliderParams = new MarginParamStore[COLOR_CAN_NUM];

	/**
	 *  color ring view
	 * 
	 * @param context
	 */
	public ColorSetView(Context context) {
		super(context);
		desktopColorSetViewLayout = LayoutInflater.from(context).inflate(
				R.layout.desktop_colorset_layout, null, true);

		// Added at the design size 647x603 times the screen scale, e.g. 970x904 at scale 1.5 after
		// truncation.
		addView(desktopColorSetViewLayout, (int) (647 * ScreenSize
				.shareScreenSize().scale), (int) (603 * ScreenSize
				.shareScreenSize().scale));
		// initView must run first, because the sizing step reads the layout params of the views it
		// finds.
		initView();
		matchScreenColorSetViewLayout();
	}

	private void initView() {
		desktopColorChanged = (ImageView) desktopColorSetViewLayout
				.findViewById(R.id.desktop_color_changed);
		desktopColorOriginal = (ImageView) desktopColorSetViewLayout
				.findViewById(R.id.desktop_color_original);
		desktopColorPalette = (ImageView) desktopColorSetViewLayout
				.findViewById(R.id.desktop_color_palette);
		desktopColorRgb = (ImageView) desktopColorSetViewLayout
				.findViewById(R.id.desktop_color_rgb);
		desktopRevert = (ImageView) desktopColorSetViewLayout
				.findViewById(R.id.desktop_revert);
		desktopColorSelection = (ImageView) desktopColorSetViewLayout
				.findViewById(R.id.desktop_color_selection);
		desktopGradient = (ImageView) desktopColorSetViewLayout
				.findViewById(R.id.desktop_gradient);
		desktopGradientSlider = (ImageView) desktopColorSetViewLayout
				.findViewById(R.id.desktop_gradient_slider);
		desktiopColorRgbMatte = (ImageView) desktopColorSetViewLayout
				.findViewById(R.id.desktop_color_rgb_matte);
		// The matte starts fully transparent, matching a slider ratio of 0.
		desktiopColorRgbMatte.setAlpha(0);

		desktopColorRgb
				.setOnTouchListener(new DesktopColorSetRgbOnTouchListener());
		// The cast requires the ring's drawable to be a BitmapDrawable, else a ClassCastException
		// is thrown here.
		rgbBitmap = ((BitmapDrawable) desktopColorRgb.getDrawable()).getBitmap();

		desktopGradient
				.setOnTouchListener(new DesktopGradientSliderOntouchListener());
		desktopRevert.setOnClickListener(new DesktopReverOnClickListener());
		// The palette listener consumes every touch, so touches on the background never reach
		// views beneath it.
		desktopColorPalette
				.setOnTouchListener(new DesktoppColorPaletteOntouchListener());
	}

	private void matchScreenColorSetViewLayout() {

		RelativeLayout.LayoutParams paramsColorPalette = (RelativeLayout.LayoutParams) desktopColorPalette
				.getLayoutParams();
		ScreenSize.shareScreenSize().matchSize(paramsColorPalette, 647, 603);

		RelativeLayout.LayoutParams paramsColorRgb = (RelativeLayout.LayoutParams) desktopColorRgb
				.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(paramsColorRgb, 516,
				517, 86, 40, 0, 0);

		RelativeLayout.LayoutParams paramsColorOpacityRgb = (RelativeLayout.LayoutParams) desktiopColorRgbMatte
				.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(paramsColorOpacityRgb,
				516, 517, 86, 40, 0, 0);

		RelativeLayout.LayoutParams paramsRevert = (RelativeLayout.LayoutParams) desktopRevert
				.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(paramsRevert, 70, 70,
				80, 0, 0, 50);

		RelativeLayout.LayoutParams paramsColorSelection = (RelativeLayout.LayoutParams) desktopColorSelection
				.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(paramsColorSelection,
				70, 70, 303, 256, 0, 0);

		RelativeLayout.LayoutParams paramsColorChanged = (RelativeLayout.LayoutParams) desktopColorChanged
				.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(paramsColorChanged,
				35, 68, 83, 48, 0, 0);

		RelativeLayout.LayoutParams paramsColorOriginal = (RelativeLayout.LayoutParams) desktopColorOriginal
				.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(paramsColorOriginal,
				35, 68, 116, 48, 0, 0);
		// 注意不是设LayoutParams而是设ColorFilter
		desktopColorOriginal
				.setColorFilter(new PorterDuffColorFilter(DrawBrush
						.getInstance().brushColors[ColorSelectView.index],
						PorterDuff.Mode.SRC_ATOP));

		RelativeLayout.LayoutParams paramsGradient = (RelativeLayout.LayoutParams) desktopGradient
				.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(paramsGradient, 35,
				529, 33, 33, 0, 0);

		RelativeLayout.LayoutParams paramsGradientSlider = (RelativeLayout.LayoutParams) desktopGradientSlider
				.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(paramsGradientSlider,
				82, 60, 10, 15, 0, 0);

		// Every can starts with the same default selector and slider positions and a ratio of 0,
		// and both of its stored colours are set to its current brushColors entry, so brushColors
		// must hold at least COLOR_CAN_NUM entries.
		for (int i = 0; i < COLOR_CAN_NUM; i++) {

			desktopColorSelParams[i] = new MarginParamStore();
			desktopColorSelParams[i].left = paramsColorSelection.leftMargin;
			desktopColorSelParams[i].top = paramsColorSelection.topMargin;

			desktopGradientSliderParams[i] = new MarginParamStore();
			desktopGradientSliderParams[i].left = paramsGradientSlider.leftMargin;
			desktopGradientSliderParams[i].top = paramsGradientSlider.topMargin;

			desktopColorFilterParams[i] = DrawBrush.getInstance().brushColors[i];
			desktopColorBaseParams[i] = DrawBrush.getInstance().brushColors[i];

			desktiopColorRgbAlphaParams[i] = 0;

		}
	}

	/**
	 *  一边返回一边还原色环slider
	 */
	public void initColorSetSelectors() {
		// Runs first so that later slider drags darken this can's saved undarkened colour, not the
		// previous can's.
		initLocalColors();
		initColorSeletorLocation(desktopColorSelection,
				desktopColorSelParams);
		initColorSeletorLocation(desktopGradientSlider,
				desktopGradientSliderParams);
		desktopColorOriginal
				.setColorFilter(getPorterDuffColorFilter(desktopColorFilterParams[ColorSelectView.index]));
		// A saved ratio of 0.5 restores the matte to alpha 127.
		desktiopColorRgbMatte
				.setAlpha((int) (255 * desktiopColorRgbAlphaParams[ColorSelectView.index]));
	}

	/**
	 *  一边返回一边保存色环slider
	 */
	public void saveColorSetSelectors() {
		saveColorSeletorLocation(desktopColorSelection,
				desktopColorSelParams);
		saveColorSeletorLocation(desktopGradientSlider,
				desktopGradientSliderParams);
		// The stored brush colour is the darkened one; the next line rebuilds the undarkened
		// colour from the split fields so the slider can darken it again later.
		desktopColorFilterParams[ColorSelectView.index] = DrawBrush.getInstance().brushColors[ColorSelectView.index];
		desktiopColorRgbAlphaParams[ColorSelectView.index] = touchAlpha1;
		desktopColorBaseParams[ColorSelectView.index] = Color.argb(sAlpha, red, green, blue);
	}

	/**
	 *  返回colorFilter;
	 *
	 * @param color
	 * @return
	 */
	private PorterDuffColorFilter getPorterDuffColorFilter(int color) {
		return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}

	private void initLocalColors() {
		// the can's color before the slider darkened it, which the slider darkens again
		color = desktopColorBaseParams[ColorSelectView.index];
		red = Color.red(color);
		green = Color.green(color);
		blue = Color.blue(color);
		sAlpha = Color.alpha(color);
		touchAlpha1 = desktiopColorRgbAlphaParams[ColorSelectView.index];
	}

	
	private void initColorSeletorLocation(ImageView view,
			MarginParamStore[] params) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view
				.getLayoutParams();
		// Copies the stored margins into the view's params; setLayoutParams makes the move take
		// effect.
		layoutParams.leftMargin = params[ColorSelectView.index].left;
		layoutParams.topMargin = params[ColorSelectView.index].top;
		view.setLayoutParams(layoutParams);
	}

	private void saveColorSeletorLocation(ImageView view,MarginParamStore[] params) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view
				.getLayoutParams();
		// Only reads the params; the view is not moved.
		params[ColorSelectView.index].left = layoutParams.leftMargin;
		params[ColorSelectView.index].top = layoutParams.topMargin;
	}

	/**
	 *  设置选择的颜色，并移动色环上的取色点
	 * 
	 * @param x
	 * @param y
	 * @param color
	 */
	private void setColor(int x, int y, int color) {
		// The darkened colour becomes the active brush colour at once, not only on save.
		DrawBrush.getInstance().brushColors[ColorSelectView.index] = color;

		desktopColorOriginal.setColorFilter(new PorterDuffColorFilter(color,
				PorterDuff.Mode.SRC_ATOP));

		RelativeLayout.LayoutParams paramsColorSelection = (RelativeLayout.LayoutParams) desktopColorSelection
				.getLayoutParams();

		// x, y的偏移51,50
		paramsColorSelection.leftMargin = (int) (x + 51 * ScreenSize
				.shareScreenSize().scale);

		paramsColorSelection.topMargin = (int) (y + 50 * ScreenSize
				.shareScreenSize().scale - desktopColorSelection.getWidth() / 2);
		desktopColorSelection.setLayoutParams(paramsColorSelection);

		// Both callbacks receive the darkened colour, colorSelected first.
		getColorChangeBack().colorSelected(color);
		desktopColorOriginal.setColorFilter(new PorterDuffColorFilter(color,
				PorterDuff.Mode.SRC_ATOP));
		getColorChangeBack().setPaintCansAlpha(color);
		// From here on, the gradient slider darkens the picked ring color.
		ringColorPicked = true;
	}

	private void setGradientSliderLocation(int y) {
		RelativeLayout.LayoutParams paramsGradientSlider = (RelativeLayout.LayoutParams) desktopGradientSlider
				.getLayoutParams();

		paramsGradientSlider.leftMargin = (int) (10 * ScreenSize
				.shareScreenSize().scale);
		paramsGradientSlider.topMargin = y;
		desktopGradientSlider.setLayoutParams(paramsGradientSlider);

	}

	public ColorChangeCallBack getColorChangeBack() {
		return colorChangeBack;
	}

	public void setColorChangeBack(ColorChangeCallBack colorChangeBack) {
		this.colorChangeBack = colorChangeBack;
	}

	class DesktopReverOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {

			// 还原当前点的颜色点
			desktopColorOriginal
					.setColorFilter(new PorterDuffColorFilter(
							ColorSelectView.color, PorterDuff.Mode.SRC_ATOP));
			// initColorSetSelectors below then reapplies the swatch filter from
			// desktopColorFilterParams, so the swatch ends up showing the last saved colour, while
			// the brush and callback keep ColorSelectView.color.
			colorChangeBack.colorSelected(ColorSelectView.color);
			DrawBrush.getInstance().brushColors[ColorSelectView.index] = ColorSelectView.color;
			initColorSetSelectors();
		}

	}

	class DesktoppColorPaletteOntouchListener implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			return true;

		}

	}

	class DesktopGradientSliderOntouchListener implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Only ACTION_MOVE acts; down and up events are consumed without change, so a tap
			// without movement leaves the slider where it is.
			switch (event.getAction()) {

			case MotionEvent.ACTION_MOVE: {
				// alpha透明度由上到下，slider范围y=15-524
				int y_move = (int) event.getY();

				// Keeps the thumb between y=15 and y=524 in scaled units.
				if (y_move < 15 * ScreenSize.shareScreenSize().scale) {
					y_move = (int) (15 * ScreenSize.shareScreenSize().scale);

				} else if (y_move > 524 * ScreenSize.shareScreenSize().scale) {
					y_move = (int) (524 * ScreenSize.shareScreenSize().scale);
				}
				setGradientSliderLocation(y_move);
				// At scale 1, y=272 gives (272-15)/514=0.5, matte alpha 127, and red 200 becomes
				// 100; at the bottom clamp y=524 the ratio is 509/514≈0.99, so the darkest drag
				// keeps about 1% of each channel.
				touchAlpha1 = (y_move - 15 * ScreenSize.shareScreenSize().scale)
						/ (514 * ScreenSize.shareScreenSize().scale);
				if (touchAlpha1 < 0) {
					touchAlpha1 = 0;
				} else if (touchAlpha1 > 1) {
					touchAlpha1 = 1;
				}
				desktiopColorRgbMatte.setAlpha((int) (255 * touchAlpha1));

				// 根据原始颜色进行图片的rgb
				int red_slider;
				int green_slider;
				int blue_slider;
				// Before any ring pick, the slider darkens the can's undarkened color and takes
				// its alpha as well.
				if (ringColorPicked) {
					// After a ring pick, darkens the split fields of the last pick and keeps their
					// alpha.
					red_slider = (int) (red * (1 - touchAlpha1));
					green_slider = (int) (green * (1 - touchAlpha1));
					blue_slider = (int) (blue * (1 - touchAlpha1));

				} else {
					// Before any pick, darkens the colour field, which initLocalColors loaded from
					// the can's saved undarkened colour, and copies its alpha into sAlpha.
					int currentColor = color;
					int currentRed = Color.red(currentColor);
					int currentGreen = Color.green(currentColor);
					int currentBlue = Color.blue(currentColor);
					sAlpha = Color.alpha(currentColor);
					red_slider = (int) (currentRed * (1 - touchAlpha1));
					green_slider = (int) (currentGreen * (1 - touchAlpha1));
					blue_slider = (int) (currentBlue * (1 - touchAlpha1));
				}

				int colorSlider = Color.argb(sAlpha, red_slider, green_slider,
						blue_slider);
				desktopColorOriginal
						.setColorFilter(new PorterDuffColorFilter(colorSlider,
								PorterDuff.Mode.SRC_ATOP));
				getColorChangeBack().setPaintCansAlpha(colorSlider);
				// The brush colour is rewritten on every move event, not only on release.
				DrawBrush.getInstance().brushColors[ColorSelectView.index] = colorSlider;
			}
				break;
			}

			return true;
		}

	}

	class DesktopColorSetRgbOnTouchListener implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Picks happen only on ACTION_MOVE, so a tap with no movement picks nothing.
			switch (event.getAction()) {

			case MotionEvent.ACTION_MOVE: {
				int x_move = (int) event.getX();
				int y_move = (int) event.getY();
				
				// 选择点之间的额偏移
				int selectionOffset = desktopColorSelection.getWidth() / 4;
				// 色环的半径
				int ringRadius = desktopColorRgb.getWidth() / 2;
				int centerX = ringRadius;
				int centerY = ringRadius;
				double dis = Math.sqrt(Math.pow(x_move - centerX, 2)
						+ Math.pow(y_move - centerY, 2));

				// 钳制到空白的距离
				if (dis <= ringRadius - selectionOffset) {
					// 触摸坐标换算到色环图片上的坐标
					int x_moveInBitmap = rgbBitmap.getWidth() * x_move
							/ desktopColorRgb.getWidth();
					int y_moveInBitmap = rgbBitmap.getHeight() * y_move
							/ desktopColorRgb.getHeight();
					color = rgbBitmap.getPixel(x_moveInBitmap, y_moveInBitmap);
					red = Color.red(color);
					green = Color.green(color);
					blue = Color.blue(color);
					sAlpha = Color.alpha(color);
					// 按渐变条的比例变暗
					int red_move = (int) (red * (1 - touchAlpha1));
					int green_move = (int) (green * (1 - touchAlpha1));
					int blue_move = (int) (blue * (1 - touchAlpha1));

					int color_move = Color.argb(sAlpha, red_move, green_move,
							blue_move);

					setColor(x_move, y_move, color_move);
				}
			}
				break;
			}
			return true;
		}

	}

	/**
	 * Default receiver whose methods do nothing; a caller subclasses it and overrides the methods
	 * it needs.
	 */
	public static class ColorChangeCallBack {

		public void colorSelected(int color) {

		}

		public void setPaintCansAlpha(int color) {

		}

	}

	/**
	 * One saved leftMargin/topMargin pair per can, for each of the two movable views.
	 */
	private class MarginParamStore {

		public int left;
		public int top;
	}

}

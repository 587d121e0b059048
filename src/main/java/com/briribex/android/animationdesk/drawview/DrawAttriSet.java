/*
 * Builds the left tool strip: it inflates a layout 230 scaled units wide with a height tied to
 * half the activity height, sizes the eraser-opacity and brush images, sets their alpha from
 * DrawBrush and shows the current pen's bitmap. The constructor's order matters, since
 * touchSelectPen reads the brush image's layout params after the sizing step has set them. A
 * BitmapTooBigForMemoryException from it propagates out of the constructor.
 */
package com.briribex.android.animationdesk.drawview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.DrawBrush;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.ScreenSize;

/**
 * 左边工具条
 */
public class DrawAttriSet extends RelativeLayout {
	private View desktopDrawAttriSetLayout;
	public ImageView opacityEraserImageView;

	public ImageView brushImageView;

	public DrawAttriSet(Context context, AttributeSet attrs) throws FileUtils.BitmapTooBigForMemoryException {
		super(context, attrs);
		desktopDrawAttriSetLayout = LayoutInflater.from(context).inflate(
				R.layout.desktop_drawattriset_layout, null, true);
		// For example, activityheight 1200 at scale 1.5 gives 600-295.5, which is truncated to a
		// height of 304.
		addView(desktopDrawAttriSetLayout,
				(int) (230 * ScreenSize.shareScreenSize().scale),
				(int) (ScreenSize.shareScreenSize().activityheight / 2.0f - 197.0f
						* ScreenSize.shareScreenSize().scale));
		initView();
		mattchSrceenDrawAttriSetLayoutSize();
		touchSelectPen();
	}

	private void initView() {
		opacityEraserImageView = (ImageView) desktopDrawAttriSetLayout
				.findViewById(R.id.opacity_eraser);
		brushImageView = (ImageView) desktopDrawAttriSetLayout
				.findViewById(R.id.brush05);
		opacityEraserImageView.setAlpha(DrawBrush.getInstance().OpacityAlpha);
		brushImageView.setAlpha(DrawBrush.getInstance().BrushAlpha);

	}

	private void mattchSrceenDrawAttriSetLayoutSize() {
		RelativeLayout.LayoutParams paramsOpacity = (RelativeLayout.LayoutParams) opacityEraserImageView
				.getLayoutParams();
		// The top margin is divided by scale; with activityheight 1200 at scale 1.5 it is
		// (600-690)/1.5=-60, and it goes negative on short screens.
		ScreenSize.shareScreenSize().matchSizeWithMargin(paramsOpacity,
				142,
				159,
				0,
				(int) ((ScreenSize.shareScreenSize().activityheight / 2.0f - 460.0f
						* ScreenSize.shareScreenSize().scale) / ScreenSize
						.shareScreenSize().scale), 0, 0);

		RelativeLayout.LayoutParams paramsBrush = (RelativeLayout.LayoutParams) brushImageView
				.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(paramsBrush, 332, 148,
				0, -30, 0, 0);
	}

	/**
	 *  显示当前笔刷的图片
	 *
	 * @throws FileUtils.BitmapTooBigForMemoryException
	 */
	public void touchSelectPen() throws FileUtils.BitmapTooBigForMemoryException {
		DrawBrush.Brushs brush=DrawBrush.Brushs.getBurshByIndex(DrawBrush.getInstance().getPenType());
		// When the pen type matches no brush, the lookup gives null and the current image is kept.
		if (brush != null) {
			// Decoded at the image's layout width and height; this can throw
			// BitmapTooBigForMemoryException.
			Bitmap penBitmap = FileUtils.getBitmapFromResource(
					brush.getBrushPenId(), 
					brushImageView.getLayoutParams().width,
					brushImageView.getLayoutParams().height); 
			brushImageView.setImageBitmap(penBitmap);
		}
	}

	}

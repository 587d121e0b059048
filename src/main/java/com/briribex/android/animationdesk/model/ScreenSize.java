/*
 * Keeps one process-wide record of the screen size and of the ratios that map a 1920x1080 design
 * onto the real screen, and scales RelativeLayout parameters by those ratios.
 * setupScreenSizeAndScale must run first: until then every field is zero, so each match method
 * yields zero sizes and margins. The match methods change the params passed in and return that
 * same object, so calls can be chained or nested.
 */
package com.briribex.android.animationdesk.model;

import android.widget.RelativeLayout;

import com.briribex.android.animationdesk.HowTo.HowtoLabel;

public class ScreenSize {

	public float density;
	public float scale;
	public float scaleWidth;
	public float screenwidth;//手机的尺寸（宽）
	public float screenheight;//手机的尺寸（高）
	/**
	 * Set equal to screenheight by setupScreenSizeAndScale; getTopOrButtonMargin reads it.
	 */
	public float activityheight;
	public int actionbarHeight;
	
	public static final float DEFAULT_WIDTH = 1920;
	public static final float DEFAULT_HEIGHT = 1080;
	private static final double ACTIONBAR_HEIGHT = 82;
	public static final double ACTIONBAR_SCALE = ACTIONBAR_HEIGHT / DEFAULT_HEIGHT;
	
	/**
	 * Created lazily by shareScreenSize without locking; the private constructor makes it the only
	 * instance.
	 */
	private static ScreenSize scrrenSize = null;
	
	public static ScreenSize shareScreenSize()
	{
		if (scrrenSize == null)
		{
			scrrenSize = new ScreenSize();
		}
		return scrrenSize;
	}
	
	private ScreenSize(){}
	
	/**
	 * 设置屏幕尺寸以及相对参照的比例 
	 * @param density
	 * @param screenwidth
	 * @param screenheight
	 */
	public void setupScreenSizeAndScale(float density,float screenwidth,float screenheight)
	{
		this.density = density;
		this.screenwidth = screenwidth;
		this.activityheight = screenheight;
		this.screenheight = screenheight;
		float widthScale = this.screenwidth / DEFAULT_WIDTH;
		float heightScale = this.screenheight / DEFAULT_HEIGHT;
		// The smaller ratio keeps a 1920x1080 design inside both dimensions. For 1280x800,
		// widthScale = 0.667 and heightScale = 0.741, so scale = 0.667. scaleWidth keeps the
		// width ratio alone.
		this.scale = widthScale <= heightScale ? widthScale : heightScale;
		this.scaleWidth = widthScale;
		// Reads the singleton, which is this object because the constructor is private. With
		// screenheight 800, 82 / 1080 * 800 = 60.7, stored as 61.
		this.actionbarHeight = (int) Math.round(ACTIONBAR_SCALE * ScreenSize.shareScreenSize().screenheight);
	}
	
	/**
	 * Width and height are multiplied by scale and truncated toward zero, so 100 at scale 0.667
	 * becomes 66.
	 */
	public RelativeLayout.LayoutParams matchSize(RelativeLayout.LayoutParams layoutParams, int width, int height)
	{
		layoutParams.width = (int)(width*scale);
		layoutParams.height = (int)(height*scale);
		return layoutParams;
	}
	
	public RelativeLayout.LayoutParams matchMargin(RelativeLayout.LayoutParams layoutParams, int mLeft, int mTop, int mRight, int Bottom)
	{
		layoutParams.setMargins((int)(mLeft*scale), (int)(mTop*scale), (int)(mRight*scale), (int)(Bottom*scale));
		return layoutParams;
	}
	
	/**
	 * A rule of -100 is skipped, so callers pass -100 for either rule they do not need.
	 */
	public RelativeLayout.LayoutParams matchMarginWithRules(RelativeLayout.LayoutParams layoutParams, int mLeft, int mTop, int mRight, int Bottom, int rule, int rule1)
	{
		layoutParams.setMargins((int)(mLeft*scale), (int)(mTop*scale), (int)(mRight*scale), (int)(Bottom*scale));
		if(rule != -100){layoutParams.addRule(rule);}
		if(rule1 != -100){layoutParams.addRule(rule1);}
		return layoutParams;
	}
	
	public RelativeLayout.LayoutParams matchSizeWithMargin(RelativeLayout.LayoutParams layoutParams, int width, int height, int mLeft, int mTop, int mRight, int Bottom)
	{
		layoutParams.width = (int)(width*scale);
		layoutParams.height = (int)(height*scale);
		layoutParams.setMargins((int)(mLeft*scale), (int)(mTop*scale), (int)(mRight*scale), (int)(Bottom*scale));
		return layoutParams;
	}
	
	public RelativeLayout.LayoutParams matchSizeWithLabel(RelativeLayout.LayoutParams layoutParams, HowtoLabel label)
	{
		return matchSizeWithMargin(layoutParams, label.w, label.h, label.ml, label.mt, label.mr, label.mb);
	}
	
	/**
	 * Unlike the other match methods, the left and right margins use scaleWidth while the size and
	 * vertical margins use scale, so horizontal gaps follow the full screen width.
	 */
	public RelativeLayout.LayoutParams matchSizeWithMarginFrameManager(RelativeLayout.LayoutParams layoutParams, int width, int height, int mLeft, int mTop, int mRight, int mBottom) {
		layoutParams.width = (int)(width*scale);
		layoutParams.height = (int)(height*scale);
		layoutParams.setMargins((int)(mLeft*scaleWidth), (int)(mTop*scale), (int)(mRight*scaleWidth), (int)(mBottom*scale));
		return layoutParams;
	}
	
	public RelativeLayout.LayoutParams matchSizeWithMarginWithRules(RelativeLayout.LayoutParams layoutParams, int width, int height, int mLeft, int mTop, int mRight, int Bottom, int rule, int rule1)
	{
		layoutParams.width = (int)(width*scale);
		layoutParams.height = (int)(height*scale);
		layoutParams.setMargins((int)(mLeft*scale), (int)(mTop*scale), (int)(mRight*scale), (int)(Bottom*scale));
		if(rule != -100){layoutParams.addRule(rule);}
		if(rule1 != -100){layoutParams.addRule(rule1);}
		return layoutParams;
	}
	
	/**
	 * Half the activity height minus 565 scaled units, truncated: at height 800 and scale 0.667,
	 * 400 - 376.9 gives 23.
	 */
	public int getTopOrButtonMargin() {
		return (int) ((activityheight/2) - 565 * scale);
	}
}

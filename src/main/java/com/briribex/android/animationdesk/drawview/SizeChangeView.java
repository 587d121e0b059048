/*
 * Shows a brush-size preview icon that grows and shrinks inside a 100-unit square as the brush
 * size changes.
 */
package com.briribex.android.animationdesk.drawview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.ScreenSize;

public class SizeChangeView extends RelativeLayout {
	
	//显示画笔尺寸变化大小的部分布局图片
	private View desktopSizeChangeViewLayout;
	private ImageView sizeChangeView;
	/**
	 * The size at which the icon fills the whole square in setSize.
	 */
	private int maxSize=100;//最大值为100
	
	public SizeChangeView(Context context, AttributeSet attrs) {
		super(context,attrs);
		
		desktopSizeChangeViewLayout=LayoutInflater.from(context).inflate(R.layout.desktop_sizechangeview_layout, null,true);
		
		addView(desktopSizeChangeViewLayout,(int)(100*ScreenSize.shareScreenSize().scale),(int)(100*ScreenSize.shareScreenSize().scale));
		
		initView();
		
		matchScreenSizeChangeViewLayout();
	}

	private void initView()
	{
		sizeChangeView=(ImageView) desktopSizeChangeViewLayout.findViewById(R.id.size_change_icon);
	}
	
	//对画笔长度提示显示模块进行布局适配
	private void matchScreenSizeChangeViewLayout()
	{
		RelativeLayout.LayoutParams paramsSizeChange=(RelativeLayout.LayoutParams)sizeChangeView.getLayoutParams();
		// This initial 64-unit size holds only until setSize replaces it.
		ScreenSize.shareScreenSize().matchSize(paramsSizeChange, 64, 64);
	}
	public void setSize(float size)
	{
		// The icon side is size/maxSize of the 100-unit box, and equal top and left margins center
		// it: size 50 at scale 1 gives a 50-pixel icon with 25-pixel margins.
		float fraction=(size/maxSize);
		int iconSize=(int) (fraction*100*ScreenSize.shareScreenSize().scale);
		RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)sizeChangeView.getLayoutParams();
		params.width=iconSize;
		params.height=iconSize;
		params.setMargins((int)((1-fraction)/2*100*ScreenSize.shareScreenSize().scale)
				, (int)((1-fraction)/2*100*ScreenSize.shareScreenSize().scale), 0, 0);
		sizeChangeView.setLayoutParams(params);
		
	}
	
}

/*
 * Shows a square brush-opacity hint icon whose transparency follows the current opacity setting.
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

public class OpacityChangeView extends RelativeLayout{
	
	private View desktopOpacityChangeView;
	private ImageView opacityChangeView;
	
	
	public OpacityChangeView(Context context, AttributeSet attrs) {
		super(context,attrs);
		
		desktopOpacityChangeView=LayoutInflater.from(context).inflate(R.layout.desktop_opacitychangeview_layout, null, true);
		
		// The inflated layout is added as a 64-unit square multiplied by the screen scale.
		addView(desktopOpacityChangeView, (int) (64*ScreenSize.shareScreenSize().scale), (int) (64*ScreenSize.shareScreenSize().scale));
		
		initView();
		
		matchScreenOpacityChangeViewLayout();
	}
	private void initView() {
		opacityChangeView=(ImageView) desktopOpacityChangeView.findViewById(R.id.opacity_change_icon);
	}
	
	//对画笔透明度提示显示模块进行布局适配
	private void matchScreenOpacityChangeViewLayout()
	{
		RelativeLayout.LayoutParams paramsOpacityChange=(RelativeLayout.LayoutParams)opacityChangeView.getLayoutParams();
		ScreenSize.shareScreenSize().matchSize(paramsOpacityChange, 64, 64);
		
	}
	public void setOpacity(int opacity)
	{
		// Maps opacity on a 0..100 scale to an alpha near 0..255 by multiplying by 2.55 and
		// truncating, so 50 gives 127.
		int alpha=(int) (opacity*2.55f);
		opacityChangeView.setAlpha(alpha);
	}
	
}

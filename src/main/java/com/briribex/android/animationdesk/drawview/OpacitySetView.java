/*
 * Builds the brush-opacity setting panel. It has a 188x158-unit background, an icon whose alpha
 * follows the opacity and a label with the number, all sized by the shared screen scale. The label
 * starts from the brush singleton's opacity, and setOpacity keeps the icon and the label in step.
 */
package com.briribex.android.animationdesk.drawview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.DrawBrush;
import com.briribex.android.animationdesk.model.ScreenSize;

public class OpacitySetView extends RelativeLayout{
	
	private View desktopOpacitySetlayout;
	private ImageView opacityBgViewBar;
	private ImageView opacityIcon;
	private TextView opacityText;
	
	public OpacitySetView(Context context, AttributeSet attrs) {
		super(context,attrs);
		
		desktopOpacitySetlayout=LayoutInflater.from(context).inflate(R.layout.desktop_brushopacity_layout, null,true);
		
		addView(desktopOpacitySetlayout,(int)(188*ScreenSize.shareScreenSize().scale),(int)(158*ScreenSize.shareScreenSize().scale));
		
		initView();
		
		matchScreenOpacitySetViewLayout();
	}
	
	private void initView()
	{
		opacityBgViewBar=(ImageView) desktopOpacitySetlayout.findViewById(R.id.opacity_bg_view);
		opacityIcon=(ImageView) desktopOpacitySetlayout.findViewById(R.id.opacity_icon);
		opacityText=(TextView) desktopOpacitySetlayout.findViewById(R.id.opactiy_text);
		opacityText.setText(""+DrawBrush.getInstance().getBrushOpacity());
		opacityText.setTextColor(Color.argb(255, 235, 219, 190));
		// setTextSize takes sp, so dividing the scaled size by density gives about 32*scale pixels
		// at the default font scale.
		opacityText.setTextSize(32*ScreenSize.shareScreenSize().scale/ScreenSize.shareScreenSize().density);
		
	}
	private void matchScreenOpacitySetViewLayout()
	{
		RelativeLayout.LayoutParams paramsOpacityBgBar=(RelativeLayout.LayoutParams)opacityBgViewBar.getLayoutParams();
		// The background uses the same 188x158 base size given to addView.
		ScreenSize.shareScreenSize().matchSize(paramsOpacityBgBar, 188, 158);
		
		RelativeLayout.LayoutParams paramsOpacity=(RelativeLayout.LayoutParams)opacityIcon.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(paramsOpacity, 64, 64, 0, 0, 76, 0);
		
		RelativeLayout.LayoutParams paramsText=(RelativeLayout.LayoutParams)opacityText.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(paramsText, 55, 35, 0, 10, 5, 0);
		
	}

	public void setOpacity(int opacity)
	{
		
		// Uses the same 2.55 multiply and truncation as the change hint, so 50 gives 127.
		int alpha=(int) (opacity*2.55f);
		opacityIcon.setAlpha(alpha);
		
		String text=String.valueOf(opacity);
		opacityText.setText(text);
		
	}
	
	
}

/*
 * Builds the brush-size setting panel. It has a 188x158-unit background, a square icon whose side
 * follows the brush size and a label with the size number, all sized by the shared screen scale.
 * The label starts from the brush singleton's size, and setSize resizes the icon and updates the
 * label together.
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

public class SizeSetView extends RelativeLayout{
	
	//画笔尺寸设置的提示框部分布局图
	private View desktopSizeSetlayout;
	private ImageView sizeBgViewBar;
	private ImageView sizeIcon;
	public TextView sizeText;
	
	
	public SizeSetView(Context context, AttributeSet attrs) {
		super(context,attrs);
		
		desktopSizeSetlayout=LayoutInflater.from(context).inflate(R.layout.desktop_brushsize_layout, null,true);
		
		addView(desktopSizeSetlayout,(int)(188*ScreenSize.shareScreenSize().scale),(int)(158*ScreenSize.shareScreenSize().scale));
		
		initView();
		
		matchScreenSizeViewLayout();
	}

	private void initView()
	{
		sizeBgViewBar=(ImageView) desktopSizeSetlayout.findViewById(R.id.size_bg_view);
		sizeIcon=(ImageView) desktopSizeSetlayout.findViewById(R.id.size_icon);
		sizeText=(TextView) desktopSizeSetlayout.findViewById(R.id.size_text);
		sizeText.setText(""+DrawBrush.getInstance().getBrushSize());
		sizeText.setTextColor(Color.argb(255, 235, 219, 190));
		// As in the opacity panel, dividing by density offsets setTextSize's sp unit.
		sizeText.setTextSize(32*ScreenSize.shareScreenSize().scale/ScreenSize.shareScreenSize().density);
	}
	private void matchScreenSizeViewLayout()
	{
		RelativeLayout.LayoutParams paramsSizeBgBar=(RelativeLayout.LayoutParams)sizeBgViewBar.getLayoutParams();
		ScreenSize.shareScreenSize().matchSize(paramsSizeBgBar, 188, 158);
		
		RelativeLayout.LayoutParams paramsSize=(RelativeLayout.LayoutParams)sizeIcon.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(paramsSize, 100, 100, 0, 0, 57, 0);
		
		RelativeLayout.LayoutParams paramsText=(RelativeLayout.LayoutParams)sizeText.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(paramsText, 55, 35, 0, 10, 5, 0);
		
	}
	
	//修改的ImageView大小
	public void setSize(float size)
	{
		
		// Size is measured against a fixed maximum of 100.
		float fraction=(size/100);
		
		
		int iconSize=(int) (fraction*100*ScreenSize.shareScreenSize().scale);
		RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)sizeIcon.getLayoutParams();
		params.width=iconSize;
		params.height=iconSize;
		// The right margin grows by half of the shrinkage, so the icon's horizontal center stays
		// put: size 40 gives a 40-unit icon with an 87-unit right margin.
		params.setMargins(0, 0, (int)((57+(1-fraction)/2*100)*ScreenSize.shareScreenSize().scale), 0);
		sizeIcon.setLayoutParams(params);
		
		// The label shows the size truncated to an integer, so 12.8 shows 12.
		sizeText.setText(String.valueOf((int)size));
		
	}
	
}

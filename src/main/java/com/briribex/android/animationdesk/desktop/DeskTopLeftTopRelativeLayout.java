/*
 * Builds a fixed-size panel from an inflated layout and wires up its project button. The
 * constructor inflates the layout, adds it with a size and top margin taken from ScreenSize, then
 * finds the button and sizes it. When the button is tapped, it sets Model's isIntentOrCreate flag
 * and hands control to the registered IntentToProjectCallBack.
 */
package com.briribex.android.animationdesk.desktop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.Model;
import com.briribex.android.animationdesk.model.ScreenSize;

public class DeskTopLeftTopRelativeLayout extends RelativeLayout {

    private View desktopLeftTopRelative;
    
    private ImageView desktopProjectButton;
    
    private IntentToProjectCallBack intentToProjectCallBack;
    
    public IntentToProjectCallBack getIntentToProjectCallBack() {
        return intentToProjectCallBack;
    }

    public void setIntentToProjectCallBack(
            IntentToProjectCallBack intentToProjectCallBack) {
        this.intentToProjectCallBack = intentToProjectCallBack;
    }

    public DeskTopLeftTopRelativeLayout(Context context) {
        super(context);
        // With a null root the attach flag has no effect, so the inflated view comes back
        // unattached and is added below with explicit params.
        desktopLeftTopRelative = LayoutInflater.from(context).inflate(R.layout.desktop_left_top_relative_layout, null, true);
        
        // The panel is 147 by 413 units times the shared scale; at scale 1.5 the casts truncate
        // 220.5 and 619.5 to 220 by 619 pixels.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int)(ScreenSize.shareScreenSize().scale * 147), 
                (int)(ScreenSize.shareScreenSize().scale * 413)
        );
        
        params.topMargin = ScreenSize.shareScreenSize().getTopOrButtonMargin();

        addView(desktopLeftTopRelative, params);
        
        // initView must run before the sizing call, because that call reads desktopProjectButton's
        // layout params.
        initView();
        
        matchScreenRelativeLayoutSize();
    }
    
    private void initView(){
        
        desktopProjectButton = (ImageView)desktopLeftTopRelative.findViewById(R.id.project_button);
        
        desktopProjectButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The flag is set first, so it is already true when the callback runs.
                Model.getInstance().isIntentOrCreate = true;
                // There is no null check, so a callback must be set through
                // setIntentToProjectCallBack before the button is tapped.
                getIntentToProjectCallBack().intentToProejct();
            }
        });
        
    }
    
    private void matchScreenRelativeLayoutSize(){
           
        LayoutParams paramsButton =  (LayoutParams)desktopProjectButton.getLayoutParams();
        
        ScreenSize.shareScreenSize().matchSizeWithMargin(
            paramsButton, 
            147, 301,
            0, 112, 0, 0
        );
            
        
    }
    
    /**
     * Its method does nothing, so a useful callback overrides intentToProejct.
     */
    public static class IntentToProjectCallBack{
        
        public void intentToProejct(){}
    }
}

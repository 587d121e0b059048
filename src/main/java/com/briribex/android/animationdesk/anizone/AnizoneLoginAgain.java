/*
 * A RelativeLayout panel that inflates the ani_login_again layout, keeps references to its icons,
 * texts and buttons, and resizes each of them by the shared ScreenSize scale. All sizing happens
 * once, in the constructor. Callers then fill in the user name with setUsername and attach their
 * own behaviour to the cancel, confirm and sign-out views through the getters. The panel also
 * swallows touches.
 */
package com.briribex.android.animationdesk.anizone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.ScreenSize;

public class AnizoneLoginAgain extends RelativeLayout{
	private ImageView anizoneIcon;
	private ImageView userIcon;
	private TextView loginfo;
	private TextView username;
	private TextView signout;
	private Button cancel;
	private Button confirm;
	
	/**
	 * No click listener is set here, so what cancel, confirm and signout do comes entirely from
	 * whoever fetches them.
	 */
	public Button getCancel() {
		return cancel;
	}
	public Button getConfirm() {
		return confirm;
	}
	public TextView getSignout() {
		return signout;
	}
	@SuppressWarnings("deprecation")
	public AnizoneLoginAgain(Context context) {
		super(context);
		 LayoutInflater inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		 // With a null root, the attach flag has no effect and the inflated view is returned
		 // unattached. Its XML root layout params are dropped, and addView then gives it default
		 // ones.
		 View view= inflater.inflate(R.layout.ani_login_again, null, true);
		 this.addView(view);
		 anizoneIcon=(ImageView)view.findViewById(R.id.anizone_icon);
		 userIcon=(ImageView)view.findViewById(R.id.anizone_user_icon);
		 loginfo=(TextView)view.findViewById(R.id.anizone_again_des);
		 username=(TextView)view.findViewById(R.id.text_username);
		 signout=(TextView)view.findViewById(R.id.text_user_signout);
		 cancel=(Button)view.findViewById(R.id.button_cancel);
		 confirm=(Button)view.findViewById(R.id.button_send);
		 // setTextSize takes sp, so dividing the pixel target by density converts it. For example,
		 // scale 1.5 and density 2 gives 37.5/2 = 18.75 sp, about 37.5 px at default font scale.
		 cancel.setTextSize(ScreenSize.shareScreenSize().scale*25/ScreenSize.shareScreenSize().density);
		 confirm.setTextSize(ScreenSize.shareScreenSize().scale*25/ScreenSize.shareScreenSize().density);
		 // The cast needs each child's parent in the XML to be a RelativeLayout, or it throws
		 // ClassCastException. The params are edited in place before the first layout pass.
		 RelativeLayout.LayoutParams lpanizoneIcon = (RelativeLayout.LayoutParams) anizoneIcon.getLayoutParams();
		 // The int cast truncates. For example, scale 2 gives a 120 px top margin and a 720x140
		 // icon.
		 lpanizoneIcon.topMargin=(int)(60*ScreenSize.shareScreenSize().scale);
		 lpanizoneIcon.width=(int)(360*ScreenSize.shareScreenSize().scale);
		 lpanizoneIcon.height=(int)(70*ScreenSize.shareScreenSize().scale);
		 RelativeLayout.LayoutParams lpuserIcon = (RelativeLayout.LayoutParams) userIcon.getLayoutParams();
		 lpuserIcon.leftMargin=(int)(70*ScreenSize.shareScreenSize().scale);
		 lpuserIcon.width=(int)(73*ScreenSize.shareScreenSize().scale);
		 lpuserIcon.height=(int)(73*ScreenSize.shareScreenSize().scale);
		 RelativeLayout.LayoutParams lploginfo = (RelativeLayout.LayoutParams) loginfo.getLayoutParams();
		 lploginfo.width=(int)(607*ScreenSize.shareScreenSize().scale);
		 lploginfo.topMargin=(int)(40*ScreenSize.shareScreenSize().scale);
		 lploginfo.bottomMargin=(int)(30*ScreenSize.shareScreenSize().scale);
		 lploginfo.leftMargin=(int)(60*ScreenSize.shareScreenSize().scale);
		 loginfo.setTextSize(ScreenSize.shareScreenSize().scale*25/ScreenSize.shareScreenSize().density);
		 
		 RelativeLayout.LayoutParams lpusername = (RelativeLayout.LayoutParams) username.getLayoutParams();
		 lpusername.width=(int)(370*ScreenSize.shareScreenSize().scale);
		 username.setTextSize(ScreenSize.shareScreenSize().scale*35/ScreenSize.shareScreenSize().density);
		 signout.setTextSize(ScreenSize.shareScreenSize().scale*30/ScreenSize.shareScreenSize().density);
		 RelativeLayout.LayoutParams lpcancel = (RelativeLayout.LayoutParams) cancel.getLayoutParams();
		 lpcancel.width=(int)(169*ScreenSize.shareScreenSize().scale);
		 lpcancel.height=(int)(47*ScreenSize.shareScreenSize().scale);
		 lpcancel.topMargin=(int)(60*ScreenSize.shareScreenSize().scale);
		 lpcancel.leftMargin=(int)(170*ScreenSize.shareScreenSize().scale);
		 RelativeLayout.LayoutParams lpconfirm = (RelativeLayout.LayoutParams) confirm.getLayoutParams();
		 lpconfirm.rightMargin=(int)(127*ScreenSize.shareScreenSize().scale);
		 lpconfirm.width=(int)(169*ScreenSize.shareScreenSize().scale);
		 lpconfirm.height=(int)(47*ScreenSize.shareScreenSize().scale);
		// Gives the panel a fixed resource id, so a lookup by that id finds it.
		this.setId(R.id.anizone_login_again);
		
	}
	
	
	public void setUsername(String userName){
		username.setText(userName);
		
	}
	
	
	
	// Consume all touches so they don't reach the views underneath
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		
		// Returning true also consumes ACTION_DOWN, so the rest of each gesture is delivered here
		// too.
		return true;
	
	}
}

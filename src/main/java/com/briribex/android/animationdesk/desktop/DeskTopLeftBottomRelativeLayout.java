/*
 * Builds the playback control panel: it inflates a fixed layout, scales the panel and its five
 * icon buttons to the screen through ScreenSize, and loads their starting icons. Every button goes
 * to the same kind of click listener. That listener forwards play/pause and first/last-frame
 * requests to a PlayFrameCallBack supplied by the owner, flips the shared Model loop flag, or
 * steps the current animation's frame rate in KMADStore. The owner sets the callback before the
 * play, first or last buttons are used, and calls setKMADSpeed to seed the speed cycle. Bitmap
 * memory failures are caught and logged, and frame-switch failures also ask for a toast.
 */
package com.briribex.android.animationdesk.desktop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.FileUtils.BitmapTooBigForMemoryException;
import com.briribex.android.animationdesk.model.KMADStore;
import com.briribex.android.animationdesk.model.Model;
import com.briribex.android.animationdesk.model.ScreenSize;

public class DeskTopLeftBottomRelativeLayout extends RelativeLayout{
	 /**
	  * Root of the inflated layout; all five buttons are looked up inside it.
	  */
	 private View desktopLeftBottomRelavtive;
	 private Context context;
	 private ImageView startFrameImageView; //开始播放或暂停动画按钮
	 /**
	  * Speed button: a click sets its fps icon as the image, while setKMADSpeed sets it as the
	  * background.
	  */
	 public ImageView   changeFrameImageView;
	 private ImageView  firstFrameImageView; 
	 private ImageView  lastFrameImageView;
	 private ImageView  repeatFrameImageView;
	 /**
	  * Parallel to frameSpeeds: the drawable at index i is the icon for frameSpeeds[i] fps.
	  */
	 private int[]      imageFrameId=new int[]{R.drawable.player_fps01,R.drawable.player_fps02,
			                                   R.drawable.player_fps03,R.drawable.player_fps04}; //{3,6,12,24}
	 /**
	  * Frame rates in fps, stepped through in this order by the speed button.
	  */
	 private int[] frameSpeeds=new int[]{3,6,12,24};
	 /**
	  * Holds one of frameSpeeds once setKMADSpeed has succeeded; the initial 0 matches no case in
	  * the click switch, so speed clicks do nothing until then.
	  */
	 private int   frameSpeed=0;
	 /**
	  * Index 0 is shown while the Model loop flag is on, index 1 while it is off.
	  */
	 private int[] imageRepeat=new int[]{R.drawable.player_loop01,R.drawable.player_loop02};
	 private int[] imagePlayOrPause=new int[]{R.drawable.player_play,R.drawable.player_pause};
	 /**
	  * The icon shown is imagePlayOrPause[counter % 2], after which the counter grows by one, so
	  * from 1 the first toggle shows pause and the next shows play.
	  */
	 private int indexPlayOrPause=1;
	 
	 /**
	  * Used without a null check, so it must be set before stopPlayerBtn runs or the play, first
	  * or last buttons are clicked.
	  */
	 private PlayFrameCallBack  playFrameCallBack;
	
	 public PlayFrameCallBack getPlayFrameCallBack() {
		return playFrameCallBack;
	}
	public void setPlayFrameCallBack(PlayFrameCallBack playFrameCallBack) {
		this.playFrameCallBack = playFrameCallBack;
	}
	public DeskTopLeftBottomRelativeLayout(Context context) {
			super(context);
			this.context=context;
			// With a null root the inflater ignores the attach flag and returns the layout's root
			// without the XML's layout params, so the view is added with params() instead.
			desktopLeftBottomRelavtive=LayoutInflater.from(context).inflate(R.layout.desktop_left_bottom_relative_layout, null, true);
			this.addView(desktopLeftBottomRelavtive, params());
			// initView must find the children before they can be resized or given icons.
			initView();
			matchScreenRelativeBottomLayoutSize();
			setPlayFrameBackgroundImages();
	}
	 
	private void initView(){
		 startFrameImageView=(ImageView) desktopLeftBottomRelavtive.findViewById(R.id.desktiop_startframe_image);
		 changeFrameImageView=(ImageView) desktopLeftBottomRelavtive.findViewById(R.id.desktop_changeframe_image);
		 firstFrameImageView=(ImageView) desktopLeftBottomRelavtive.findViewById(R.id.desktop_firstframe_image);
		 lastFrameImageView=(ImageView) desktopLeftBottomRelavtive.findViewById(R.id.desktop_lastframe_image);
		 repeatFrameImageView=(ImageView) desktopLeftBottomRelavtive.findViewById(R.id.desktop_repeatframe_image);
		 
		 startFrameImageView.setOnClickListener(new DesktopLeftBottomOnClickListener());
		 changeFrameImageView.setOnClickListener(new DesktopLeftBottomOnClickListener());
		 firstFrameImageView.setOnClickListener(new DesktopLeftBottomOnClickListener());
		 lastFrameImageView.setOnClickListener(new DesktopLeftBottomOnClickListener());
		 repeatFrameImageView.setOnClickListener(new DesktopLeftBottomOnClickListener());
	}
	
    /** 设置播放图片 */
    private void setPlayFrameBackgroundImages(){
    	// One catch wraps all four loads, so a failure skips the remaining icons and is only
    	// logged.
    	try{
        	//播放按钮
    		FileUtils.setViewBackgroundFromResource(startFrameImageView, R.drawable.player_play);
        	//第一帧按钮
    		FileUtils.setViewBackgroundFromResource(firstFrameImageView, R.drawable.player_first_frame);
        	//最后帧按钮
    		FileUtils.setViewBackgroundFromResource(lastFrameImageView, R.drawable.player_last_frame);
        	//循环播放管理
    		if (Model.getInstance().isLoop){
    			FileUtils.setViewBackgroundFromResource(repeatFrameImageView, R.drawable.player_loop01);
    		}
    		else{
    			FileUtils.setViewBackgroundFromResource(repeatFrameImageView, R.drawable.player_loop02);
    		}
    	}catch(BitmapTooBigForMemoryException e){
    		e.setMessage(getContext().getString(R.string.low_memory_play_view));
    		e.logException();
    	}
    }

	/**
	 * Design size 299 by 402 times the screen scale, e.g. scale 0.5 gives 149 by 201 pixels after
	 * the int cast.
	 */
	private RelativeLayout.LayoutParams params(){
		RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams((int) (299*ScreenSize.shareScreenSize().scale),
				 (int)(402*ScreenSize.shareScreenSize().scale));

		layoutParams.bottomMargin = ScreenSize.shareScreenSize().getTopOrButtonMargin();
		
		return layoutParams;
	}
	
	/**
	 * Adjusts each child's existing layout params in place; the casts require the children's
	 * parent in the inflated layout to be a RelativeLayout.
	 */
	private void matchScreenRelativeBottomLayoutSize(){
		RelativeLayout.LayoutParams desktopChangeFrame=(RelativeLayout.LayoutParams) changeFrameImageView.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(desktopChangeFrame,213,116,42,0,0,286);
		
		RelativeLayout.LayoutParams desktopFirstFrame=(RelativeLayout.LayoutParams) firstFrameImageView.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(desktopFirstFrame, 116, 213,0,0,0,146);
		
		RelativeLayout.LayoutParams desktopStartFrame=(RelativeLayout.LayoutParams) startFrameImageView.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(desktopStartFrame,114,114,92,0,0,196);
		
		RelativeLayout.LayoutParams desktopLastFrame=(RelativeLayout.LayoutParams) lastFrameImageView.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(desktopLastFrame,116,213,183,0,0,146);
		
		RelativeLayout.LayoutParams desktopRepeatFrame=(RelativeLayout.LayoutParams) repeatFrameImageView.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(desktopRepeatFrame,213,116,42,0,0,104);
	}
	 
	/**
	 * Sends startOrPauseFrame(0) and advances the icon counter exactly as a play click does,
	 * keeping the icon in step with the toggles so far.
	 */
	public void stopPlayerBtn(){
		this.playFrameCallBack.startOrPauseFrame(0);
		try{
			FileUtils.setViewBackgroundFromResource(startFrameImageView, imagePlayOrPause[(indexPlayOrPause++)%2]);
		}catch(BitmapTooBigForMemoryException e){
			e.setMessage(getContext().getString(R.string.low_memory_play_or_pause));
			e.logException();
		}
	}
    
	/**
	 * Shows the play icon and resets the counter to 1, so the next play click shows pause again.
	 */
	public void lastOrFirstFrame() {
		 indexPlayOrPause=1;
		 try{
			 FileUtils.setViewBackgroundFromResource(startFrameImageView, imagePlayOrPause[0]);
		 }catch(BitmapTooBigForMemoryException e){
			 e.setMessage(getContext().getString(R.string.low_memory_play_button));
			 e.logException();
		 }
	}
	
	/**
	 * The clicked view is compared against the five stored buttons to choose the action.
	 */
	class DesktopLeftBottomOnClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			if (v.equals(firstFrameImageView)) {
				// Frame-switch failures set showToastToUser so the user is told; icon failures
				// elsewhere are only logged.
				try{
					playFrameCallBack.firstPlayFrame();
				}catch(BitmapTooBigForMemoryException e){
					e.setMessage(getContext().getString(R.string.low_memory_switch_frame));
					e.setShowToastToUser(true);
					e.logException();
				}
			}
			else if (v.equals(lastFrameImageView)) {
				try{
					playFrameCallBack.lastPlayFrame();
				}catch(BitmapTooBigForMemoryException e){
					e.setMessage(getContext().getString(R.string.low_memory_switch_frame));
					e.setShowToastToUser(true);
					e.logException();
				}
			}
			else if (v.equals(startFrameImageView)) {
			    // A click sends 1, while stopPlayerBtn sends 0. With the counter at 1 the pause
			    // icon shows and the counter becomes 2; the next click shows play.
			    playFrameCallBack.startOrPauseFrame(1);
			    try{
			    	FileUtils.setViewBackgroundFromResource(startFrameImageView, imagePlayOrPause[(indexPlayOrPause++)%2]);
			    }catch(BitmapTooBigForMemoryException e){
			    	e.setMessage(getContext().getString(R.string.low_memory_play_or_pause));
			    	e.logException();
			    }
			}
			else if (v.equals(repeatFrameImageView)) {
			   // The flag changes even if the matching icon then fails to load.
			   if (!Model.getInstance().isLoop) {
				   Model.getInstance().isLoop=true;
				   try{
					   FileUtils.setViewBackgroundFromResource(repeatFrameImageView, imageRepeat[0]);
				   }catch(BitmapTooBigForMemoryException e){
					   e.setMessage(getContext().getString(R.string.low_memory_repeat_animation));
					   e.logException();
				   }
			   }
			   else {
				   Model.getInstance().isLoop=false;
				   try{
					   FileUtils.setViewBackgroundFromResource(repeatFrameImageView, imageRepeat[1]);
				   }catch(BitmapTooBigForMemoryException e){
					   e.setMessage(getContext().getString(R.string.low_memory_repeat_animation));
					   e.logException();
				   }
			   }
			}
			else if (v.equals(changeFrameImageView)) {
				// Steps 3, 6, 12, 24 and back to 3: e.g. at 12 a click shows imageFrameId[3] and
				// stores 24 fps on the current animation, drawn as the image over any background
				// from setKMADSpeed.
				switch(frameSpeed){
				case 3:
					changeFrameImageView.setImageResource(imageFrameId[1]);
					KMADStore.getKMADStore().getCurrentAD().setFrameSpeed(frameSpeeds[1]);
					frameSpeed=6;
					break;
				case 6:
					changeFrameImageView.setImageResource(imageFrameId[2]);
					KMADStore.getKMADStore().getCurrentAD().setFrameSpeed(frameSpeeds[2]);
					frameSpeed=12;
					break;
				case 12:
					changeFrameImageView.setImageResource(imageFrameId[3]);
					KMADStore.getKMADStore().getCurrentAD().setFrameSpeed(frameSpeeds[3]);
					frameSpeed=24;
					break;
				case 24:
					changeFrameImageView.setImageResource(imageFrameId[0]);
					KMADStore.getKMADStore().getCurrentAD().setFrameSpeed(frameSpeeds[0]);
					frameSpeed=3;
					break;
					default:
						break;
				}
			}
		}
		
	}
	
	/**
	 * Plain class with empty bodies, so a subclass overrides only the calls it needs; the first
	 * and last calls may throw when a frame bitmap is too big for memory.
	 */
	public static class PlayFrameCallBack{
		public void startOrPauseFrame(int isStart){};
		public void firstPlayFrame() throws BitmapTooBigForMemoryException{};
		public void lastPlayFrame() throws BitmapTooBigForMemoryException{};
		public void repeatFrame(){};
		
	}
	/**
	 * Shows the matching fps icon as the background and stores the speed so the next click steps
	 * on from it. A speed outside 3, 6, 12 and 24 sets no background but is still stored, which
	 * leaves clicks inert.
	 */
	public void setKMADSpeed(int speed) {
		// Clears the icon a click set as the image, which would cover the background set here.
		changeFrameImageView.setImageDrawable(null);
		try{
			switch(speed){
			case 3:
				FileUtils.setViewBackgroundFromResource(changeFrameImageView, imageFrameId[0]);
				break;
			case 6:
				FileUtils.setViewBackgroundFromResource(changeFrameImageView, imageFrameId[1]);
				break;
			case 12:
				FileUtils.setViewBackgroundFromResource(changeFrameImageView, imageFrameId[2]);
				break;
			case 24:
				FileUtils.setViewBackgroundFromResource(changeFrameImageView, imageFrameId[3]);
				break;
			default:
				break;
			}
			// Skipped if loading the icon fails, so frameSpeed keeps its old value.
			frameSpeed=speed;
		}catch(BitmapTooBigForMemoryException e){
			e.setMessage(getContext().getString(R.string.low_memory_frame_speed_image));
			e.logException();
		}
    }
}

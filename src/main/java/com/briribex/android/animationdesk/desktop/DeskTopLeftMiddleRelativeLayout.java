/*
 * Builds the frame-navigation panel: it inflates a fixed layout, scales the panel, a frame label
 * and three controls through ScreenSize, and hands navigation to a TurnFrameCallBack set by the
 * owner. The previous and next buttons call previousFrame and nextFrame. The rolling image reads
 * vertical drags: a drag past 30 pixels swaps its picture mid-move, and on release the drag's
 * direction picks nextRollingFrame or previoudRollingFrame. Callback memory failures are logged
 * and toasted, while image failures are only logged.
 */
package com.briribex.android.animationdesk.desktop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.FileUtils.BitmapTooBigForMemoryException;
import com.briribex.android.animationdesk.model.ScreenSize;

public class DeskTopLeftMiddleRelativeLayout extends RelativeLayout{
	private View desktopLeftMiddleRelative;
	private TextView  desktopFrameTextView;
	private ImageView desktopPreviousFrame;
	private ImageView desktopNextFrame;
	private ImageView desktopRollingFrame;
	private boolean   isUporDownImage=false;   //判断是不是在向上或者向下滑动，初始化为false
	private float     downy;  //手按下的y坐标
	private float     upOrDownDistance; //判断手向上和向下滑动
	/**
	 * images[0] shows during an upward drag past the threshold, images[2] during a downward one,
	 * and images[1] after release.
	 */
	private int[]      images=new int[]{R.drawable.rolling01,R.drawable.rolling02,R.drawable.rolling03};
	/**
	 * While true, each move recomputes the drag distance; once a drag passes 30 pixels either way,
	 * the distance stays frozen until the next press.
	 */
	boolean isBelowThreshold=true;
    /**
     * Used without a null check, so it must be set before a button is clicked or the roller is
     * released after moving.
     */
    private TurnFrameCallBack turnFrameCallBack;

	public TurnFrameCallBack getTurnFrameCallBack() {
		return turnFrameCallBack;
	}
	
	public void setTurnFrameCallBack(TurnFrameCallBack turnFrameCallBack) {
		this.turnFrameCallBack = turnFrameCallBack;
	}
	
	public void showFrameInfo(String text){
	     desktopFrameTextView.setText(text);
	   }
	public DeskTopLeftMiddleRelativeLayout(Context context) {
		super(context);
		// A null root gives no XML layout params, so params() supplies them when the view is
		// added.
		desktopLeftMiddleRelative=LayoutInflater.from(context).inflate(R.layout.desktop_left_middle_relative_layout,null, true);
			this.addView(desktopLeftMiddleRelative,params());
			initView();
			matchScreenRelativeMiddleLayoutSize();
	}
	
	private void initView(){
		desktopPreviousFrame=(ImageView) desktopLeftMiddleRelative.findViewById(R.id.desktop_previous_frame);
		desktopNextFrame=(ImageView) desktopLeftMiddleRelative.findViewById(R.id.desktiop_next_frame);
		desktopRollingFrame=(ImageView) desktopLeftMiddleRelative.findViewById(R.id.desktop_rolling);
		desktopFrameTextView=(TextView) desktopLeftMiddleRelative.findViewById(R.id.desktop_frame_textview);
		
		desktopPreviousFrame.setOnClickListener(new DesktopLeftMiddleOnclickListener());
		desktopNextFrame.setOnClickListener(new DesktopLeftMiddleOnclickListener());
		desktopRollingFrame.setOnTouchListener(new DesktopLeftMiddleOntouchListener());
	}
	
	/**
	 * Design size 271 by 728 times the screen scale, e.g. scale 0.5 gives 135 by 364 pixels; the
	 * top margin comes from ScreenSize.
	 */
	private LayoutParams params(){
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (271 * ScreenSize.shareScreenSize().scale),
				                                                          (int) (728 * ScreenSize.shareScreenSize().scale));

		layoutParams.topMargin = ScreenSize.shareScreenSize().getTopOrButtonMargin();
		
		return layoutParams;
	}
	
	/**
	 * The roller's width and height set here are also the sizes its bitmaps are decoded at while
	 * dragging.
	 */
	private void matchScreenRelativeMiddleLayoutSize(){
	
		RelativeLayout.LayoutParams desktopFrameTextViewParams = (RelativeLayout.LayoutParams) desktopFrameTextView.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(desktopFrameTextViewParams, 160, 36, 140, 336, 0, 0);
		
		RelativeLayout.LayoutParams desktopPreviousFrameParams = (RelativeLayout.LayoutParams)desktopPreviousFrame.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(desktopPreviousFrameParams, 80, 50, 161, 384, 0, 0);
	
		RelativeLayout.LayoutParams desktopNextFrameParams = (RelativeLayout.LayoutParams) desktopNextFrame.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(desktopNextFrameParams, 80, 50, 161, 638, 0, 0);
		
		RelativeLayout.LayoutParams desktopRollingFrameParams = (RelativeLayout.LayoutParams) desktopRollingFrame.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(desktopRollingFrameParams, 80, 197, 161, 441, 0, 0);
	}
	
	class DesktopLeftMiddleOntouchListener implements OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			  // Every event returns true, so the view keeps receiving the moves and release of a
			  // drag it started.
			  switch(event.getAction()){
			    case MotionEvent.ACTION_DOWN:
			    	// Each press starts a fresh gesture: the threshold is rearmed, the distance is
			    	// zeroed and the start y is recorded.
			    	isBelowThreshold=true;
			    	upOrDownDistance=0;
			    	downy=event.getY();
			    	break;
			    case MotionEvent.ACTION_MOVE:
			    	 if (isBelowThreshold) {
					    float movey=event.getY();
						// View y grows downward, so a positive distance means the finger moved
						// down: a press at 100 and a move to 140 gives 40, over 30, so images[2]
						// shows and tracking stops.
						upOrDownDistance=movey-downy;
					    if (upOrDownDistance>30) {
						   try{
							   desktopRollingFrame.setImageBitmap(FileUtils.getBitmapFromResource(images[2],
									   desktopRollingFrame.getLayoutParams().width,desktopRollingFrame.getLayoutParams().height));
						   }catch(BitmapTooBigForMemoryException e){
							   e.setMessage(getContext().getString(R.string.low_memory_frame_roller));
							   e.logException();
						   }
						   // Nothing here clears this flag, so after the first threshold crossing
						   // every later release with movement also restores images[1].
						   isUporDownImage=true;
						   isBelowThreshold=false;
					    }
					    else if (upOrDownDistance<-30){
						   try{
							   desktopRollingFrame.setImageBitmap(FileUtils.getBitmapFromResource(images[0],
									   desktopRollingFrame.getLayoutParams().width,desktopRollingFrame.getLayoutParams().height));
						   }catch(BitmapTooBigForMemoryException e){
							   e.setMessage(getContext().getString(R.string.low_memory_frame_roller));
							   e.logException();
						   }
						   isUporDownImage=true;
						   isBelowThreshold=false;
					     }
			    	}
			    	break;
			    case MotionEvent.ACTION_UP:
			     	  // Only a nonzero distance is needed, not the threshold. A press at 100 with
			     	  // a move to 110 gives 10, which still calls nextRollingFrame with no picture
			     	  // change. A distance of 0 does nothing.
			     	  if (upOrDownDistance>0) {
			     		  try{
			     			 turnFrameCallBack.nextRollingFrame();
			     		  }catch(BitmapTooBigForMemoryException e){
			     			 e.setMessage(getContext().getString(R.string.low_memory_switch_frame));
			     			 e.setShowToastToUser(true);
			     			 e.logException();
			     		  }
						  // Restores the resting picture only once a drag picture has been shown.
						  if (isUporDownImage) {
							 try{
								 desktopRollingFrame.setImageBitmap(FileUtils.getBitmapFromResource(images[1],
								 desktopRollingFrame.getLayoutParams().width,desktopRollingFrame.getLayoutParams().height));
							 }catch(BitmapTooBigForMemoryException e){
								 e.setMessage(getContext().getString(R.string.low_memory_frame_roller));
								 e.logException();
							 }
						  }
					  }
					 else if (upOrDownDistance<0){	
						 try{
							 turnFrameCallBack.previoudRollingFrame();
						 }catch(BitmapTooBigForMemoryException e){
							 e.setMessage(getContext().getString(R.string.low_memory_switch_frame));
							 e.setShowToastToUser(true);
							 e.logException();
						 }
						 if (isUporDownImage) {
							 try{
						   		desktopRollingFrame.setImageBitmap(FileUtils.getBitmapFromResource(images[1],
						   		desktopRollingFrame.getLayoutParams().width,desktopRollingFrame.getLayoutParams().height));
							 }catch(BitmapTooBigForMemoryException e){
								 e.setMessage(getContext().getString(R.string.low_memory_frame_roller));
								 e.logException();
							 }
						 }
					 }
					
			     	break;
			  }
			 return true;
		}
	}
	
	class DesktopLeftMiddleOnclickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			// The clicked view is compared with the two buttons to choose which callback runs.
			if (v.equals(desktopPreviousFrame)) {
			   try{
				   turnFrameCallBack.previousFrame();
			   }catch(BitmapTooBigForMemoryException e){
				   e.setMessage(getContext().getString(R.string.low_memory_switch_frame));
				   e.setShowToastToUser(true);
				   e.logException();
			   }
			}
			else if (v.equals(desktopNextFrame)) {
			  try{
				  turnFrameCallBack.nextFrame();
			  }catch(BitmapTooBigForMemoryException e){
				  e.setMessage(getContext().getString(R.string.low_memory_switch_frame));
				  e.setShowToastToUser(true);
				  e.logException();
			  }
			}
		}
	}
	
	/**
	 * Plain class with empty bodies, so an owner overrides only the calls it needs; each may throw
	 * when a frame bitmap is too big for memory.
	 */
	public static class TurnFrameCallBack{
		public void previousFrame() throws BitmapTooBigForMemoryException{};
		public void nextFrame() throws BitmapTooBigForMemoryException{};
		public void previoudRollingFrame() throws BitmapTooBigForMemoryException{};
		public void nextRollingFrame() throws BitmapTooBigForMemoryException{};
		
	}
}

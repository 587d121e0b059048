/*
 * Builds and drives the onion-skin mode picker, a popup list of six modes in which each row pairs
 * a title string with a drawable. A tap on a row, or a call to setItemState, goes through
 * switchPostion. That method moves the row highlight, sets the shared Model.isOnSkin flag and
 * tells the SkinChangeCallBack which frames to show. The current mode lives in the static
 * itemstate, so every instance shares it. The list view is created only with the popup, so the
 * popup must be built and a callback set before any selection.
 */
package com.briribex.android.animationdesk.desktop;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.Model;
import com.briribex.android.animationdesk.model.ScreenSize;
import com.briribex.android.animationdesk.projectmanager.ProjectPopupListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class DeskTopBottomPopupWindowShow {
	private LinkedHashMap<String, Integer> skinDeskText;
	private ArrayList<Object> resSkinDeskId;
	public PopupWindow skinDeskPopupWindow;
	/**
	 * Row last highlighted by update; -1 means none yet, so update has no old row to restore.
	 */
	public int selectedPosition = -1;
	public static int itemstate = 0;// 当前所在的状态，0为current，1为nexttwo,2为nextone,3为previousandnext,4previousone,5previoustwo
	private Context context;
	ProjectPopupListView skinListView;
	private SkinChangeCallBack skinChangeCallBack;
	
	public DeskTopBottomPopupWindowShow(Context context) {
		this.context = context;
		initData();
	}
	
	private void initData(){
		// The LinkedHashMap keeps insertion order, which sets the row order. Row n must match case
		// n in switchPostion and drawable n in resSkinDeskId. Two titles with the same text would
		// collapse into one row and shift every later position.
		skinDeskText = new LinkedHashMap<String, Integer>(){{  
            put(context.getString(R.string.current_Frame), R.id.onion_skin_current_Frame);  
            put(context.getString(R.string.nexttwo_Frames), R.id.onion_skin_nexttwo_Frames);
            put(context.getString(R.string.nextone_Frame), R.id.onion_skin_nextone_Frame); 
            put(context.getString(R.string.previousandnext_Frames), R.id.onion_skin_previousandnext_Frames); 
            put(context.getString(R.string.previousone_Frame), R.id.onion_skin_previousone_Frame); 
            put(context.getString(R.string.previoustwo_Frames), R.id.onion_skin_previoustwo_Frames); 
        }};  
        resSkinDeskId = new ArrayList<Object>(){{
        	add(R.drawable.current_frame);
        	add(R.drawable.nexttwo_frames);
        	add(R.drawable.nextone_frame);
        	add(R.drawable.previousandnext_frames);
        	add(R.drawable.previousone_frame);
        	add(R.drawable.previoustwo_frames);
        }};
	}
	
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public SkinChangeCallBack getSkinChangeCallBack() {
		return skinChangeCallBack;
	}

	public void setSkinChangeCallBack(SkinChangeCallBack skinChangeCallBack) {
		this.skinChangeCallBack = skinChangeCallBack;
	}

	public int getLastItemState(){
		return itemstate;
	}

	/**
	 * itemstate is set before switchPostion runs, so cases 1 to 5 find their guard false and only
	 * move the highlight, with no callback. Case 0 has no guard and still calls
	 * displayCurrentFrame. For example, setItemState(3) highlights row 3 and the callback stays
	 * silent.
	 */
	public void setItemState(int newState){
		itemstate = newState;
		switchPostion(newState);
	}

	private void initskinDeskPopupWindow() {
		skinListView = new ProjectPopupListView(this.context, skinDeskText, resSkinDeskId);
		// 创建一个PopuWidow对象
		skinDeskPopupWindow = new PopupWindow(skinListView,
				(int)(340*ScreenSize.shareScreenSize().scale), (int)(488*ScreenSize.shareScreenSize().scale) ,true);
		// The window is 340 by 488 times the screen scale, for example 170 by 244 pixels at scale
		// 0.5.
		skinDeskPopupWindow.setFocusable(true);
		skinDeskPopupWindow.setOutsideTouchable(true);

		// PopupWindow handles outside touches and back presses through its background, so an empty
		// BitmapDrawable is set even though it draws nothing.
		skinDeskPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		skinDeskPopupWindow.setAnimationStyle(R.style.AnimationSkin);

		skinListView.setDivider(new ColorDrawable(Color.BLACK));
		skinListView.setDividerHeight(1);
		// Same color that update restores on a deselected row, so a cleared row matches the list.
		skinListView.setBackgroundColor(Color.argb(255, 64, 55, 40));

		skinListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switchPostion(position);
				skinDeskPopupWindow.dismiss();
			}
		});
	}
	
	private void switchPostion(int position){
		// Positions outside 0 to 5 match no case and change nothing. Case 0 always clears isOnSkin
		// and fires its callback. Cases 1 to 5 always move the highlight but set isOnSkin and fire
		// the callback only when the mode changes, so picking the active mode again calls back
		// once.
		switch (position) {
		case 0:
			update(selectedPosition, position);
			Model.getInstance().isOnSkin = false;
			skinChangeCallBack.displayCurrentFrame();
			itemstate = 0;
			break;
		case 1:
			update(selectedPosition, position);
			if (itemstate != 1) {
				Model.getInstance().isOnSkin = true;
				skinChangeCallBack.displayNextTwo();
				itemstate = 1;
			}
			break;
		case 2:
			update(selectedPosition, position);
			if (itemstate != 2) {
				Model.getInstance().isOnSkin = true;
				skinChangeCallBack.displayNextOne();
				itemstate = 2;
			}
			break;
		case 3:
			update(selectedPosition, position);
			if (itemstate != 3) {
				Log.d("onionskin", "切换到第二个------》调用回调函数displayPreviousAndNext()");
				Model.getInstance().isOnSkin = true;
				skinChangeCallBack.displayPreviousAndNext();
				itemstate = 3;
			}
			break;
		case 4:
			update(selectedPosition, position);
			if (itemstate != 4) {
				Model.getInstance().isOnSkin = true;
				skinChangeCallBack.dispalyPreviousOne();
				itemstate = 4;
			}
			break;
		case 5:
			update(selectedPosition, position);
			if (itemstate != 5) {
				Model.getInstance().isOnSkin = true;
				skinChangeCallBack.dispalyPreviousTwo();
				itemstate = 5;
			}
			break;
		}
	}
	
	// Moves the highlight from the previously selected row to the new one.
	public  void update(int preselect, int select){
		// Row items are cast to View, so the adapter must return the row views. Example: with row
		// 2 selected and row 4 picked, row 2 goes back to the list color, row 4 gets the selected
		// drawable and selectedPosition becomes 4.
		if (preselect != -1) {
			int color = Color.argb(255, 64, 55, 40);
			View previousview = (View)skinListView.getItemAtPosition(preselect);
			
			previousview.setBackgroundColor(color);
			View item = (View) skinListView.getItemAtPosition(select);	
			item.setBackgroundResource(R.drawable.previoustwoselected);
			selectedPosition = select;
		}else{
			View selectedView = (View)skinListView.getItemAtPosition(select);
			selectedView.setBackgroundResource(R.drawable.previoustwoselected);
			selectedPosition = select;
		}
	}
	
	/**
	 * The first call builds the popup; later calls only dismiss the existing window, which the
	 * caller then shows again, so size and style are fixed at the first build.
	 */
	public void getSkinChangePopupWindow() {
		if (skinDeskPopupWindow != null) {
			skinDeskPopupWindow.dismiss();
		} else {
			initskinDeskPopupWindow();
		}
	}
	
	/**
	 * Callbacks invoked when the onion skin display mode changes.
	 */
	public static class SkinChangeCallBack {
		/**
		 * Every method is an empty default, so a subclass overrides only the modes it handles;
		 * switchPostion calls at most one per selection.
		 */
		public void displayNextTwo() {
		}

		public void displayNextOne() {
		}

		public void displayCurrentFrame() {
		}

		public void displayPreviousAndNext() {
		}
		
		public void dispalyPreviousOne() {
		}
		
		public void dispalyPreviousTwo(){
		}
	}
	
}

/*
 * Builds the desktop bottom bar. It inflates a fixed layout, scales its views to the screen and
 * lays transparent click areas over the page-previous and page-add images. One listener class
 * routes every click. The light switch opens the onion-skin popup held in the
 * DeskTopBottomPopupWindowShow field. Page and upgrade clicks go to a TurnPageCallBack, which must
 * be set before those buttons are tapped. controlTurnPageBtn and initSkinState redraw button
 * images from the current KMAD document and the Model skin flag.
 */
package com.briribex.android.animationdesk.desktop;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.KMAD;
import com.briribex.android.animationdesk.model.KMADStore;
import com.briribex.android.animationdesk.model.Model;
import com.briribex.android.animationdesk.model.ScreenSize;

public class DeskTopBottomRelativeLayout extends RelativeLayout {
	private View desktopBottomLayout;
	private View desktopPagePreviousClickView;
	private ImageView upgrade;
	private ImageView desktopLightSwitch01;
	private View desktopPageAddClickView;
	private ImageView desktopPageAdd;
	private ImageView desktopPagePrevious;
	/**
	 * Field initializers run after super(context) returns, so getContext() here already gives the
	 * constructor's context.
	 */
	public DeskTopBottomPopupWindowShow deskTopBottomPopupWindowShow = new DeskTopBottomPopupWindowShow(getContext());
	public TurnPageCallBack turnCallBack;

	public DeskTopBottomRelativeLayout(Context context) {
		super(context);
		// With a null root the attach flag has no effect; the inflated view is returned and then
		// added by hand at 89 scaled units high.
		desktopBottomLayout = LayoutInflater.from(context).inflate(R.layout.desktop_bottom_layout,
				null, true);
		this.addView(desktopBottomLayout, LayoutParams.MATCH_PARENT,
				(int) (89 * ScreenSize.shareScreenSize().scale));
		// initView must come before matchScreenDesktopBottomLayout, which edits the layout params
		// of the views that initView looks up and adds.
		initView();
		matchScreenDesktopBottomLayout();
		// On low memory this only logs a message, and the bar stays without its background image.
		try {
			FileUtils.setViewBackgroundFromResource(desktopBottomLayout, R.drawable.desktop_b,
					desktopBottomLayout.getLayoutParams().width, desktopBottomLayout
						.getLayoutParams().height);
		} catch(FileUtils.BitmapTooBigForMemoryException e) {
			e.setMessage(getContext().getString(R.string.low_memory_bottom_background));
			e.logException();
		}
	}
	
	public ImageView getDesktopLightSwitch01() {
		return desktopLightSwitch01;
	}
	
	public ImageView getUpgrade() {
		return upgrade;
	}

	public DeskTopBottomPopupWindowShow getDeskTopBottomPopupWindowShow() {
		return deskTopBottomPopupWindowShow;
	}

	public TurnPageCallBack getTurnCallBack() {
		return turnCallBack;
	}

	public void setTurnCallBack(TurnPageCallBack turnCallBack) {
		this.turnCallBack = turnCallBack;
	}

	public void controlTurnPageBtn() {
		final KMAD kmad = KMADStore.getKMADStore().getCurrentAD();
		ViewGroup.LayoutParams params = desktopPageAdd.getLayoutParams();
		// Shows the add icon when the current frame number equals the frame count, and the next
		// icon otherwise. With 5 frames, frame 5 gets page_add and frame 3 gets page_next. The
		// bitmap is decoded at the ImageView's scaled size, so it depends on the sizing done in
		// the constructor.
		if(kmad.CurrentFrame().getFrameNum() == kmad.getFramesSize()) {
			try {
				desktopPageAdd.setImageBitmap(FileUtils.getBitmapFromResource(
						R.drawable.page_add, params.width, params.height));
			} catch (FileUtils.BitmapTooBigForMemoryException e) {
				e.setMessage(getContext().getString(R.string.low_memory_add_page));
				e.logException();
			}
		} else {
			try {
				desktopPageAdd.setImageBitmap(FileUtils.getBitmapFromResource(
						R.drawable.page_next, params.width, params.height));
			} catch (FileUtils.BitmapTooBigForMemoryException e) {
				e.setMessage(getContext().getString(R.string.low_memory_next_page));
				e.logException();
			}
		}
	}
	
	private void initView(){
		desktopPagePrevious = (ImageView)desktopBottomLayout.findViewById(R.id.desktop_page_previous);
		// The previous and add images get no listener of their own. These plain views are added on
		// top of the bar as later children and take those clicks instead.
		desktopPagePreviousClickView = new View(getContext());
		desktopPagePreviousClickView.setLayoutParams(new RelativeLayout.LayoutParams(640, 88));
		addView(desktopPagePreviousClickView);
		desktopPageAdd = (ImageView)desktopBottomLayout.findViewById(R.id.desktop_page_add);
		desktopPageAddClickView = new View(getContext());
		addView(desktopPageAddClickView);
		// These 640 by 88 params are the same objects that matchScreenDesktopBottomLayout later
		// rescales.
		desktopPageAddClickView.setLayoutParams(new RelativeLayout.LayoutParams(640, 88));
		desktopLightSwitch01 = (ImageView)desktopBottomLayout.findViewById(R.id.desktop_light_switch01);
		upgrade = (ImageView)desktopBottomLayout.findViewById(R.id.desktop_upgrade_button);
		
		desktopPagePreviousClickView.setOnClickListener(new BottomRelativeOnclickListener());
		desktopPageAddClickView.setOnClickListener(new BottomRelativeOnclickListener());
		desktopLightSwitch01.setOnClickListener(new BottomRelativeOnclickListener());
		// The upgrade button gets a listener only when MyApplication.isTheSkuNeedLoadAd() is true;
		// otherwise it is hidden with GONE and takes no layout space.
		if (MyApplication.isTheSkuNeedLoadAd()) {
			upgrade.setOnClickListener(new BottomRelativeOnclickListener());
		} else {
			upgrade.setVisibility(View.GONE);
		}
	}
	private void matchScreenDesktopBottomLayout() {
		// These casts need each view's parent to be a RelativeLayout. The click views got
		// RelativeLayout.LayoutParams when they were created, and the images take theirs from the
		// inflated layout.
		RelativeLayout.LayoutParams lightSwitchParam = (LayoutParams) desktopLightSwitch01.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMarginFrameManager(lightSwitchParam, 172, 82, 70, 7, 0,
				0);
		LayoutParams pagePrevious = (LayoutParams) desktopPagePrevious
		.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMarginFrameManager(pagePrevious, 200, 67, 325, 0,
				0, 21);
		LayoutParams pageAdd = (LayoutParams) desktopPageAdd
		.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMarginFrameManager(pageAdd, 200, 67, 1395, 0, 0,
				21);
		
		// The previous image and its click area get the same 325 in the same argument slot. The
		// add click area gets 965, which is 325 plus the 640 width, so the two click areas sit
		// edge to edge.
		LayoutParams pagePreviousClickView = (LayoutParams) desktopPagePreviousClickView.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMarginFrameManager(pagePreviousClickView, 640, 88, 325, 0,
		0, 0);
		LayoutParams pageAddClickView = (LayoutParams) desktopPageAddClickView.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMarginFrameManager(pageAddClickView, 640, 88, 965, 0,
		0, 0);
		
		LayoutParams upgradeButton = (LayoutParams) upgrade.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMarginFrameManager(upgradeButton, 256, 85, 1660, 0,
		0, 0);
	}
	public void initSkinState(){
		// When isOnSkin is true the switch shows light_switch01, and when false light_switch02,
		// each decoded at the switch's scaled size.
		if(Model.getInstance().isOnSkin){
			try {
				desktopLightSwitch01.setImageBitmap(FileUtils.getBitmapFromResource(
						R.drawable.light_switch01, desktopLightSwitch01.getLayoutParams().width,
						desktopLightSwitch01.getLayoutParams().height));
			} catch (FileUtils.BitmapTooBigForMemoryException e) {
				e.setMessage(getContext().getString(R.string.low_memory_onion_skin_off_switch));
				e.logException();
			}
		}else{
			try {
				desktopLightSwitch01.setImageBitmap(FileUtils.getBitmapFromResource(
						R.drawable.light_switch02, desktopLightSwitch01.getLayoutParams().width,
						desktopLightSwitch01.getLayoutParams().height));
			} catch (FileUtils.BitmapTooBigForMemoryException e) {
				e.setMessage(getContext().getString(R.string.low_memory_onion_skin_on_switch));
				e.logException();
			}
		}
	}
	/**
	 * Click handler for the buttons of the bottom bar.
	 */
	class BottomRelativeOnclickListener implements OnClickListener {

		/**
		 * View does not override equals, so each branch is an identity check against one of the
		 * four stored views.
		 */
		@Override
		public void onClick(View v) {

			if (v.equals(desktopLightSwitch01)) {
				// On the first click the popup is built here; on later clicks the open window is
				// dismissed first, and showAtLocation then shows it again. The y offset counts up
				// from the bottom: with activityheight 1200 and scale 1 it is 600 - 484 = 116
				// pixels.
				deskTopBottomPopupWindowShow.getSkinChangePopupWindow();
				deskTopBottomPopupWindowShow.skinDeskPopupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.LEFT,
						8,(int)((ScreenSize.shareScreenSize().activityheight/2.0f -484*ScreenSize.shareScreenSize().scale)));
			}else if(v.equals(desktopPagePreviousClickView)){
				try {
					// A decode failure while switching frames is caught here, logged and shown to
					// the user, so it does not propagate out of the click.
					turnCallBack.turnPrevious();
				} catch (FileUtils.BitmapTooBigForMemoryException e) {
					e.setMessage(getContext().getString(R.string.low_memory_switch_frame));
					e.setShowToastToUser(true);
					e.logException();
				}

			}else if(v.equals(desktopPageAddClickView)){
				try {
					turnCallBack.turnNextOrAdd();
				} catch(FileUtils.BitmapTooBigForMemoryException e) {
					e.setMessage(getContext().getString(R.string.low_memory_switch_frame));
					e.setShowToastToUser(true);
					e.logException();
				}
			}else if (v.equals(upgrade)) {
				turnCallBack.upgrade();
			}
		}

	}
	
	/**
	 * Empty defaults, so the owner overrides only the actions it needs. The two page methods may
	 * throw the low-memory exception, which onClick catches.
	 */
	public static class TurnPageCallBack{

		public void turnPrevious() throws FileUtils.BitmapTooBigForMemoryException {
			
		}

		public void turnNextOrAdd() throws FileUtils.BitmapTooBigForMemoryException {
			
		}
		
		public void changeSkin(){
			
		}
		
		public void upgrade(){
			
		}

	}
	
}

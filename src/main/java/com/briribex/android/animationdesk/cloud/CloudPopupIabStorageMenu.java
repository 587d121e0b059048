/*
 * Builds a popup view offering two cloud storage subscriptions, monthly and yearly, from an
 * inflated layout whose sizes follow the ScreenSize scale. getInstance keeps one view in a static
 * field and rebuilds it whenever a different Context is passed. Each rebuild clears both static
 * callbacks, so setIabCallback and setIabWindowCallback must be called after getInstance. Tapping
 * an enabled option calls the purchase callback and then the close callback. Options whose product
 * reports isBought are greyed out, labelled as subscribed and lose their click listener.
 */
package com.briribex.android.animationdesk.cloud;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.iaputil.IabUtil;
import com.briribex.android.animationdesk.model.ScreenSize;

public class CloudPopupIabStorageMenu extends RelativeLayout {
	
	/**
	 * Shared view, replaced by getInstance when it receives a Context not equal to mContext.
	 */
	private static CloudPopupIabStorageMenu instance = null;
	
	/**
	 * Title size in design pixels, multiplied by the ScreenSize scale; with scale 0.5 the title
	 * text is 15 px.
	 */
	private static final int TEXT_TITLE_SIZE = 30;
	
	/**
	 * Detail size in design pixels; with scale 0.5 the description text is 12.5 px.
	 */
	private static final int TEXT_DETAIL_SIZE = 25;
	
	/**
	 * Static, so one purchase listener serves whichever instance is current; the constructor
	 * resets it to null.
	 */
	private static CloudStorageIabCallback iabCallback = null;
	
	private static CloudStorageIabWindowCallback iabWindowCallback = null;
	
	/**
	 * Context the current instance was built with, compared in getInstance to decide whether to
	 * rebuild.
	 */
	private static Context mContext = null;
	
	/************* Relativelayout *******************/
	
	/** Cloud Popup Menu bar Relative layout **/
	private RelativeLayout cloudPopupIabStorageMenuRelaytiveLayout = null;
	
	/*************** imageView ***********************/
	
	/** Kdan Icon in menu **/
	private ImageView imageKdanIcon = null;
	
	/*************** textView ***********************/
	
	/** Get more 2G text **/
	private TextView textGetMore = null;
	
	/** 2g monthly subscript price text **/
	private TextView textMonthPrice = null;
	
	/** 2g monthly substript description text **/
	private TextView textMonthSubscript = null;
	
	/** 2g yearly subscript price text **/
	private TextView textYearPrice = null;
	
	/** 2g yearly substript description text **/
	private TextView textYearSubscript = null;
	
	
	/******************** Relativelayout **********************/
	
	private RelativeLayout relativeMonthSubscript = null;
	
	private RelativeLayout relativeYearSubscript = null;
	
	
	
	/**
	 * initViews must run before matchScreen, because matchScreen reads the layout params of views
	 * that initViews looks up.
	 */
	private CloudPopupIabStorageMenu(Context context) {
		super(context);
		
		// Callbacks registered before a rebuild are dropped here, so callers register them again
		// after getInstance returns a new view.
		iabCallback = null;
		iabWindowCallback = null;
		
		
		mContext = context;
		// With a null root, the inflated view's own root layout attributes are not applied;
		// addView then gives it this parent's default layout params.
		cloudPopupIabStorageMenuRelaytiveLayout = (RelativeLayout) LayoutInflater.from(mContext)
				.inflate(R.layout.cloud_project_iab_menu, null, true);
		
		addView(cloudPopupIabStorageMenuRelaytiveLayout);
		
		initViews();
		matchScreen();
	}
	
	public static void setIabCallback(CloudStorageIabCallback callback) {
		iabCallback = callback;
	}
	
	public static void setIabWindowCallback(CloudStorageIabWindowCallback callback) {
		iabWindowCallback = callback;
	}
	
	/**
	 * Returns null for a null context; otherwise it reuses the instance for an equal context or
	 * builds a new one. The lock guards the static fields shared by concurrent callers.
	 */
	public static synchronized CloudPopupIabStorageMenu getInstance(Context context) {
		if(context == null) {
			return null;
		} else if(instance == null || !context.equals(mContext)) {
			instance = new CloudPopupIabStorageMenu(context);
		}
		
		return instance;
	}
	
	private void initViews() {
		imageKdanIcon = (ImageView) cloudPopupIabStorageMenuRelaytiveLayout.findViewById(R.id.iab_menu_kdan_icon);
		textGetMore = (TextView) cloudPopupIabStorageMenuRelaytiveLayout.findViewById(R.id.iab_menu_get_more_2gb_text);
		textGetMore.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenSize.shareScreenSize().scale * TEXT_TITLE_SIZE);
		
		relativeMonthSubscript = (RelativeLayout) cloudPopupIabStorageMenuRelaytiveLayout.findViewById(R.id.iab_memu_month_subscript);
		relativeMonthSubscript.setOnClickListener(new onClickIabPopMemu());
		
		textMonthPrice = (TextView) cloudPopupIabStorageMenuRelaytiveLayout.findViewById(R.id.iab_memu_2g_month_price);
		textMonthPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenSize.shareScreenSize().scale * TEXT_TITLE_SIZE);
		
		textMonthSubscript = (TextView) cloudPopupIabStorageMenuRelaytiveLayout.findViewById(R.id.iab_memu_2g_month_subscript);
		textMonthSubscript.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenSize.shareScreenSize().scale * TEXT_DETAIL_SIZE);
		
		relativeYearSubscript = (RelativeLayout) cloudPopupIabStorageMenuRelaytiveLayout.findViewById(R.id.iab_memu_year_subscript);
		relativeYearSubscript.setOnClickListener(new onClickIabPopMemu());
		
		textYearPrice = (TextView) cloudPopupIabStorageMenuRelaytiveLayout.findViewById(R.id.iab_memu_2g_year_price);
		textYearPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenSize.shareScreenSize().scale * TEXT_TITLE_SIZE);
		
		textYearSubscript = (TextView) cloudPopupIabStorageMenuRelaytiveLayout.findViewById(R.id.iab_memu_2g_year_subscript);
		textYearSubscript.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenSize.shareScreenSize().scale * TEXT_DETAIL_SIZE);
		
		// Runs at the end of the lookups, so products already bought show as disabled as soon as
		// the view is built.
		updateIabButtonByBoughtStatus();
	}
	
	/**
	 * Sizes in design units: icon 94 by 78 and each option row 350 by 100, all with zero margins,
	 * scaled through ScreenSize.
	 */
	private void matchScreen() {
		RelativeLayout.LayoutParams imageKdanIconParams = (RelativeLayout.LayoutParams) imageKdanIcon.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(imageKdanIconParams, 94, 78, 0, 0, 0, 0);
		
		RelativeLayout.LayoutParams relativeMonthSubscriptParams = (RelativeLayout.LayoutParams) relativeMonthSubscript.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(relativeMonthSubscriptParams, 350, 100, 0, 0, 0, 0);
		
		RelativeLayout.LayoutParams relativeYearSubscriptParams = (RelativeLayout.LayoutParams) relativeYearSubscript.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(relativeYearSubscriptParams, 350, 100, 0, 0, 0, 0);
	}
	
	/**
	 * Only notifies the window callback; removing or hiding the popup is left to whoever handles
	 * iabMenuClose.
	 */
	private void closeIabPopMemu() {
		if(iabWindowCallback != null) {
			iabWindowCallback.iabMenuClose();
		}
	}
	
	/**
	 * Only disables rows; no branch here restores a row, so a row stays disabled for the life of
	 * this instance.
	 */
	public void updateIabButtonByBoughtStatus() {
		
		if(IabUtil.IabProduct.CLOUD_STORAGE_2G_MONTHLY.isBought()) {
			setButtonDisable(relativeMonthSubscript, textMonthPrice, textMonthSubscript);
		}
		
		if(IabUtil.IabProduct.CLOUD_STORAGE_2G_YEARLY.isBought()) {
			setButtonDisable(relativeYearSubscript, textYearPrice, textYearSubscript);
		}
	}
	
	/**
	 * Clearing the listener is what stops a second purchase; the colours only mark the row.
	 * setBackground exists from Jelly Bean on, so older devices get a flat colour instead.
	 */
	private void setButtonDisable(View button, TextView price, TextView subscript) {
		int textDisableColor = getResources().getColor(R.color.iab_text_disable);
		
		button.setOnClickListener(null);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			button.setBackground(getResources().getDrawable(R.drawable.rounded_rectangle_disable));
		} else {
			button.setBackgroundColor(getResources().getColor(R.color.iab_btn_disable));
		}
		
		price.setTextColor(textDisableColor);
		
		subscript.setTextColor(textDisableColor);
		subscript.setText(R.string.subscribed);
	}
	
	/* ****************************CLOUD POPUP WINDOW CALLBACKS***********************************************
	 * 
	 */
	
	public interface CloudStorageIabCallback {
		public void buyCloudStorage2gMonthly();
		
		public void buyCloudStorage2gYearly();
	}
	
	public interface CloudStorageIabWindowCallback {
		public void iabMenuClose();
	}
	
	/**
	 * Matches the clicked view against the two option rows. If no purchase callback is set, a
	 * click does nothing and the popup stays open.
	 */
	private class onClickIabPopMemu implements OnClickListener {
		@Override
		public void onClick(View v) {
			if(v.equals(relativeMonthSubscript)) {
				if(iabCallback != null) {
					iabCallback.buyCloudStorage2gMonthly();
					closeIabPopMemu();
				}
			} else if(v.equals(relativeYearSubscript)) {
				if(iabCallback != null) {
					iabCallback.buyCloudStorage2gYearly();
					closeIabPopMemu();
				}
			}
		}
	}
}

/*
 * Builds the action bar of the cloud project screen from an inflated layout. It holds a back
 * image, a username label read from the "tokenInfo" preferences, and exit, delete and refresh
 * buttons with labels, all sized and placed in design units through ScreenSize. Clicks go to
 * listeners of one class that forward to a CloudProjectCallback; exit and delete first ask for
 * confirmation in an AlertDialog. Confirming exit clears the stored user name, tokens and start
 * time before calling backActivity(true). setCloudProjectCallback must be called before any click,
 * because the listener calls the callback without a null check.
 */
package com.briribex.android.animationdesk.cloud;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.ScreenSize;

public class CloudProjectActionBarRelaytiveLayout extends RelativeLayout {

	// CloudProjectCallback
	private CloudProjectCallback cloudProjectCallback;

	public CloudProjectCallback getCloudProjectCallback() {
		return cloudProjectCallback;
	}

	public void setCloudProjectCallback(CloudProjectCallback cloudProjectCallback) {
		this.cloudProjectCallback = cloudProjectCallback;
	}

	private Context context;
	private View cloudProjectActionBarRelaytiveLayout;
	// imageview
	private ImageView cloudBack;
	private ImageView accountBar;
	private ImageView cloutFileDelete;
	private ImageView imgRefresh;

	// textview
	private TextView username;
	private TextView deleteText;
	private TextView textRefresh;
	// button
	private Button exitButton;
	private Button deleteButton;
	private Button buttonRefresh;

	/**
	 * Opened in the constructor before initView, which reads userName from it; the exit dialog
	 * also writes to it.
	 */
	private SharedPreferences preferences = null;

	/**
	 * The attribute-set constructor lets the bar be declared in an XML layout. Preferences are
	 * opened first, then views are looked up, then sized.
	 */
	public CloudProjectActionBarRelaytiveLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		preferences = context.getSharedPreferences("tokenInfo",
				Context.MODE_PRIVATE);
		cloudProjectActionBarRelaytiveLayout = LayoutInflater.from(context)
				.inflate(R.layout.cloud_project_actionbar_relaytivelayout,
						null, true);
		addView(cloudProjectActionBarRelaytiveLayout);
		initView();
		matchScreen();

	}

	public void initView() {
		cloudBack = (ImageView) cloudProjectActionBarRelaytiveLayout
				.findViewById(R.id.cloudBackId);
		accountBar = (ImageView) cloudProjectActionBarRelaytiveLayout
				.findViewById(R.id.account_bar_id);
		cloutFileDelete = (ImageView) cloudProjectActionBarRelaytiveLayout
				.findViewById(R.id.clout_file_delete_id);
		imgRefresh = (ImageView) cloudProjectActionBarRelaytiveLayout
				.findViewById(R.id.clout_refresh_img);
		username = (TextView) cloudProjectActionBarRelaytiveLayout
				.findViewById(R.id.username_id);
		// A missing key yields null, which TextView shows as empty text.
		String userName = preferences.getString("userName", null);
		username.setText(userName);
		// 25 design pixels times scale; with scale 0.5 the name is 12.5 px.
		username.setTextSize(
				TypedValue.COMPLEX_UNIT_PX,
				USERNAME_TEXT_SIZE * ScreenSize.shareScreenSize().scale);
		deleteText = (TextView) cloudProjectActionBarRelaytiveLayout
				.findViewById(R.id.deletetext_id);
		deleteText.setText(context.getString(R.string.project_delete_done));
		deleteText
				.setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						RIGHT_DELETE_TEXT_SIZE
								* ScreenSize.shareScreenSize().scale);
		textRefresh = (TextView) cloudProjectActionBarRelaytiveLayout
				.findViewById(R.id.refreshtext_id);
		textRefresh.setTextSize(
				TypedValue.COMPLEX_UNIT_PX,
				RIGHT_DELETE_TEXT_SIZE
						* ScreenSize.shareScreenSize().scale);
		exitButton = (Button) cloudProjectActionBarRelaytiveLayout
				.findViewById(R.id.exit_id);
		deleteButton = (Button) cloudProjectActionBarRelaytiveLayout
				.findViewById(R.id.delete_id);
		buttonRefresh = (Button) cloudProjectActionBarRelaytiveLayout
				.findViewById(R.id.refresh_id);
		// Each view gets its own listener instance of the same class, which dispatches by
		// identity. The delete and refresh icons and labels get no listener; only the buttons
		// react.
		deleteButton.setOnClickListener(new onclickCloudProject());
		exitButton.setOnClickListener(new onclickCloudProject());
		cloudBack.setOnClickListener(new onclickCloudProject());
		buttonRefresh.setOnClickListener(new onclickCloudProject());

	}

	/**
	 * Widths, heights and left and top margins are in design units. The delete button is 200 by 65
	 * at left 1445, with its icon at 1465 and label at 1505 over it. The refresh group repeats
	 * this 275 units further right: 1720, 1740 and 1780.
	 */
	public void matchScreen() {
		// cloud_back
		android.widget.RelativeLayout.LayoutParams layoutParams = (LayoutParams) cloudBack
				.getLayoutParams();
		ScreenSize.shareScreenSize()
				.matchSize(layoutParams, 400, 88);
		// account bar
		layoutParams = (LayoutParams) accountBar.getLayoutParams();
		// Rules are added before matchSize, so the bar is pinned to the top centre at 678 by 55
		// design units.
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		ScreenSize.shareScreenSize()
				.matchSize(layoutParams, 678, 55);
		// delete img
		layoutParams = (LayoutParams) cloutFileDelete.getLayoutParams();
		ScreenSize
				.shareScreenSize()
				.matchSizeWithMargin(layoutParams, 35, 35, 1465, 25, 0, 0);
		// refresh
		layoutParams = (LayoutParams) imgRefresh.getLayoutParams();
		ScreenSize
				.shareScreenSize()
				.matchSizeWithMargin(layoutParams, 35, 35, 1740, 25, 0, 0);
		// username
		layoutParams = (LayoutParams) username.getLayoutParams();
		// The username keeps its layout size and only gets a scaled top margin, 10 units times
		// scale.
		layoutParams.topMargin = (int) (10 * ScreenSize.shareScreenSize().scale);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// delete
		layoutParams = (LayoutParams) deleteText.getLayoutParams();
		ScreenSize
				.shareScreenSize()
				.matchSizeWithMargin(layoutParams, 120, 50, 1505, 15, 0, 0);
		// refresh
		layoutParams = (LayoutParams) textRefresh.getLayoutParams();
		ScreenSize
				.shareScreenSize()
				.matchSizeWithMargin(layoutParams, 120, 50, 1780, 15, 0, 0);
		// exit
		layoutParams = (LayoutParams) exitButton.getLayoutParams();
		ScreenSize.shareScreenSize()
				.matchSizeWithMargin(layoutParams, 100, 65, 1160, 0, 0, 0);
		// delete
		layoutParams = (LayoutParams) deleteButton.getLayoutParams();
		ScreenSize
				.shareScreenSize()
				.matchSizeWithMargin(layoutParams, 200, 65, 1445, 10, 0, 0);
		// refresh
		layoutParams = (LayoutParams) buttonRefresh.getLayoutParams();
		ScreenSize
				.shareScreenSize()
				.matchSizeWithMargin(layoutParams, 200, 65, 1720, 10, 0, 0);

	}

	/**
	 * Design-pixel text sizes, multiplied by the ScreenSize scale in initView.
	 */
	private static final int USERNAME_TEXT_SIZE = 25;
	private static final int RIGHT_DELETE_TEXT_SIZE = 35;

	/***************** CLOUD PROJECT CALLBACKS ********************/
	static class CloudProjectCallback {
		/**
		 * Methods default to doing nothing, so a subclass overrides only what it needs. isSetting
		 * is true after a confirmed logout and false for the back image.
		 */
		public void backActivity(boolean isSetting) {
		};

		public void deleteProject() {
		};

		public void refreshList() {
		};
	}

	private class onclickCloudProject implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (v.equals(cloudBack)) {
				cloudProjectCallback.backActivity(false);
			} else if (v.equals(exitButton)) {

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.notice)
						.setMessage(R.string.isexit)
						.setNegativeButton(R.string.no,
								new DialogInterface.OnClickListener() {
									// Does nothing; the dialog closes itself when a button is
									// pressed.
									@Override
									public void onClick(DialogInterface dialog,
											int id) {

									}
								})
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										// Stores empty strings and zero instead of removing keys,
										// so later reads get "" rather than their defaults. commit
										// writes before backActivity runs, so the next screen sees
										// the cleared values.
										Editor edit = preferences.edit();
										edit.putString("userName", "");
										edit.putString("access_token", "");
										edit.putString("refresh_token", "");
										edit.putLong("startTime", 0);
										edit.commit();
										cloudProjectCallback.backActivity(true);

									}
								});
				builder.show();

			} else if (v.equals(deleteButton)) {

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.notice)
						.setMessage(R.string.isdelete)
						.setNegativeButton(R.string.no,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {

									}
								})
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										// Deletion is requested only after the user confirms; "no"
										// leaves the project untouched.
										cloudProjectCallback.deleteProject();
									}
								});
				builder.show();
			} else if (v.equals(buttonRefresh)) {
				// Refresh is forwarded at once, with no confirmation dialog.
				cloudProjectCallback.refreshList();

			}
		}
	}

}

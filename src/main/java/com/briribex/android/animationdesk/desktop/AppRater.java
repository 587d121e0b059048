/*
 * Static helpers that show a rate-us dialog and a friend-invite dialog. Each display and each
 * button click is sent as an analytics event, and the user's choice is recorded in the "apprater"
 * SharedPreferences. The dialog created most recently is kept in a static field so that the click
 * listeners can dismiss it and Stop() can cancel it.
 */
package com.briribex.android.animationdesk.desktop;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.Cofig;
import com.uservoice.uservoicesdk.UserVoice;

public class AppRater {

	private static final String TAG = AppRater.class.getSimpleName();
	private static final String GA_CATEGORY = "RateUsDialog";
	private static final String GA_ACTION_POP_DIALOG = "PopDialog";
	private static final String GA_ACTION_CLICK = "BtnClick";
	

	/** all of product version, should use as shared preferences' key, so should not change in the future **/
	public static final String PREF_APP_RATER_SHOWN_FLAG = "last_show_version";
	/**
	 * Set to true only by the rate button; both the invite's send and never buttons set it to
	 * false.
	 */
	public static final String PREF_APP_RATER_RATE_GOOD = "rate_good";

	public static final String PREFERENCES_KEY = "apprater";
	public static final int LAUNCHES_UNTIL_PROMPT = 5;

	/**
	 * Each show call replaces these fields. The listeners dismiss whatever the field holds at
	 * click time, not necessarily the dialog that owns the button.
	 */
	private static AppRaterDialog rateDialog;
	private static FriendInviteDialog friendDialog;

	/**
	 * Opens the Rate app Google Play dialog.
	 * 
	 * @param mContext
	 */
	public static void showRateDialog(final Context mContext) {

		MyApplication.getInstance().sendEventToGA(GA_CATEGORY, GA_ACTION_POP_DIALOG, "PopRateUsDialog");
		rateDialog = new AppRaterDialog(mContext);

		final SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = preferences.edit();

		rateDialog.show();

		Button btnRate = (Button) rateDialog.findViewById(R.id.app_rater_dialog_button_rate);
		btnRate.setOnClickListener( new View.OnClickListener() {
            @Override
			public void onClick(View v) {

				MyApplication.getInstance().sendEventToGA(GA_CATEGORY, GA_ACTION_CLICK, "WriteAReview");
				rateDialog.dismiss();

				// Stores the current app version under last_show_version, marking the prompt as
				// answered for this version.
				if (editor != null) {
					editor.putString(PREF_APP_RATER_SHOWN_FLAG, MyApplication.getInstance().getAppVersion());
					editor.putBoolean(PREF_APP_RATER_RATE_GOOD, true);
					editor.apply();
				}

				try {
					String uri = "market://details?id=" + mContext.getPackageName();
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
				} catch (ActivityNotFoundException e) {
					Cofig.showToast(R.string.open_failed, Toast.LENGTH_SHORT);
					Log.e(TAG, "open rating page fail: ", e);
				}
			}
		});

		Button btnFeedback = (Button) rateDialog.findViewById(R.id.app_rater_dialog_button_feedback);
		btnFeedback.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				MyApplication.getInstance().sendEventToGA(GA_CATEGORY, GA_ACTION_CLICK, "HaveAFeedback");
				rateDialog.dismiss();
				// Feedback records the version but leaves rate_good untouched.
				if (editor != null) {
					editor.putString(PREF_APP_RATER_SHOWN_FLAG, MyApplication.getInstance().getAppVersion());
					editor.apply();
				}
				UserVoice.launchContactUs(mContext);
			}
		});

		Button btnRemind = (Button) rateDialog.findViewById(R.id.app_rater_dialog_button_remind);
		btnRemind.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Remind-later writes nothing, so the stored preferences stay exactly as they
				// were.
				MyApplication.getInstance().sendEventToGA(GA_CATEGORY, GA_ACTION_CLICK, "RemindRateLater");
				rateDialog.dismiss();
			}
		});
	}

	/**
	 * Shows the friend invite dialog.
	 * 
	 * @param mContext
	 */
	public static void showFriendInviteDialog(final Context mContext) {

		MyApplication.getInstance().sendEventToGA(GA_CATEGORY, GA_ACTION_POP_DIALOG, "PopFriendInviteDialog");
		friendDialog = new FriendInviteDialog(mContext);
		friendDialog.show();

		final SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = preferences.edit();

		Button yes = (Button) friendDialog.findViewById(R.id.friends_invite_dialog_button_sent);
		yes.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {

				MyApplication.getInstance().sendEventToGA(GA_CATEGORY, GA_ACTION_CLICK, "SendInvite");
				friendDialog.dismiss();

				if (editor != null) {
					editor.putBoolean(PREF_APP_RATER_RATE_GOOD, false);
					editor.apply();
				}

				String previewImageUrl;
                    previewImageUrl = "http://media.example/ref/app_fb_ref.jpg";

				String appLinkUrl;
				// Sku 1 selects the first app link; any other sku number falls back to the second.
				switch (MyApplication.getSkuNo()) {
				case 1:
					appLinkUrl = "https://fb.example/1000000000000001";
					break;
				case 2:
					appLinkUrl = "https://fb.example/1000000000000002";
					break;
				default:
					appLinkUrl = "https://fb.example/1000000000000002";
					break;
				}

				// When canShow is false, no invite is shown. The cast requires mContext to be an
				// Activity, otherwise a ClassCastException is thrown.
				if (AppInviteDialog.canShow()) {
					AppInviteContent content = new AppInviteContent.Builder().setApplinkUrl(appLinkUrl).setPreviewImageUrl(previewImageUrl).build();
					AppInviteDialog.show((Activity) mContext, content);
				}
			}
		});
		Button no = (Button) friendDialog.findViewById(R.id.friends_invite_diaalog_button_never);
		no.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {

				MyApplication.getInstance().sendEventToGA(GA_CATEGORY, GA_ACTION_CLICK, "NoInvite");
				friendDialog.dismiss();

				if (editor != null) {
					editor.putBoolean(PREF_APP_RATER_RATE_GOOD, false);
					editor.apply();
				}
			}
		});

		Button later = (Button) friendDialog.findViewById(R.id.friends_invite_dialog_button_remind);
		later.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {

				MyApplication.getInstance().sendEventToGA(GA_CATEGORY, GA_ACTION_CLICK, "RemindInviteLater");
				// Like remind-later on the rate dialog, nothing is saved here.
				friendDialog.dismiss();

			}
		});
	}

	/**
	 * Cancels and clears both dialogs; a dialog that was never shown, or was already stopped, is
	 * skipped.
	 */
	public static void Stop() {

	if(rateDialog!=null){

		rateDialog.cancel();
		rateDialog = null;
	}
	if(friendDialog!=null){
		
		friendDialog.cancel();
		friendDialog = null;
	}
	}
}

// Stand-in for the ad service (not rebuilt): a full-screen ad is a plain placeholder panel that
// a tap, or the back key, closes.
package com.example.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Ads {

	/** Shows one full-screen ad over activity. */
	public static Dialog showInterstitial(Activity activity) {
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		TextView placeholder = new TextView(activity);
		placeholder.setText("Ad\n(tap to close)");
		placeholder.setTextSize(32);
		placeholder.setGravity(Gravity.CENTER);
		placeholder.setTextColor(Color.BLACK);
		placeholder.setBackgroundColor(0xFFFFD54F);
		placeholder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(placeholder, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		dialog.show();
		return dialog;
	}
}

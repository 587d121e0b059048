package com.briribex.android.animationdesk.desktop;

import android.app.Dialog;
import android.content.Context;

import com.briribex.android.animationdesk.R;

/**
 * The rate-us dialog. Its content is set here, so AppRater finds the rate, feedback and remind
 * buttons once show() returns, and gives them their jobs.
 */
public class AppRaterDialog extends Dialog {

	public AppRaterDialog(Context context) {
		super(context);
		setTitle(R.string.app_rater_title);
		setContentView(R.layout.app_rater_dialog);
	}
}

/*
 * License-check callback. A pass records an allowed flag in preferences. A failure blocks the user
 * with a dialog that sends them to the home screen. An error only releases the checker. The
 * failure dialog appears only after updateActivity has supplied an Activity.
 */
package com.briribex.android.animationdesk.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.briribex.android.animationdesk.desktop.MyApplication;

public class MyLicenseCheckerCallback implements LicenseCheckerCallback {
	/**
	 * The key carries the app version, so a flag saved under one version is not found under
	 * another. The key is built when the class initializes.
	 */
	public static String PREF_KEY_ALLOWED = "isAllow" + MyApplication.getInstance().getAppVersion();
	public static final String PREF_LICENSE_CHECKER = "licenseChecker";

	private Context context = null;
	
	public void updateActivity(Context context) {
		this.context = context;
	}

	public void allow(int policyReason) {
		MyApplication.getInstance().clearLicenseChecker();

		SharedPreferences.Editor e = MyApplication.getContext().getSharedPreferences(PREF_LICENSE_CHECKER, 0).edit();
		e.putBoolean(PREF_KEY_ALLOWED, true);
		// apply saves in the background and does not report failure.
		e.apply();
	}

	public void dontAllow(int policyReason) {
		// Without an Activity the failure is ignored: no dialog is shown and the checker is not
		// cleared.
		if (context == null || !(context instanceof Activity)) {
			return;
		}

		new AlertDialog.Builder(context)
				.setMessage("Failed to verify the license.")
				.setCancelable(false)
				.setTitle("License Checker")
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
								int which) {
								Intent intent = new Intent(
										Intent.ACTION_MAIN);
								intent.addCategory(
										Intent.CATEGORY_HOME);
								intent.addFlags(
										Intent.FLAG_ACTIVITY_CLEAR_TOP | 
										Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent);

								((Activity) context).finish();

								MyApplication.getInstance().clearLicenseChecker();
							}
						}).show();
	}

	public void applicationError(int errorCode) {
		MyApplication.getInstance().clearLicenseChecker();
	}
}

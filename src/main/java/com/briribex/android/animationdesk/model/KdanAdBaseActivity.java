/*
 * Base activity for the app's screens. On creation it asks for storage permission when needed,
 * goes full screen, and points the license checker callback at itself. It reports start and stop
 * to Google Analytics. It shows at most one progress dialog at a time, dismissing any earlier one,
 * and closes it when the activity is destroyed.
 */
package com.briribex.android.animationdesk.model;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.vending.licensing.LicenseChecker;
import com.briribex.android.animationdesk.desktop.MyApplication;
import com.briribex.android.animationdesk.network.MyLicenseCheckerCallback;

public class KdanAdBaseActivity extends Activity implements IProgressDialogHandler {

	/**
	 * Request code that onRequestPermissionsResult matches to recognise the answer to this
	 * activity's storage request.
	 */
	public static final int PERMISSIONS_REQUEST = 0x00006430;
	/**
	 * Holds the dialog on screen, or null when none is shown; dismissDialog resets it.
	 */
	public ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		checkStoragePermissionInBaseActivity();
		// Must stay before any content is set, since requestWindowFeature fails once the content
		// view exists.
		setFullScreen();

		LicenseChecker mChecker = MyApplication.getInstance().getLicenseChecker();
		if (mChecker != null) {
			// The cast assumes the checker's callback is a MyLicenseCheckerCallback; any other
			// type throws ClassCastException.
			MyLicenseCheckerCallback mLicenseCheckerCallback = (MyLicenseCheckerCallback) mChecker.getLicenseCheckerCallback();
			mLicenseCheckerCallback.updateActivity(this);
		}
	}

    public void checkStoragePermissionInBaseActivity(){
		// From Android 6.0, storage is a runtime permission. If it is not granted, it is asked for,
		// and the screen starts again once it is granted.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is read because just one permission is requested; recreate runs
		// onCreate again with the permission now granted.
		if (requestCode == PERMISSIONS_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			recreate();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		/** Google analytics code*/
		GoogleAnalytics.getInstance(this).reportActivityStart(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Closes the dialog so it does not outlive its activity.
		dismissDialog();
		super.onDestroy();
	}

	@Override
	public void showDialog(int titleID, int stringID, boolean cancelable) {
		// An ID of zero or less leaves that text empty, e.g. titleID 0 with a valid stringID gives
		// a message-only dialog.
		String title = "";
		String message = "";
		if (titleID > 0)
			title = this.getString(titleID);
		if (stringID > 0)
			message = this.getString(stringID);
		showDialog(title, message, cancelable);
	}

	public void showDialog(String title, String message, boolean cancelable) {
		if(progressDialog != null)
			dismissDialog();
		progressDialog = new ProgressDialog(this);
		// A title is set only together with a message, so a title with an empty message gives a
		// dialog with no text.
		if ("".equals(title) == false && "".equals(message) == false) {
			progressDialog.setTitle(title);
			progressDialog.setMessage(message);
		}
		else if ("".equals(message) == false) {
			progressDialog.setMessage(message);
		}
		progressDialog.setCancelable(cancelable);
		progressDialog.show();
	}

	@Override
	public void dismissDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void setFullScreen(){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}

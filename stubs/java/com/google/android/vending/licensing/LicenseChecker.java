// Stand-in for the Google Play Licensing library's LicenseChecker (not served by any registry).
// Here: a licence server that always refuses. checkAccess() posts dontAllow to the main thread.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
	/** The only answer this stand-in gives. */
	public static final int REASON_NOT_LICENSED = 1;

	private final LicenseCheckerCallback callback;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public LicenseChecker(Context context, LicenseCheckerCallback callback) {
		this.callback = callback;
	}

	public LicenseCheckerCallback getLicenseCheckerCallback() {
		return callback;
	}

	public void checkAccess() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.dontAllow(REASON_NOT_LICENSED);
			}
		});
	}

	/** Drops an answer not yet delivered. */
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
	}
}

// Stand-in for the Crashlytics crash-report SDK (not served by any registry).
// Here: what it is sent goes to android.util.Log under the tag "Crashlytics".
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
	private static final String TAG = "Crashlytics";
	private static final Crashlytics INSTANCE = new Crashlytics();

	public final Core core = new Core();

	public static Crashlytics getInstance() {
		return INSTANCE;
	}

	public static class Core {
		public void log(String message) {
			Log.i(TAG, message);
		}

		public void setString(String key, String value) {
			Log.i(TAG, key + " = " + value);
		}

		public void logException(Throwable throwable) {
			Log.e(TAG, "Caught exception", throwable);
		}
	}
}

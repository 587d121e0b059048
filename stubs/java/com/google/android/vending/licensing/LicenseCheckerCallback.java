// Stand-in for the Google Play Licensing library's result callback (not served by any registry).
// Here: the interface that LicenseChecker reports its answer through.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}

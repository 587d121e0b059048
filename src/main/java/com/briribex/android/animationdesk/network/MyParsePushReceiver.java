/*
 * Holds only the intent action string "showRateUs" and has no behavior.
 */
package com.briribex.android.animationdesk.network;

public class MyParsePushReceiver {
	static final public String INTENT_ACTION_RATE_US = "showRateUs";
}

// Stand-in for the app store's in-app billing service (not rebuilt). No purchase can be made
// here: the store's sheet is a plain notice and every purchase answers unpaid.
package com.example.billing;

import android.app.Activity;
import android.app.AlertDialog;

public class Billing {

	/** Asks the store to sell sku; answers whether it is paid for, which is never here. */
	public static boolean purchase(Activity activity, String sku) {
		new AlertDialog.Builder(activity)
				.setTitle("Store")
				.setMessage("Purchases are not available: " + sku + " is not paid for.")
				.setPositiveButton(android.R.string.ok, null)
				.show();
		return false;
	}
}

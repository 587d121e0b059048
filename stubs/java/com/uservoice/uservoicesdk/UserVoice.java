// Stand-in for the UserVoice support SDK (not served by any registry).
// Here: launchContactUs shows a plain contact form; a sent message is kept in memory, readable
// with sentMessages(), in place of the support service.
package com.uservoice.uservoicesdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class UserVoice {
	private static final List<String> SENT_MESSAGES = new ArrayList<>();

	public static void launchContactUs(Context context) {
		final EditText message = new EditText(context);
		message.setHint("How can we help you?");
		new AlertDialog.Builder(context)
				.setTitle("Contact us")
				.setView(message)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String text = message.getText().toString().trim();
						if (text.length() > 0) {
							synchronized (SENT_MESSAGES) {
								SENT_MESSAGES.add(text);
							}
						}
					}
				})
				.show();
	}

	/** The messages sent so far, oldest first. */
	public static List<String> sentMessages() {
		synchronized (SENT_MESSAGES) {
			return new ArrayList<>(SENT_MESSAGES);
		}
	}
}

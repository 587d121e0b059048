package com.briribex.android.animationdesk.desktop;

import android.app.Dialog;
import android.content.Context;

import com.briribex.android.animationdesk.R;

/**
 * The invite-friends dialog. Its content is set here, so AppRater finds the send, never and
 * remind buttons once show() returns, and gives them their jobs.
 */
public class FriendInviteDialog extends Dialog {

	public FriendInviteDialog(Context context) {
		super(context);
		setTitle(R.string.friends_invite_title);
		setContentView(R.layout.friends_invite_dialog);
	}
}

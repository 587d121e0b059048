package com.briribex.android.animationdesk.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.briribex.android.animationdesk.desktop.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Cloud account values shared by the cloud screens, the API tasks and DataSyncService. Tokens and
 * the user folder are read from the "tokenInfo" preferences that AccessTokenRequest,
 * RefreshTokenRequest and GetUserInfoTask write.
 */
public class Constants {
	private static final String AUTHORIZE_URL = "https://auth.example/oauth/authorize";
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	/** LoginActivity watches for this prefix and takes the code after the first "=". */
	private static final String REDIRECT_URI = "http://app.webview.example:5438/animation_desk/callback";

	/**
	 * The cloud project list, one map per project with the keys project_id, project_name, version,
	 * project_created_at and project_size. Empty until the list is loaded.
	 */
	public static List<Map<String, String>> list = new ArrayList<>();

	/** The user's top folder in cloud storage, set by GetUserInfoTask. */
	public static String USER_FOLDER_NAME = null;

	private static SharedPreferences getTokenInfo() {
		return MyApplication.getContext().getSharedPreferences("tokenInfo", Context.MODE_PRIVATE);
	}

	/** "" when no user is signed in. */
	public static String getAccessToken() {
		return getTokenInfo().getString("access_token", "");
	}

	/** Falls back to the stored folder name when GetUserInfoTask has not run in this process. */
	public static String getUserFolderName() {
		if (USER_FOLDER_NAME == null || USER_FOLDER_NAME.length() == 0) {
			USER_FOLDER_NAME = getTokenInfo().getString("user_folder_name", "");
		}
		return USER_FOLDER_NAME;
	}

	/** A new upload's version: the current time in epoch seconds, a decimal that fits an int. */
	public static String getVersion() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/** The sign-in page; after sign-in it redirects to REDIRECT_URI with "?code=<code>". */
	public static String getURL() {
		return AUTHORIZE_URL + "?response_type=code&client_id=" + CLIENT_ID
				+ "&redirect_uri=" + Uri.encode(REDIRECT_URI);
	}
}

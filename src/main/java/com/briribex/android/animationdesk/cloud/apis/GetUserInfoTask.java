package com.briribex.android.animationdesk.cloud.apis;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.briribex.android.animationdesk.cloud.Constants;
import com.briribex.android.animationdesk.desktop.MyApplication;
import com.briribex.android.animationdesk.network.NetworkUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get User information
 *
 * If username and user folder name are ready, will do callback function with
 * 	UserInfoResponse object
 */
public class GetUserInfoTask extends AsyncTask<String, Integer, Integer>
{
	private static final String TAG = GetUserInfoTask.class.getSimpleName();

	private SimpleFuncInterface callback = null;
	private KdanReplyData.UserInfoResponse result = null;
	
	public GetUserInfoTask ( SimpleFuncInterface callback ){
		this.callback = callback;
	}


	@Override
	protected Integer doInBackground(String... params){
		int responseCode = -1;
		InputStream in = null;
		try {
			// create a connection to the URL
			String userInfoUrl = "https://datacenter.example/user_info?access_token="
					+ Constants.getAccessToken() + "&app_id=YOUR_APP_ID";

			HttpURLConnection urlConnection =
					NetworkUtil.createGetURLConnection( userInfoUrl );
			if( urlConnection != null ){
				String result;
				JSONObject jResult;

				// fetch the response from the server
				urlConnection.connect();
				responseCode = urlConnection.getResponseCode();
				// For 400 and above the body comes from getErrorStream, since getInputStream would
				// throw.
				if( responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ){
					in = urlConnection.getErrorStream();
				}else{
					in = urlConnection.getInputStream();
				}

				if( in != null ) {
					result = NetworkUtil.getStringFromInputStream( in );
					jResult = NetworkUtil.getJsonFromString( result );
					// Error bodies are parsed too. The result stays null when no stream is read or
					// parsing throws.
					this.result = new KdanReplyData.UserInfoResponse( jResult );
				}
			}
		}catch (IOException | NoSuchAlgorithmException
				| KeyManagementException | JSONException ex) {
			Log.e(TAG, "Got exception in doInBackground(): ", ex);
		}finally{
			try {
				if( in != null ) in.close();
			} catch (IOException ex) {

			}
		}
		return responseCode;
	}

	@Override
	//when doInBackground is done
	protected void onPostExecute(Integer responseStatus){
		//update the constants picture name
		//update SharedPreferences user info
		if( result != null && result.getUserFolderName() != null && !"".equals( result.getUserFolderName() ) ) {
			// An empty or missing folder name (a reply with no data, such as an error) leaves the
			// earlier USER_FOLDER_NAME and stored user info unchanged.
			Constants.USER_FOLDER_NAME = result.getUserFolderName();
			SharedPreferences pref = MyApplication.getContext().getSharedPreferences("tokenInfo",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("userName", result.getAccount());
			editor.putString("user_folder_name", result.getUserFolderName());
			editor.putLong("full_storage", result.getFullStorage());
			editor.putLong("used_storage", result.getUsedStorage());
			// apply writes to disk asynchronously, so this main-thread callback does not block on
			// I/O. Readers of the same SharedPreferences see the new values at once.
			editor.apply();
		}

		// This runs after the global and preference update, so the callback already sees the new
		// USER_FOLDER_NAME. It still runs when result is null.
		if( callback != null ){
			callback.doAfterTaskFinish( this.result );
		}
	}
}

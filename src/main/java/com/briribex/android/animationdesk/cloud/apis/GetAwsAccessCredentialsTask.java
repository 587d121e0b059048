/*
 * Requests file access credentials by GET, with the access token and app id in the query string,
 * parses the JSON reply into a FileAccessCredentialsResponse and gives it to the callback on the
 * UI thread. doInBackground ignores its params. The body is taken from the error stream for status
 * 400 or above and from the input stream otherwise, and the parsed object is kept in a field for
 * onPostExecute. The callback receives null when no connection is created, no stream is available,
 * or an IO, security or JSON exception occurs.
 */
package com.briribex.android.animationdesk.cloud.apis;

import android.os.AsyncTask;
import android.util.Log;

import com.briribex.android.animationdesk.cloud.Constants;
import com.briribex.android.animationdesk.network.NetworkUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get Amazon S3 credentials
 *
 * If credentials are ready, will do callback function with
 * 	FileAccessCredentialsResponse object
 */
public class GetAwsAccessCredentialsTask extends
		AsyncTask<String, Integer, Integer> {
	private static final String TAG = GetAwsAccessCredentialsTask.class
			.getSimpleName();
	private SimpleFuncInterface callback = null;
	private HttpURLConnection urlConnection = null;
	private InputStream in = null;
	private KdanReplyData.FileAccessCredentialsResponse result = null;

	public GetAwsAccessCredentialsTask (SimpleFuncInterface callback ){
		this.callback = callback;
	}

	@Override
	protected Integer doInBackground(String... params){
		// -1 is returned when no connection is created or an exception is thrown before the status
		// is read.
		int responseCode = -1;
		try {
			// create a connection to the URL
			String credentialsUrl = "https://datacenter.example/file_access_credentials?access_token="
					+ Constants.getAccessToken() + "&app_id=YOUR_APP_ID";

			urlConnection =
					NetworkUtil.createGetURLConnection(credentialsUrl);
			if (urlConnection != null){
				String result;
				JSONObject jResult;

				// fetch the response from the server
				urlConnection.connect();
				responseCode = urlConnection.getResponseCode();
				if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
					in = urlConnection.getErrorStream();
				} else {
					in = urlConnection.getInputStream();
				}

				if (in != null) {
					result = NetworkUtil.getStringFromInputStream( in );
					jResult = NetworkUtil.getJsonFromString( result );
					// Assigned only after the string is read and parsed, so an exception from
					// either step leaves result null.
					this.result = new KdanReplyData.FileAccessCredentialsResponse( jResult );
				}
			}
		} catch (IOException | NoSuchAlgorithmException | KeyManagementException | JSONException ex) {
			Log.e(TAG, "Got exception in doInBackground(): ", ex);
		}finally{
			try {
				if( in != null ) {
					in.close();
					in = null;
				}
			} catch (IOException ex) {

			}
		}
		return responseCode;
	}

	@Override
	// when doInBackground is done
	protected void onPostExecute(Integer result){
		if( callback != null ){
			// Passes the parsed credentials, not the status code received as the argument.
			callback.doAfterTaskFinish( this.result );
		}
	}
}

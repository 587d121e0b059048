/*
 * Sends a delete request carrying the access token, app id, project id and version name, parses
 * the JSON reply into a MissonDeleteResponse and hands it to the callback on the UI thread. The
 * constructor fixes the project and version, and doInBackground ignores its params. For status 400
 * or above the body comes from the error stream, and otherwise from the input stream. The parsed
 * reply is kept in a field that onPostExecute passes on, while the HTTP status code is returned
 * but never reaches the callback.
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
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delete specific project version
 */
public class DeleteAdVersionTask extends AsyncTask<String, Integer, Integer>
{
	private static final String TAG = DeleteAdVersionTask.class.getSimpleName();
	private static final String APP_ID = "app_id";
	private static final String ACCESS_TOKEN = "access_token";
	private static final String PROJECT_ID = "project_id";
	private static final String VERSION = "version";

	private String projectId = "";
	private String versionName = "";
	private SimpleFuncInterface callback = null;
	private InputStream in = null;
	private KdanReplyData.MissonDeleteResponse result = null;

	public DeleteAdVersionTask (String projId, String version, SimpleFuncInterface callback ) {
		this.projectId = projId;
		this.versionName = version;
		this.callback = callback;
	}

	@Override
	protected Integer doInBackground(String... params){
		// -1 stays the returned code when createDeleteURLConnection returns null or an exception
		// is thrown before the status is read.
		int responseCode = -1;
		try {
			// create a connection to the URL
			String deleteAdVersionUrl = "https://datacenter.example/app_files/delete_ad_version";
			HashMap<String, String> connectParameters = new HashMap<String, String> ();
			connectParameters.put(ACCESS_TOKEN, Constants.getAccessToken());
			connectParameters.put(APP_ID, "YOUR_APP_ID");
			connectParameters.put(PROJECT_ID, projectId);
			connectParameters.put(VERSION, versionName);

			HttpURLConnection urlConnection =
					NetworkUtil.createDeleteURLConnection(deleteAdVersionUrl, connectParameters);
			if (urlConnection != null){
				String result;
				JSONObject jResult;

				// fetch the response from the server
				urlConnection.connect();
				responseCode = urlConnection.getResponseCode();
				// For a status of 400 or higher the error body is read, so the server's JSON error
				// reply is still parsed; a 401 reads the error stream, while a 200 reads the input
				// stream.
				if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
					this.in = urlConnection.getErrorStream();
				} else {
					this.in = urlConnection.getInputStream();
				}

				if (this.in != null) {
					result = NetworkUtil.getStringFromInputStream(in);
					jResult = NetworkUtil.getJsonFromString(result);
					this.result = new KdanReplyData.MissonDeleteResponse(jResult);
				}
			}

		} catch (IOException | NoSuchAlgorithmException | KeyManagementException | JSONException ex) {
			// Errors are only logged; this.result stays null because it is assigned only after the
			// body is read and parsed, and onPostExecute still runs afterwards.
			Log.e(TAG, "Got exception in doInBackground(): ", ex);
		} finally {
			try {
				// The field is closed and cleared here whether parsing succeeded or not.
				if (this.in != null) {
					this.in.close();
					this.in = null;
				}
			} catch (IOException ex) {

			}
		}
		return responseCode;
	}

	@Override
//	when doInBackground is done
	protected void onPostExecute(Integer result){
		if( callback != null ){
			// Passes the parsed reply rather than the status code argument, so the callback sees
			// null after any failure.
			callback.doAfterTaskFinish( this.result );
		}
	}

}

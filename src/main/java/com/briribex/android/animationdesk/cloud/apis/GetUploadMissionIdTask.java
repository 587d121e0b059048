/*
 * Asks the server for an upload mission by POSTing the access token, app id, project id and
 * project size, parses the JSON reply into a MissonsResponse and hands it to the callback on the
 * UI thread. Project id and size come from the constructor as strings, and doInBackground ignores
 * its params. The body is read from the error stream for status 400 or above and from the input
 * stream otherwise. The parsed object is kept in a field for onPostExecute, and the callback gets
 * null when no connection is made or an IO, security or JSON exception is thrown.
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
 * Get mission id from KdanCloud
 * Will do callback function with
 * 	KdanReplyData.MissonsResponse object
 */
public class GetUploadMissionIdTask extends AsyncTask<String, Integer, Integer>
{
	private static final String TAG = GetUploadMissionIdTask.class.getSimpleName();
	private static final boolean DEBUG = false;
	private static final String APP_ID = "app_id";
	private static final String ACCESS_TOKEN = "access_token";
	private static final String PROJECT_ID = "project_id";
	private static final String PROJECT_SIZE = "project_size";

	private SimpleFuncInterface callback = null;
	private InputStream in = null;
	private String projectId;
	/**
	 * Kept as a String and put into the form exactly as the caller supplied it.
	 */
	private String projectSize;
	private KdanReplyData.MissonsResponse result = null;

	public GetUploadMissionIdTask(String projectId, String projectSize, SimpleFuncInterface cb) {
		this.projectId = projectId;
		this.projectSize = projectSize;
		this.callback = cb;
	}

	@Override
	protected Integer doInBackground(String... params){
		int responseCode = -1;
		try {
			// create a connection to the URL
			String missionUrl = "https://datacenter.example/missions";
			HashMap<String, String> postParam = new HashMap<String, String> ();
			postParam.put( ACCESS_TOKEN, Constants.getAccessToken() );
			postParam.put( APP_ID, "YOUR_APP_ID");
			postParam.put( PROJECT_ID, this.projectId);
			postParam.put( PROJECT_SIZE, this.projectSize);

			// The connection is built from the URL and the map of four form fields; a null return
			// skips the request and leaves the status at -1.
			HttpURLConnection urlConnection = NetworkUtil.createPostURLConnection( missionUrl, postParam);
			if (urlConnection != null){
				String result;
				JSONObject jResult;

				// fetch the response from the server
				urlConnection.connect();
				responseCode = urlConnection.getResponseCode();
				// A 401, for example, reads the error stream, so the server's JSON error reply is
				// still parsed into a MissonsResponse for the callback.
				if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
					this.in = urlConnection.getErrorStream();
				} else {
					this.in = urlConnection.getInputStream();
				}

				if (this.in != null) {
					result = NetworkUtil.getStringFromInputStream(this.in);
					jResult = NetworkUtil.getJsonFromString( result );
					this.result = new KdanReplyData.MissonsResponse( jResult );
				}
			}
		} catch (IOException | NoSuchAlgorithmException | KeyManagementException | JSONException ex) {
			// Only logged; the method then returns -1 or whatever status was already read, and
			// result stays null unless parsing had finished.
			Log.e(TAG, "Got exception in doInBackground(): ", ex);
		} finally {
			try {
				// The stream is a field, so it is closed and cleared here on both the success and
				// the failure path.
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
	//when doInBackground is done
	protected void onPostExecute(Integer result){
		if( callback != null ){
			// Passes the parsed reply rather than the status code, so the callback sees null after
			// any failure.
			callback.doAfterTaskFinish( this.result );
		}
	}
}

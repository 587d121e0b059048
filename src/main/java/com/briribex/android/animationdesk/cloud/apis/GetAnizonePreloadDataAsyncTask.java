/*
 * Fetches preload data with a GET request and passes the trimmed response body to the callback as
 * a String on the UI thread. doInBackground ignores its params. It reads the error stream for
 * statuses of 400 or above and the input stream otherwise, and stores the text in a field. The
 * returned status code is not given to the callback.
 */
package com.briribex.android.animationdesk.cloud.apis;

import android.os.AsyncTask;
import android.util.Log;

import com.briribex.android.animationdesk.network.NetworkUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

public class GetAnizonePreloadDataAsyncTask extends AsyncTask<String, Integer, Integer>
{
	private static final String TAG = GetAnizonePreloadDataAsyncTask.class.getSimpleName();

	private SimpleFuncInterface callback = null;
	/**
	 * Starts as an empty string, so the callback gets "" rather than null when no body was read or
	 * an exception occurred.
	 */
	private String result = "";

	public GetAnizonePreloadDataAsyncTask( SimpleFuncInterface callback ){
		this.callback = callback;
	}

	@Override
	protected Integer doInBackground(String... params){
		int responseCode = -1;
		InputStream in = null;
		try {
			HttpURLConnection urlConnection = NetworkUtil.createGetURLConnection( "https://animation-portal.example/api/v1/preload" );
			if (urlConnection != null){
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				// fetch the response from the server
				urlConnection.connect();

				responseCode = urlConnection.getResponseCode();
				// Error bodies are kept too, so the text of a 404 reply reaches the callback the
				// same way a 200 body does.
				if( responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ){
					in = urlConnection.getErrorStream();
				}else{
					in  = urlConnection.getInputStream();
				}

				if( in != null ){
					this.result = NetworkUtil.getStringFromInputStream( in ).trim();
				}
			}
		} catch (IOException | KeyManagementException | NoSuchAlgorithmException ex) {
			Log.e(TAG, "Get anizone preload data fail: ", ex);
		}finally{
			try {
				if( in != null )
					in.close();
			} catch (IOException ex) {

			}
		}
		return responseCode;
	}

	@Override
	//when doInBackground is done
	protected void onPostExecute(Integer result){
		if( callback != null ){
			callback.doAfterTaskFinish( this.result );
		}
	}

}

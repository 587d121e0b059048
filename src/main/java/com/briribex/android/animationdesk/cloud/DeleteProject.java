/*
 * Sends a delete request with the given parameters on a background thread and reports the outcome
 * to a DeleteCallback on the UI thread. The caller builds the task with a list position and the
 * parameters, sets the callback, then executes it. The position comes back unchanged when a
 * response body was read, and as -1 otherwise.
 */
package com.briribex.android.animationdesk.cloud;

import android.os.AsyncTask;
import android.util.Log;

import com.briribex.android.animationdesk.network.NetworkUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/** 删除一个Project的线程
 */
public class DeleteProject extends AsyncTask<String, Integer, String> {

	private final static String TAG = DeleteProject.class.getSimpleName();
	private HashMap<String, String> parameters = null;
	private int position;
	private DeleteCallback callback;
	
	public DeleteProject(int position, HashMap<String, String> parameters) {
		this.parameters = parameters;
		this.position = position;
	}
	
	public void setCallback(DeleteCallback callback) {
		this.callback = callback;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected String doInBackground(String... params) {
		InputStream in = null;
		String result = null;
		
		try {
			HttpURLConnection urlConnection = NetworkUtil.createDeleteURLConnection("https://data-center.example/app_files", this.parameters);
			if (urlConnection != null) {
				urlConnection.connect();
				
				int responseStatus = urlConnection.getResponseCode();
				// Only a 200 response opens the body stream; any other status leaves in null, so
				// result stays null.
				if (responseStatus == 200) {
					in = urlConnection.getInputStream();
				}
				
				if (in != null) {
					result = NetworkUtil.getStringFromInputStream(in);
				}
			}
			
		} catch (IOException | NoSuchAlgorithmException | KeyManagementException exception) {
			//error connecting to the Internet?
			Log.e(TAG, "Got exception in doInBackground(): ", exception);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {
		// A null result, from a non-200 status, a null connection or a caught exception, turns the
		// reported position into -1. setCallback must have been called by now, since callback is
		// used without a check.
		if (result == null) {
			this.position = -1;
		}
		
		callback.updateStorege(this.position);
	}
	
	
	/**
	 * A class rather than an interface, so callers override only updateStorege; the base method
	 * does nothing.
	 */
	public static class DeleteCallback {
		
		public void updateStorege(int position) {
			
		};
	}

	
}

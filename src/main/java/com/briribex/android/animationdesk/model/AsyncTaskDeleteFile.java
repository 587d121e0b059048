/*
 * Deletes one file off the UI thread, then on the UI thread logs the outcome and calls the
 * callback only when the delete succeeded. The background step records the path and whether the
 * file existed, so onPostExecute can tell a missing file from a failed delete or a bad argument.
 */
package com.briribex.android.animationdesk.model;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

public class AsyncTaskDeleteFile extends AsyncTask<File, Void, Boolean> {

	private static final String TAG = AsyncTaskDeleteFile.class.getSimpleName();

	private boolean exists;
	private String filePath = "";
	private final OnDeleteCallBack callBack;

	public AsyncTaskDeleteFile(OnDeleteCallBack callBack) {
		super();
		this.callBack = callBack;
	}

	@Override
	protected Boolean doInBackground(File... params) {
		Boolean result = false;

		if (params.length > 0 && params[0] != null) {
			if (!params[0].exists()) {
				filePath = params[0].getAbsolutePath();
				exists = false;
			} else {
				filePath = params[0].getAbsolutePath();
				exists = true;
				result = params[0].delete();
			}
		}

		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			Log.d(TAG, "File " + filePath + " deleted.");
			if (callBack != null) {
				callBack.onFileDelete();
			}
		} else {
			// An empty path means no file, or only a null one, was passed.
			if (!filePath.equals("")) {
				if (exists) {
					Log.e(TAG, "Could not delete File " + filePath);
				} else {
					Log.e(TAG, "File " + filePath + " doesn't exist.");
				}
			} else {
				Log.e(TAG, AsyncTaskDeleteFile.class.getSimpleName()
						+ " was called with invalid parameters.");
			}
		}
	}

	public interface OnDeleteCallBack {
		void onFileDelete();
	}
}

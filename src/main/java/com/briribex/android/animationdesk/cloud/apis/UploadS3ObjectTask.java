/*
 * Uploads one local file to a fixed S3 bucket on a background thread. The object key is the S3
 * folder prefix followed by the file name, and the callback then receives 0 on success or -1 on
 * failure.
 */
package com.briribex.android.animationdesk.cloud.apis;

import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;

public class UploadS3ObjectTask extends AsyncTask<String, Integer, Integer> {

	private static final boolean DEBUG = false;
	private static final String TAG = UploadS3ObjectTask.class.getSimpleName();

	private SimpleFuncInterface callback;
	private AmazonS3Client s3Client = null;
	private String targetS3Folder = "";
	private String localFileName = "";
	private File localUploadFile = null;

	public UploadS3ObjectTask(AmazonS3Client awsS3Client, String awsS3Folder, String localFolderPath, String localFileName,
			SimpleFuncInterface callback) {
		this.callback = callback;
		this.s3Client = awsS3Client;
		this.targetS3Folder = awsS3Folder;
		this.localFileName = localFileName;
		// The key in doInBackground appends localFileName straight after targetS3Folder, so the
		// folder string must carry its own trailing slash: "frames/" plus "a.png" gives
		// "frames/a.png".
		this.localUploadFile = new File(localFolderPath + "/" + localFileName);
	}

	@Override
	protected Integer doInBackground(String... params) {
		// A missing local file and a failed upload both return -1, so the callback cannot tell
		// them apart.
		if (localUploadFile == null || !localUploadFile.exists()) {
			return -1;
		}
		try {
			s3Client.putObject(new PutObjectRequest("animationdesk", targetS3Folder + localFileName, localUploadFile));
		} catch (AmazonClientException e) {
			Log.e(TAG, "Upload " + localUploadFile + " error: ", e);
			return -1;
		}

		return 0;
	}

	@Override
	protected void onPostExecute(Integer responseStatus) {
		if (callback != null) {
			callback.doAfterTaskFinish(responseStatus);
		}
	}

}

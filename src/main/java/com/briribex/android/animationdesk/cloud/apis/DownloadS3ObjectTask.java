package com.briribex.android.animationdesk.cloud.apis;

import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Download a specific file from Amazon S3 storage
 */
public class DownloadS3ObjectTask extends AsyncTask<String, Integer, Integer> {
	private static final String TAG = DownloadS3ObjectTask.class.getSimpleName();

	private SimpleFuncInterface callback = null;
	private AmazonS3Client s3Client = null;
	private File downloadLocalFolder = null;
	private String targetS3Folder = "";
	private String targetS3File = "Project.plist";

	public DownloadS3ObjectTask (
			AmazonS3Client client,
			String targetS3Folder,
			String targetS3File,
			String downloadLocalFolder,
			SimpleFuncInterface callback)
	{
		initDownloadS3ObjectTask( client,
				targetS3Folder,
				targetS3File,
				downloadLocalFolder,
				callback);
	}

	private void initDownloadS3ObjectTask (
			AmazonS3Client client,
			String targetS3Folder,
			String targetS3File,
			String downloadLocalFolder,
			SimpleFuncInterface callback)
	{
		this.callback = callback;
		this.s3Client = client;
		this.targetS3Folder = targetS3Folder;
		this.targetS3File = targetS3File;
		this.downloadLocalFolder = new File( downloadLocalFolder );
		if (!this.downloadLocalFolder.exists()){
			// The mkdirs result is not checked. If the folder is missing, opening the output file
			// throws IOException and the task returns -1.
			this.downloadLocalFolder.mkdirs();
		}
	}

	@Override
	protected Integer doInBackground(String... params){
		// 0 means the file was downloaded, access was denied with 403, or it is not there (404).
		// -1 means any other failure.
		int ret = 0;
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			// create a connection to the URL
			S3Object object = s3Client.getObject(new GetObjectRequest( "animationdesk",
																	   this.targetS3Folder + this.targetS3File ));
			in = new BufferedInputStream( object.getObjectContent() );

			// The local copy has the same name as the S3 file. FileOutputStream truncates any
			// existing file of that name.
			File targetFile = new File( this.downloadLocalFolder, this.targetS3File );
			out = new BufferedOutputStream( new FileOutputStream( targetFile ));

		    int data = 0;
		    // The copy goes one byte at a time, and the buffered wrappers keep this from being one
		    // system call per byte.
		    while ( (data=in.read()) != -1 )
		    {
		    	out.write( data );
		    }
		    out.flush();
		} catch (AmazonClientException | IOException ex) {
			Log.e(TAG, "download " + this.targetS3File + " error: ", ex);
			// Matched on the message text. A 403 or 404 returns the same code as a success, so the
			// callback cannot tell them apart.
			if( ex.getMessage().contains( "Status Code: 403" ) || ex.getMessage().contains( "Status Code: 404" )){
				//Permission denied is not treated as a failure, nor is a missing file: a layer never
				//drawn on is not uploaded, and the model reads a missing layer picture as empty
				ret = 0;
			}else{
				ret = -1;
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					Log.e(TAG, "Close stream fail", ex);
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
					Log.e(TAG, "Close stream fail", ex);
				}
			}
		}

		return ret;
	}

	@Override
	//when doInBackground is done
	protected void onPostExecute(Integer result){
		if( callback != null ){
			callback.doAfterTaskFinish( result );
		}
	}

}

/*
 * Attaches an .ad file to an uploaded video with a multipart PUT whose URL ends in the video id.
 * doInBackground checks that the file exists, writes the license, token and file parts and then
 * the end boundary, and reads the reply only to log it. The callback receives the raw HTTP code,
 * or -1 when the file is missing, no connection was made or an exception occurred.
 */
package com.briribex.android.animationdesk.cloud.apis;

import android.os.AsyncTask;
import android.util.Log;

import com.briribex.android.animationdesk.network.NetworkUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

public class PutAdFileToAnizoneAsyncTask extends AsyncTask< String, Integer, Integer>{
    private static final String TAG = PutAdFileToAnizoneAsyncTask.class.getSimpleName();
    private static final boolean DEBUG = true;

    /**
     * Named HTTP codes for comparing with the value passed to the callback.
     */
    public static final int LOGIN_FAIL      = 400;
    public static final int UPLOAD_FAIL     = 401;
    public static final int UPLOAD_SUCCESS  = 200;
    public static final int SERVER_ERROR    = 500;

    /**
     * Used for the connection header and for every part, so all of them share this one value.
     */
    private static final String PARAMETER_BOUNDARY = "--WebKitFormBoundaryE19zNvXGzXaLvS5C";
    private static final String FILE_AD_MIME_TYPE = "application/octet-stream";


    private SimpleFuncInterface callback = null;

    private File uploadTargetFile;
    private String accessToken;
    private int choosenLicense;
    /**
     * Placed in the URL path; the default of 0 is overwritten by the constructor.
     */
    private int videoId = 0;

    //==============================================================================================
    //    Constructor
    //==============================================================================================
    public PutAdFileToAnizoneAsyncTask(int videoId, File targetFile, String token, SimpleFuncInterface callback){
        this.callback = callback;
        this.videoId = videoId;
        this.uploadTargetFile = targetFile;
        this.accessToken = token;
        // Every upload sends this same license_id.
        this.choosenLicense = 6;
    }
    //==============================================================================================
    //    Override of AsyncTask
    //==============================================================================================
    @Override
    protected Integer doInBackground(String... strings) {
        // A value of -1 means no response code was received.
        int responseStatus = -1;

        // A missing file skips the request entirely, and -1 is reported.
        if (this.uploadTargetFile.exists()){

            InputStream in = null;
            DataOutputStream out = null;
            try {
                HttpURLConnection urlConnection = NetworkUtil.createPutMultipartURLConnection("https://video-share.example/api/v1/video_attached_file/"+ this.videoId, PARAMETER_BOUNDARY);
                if (urlConnection != null){
                    out = new DataOutputStream(urlConnection.getOutputStream());
                    NetworkUtil.appendMultipartParameter(out, PARAMETER_BOUNDARY, "license_id", String.valueOf(this.choosenLicense));
                    NetworkUtil.appendMultipartParameter(out, PARAMETER_BOUNDARY, "access_token", this.accessToken);
                    // The server always sees the file as source.ad with a generic binary type,
                    // whatever its local name.
                    NetworkUtil.appendMultipartFileParameter(out, PARAMETER_BOUNDARY, "attached_file[data]", "source.ad", FILE_AD_MIME_TYPE, this.uploadTargetFile);
                    NetworkUtil.appendParameterEnd(out, PARAMETER_BOUNDARY);

                    urlConnection.connect();
                    responseStatus = urlConnection.getResponseCode();
                    // For codes of 400 and up the body is on the error stream, and getInputStream
                    // would throw.
                    if (responseStatus >= HttpURLConnection.HTTP_BAD_REQUEST) {
                        in = urlConnection.getErrorStream();
                    }else{
                        in = urlConnection.getInputStream();
                    }
                    if (in != null){
                        // The body is read only to be logged; the result is the status code alone.
                        String sResult = NetworkUtil.getStringFromInputStream(in);
                        if (DEBUG) Log.d(TAG, "response: "+ responseStatus + ", sResult: "+ sResult);
                    }
                }
            } catch (IOException  |NoSuchAlgorithmException | KeyManagementException e) {
                Log.e(TAG, "upload ad file fail: ", e);
            }finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        // After a full send this flush only empties the stream; after a network
                        // failure it throws again, and the stream is closed all the same.
                        try {
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                } catch (IOException e) {
                }
            }

        }


        return responseStatus;
    }


    @Override
    protected void onPostExecute(Integer responseStatus) {
        if (this.callback != null){
            // The code, not the body, reaches the callback, boxed as an Integer.
            callback.doAfterTaskFinish(responseStatus);
        }
    }

}

/*
 * Uploads a video file as a multipart POST and turns the JSON reply into an upload response for
 * the callback. doInBackground writes the token part, the file part and the closing boundary in
 * that order. It then reads the body, using the error stream for codes of 400 and up, and parses
 * it. The callback receives the parsed object, or null when no body was read, parsing failed or an
 * exception occurred; the returned HTTP code is not passed on.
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

import org.json.JSONException;
import org.json.JSONObject;

public class PostVideoToAnizoneAsyncTask extends AsyncTask< String, Integer, Integer>{
    private static final String TAG = PostVideoToAnizoneAsyncTask.class.getSimpleName();

    private SimpleFuncInterface callback = null;
    private File uploadFile;
    private String accessToken;
    /**
     * Stays null unless a reply body was read and parsed, so the callback must handle null.
     */
    private KdanReplyData.AnizoneUploadResponse result = null;

    //==============================================================================================
    //    Constructor
    //==============================================================================================
    public PostVideoToAnizoneAsyncTask(File targetFile, String token, SimpleFuncInterface callback){
        this.uploadFile = targetFile;
        this.accessToken = token;
        this.callback = callback;

    }
    //==============================================================================================
    //    Override of AsyncTask
    //==============================================================================================
    @Override
    protected Integer doInBackground(String... strings) {
        int responseStatus = -1;
        DataOutputStream out = null;
        InputStream is = null;

        try {
            // The same boundary string must be used for the connection and every part, or the
            // server cannot split the body.
            HttpURLConnection conn = NetworkUtil.createPostMultipartURLConnection("https://video-share.example/api/v1/video", "----WebKitFormBoundary0POKQRnhmB8YTzKl");
            if (conn != null){
                out = new DataOutputStream(conn.getOutputStream());
                NetworkUtil.appendMultipartParameter(out, "----WebKitFormBoundary0POKQRnhmB8YTzKl", "access_token", accessToken);

                // The file part carries the local file name and is always labelled video/mp4,
                // whatever the file holds.
                NetworkUtil.appendMultipartFileParameter(out, "----WebKitFormBoundary0POKQRnhmB8YTzKl", "upload[datafile]",uploadFile.getName(), "video/mp4", uploadFile);
                NetworkUtil.appendParameterEnd(out, "----WebKitFormBoundary0POKQRnhmB8YTzKl");
                // getOutputStream has already opened the connection, so this call has no further
                // effect; getResponseCode is the call that waits for the reply.
                conn.connect();

                responseStatus = conn.getResponseCode();
                if (responseStatus >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    is = conn.getErrorStream();
                }else{
                    is = conn.getInputStream();
                }
                if (is != null) {
                    JSONObject jResult = NetworkUtil.getJsonFromString(NetworkUtil.getStringFromInputStream(is));
                    // The HTTP code, not a body field, becomes the response status, so an error
                    // reply with a JSON body still yields an object.
                    this.result = new KdanReplyData.AnizoneUploadResponse(responseStatus, jResult);
                    return responseStatus;
                }
            }
        } catch (IOException | JSONException | NoSuchAlgorithmException | KeyManagementException e) {
            Log.v(TAG, "upload video fail:", e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException ioe) {
            }
        }
        return responseStatus;
    }


    @Override
    protected void onPostExecute(Integer responseStatus) {
        if (this.callback != null){
            callback.doAfterTaskFinish(this.result);
        }
    }

}

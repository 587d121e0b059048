/*
 * Background task that sends params as a PUT to the video API, parses the JSON reply into an
 * AnizoneUploadResponse held in result, and hands the HTTP status code to the callback on the main
 * thread. The status is -1 when no connection was made or an exception came before a code was
 * read.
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

import org.json.JSONException;
import org.json.JSONObject;

public class AnizoneUpdateTask  extends AsyncTask<String, Integer, Integer> {
    // Static variables
    private static final String TAG = AnizoneUpdateTask.class.getSimpleName();

    private SimpleFuncInterface callback = null;
    private KdanReplyData.AnizoneUploadResponse result = null;
    private JSONObject params = null;

    public AnizoneUpdateTask(JSONObject params, SimpleFuncInterface callback) {
        this.callback = callback;
        this.params = params;
    }

    @Override
    protected Integer doInBackground(String... strings) {
        InputStream in = null;
        // Stays -1 unless getResponseCode succeeds, which lets the callback tell that no reply
        // arrived.
        int responseCode = -1;
        try {
            String anizoneUpdateUrl = "https://api.app.example/api/v1/video";
            HttpURLConnection urlConnection =
                    NetworkUtil.createPutURLConnection(anizoneUpdateUrl, params);

            if (urlConnection != null) {
                urlConnection.connect();
                responseCode = urlConnection.getResponseCode();
                // Replies of 400 and up carry their body on the error stream, because
                // getInputStream throws for them.
                if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    in = urlConnection.getErrorStream();
                } else {
                    in = urlConnection.getInputStream();
                }
                if (in != null) {
                    JSONObject jResult = NetworkUtil.getJsonFromString(
                            NetworkUtil.getStringFromInputStream(in)
                    );
                    result = new KdanReplyData.AnizoneUploadResponse(responseCode, jResult);

                }
            }
        } catch (KeyManagementException | NoSuchAlgorithmException | IOException |
                JSONException e) {
            // A parsing failure after the status was read still returns that status, so a 200 code
            // does not prove result was built.
            Log.e(TAG, "Update to anizone fail", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {}
            }
        }

        return responseCode;
    }

    @Override
    protected void onPostExecute(Integer responseStatus) {
        if (callback != null) {
            // Only the status code reaches the callback, not the parsed result.
            callback.doAfterTaskFinish(responseStatus);
        }
    }
}

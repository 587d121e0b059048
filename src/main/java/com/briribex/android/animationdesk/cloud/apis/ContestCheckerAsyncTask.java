/*
 * Fetches the contest JSON with a conditional GET, caching the reply body and its ETag in two
 * files under the app cache directory. A saved ETag is sent as If-None-Match; a 304 answer makes
 * the task parse the cached body instead, and a 200 answer with an ETag replaces both cache files.
 * The parsed AnizoneContestData, or null on any failure, goes to the callback.
 */
package com.briribex.android.animationdesk.cloud.apis;

import android.os.AsyncTask;
import android.util.Log;

import com.briribex.android.animationdesk.desktop.MyApplication;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.network.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Call Anizone API to get Contest information,
 * get a JsonObject and save this json data to the cache directory.
 *
 * Also save the etag that the data's state information.
 */
public class ContestCheckerAsyncTask extends AsyncTask<String, Integer, Integer> {

    // Static variables
    private static final String TAG = ContestCheckerAsyncTask.class.getSimpleName();

    private SimpleFuncInterface callback = null;
    private AnizoneContestData result = null;
    private InputStream in = null;

    /**
     * Both paths come from the application context at construction, so the task must be built
     * after that context is set up.
     */
    private File cachedContestData = new File(MyApplication.getContext().getCacheDir(), "contest_reply");
    private File cachedContestEtag = new File(MyApplication.getContext().getCacheDir(), "contest_reply_etag");

    // Constructor methods
    public ContestCheckerAsyncTask(SimpleFuncInterface callback) {
        this.callback = callback;
    }

    // Override methods from AsyncTask
    @Override
    protected Integer doInBackground(String... strings) {

        int responseCode = -1;
        try {
            String contestCheckerUrl = "https://res.app.example/contest/contest.json";
            HttpURLConnection urlConnection =
                    NetworkUtil.createGetURLConnection(contestCheckerUrl);

            if (urlConnection != null) {

                // Find saved etag for setup to URLConnection
                if (cachedContestEtag.exists() && cachedContestData.exists()) {
                    in = new BufferedInputStream(new FileInputStream(cachedContestEtag));
                    // The ETag is only sent when the body file also exists, so a 304 answer
                    // normally has a cached body to read.
                    String cachedEtag = NetworkUtil.getStringFromInputStream(in);
                    in.close();
                    in = null;
                    // The saved ETag had its quotes stripped, so a server ETag of "abc" in quotes
                    // is stored and sent back as bare abc.
                    urlConnection.setRequestProperty("If-None-Match", cachedEtag);
                }

                urlConnection.connect();
                responseCode = urlConnection.getResponseCode();
                if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    in = urlConnection.getErrorStream();

                } else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    // If the cache file is gone by now, in stays null and the callback gets null
                    // despite the 304.
                    if (cachedContestData.exists()) {
                        in = new BufferedInputStream(new FileInputStream(cachedContestData));
                    }

                } else {
                    in = urlConnection.getInputStream();
                }
                if (in != null) {
                    String serverReply = NetworkUtil.getStringFromInputStream(in);
                    // Save the Etag, it used for check does data modify?
                    String eTag = urlConnection.getHeaderField("ETag");
                    // Only a 200 with an ETag updates the cache; the files are written before
                    // parsing, so a reply that then fails to parse still replaces the cache.
                    if (responseCode == HttpURLConnection.HTTP_OK && eTag != null) {
                        FileUtils.overwriteStringToFile(serverReply, cachedContestData);
                        FileUtils.overwriteStringToFile(eTag.replace("\"", ""), cachedContestEtag);
                    }

                    JSONObject jResult = NetworkUtil.getJsonFromString(serverReply);
                    // The status is passed along, so data served from the cache carries 304 rather
                    // than 200.
                    result = new AnizoneContestData(responseCode, jResult);
                }
            }
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException | JSONException e) {
            Log.e(TAG, "Got exception in doInBackground(): ", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                    in = null;
                }
            } catch (IOException ignored) {}
        }

        // The code only reaches AsyncTask; onPostExecute passes just the parsed result to the
        // callback.
        return responseCode;
    }

    @Override
    protected void onPostExecute(Integer responseStatus) {
        if (callback != null) {
            callback.doAfterTaskFinish(result);
        }
    }
}

/*
 * Builds a form of mission fields, sends it as a PUT to the mission-finish URL for the given
 * mission ID, and parses the JSON reply in the background. Unlike the status-returning tasks, it
 * gives the callback the parsed reply object, which is null if no connection was made, no stream
 * came back or the reply failed to parse.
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Close the upload mission ID on the server.
 * The reply is passed to the callback as KdanReplyData.MissonCloseResponse.
 */
public class CloseUploadMissionIdTask extends AsyncTask<String, Integer, Integer>{

    // Static variables
    private static final String TAG = CloseUploadMissionIdTask.class.getSimpleName();
    /**
     * Parameter names of the PUT body; their values are filled in by doInBackground.
     */
    private static final String ACCESS_TOKEN    = "access_token";
    private static final String MISSION_ID      = "id";
    private static final String VERSION         = "version";
    private static final String PROJECT_CREATE_AT = "project_created_at";
    private static final String FILE_NAME       = "file_name";
    private static final String PROJECT_NAME    = "project_name";

    private SimpleFuncInterface callback        = null;
    /**
     * Kept as a field so the finally block can close it; it is reset to null after closing.
     */
    private InputStream in                      = null;
    private KdanReplyData.MissonCloseResponse result      = null;
    private String missionId                    = "";
    private String versionName                  = "";
    private String projectName                  = "";
    private String projectCreateAt              = "";

    // Constructor methods
    public CloseUploadMissionIdTask(String missionId, String projectName, String versionName, SimpleFuncInterface callback) {
        this.missionId = missionId;
        this.versionName = versionName;
        this.projectName = projectName;
        this.callback = callback;

        // The creation time is taken when the task is built, not when it runs, and is formatted in
        // the device's default time zone; Locale.US keeps the digits ASCII whatever the device
        // language.
        Date now = new Date();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        projectCreateAt = dateFormat.format(now);
    }

    // Override methods from AsyncTask
    @Override
    protected Integer doInBackground(String... strings) {

        int responseCode = -1;
        try {
            // The mission ID goes both into the URL path and into the "id" body parameter.
            String missionCloseUrl = "https://data.app.example/missions/finish_mission_ad_version/" + missionId;

            HashMap<String, String> putParam = new HashMap<>();
            // The access token is read when the task runs, not when it is built.
            putParam.put(ACCESS_TOKEN, Constants.getAccessToken());
            putParam.put(MISSION_ID, missionId);
            putParam.put(VERSION, versionName);
            putParam.put(PROJECT_CREATE_AT, projectCreateAt);
            // The file name is always sent as an empty string.
            putParam.put(FILE_NAME, "");
            putParam.put(PROJECT_NAME, projectName);

            HttpURLConnection urlConnection =
                    NetworkUtil.createPutURLConnection(missionCloseUrl, putParam);

            if (urlConnection != null) {
                urlConnection.connect();
                responseCode = urlConnection.getResponseCode();
                // Status 400 and above is read from the error stream, so error replies are parsed
                // too.
                if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    in = urlConnection.getErrorStream();
                } else {
                    in = urlConnection.getInputStream();
                }
                if (in != null) {
                    JSONObject jResult = NetworkUtil.getJsonFromString(
                            NetworkUtil.getStringFromInputStream(in)
                    );
                    result = new KdanReplyData.MissonCloseResponse(jResult);
                }
            }
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException |
                JSONException e) {
            // Every failure ends here; the returned code stays -1 if the failure came before the
            // status was read.
            Log.e(TAG, "Got exception in doInBackground(): ", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                    in = null;
                }
            } catch (IOException ignored) {}
        }

        return responseCode;
    }

    @Override
    protected void onPostExecute(Integer responseStatus) {
        if (callback != null) {
            // The status code is not passed on; a failed request reaches the callback as a null
            // result.
            callback.doAfterTaskFinish(result);
        }
    }
}

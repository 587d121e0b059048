package com.briribex.android.animationdesk.iaputil;

import android.os.AsyncTask;
import android.util.Log;

import com.briribex.android.animationdesk.network.NetworkUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static com.briribex.android.animationdesk.iaputil.IabUtil.ERROR_CODE_UNKNOWN;
import static com.briribex.android.animationdesk.iaputil.IabUtil.HTTP_OK_CODE;
import static com.briribex.android.animationdesk.iaputil.IabUtil.KEY_ACCESS_TOKEN;
import static com.briribex.android.animationdesk.iaputil.IabUtil.KEY_BOUNDLE_ID;
import static com.briribex.android.animationdesk.iaputil.IabUtil.URL_GET_BOUGHT_SERVICES;

/**
 * Fetches the user's bought services with a GET request, sending the access token and bundle id in
 * the query string. Unlike BaseVerifyTask, the callback is used without null checks, so it must
 * not be null.
 */
public class QueryKdanServicesUserBoughtTask extends AsyncTask<Map<String, String>, Integer, Integer> {

    private static final String TAG = QueryKdanServicesUserBoughtTask.class.getSimpleName();

    private HttpAsyncTaskCallback mCallback = null;

    // The inputStream opened from URL for HTTP Response
    private InputStream in = null;

    // The result JSONObject to be returned from http result
    private JSONObject result = null;

    /**
     * AsyncTask to query the services the user bought on background thread
     *
     */
    public QueryKdanServicesUserBoughtTask(HttpAsyncTaskCallback callback) {
        mCallback = callback;
    }

    /**
     * Executed before doInBackground
     * */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Callback to update UI
        mCallback.HttpTaskPreExec();
    }

    @Override
    protected Integer doInBackground(Map<String, String>... param) {
        // Preset http response code
        int response = ERROR_CODE_UNKNOWN;

        // With no argument map, both keys are still sent, with empty values.
        Map<String, String> postParam = null;
        // Using the first parameter map as query parameters
        if (param.length > 0) postParam = param[0];
        // Else use a default parameter map with empty values
        else {
            postParam = new HashMap<>();

            String access_token = "", bundle_id = "";
            postParam.put(KEY_ACCESS_TOKEN, access_token);
            postParam.put(KEY_BOUNDLE_ID, bundle_id);
        }

        try {
            // Execute callback if given parameter failed.
            if (postParam == null) mCallback.HttpTaskException(ERROR_CODE_UNKNOWN, null);

            // Get connection to the services server
            HttpURLConnection urlConnection = null;
            // The encoded pairs are appended after "?". Their order follows the map's iteration
            // order.
            StringBuilder encopded_data_string = NetworkUtil.getRequestData(postParam, "UTF-8");
            String URLQueryString = URL_GET_BOUGHT_SERVICES + "?"
                    + encopded_data_string.toString();
            urlConnection = NetworkUtil.createGetURLConnection(URLQueryString);

            // if we urlConnection setup is completely success
            if (urlConnection != null) {
                // Try to connect and get response code
                urlConnection.connect();
                // For a status of 400 or above, the body comes from getErrorStream, which may
                // return null, because getInputStream would throw.
                response = urlConnection.getResponseCode();

                // if we have HTTP error or not
                if (response >= 400) in = urlConnection.getErrorStream();
                else in = urlConnection.getInputStream();

                // Only convert inputStream to JSONObject when possible
                if (in != null) {
                    // Kept in a field for onPostExecute. Only a 200 status with a parsed body
                    // counts as success.
                    result = NetworkUtil.getJsonFromString(NetworkUtil.getStringFromInputStream(in));
                }
            }
            // Execute callback if URLConnection is null
            else mCallback.HttpTaskException(ERROR_CODE_UNKNOWN, null);
        }
        catch (IOException | JSONException | NoSuchAlgorithmException | KeyManagementException e) {
            // This callback runs on the background thread. onPostExecute still runs afterwards
            // with the status read so far.
            Log.e(TAG, "Got exception in doInBackground(): ", e);
            mCallback.HttpTaskException(ERROR_CODE_UNKNOWN, null);
        }
        finally {
            // Runs on every path. A failure to close is ignored, since the status is already
            // known.
            try {
                if (in != null) {
                    in.close();
                    in = null;
                }
            } catch (final IOException ignored) { }
        }

        return response;
    }

    @Override
    protected void onPostExecute(Integer response) {
        // Every status other than 200, including -1, goes to HttpTaskException with null
        // errorInfo.
        switch (response) {
            case HTTP_OK_CODE:
                if (result != null) mCallback.HttpTaskExecSuccess(result);
                else mCallback.HttpTaskException(response, null);
                break;

            default:
                mCallback.HttpTaskException(response, null);
                break;
        }
    }
}

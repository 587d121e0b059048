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
import static com.briribex.android.animationdesk.iaputil.IabUtil.KEY_DATA_SIGNATURE;
import static com.briribex.android.animationdesk.iaputil.IabUtil.KEY_PURCHASE_DATA;
import static com.briribex.android.animationdesk.iaputil.IabUtil.URL_VERIFY_IAB_RESULT;

/**
 * Posts purchase data and its signature to the verify server off the UI thread. The outcome
 * reaches the callback in onPostExecute, and every callback use first checks for null.
 */
public class BaseVerifyTask extends AsyncTask<Map<String, String>, Integer, Integer> {

    private static final String TAG = BaseVerifyTask.class.getSimpleName();

    private HttpAsyncTaskCallback mCallback = null;

    // The inputStream opened from URL for HTTP Response
    private InputStream in = null;

    // The result JSONObject to be returned from http result
    private JSONObject result = null;

    /**
     * AsyncTask to verify an in-app purchase on background thread
     *
     */
    public BaseVerifyTask(HttpAsyncTaskCallback callback) {
        mCallback = callback;
    }

    /**
     * Executed before doInBackground
     * */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Callback to update UI
        if (mCallback != null) mCallback.HttpTaskPreExec();
    }

    /**
     * Returns the HTTP status, or ERROR_CODE_UNKNOWN when no status was read, such as when no
     * connection was made or an exception came before getResponseCode.
     */
    @Override
    protected Integer doInBackground(Map<String, String>... param) {
        // Preset http response code
        int response = ERROR_CODE_UNKNOWN;

        // With no argument map, both keys are still posted, with empty values.
        Map<String, String> postParam = null;
        // Using the first parameter map as post back parameters
        if (param.length > 0) postParam = param[0];
        // Else use a default parameter map with empty values
        else {
            postParam = new HashMap<>();

            String purchase_data = "", data_signature = "";
            postParam.put(KEY_PURCHASE_DATA, purchase_data);
            postParam.put(KEY_DATA_SIGNATURE, data_signature);
        }

        try {
            // Execute callback if given parameter failed.
            if (postParam == null) if (mCallback != null) mCallback.HttpTaskException(ERROR_CODE_UNKNOWN, null);

            // Get write out connection to our verify server
            HttpURLConnection urlConnection = null;
            urlConnection = NetworkUtil.createPostURLConnection(URL_VERIFY_IAB_RESULT, postParam);

            // if we urlConnection setup is completely success
            if (urlConnection != null) {
                // Try to connect and get response code
                urlConnection.connect();
                // For a status of 400 or above, getInputStream would throw an IOException, so the
                // body is read from getErrorStream instead, which may return null.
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
            else if (mCallback != null) mCallback.HttpTaskException(ERROR_CODE_UNKNOWN, null);
        }
        catch (IOException | JSONException | NoSuchAlgorithmException | KeyManagementException e) {
            // This callback runs on the background thread. onPostExecute still runs afterwards
            // with whatever status was read.
            Log.e(TAG, "Got exception in doInBackground(): ", e);
            if (mCallback != null) mCallback.HttpTaskException(ERROR_CODE_UNKNOWN, null);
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
        if (mCallback != null) {
            // Any status other than 200 is reported as an exception, including other 2xx codes and
            // -1. errorInfo is always null, even when an error body was parsed.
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
}

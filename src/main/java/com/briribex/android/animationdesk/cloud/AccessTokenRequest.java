/*
 * Exchanges an authorization code for OAuth tokens off the UI thread while a non-cancelable
 * progress dialog is shown. doInBackground calls the token endpoint, parses the JSON reply and
 * stores the access token, refresh token and an expiry time in the tokenInfo shared preferences.
 * onPostExecute then starts GetUserInfoTask and notifies the context through AccessTokenHandle, or
 * shows an error toast when no token came back. The context passed in must implement
 * AccessTokenHandle.
 */
package com.briribex.android.animationdesk.cloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.cloud.apis.GetUserInfoTask;
import com.briribex.android.animationdesk.model.Cofig;
import com.briribex.android.animationdesk.network.NetworkUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessTokenRequest extends AsyncTask<String, Integer, String> {
    private static final String TAG = AccessTokenRequest.class.getName();

    private Context context;
    private ProgressDialog mProgress;

    public AccessTokenRequest(Context context) {
        this.context = context;
    }

    /**
     * Implemented by the starting context. startCallback runs on the UI thread once a token has
     * been obtained.
     */
    public interface AccessTokenHandle {
        void startCallback();
    }

    @Override
    protected void onPreExecute() {
        mProgress = new ProgressDialog(context);
        mProgress.setCancelable(false);
        mProgress.setMessage(context.getString(R.string.logining));
        mProgress.show();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        // The only argument is the authorization code. A null code skips the request and returns
        // the empty string.
        String code = params[0];
        String access_token = "";
        InputStream in = null;
        if (code != null) {
            try {
                // The code is appended exactly as received, as the last query parameter.
                String accessTokenUrl = "https://auth.example/oauth/token?client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&redirect_uri=http://app.webview.example:5438/animation_desk/callback&grant_type=authorization_code&code=" + code;
                HttpURLConnection urlConnection = NetworkUtil.createGetURLConnection(accessTokenUrl);

                if (urlConnection != null) {
                    urlConnection.connect();

                    int responseCode = urlConnection.getResponseCode();
                    // A status of 400 or above reads the error stream so the body can still be
                    // parsed. An error body without access_token throws JSONException, which is
                    // caught below.
                    if (responseCode >= 400) {
                        in = urlConnection.getErrorStream();
                    } else {
                        in = urlConnection.getInputStream();
                    }

                    if (in != null) {
                        String resultString = NetworkUtil.getStringFromInputStream(in);
                        JSONObject json = NetworkUtil.getJsonFromString(resultString );
                        access_token = json.getString("access_token");
                        // getString returns a numeric expires_in as text, and parseLong turns it
                        // back into a long.
                        long expires = Long.parseLong(json.getString("expires_in"));

                        String refresh_token = json.getString("refresh_token");
                        // startTime is an absolute expiry: an expires_in of 3600 plus a
                        // Cofig.getTime() of 1000 stores 4600.
                        long startTime = expires + Cofig.getTime();

                        SharedPreferences tokenInfo = context.getSharedPreferences("tokenInfo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = tokenInfo.edit();
                        editor.putString("access_token", access_token);
                        editor.putString("refresh_token", refresh_token);
                        editor.putLong("startTime", startTime);
                        editor.apply();
                    }
                }
            } catch (IOException | NoSuchAlgorithmException | KeyManagementException | JSONException e) {
                // Failures are only logged. The method still returns access_token, which stays
                // empty unless the token had already been read.
                Log.e(TAG, "Got exception in doInBackground(): ", e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return access_token;
    }

    @Override
    protected void onPostExecute(String access_token) {
        mProgress.dismiss();
        // An empty result covers both a null code and a failed request.
        if (access_token != null && !access_token.isEmpty()) {
            // GetUserInfoTask is started with a null argument and runs on its own, so the callback
            // that follows does not wait for it.
            GetUserInfoTask getUserInfoTask = new GetUserInfoTask(null);
            getUserInfoTask.execute();

            ((AccessTokenHandle) context).startCallback();

        } else {
            Toast.makeText(context, context.getString(R.string.error_4043), Toast.LENGTH_SHORT).show();
        }
        super.onPostExecute(access_token);
    }
}

/*
 * Refreshes the OAuth access token in the background and stores the new tokens for later requests.
 * onPreExecute and onPostExecute notify the RefreshTokenCallBack on the UI thread around the
 * request. doInBackground POSTs the constructor's parameters to the token endpoint and returns the
 * response body, or null on a non-200 status or an I/O or TLS error. onPostExecute parses the
 * JSON, writes the tokens to the tokenInfo preferences, and then tells the optional caller that
 * they were saved.
 */
package com.briribex.android.animationdesk.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.briribex.android.animationdesk.desktop.MyApplication;
import com.briribex.android.animationdesk.model.Cofig;
import com.briribex.android.animationdesk.network.NetworkUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RefreshTokenRequest extends AsyncTask<String, Integer, String> {
	private static final String TAG = RefreshTokenRequest.class.getSimpleName();
    private String token;
    private long expires_in;
    private String refresh_token;
    private long startTime;
    private JSONObject json;
    private boolean tokensSaved = false;
    private RefreshTokenCallBack refreshTokenCallBack;
    private RefreshTokenRequestHolderBack caller;
    private HashMap<String, String> parameters = null;
    

    /**
     * refreshTokenCallBack is invoked without a null check, so it must be non-null; caller may be
     * null.
     */
    public RefreshTokenRequest(RefreshTokenRequestHolderBack caller, RefreshTokenCallBack refreshTokenCallBack, HashMap<String, String> parameters) {
        this.caller = caller;
        this.refreshTokenCallBack = refreshTokenCallBack;
        this.parameters = parameters;

    }

    @Override
    protected void onPreExecute() {

        refreshTokenCallBack.refreshTokenPreExecute();


        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        String result = null;


        try {
        	String refresh_token_url = "https://auth.example/oauth/token";
            urlConnection = NetworkUtil.createPostURLConnection(refresh_token_url, parameters);

            if (urlConnection != null) {
                urlConnection.connect();
                // Any status other than 200 leaves inputStream null, so the task returns null.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = urlConnection.getInputStream();
                }

                if (inputStream != null) {
                    result = NetworkUtil.getStringFromInputStream(inputStream);
                }
            }

        } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
            Log.e(TAG, "Got exception in doInBackground(): ", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {

                }
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs before the result is examined, so the callback also fires for failed requests.
        refreshTokenCallBack.refreshTokenPostExecute();
        super.onPostExecute(result);
        if (result != null) {
            try {
                json = new JSONObject(result);
                token = json.getString("access_token");
                // getString turns a numeric JSON value into text, so both 3600 and "3600" parse to
                // 3600; a non-numeric value throws NumberFormatException, which the JSONException
                // handler does not catch.
                expires_in = Long.parseLong(json.getString("expires_in"));
                refresh_token = json.getString("refresh_token");
                // Sum of Cofig.getTime() and the server's expires_in; for example, a getTime of
                // 1000 with expires_in 3600 stores 4600.
                startTime = Cofig.getTime() + expires_in;
            } catch (JSONException e) {
                e.printStackTrace();
                // Returning here also leaves the previously stored preferences unchanged.
                return;
            }

            Log.v(TAG, "expires_in: " + expires_in);
            Log.v(TAG, "startTime: " + startTime);

            SharedPreferences sharedPreferences = MyApplication.getContext().getSharedPreferences("tokenInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putString("access_token", this.token);
            sharedPreferencesEditor.putString("refresh_token", this.refresh_token);
            sharedPreferencesEditor.putLong("expires_in", this.expires_in);
            sharedPreferencesEditor.putLong("startTime", this.startTime);
            // apply updates the in-memory preferences at once and writes to disk asynchronously,
            // so the caller notified below already reads the new tokens.
            sharedPreferencesEditor.apply();

            tokensSaved = true;
            if(caller != null){
            	caller.getFreshToken(tokensSaved);
            }

        } else {
            Log.e(TAG, "result=null");
        }

    }

    /**
     * Receives true after the tokens have been saved. It is never called when result is null or
     * lacks a token field.
     */
    public interface RefreshTokenRequestHolderBack {
        void getFreshToken(boolean flag);
    }

    public interface RefreshTokenCallBack {
    	void refreshTokenPreExecute();
    	void refreshTokenPostExecute();
    }
}

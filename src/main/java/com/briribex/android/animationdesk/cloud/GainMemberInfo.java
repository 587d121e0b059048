/*
 * Fetches member information with an access token on a background thread and hands the parsed JSON
 * to an AsyncCallBack. The callback's pre and post hooks wrap every run. doInBackground stores the
 * JSON in the result field and returns the HTTP status, or -1 when no connection was made or any
 * network or JSON error occurred. The JSON is passed on only when the status is 200.
 */
package com.briribex.android.animationdesk.cloud;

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

/** 获取Member信息的线程
 */
public class GainMemberInfo extends AsyncTask<String, Integer, Integer> {
	
    private final static String TAG = GainMemberInfo.class.getSimpleName();
    private JSONObject result = null;
    private AsyncCallBack asyncCallBack;
    private String access_token;
    
    public GainMemberInfo(String access_token,AsyncCallBack asyncCallBack) {
    	this.access_token = access_token;
    	this.asyncCallBack = asyncCallBack;
    }
    
	@Override
	protected Integer doInBackground(String... params) {
		int responseStatus = -1;
		InputStream in = null;
	
		try {
			// The token travels as a query parameter of a GET request.
			String member_info_url= "https://auth.example/api/v1/member_info?access_token=" + access_token;
			HttpURLConnection urlConnection = NetworkUtil.createGetURLConnection(member_info_url);
			if (urlConnection != null) {
				urlConnection.connect();
				responseStatus = urlConnection.getResponseCode();
				
				// For 400 and above the error stream is read instead, so that body is still parsed
				// into result even though it is not delivered to the callback.
				if (responseStatus >= 400) {//儲存伺服器錯誤簡易訊息
					in = urlConnection.getErrorStream();
				} else {
					in = urlConnection.getInputStream();
				}
				
				if (in != null) {
					result = NetworkUtil.getJsonFromString(NetworkUtil.getStringFromInputStream(in));
				}
			}
		} catch (IOException | NoSuchAlgorithmException | KeyManagementException | JSONException exception) {
			//error connecting to the Internet?
			Log.e(TAG, "Got exception in doInBackground(): ", exception);
			// Resets the status so a partly completed request, such as a 200 followed by
			// unparseable JSON, is not reported as success.
			responseStatus = -1;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
		
		return responseStatus;
	}
	
	@Override
	protected void onPreExecute () {
		asyncCallBack.mailCheckPreExec();
	}
	
	@Override
	protected void onPostExecute(Integer responseStatus) {
		asyncCallBack.mailCheckPostExec();
		switch (responseStatus) {
		case 200://獲取Member信息
			asyncCallBack.onMemberInfoGetComplete(result);
			break;
			
		default:
			Log.v(TAG, "GainMemberInfo: connection issue: responseStatus: " + responseStatus);
			break;
		}
	}
	
	    //獲取Member信息的callback接口
	public interface AsyncCallBack
   {
		//异步任务开始前的操作
		public void mailCheckPreExec();

		//异步任务结束后的操作
		public void mailCheckPostExec();
	
		public void onMemberInfoGetComplete(JSONObject result);
   }
	
	//邮箱绑定成功的callback接口
	public interface MailConfirmCallBack
   {
		/**
		 * Do stuff when mail is confirmed
		 */
		public void onMailConfirmed();
	
   }
}

/*
 * Posts a forgot-password request built from the client credentials and user name on a background
 * thread. It then shows a success or failure toast on the UI thread.
 */
package com.briribex.android.animationdesk.cloud;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.Cofig;
import com.briribex.android.animationdesk.network.NetworkUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/** 發送忘記密碼郵件請求的異步線程
*/
public class MailConfirmRequest
 extends AsyncTask<String, Boolean, Boolean>
{
 public  static final String TAG =  MailConfirmRequest.class.getSimpleName();
 private HashMap<String,String> nameValuePairs = null;
 
 public MailConfirmRequest(String clientId, final String clientSecret, final String userName)
 {
		// The map is filled once here and sent unchanged as the POST parameters on every run.
		nameValuePairs = new HashMap<String, String>();
		nameValuePairs.put("client_id", clientId);
		nameValuePairs.put("client_secret", clientSecret);
		nameValuePairs.put("username", userName);
 }
 
@Override
 protected Boolean doInBackground (String... params)
 {
  boolean result = false;
  
  try
  {
   HttpURLConnection urlConnection = NetworkUtil.createPostURLConnection("https://auth.example/api/v2/verification/send_forgot_password_instructions", nameValuePairs);
   if (urlConnection != null)
   {
    urlConnection.connect();
    
    // Only status 200 counts as success. Any other status, a null connection or a network or TLS
    // error leaves result false; for example, a 404 shows the failure toast.
    if ((urlConnection.getResponseCode() == 200))  
    {
     result = true;
    }
   } 
  }
  
  catch (IOException | NoSuchAlgorithmException | KeyManagementException exception)
  {
   Log.e(TAG, "Got exception in doInBackground(): ", exception);
  }
  
  return result;
 }
 
 @Override
 protected void onPostExecute(Boolean result)
 {
  if (result)
  {
   Cofig.showToast(R.string.confirm_account_link_clicked_success, Toast.LENGTH_SHORT);
  }
  else
  {
   Cofig.showToast(R.string.confirm_account_link_clicked_failure, Toast.LENGTH_SHORT);
  }
 }
}

/*
 * Downloads a URL into a local file and keeps it as an HTTP cache that is revalidated by ETag. The
 * constructor fixes the target file and a sibling file holding the last ETag. doInBackground reads
 * that ETag, sends a conditional GET, writes the body and the new ETag on a 200, and records the
 * outcome in the result field. onPostExecute passes that result field to the callback, not the
 * HTTP code that doInBackground returns.
 */
package com.briribex.android.animationdesk.cloud.apis;

import android.os.AsyncTask;
import android.util.Log;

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

public class HttpFileDownloadAsyncTask extends AsyncTask< String, Integer, Integer>{
    private static final String TAG = HttpFileDownloadAsyncTask.class.getSimpleName();

    /**
     * Result codes given to the callback; NO_DOWNLOAD holds only until doInBackground starts,
     * because it first sets DOWNLOAD_FAIL.
     */
    public static final int NO_DOWNLOAD         = 0;
    public static final int DOWNLOADING         = 1;
    public static final int DOWNLOAD_SUCCESSFUL = 2;
    public static final int USE_LOCAL_CACHE     = 3;
    public static final int DOWNLOAD_FAIL       = -1;


    private SimpleFuncInterface callback = null;
    private String downloadUrl;
    private File downloadData;
    private File downloadEtag;
    /**
     * Kept as a field so the finally block can close whichever stream is open when an exception
     * hits, either the ETag file or the response body.
     */
    private InputStream in = null;
    private int result = NO_DOWNLOAD;

    //==============================================================================================
    //    Constructor
    //==============================================================================================
    public HttpFileDownloadAsyncTask(
            SimpleFuncInterface callback,
            String url,
            File targetFile){

        this.callback = callback;

        this.downloadUrl = url;
        this.downloadData = targetFile;
        // The ETag is kept next to the data, e.g. /cache/list.json is paired with
        // /cache/list.json_etag; a null targetFile throws here.
        this.downloadEtag = new File(targetFile.getAbsolutePath()+"_etag");
    }
    //==============================================================================================
    //    Override of AsyncTask
    //==============================================================================================
    // 1. If both the cached file and its ETag exist, the ETag is sent as "If-None-Match".
    // 2.
    //      2.1 If the server responds "304" (not modified),
    //          the cached file is still valid and nothing is downloaded.
    //      2.2 If the server responds "200" with an ETag,
    //          the body replaces the cached file and the new ETag is stored.
    @Override
    protected Integer doInBackground(String... strings) {
        int responseStatus = -1;
        // Starting from failure means every path other than a 304 or a stored 200 with an ETag
        // reports DOWNLOAD_FAIL, including exceptions.
        result = DOWNLOAD_FAIL;

        try {
            HttpURLConnection conn = NetworkUtil.createGetURLConnection(downloadUrl);
            if (conn != null){

                // Both files are required: with an ETag but no data the request goes out
                // unconditionally, so a 304 can never leave the caller without a cached file.
                if ((downloadEtag.exists()) && (downloadData.exists())){
                    this.in = new BufferedInputStream(new FileInputStream(downloadEtag));
                    String etagContent = NetworkUtil.getStringFromInputStream(this.in);
                    this.in.close();    this.in = null;

                    // The ETag was stored with its quotes stripped, so it is sent back unquoted.
                    conn.setRequestProperty("If-None-Match", etagContent); // 1.
                }
                conn.connect();
                responseStatus = conn.getResponseCode();

                if (responseStatus == HttpURLConnection.HTTP_OK) { // 2.2
                    this.in = conn.getInputStream();
                }else if (responseStatus == HttpURLConnection.HTTP_NOT_MODIFIED){ // 2.1
                    result = USE_LOCAL_CACHE;
                    return responseStatus;
                }else if (responseStatus >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    // The error body is opened only so it gets closed below, because the save
                    // branch needs a 200; other codes, such as other 2xx or 3xx, leave in null.
                    this.in = conn.getErrorStream();
                }

                if (this.in != null){
                    String responseEtag = conn.getHeaderField("ETag");
                    // A 200 without an ETag header is not saved and counts as DOWNLOAD_FAIL; the
                    // old data and ETag files stay as they were.
                    if (responseStatus == HttpURLConnection.HTTP_OK && responseEtag != null){
                        //download file
                        FileUtils.overwriteFile(this.in, downloadData);
                        //store the new etag
                        FileUtils.overwriteStringToFile(responseEtag.replace("\"", ""), downloadEtag);
                        result = DOWNLOAD_SUCCESSFUL;
                        return responseStatus;
                    }
                }
            }

        } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
            Log.e(TAG, "Got exception in doInBackground(): ", e);
        } finally {
            try {
                if (this.in != null){
                    this.in.close();
                    this.in = null;
                }
            } catch (IOException e) {
                // ignored
            }
        }

        // Reached only on failure; the value is the HTTP code, or -1 when no response was read,
        // and the callback never sees it.
        return responseStatus;
    }


    @Override
    protected void onPostExecute(Integer responseStatus) {
        if (this.callback != null){
            callback.doAfterTaskFinish(this.result);
        }
    }

}

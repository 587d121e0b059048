/*
 * Hooks an HTTP background task calls before running, on a JSON result, and on failure.
 */
package com.briribex.android.animationdesk.iaputil;

import org.json.JSONObject;

public interface HttpAsyncTaskCallback {

    void HttpTaskPreExec();

    void HttpTaskExecSuccess(JSONObject result);

    void HttpTaskException(int responseCode, JSONObject errorInfo);
}

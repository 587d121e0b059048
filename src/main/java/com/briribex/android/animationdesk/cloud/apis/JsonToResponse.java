/*
 * Lets a response class fill its fields from a parsed JSONObject.
 */
package com.briribex.android.animationdesk.cloud.apis;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonToResponse {
    void setResponseByJson(JSONObject jo) throws JSONException;
}

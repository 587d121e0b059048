/*
 * Holds the parsed replies of the cloud API as static nested classes, each filling private fields
 * from a JSONObject through JsonToResponse and exposing getters. Each constructor calls
 * setResponseByJson, so an object is fully populated once built, and a JSONException from a
 * required key escapes the constructor. Optional keys are read with opt calls, which give 0, an
 * empty string or null when absent; keys read with getJSONObject are required. Only the upload
 * reply takes its status from the HTTP code; the others read a status key from the body.
 */
package com.briribex.android.animationdesk.cloud.apis;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class KdanReplyData {


    //==============================================================================================
    public static class AnizoneUploadResponse implements JsonToResponse {

        private int status;
        private int videoId;

        private String vimeoVideoId;
        private String endpoint;
        private String playerUrl;
        private String pageUrl;
        private String anitechId;
        private String title;
        private String description;
        private String createAt;
        private String updateAt;

        public int getStatus() {
            return status;
        }
        public String getAnitechId() {
            return anitechId;
        }
        public String getCreateAt() {
            return createAt;
        }
        public String getDescription() {
            return description;
        }
        public String getEndpoint() {
            return endpoint;
        }
        public String getPageUrl() {
            return pageUrl;
        }
        public String getPlayerUrl() {
            return playerUrl;
        }
        public String getTitle() {
            return title;
        }
        public String getUpdateAt() {
            return updateAt;
        }
        public int getVideoId() {
            return videoId;
        }
        public String getVimeoVideoId() {
            return vimeoVideoId;
        }


        /**
         * A null jo throws NullPointerException inside setResponseByJson.
         */
        public AnizoneUploadResponse(int responseStatus, JSONObject jo) {
            this.status = responseStatus;
            setResponseByJson(jo);
        }

        @Override
        public void setResponseByJson(JSONObject result) {
            this.videoId = result.optInt("id");
            this.vimeoVideoId = result.optString("vimeo_video_id");
            this.endpoint = result.optString("endpoint");
            this.playerUrl = result.optString("player_url");
            this.pageUrl = result.optString("page_url");
            this.anitechId = result.optString("anitech_id");
            this.title = result.optString("title");
            this.description = result.optString("description");
            this.createAt = result.optString("created_at");
            this.updateAt = result.optString("updated_at");

        }
    }



    //==============================================================================================
    public static class UserInfoResponse implements JsonToResponse{
        private static final String TAG = UserInfoResponse.class.getSimpleName();

        private int status;
        private String message;

        private int uid;
        private String account;
        private String user_folder_name;
        /**
         * Boxed, so it is null when the data object was absent, and otherwise a number that is 0
         * when the key is missing.
         */
        private Long full_storage;
        private Long used_storage;
        /**
         * Raw sub-objects are kept as JSONObject; each is null when its key is absent or is not an
         * object.
         */
        private JSONObject file_location;
        private GregorianCalendar last_file_updated_at;
        private int project_count;
        private JSONObject projects_count;
        private JSONObject content_category_count;
        private JSONObject bucket_category_count;
        //==========================================================================================
        public int getStatus() {
            return status;
        }
        public String getMessage() {
            return message;
        }
        public int getUid() {
            return uid;
        }
        public String getAccount() {
            return account;
        }
        public String getUserFolderName() {
            return user_folder_name;
        }
        public Long getFullStorage() {
            return full_storage;
        }
        public Long getUsedStorage() {
            return used_storage;
        }
        public GregorianCalendar getLastFileUpdatedAt() {
            return last_file_updated_at;
        }
        public int getProjectCount() {
            return project_count;
        }

        public UserInfoResponse(JSONObject jo) throws JSONException {
            this.setResponseByJson(jo);
        }

        /**
         * Parses UTC timestamps of the form year-month-dayThour:minute:secondZ with a literal Z;
         * fractional seconds or numeric offsets fail to parse. On failure it logs and returns a
         * calendar still set to the current time, because the instance is created at now and
         * setTime is skipped.
         */
        private GregorianCalendar parse3339ToGregorianCalendar(String timeString) {
            TimeZone tz = TimeZone.getTimeZone("UTC");
            // Locale.US makes parsing independent of the device locale.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            df.setTimeZone(tz);

            GregorianCalendar instance = new GregorianCalendar(tz);
            try {
                instance.setTime(df.parse(timeString));
            } catch (ParseException e) {
                Log.e(TAG, "parse time fail", e);
            }
            return instance;
        }

        @Override
        public void setResponseByJson(JSONObject result) throws JSONException {
            this.status = result.optInt("status");
            this.message = result.optString("message");

            JSONObject dataJsonObject = result.optJSONObject("data");
            if (dataJsonObject != null){
                this.uid = dataJsonObject.optInt("uid");
                this.account = dataJsonObject.optString("account");
                this.user_folder_name = dataJsonObject.optString("user_folder_name");
                this.full_storage = dataJsonObject.optLong("full_storage");
                this.used_storage = dataJsonObject.optLong("used_storage");
                this.file_location = dataJsonObject.optJSONObject("file_location");

                // A missing key yields an empty string, which fails to parse, so the calendar then
                // holds the time of parsing rather than null.
                String lastTime = dataJsonObject.optString("last_file_updated_at");
                this.last_file_updated_at = parse3339ToGregorianCalendar(lastTime);

                this.project_count = dataJsonObject.optInt("project_count");
                this.projects_count = dataJsonObject.optJSONObject("projects_count");
                this.content_category_count = dataJsonObject.optJSONObject("content_category_count");
                this.bucket_category_count = dataJsonObject.optJSONObject("bucket_category_count");
            }
        }
    }

    //==============================================================================================
    public static class MissonDeleteResponse implements JsonToResponse{
        private int status;
        private String message;
        //==========================================================================================

        public int getStatus() {
            return status;
        }
        public String getMessage() {
            return message;
        }

        public MissonDeleteResponse(JSONObject jo) throws JSONException {
            setResponseByJson(jo);
        }

        @Override
        public void setResponseByJson(JSONObject result) throws JSONException {
            this.status = result.optInt("status");
            this.message = result.optString("message");
        }
    }

    //==============================================================================================
    public static class MissonCloseResponse implements JsonToResponse{
        private int status;
        private String message;
        //==========================================================================================

        public int getStatus() {
            return status;
        }
        public String getMessage() {
            return message;
        }

        public MissonCloseResponse(JSONObject jo) throws JSONException {
            setResponseByJson(jo);
        }

        @Override
        public void setResponseByJson(JSONObject result) throws JSONException {
            this.status = result.optInt("status");
            this.message = result.optString("message");
        }
    }

    //==============================================================================================
    public static class MissonsResponse implements JsonToResponse{
        private int status;
        private String message;
        private int mission_id;
        private String url_token;
        private String link_url;
        //==========================================================================================

        public int getStatus() {
            return status;
        }
        public String getMessage() {
            return message;
        }
        public int getMissionId() {
            return mission_id;
        }
        public String getUrlToken() {
            return url_token;
        }
        public String getLinkUrl() {
            return link_url;
        }

        public MissonsResponse(JSONObject jo) throws JSONException {
            setResponseByJson(jo);
        }

        @Override
        public void setResponseByJson(JSONObject result) throws JSONException {
            this.status = result.optInt("status");
            this.message = result.optString("message");

            // getJSONObject throws JSONException when data is missing or is not an object, so the
            // constructor fails instead of returning zeroed mission fields, even though status and
            // message were already read.
            JSONObject dataJsonObject = result.getJSONObject("data");
            this.mission_id = dataJsonObject.optInt("mission_id");
            this.url_token = dataJsonObject.optString("url_token");
            this.link_url = dataJsonObject.optString("link_url");
        }
    }

    //==============================================================================================
    public static class FileAccessCredentialsResponse implements JsonToResponse{
        private int status;
        private String message;

        private String session_token;
        private String secret_access_key;
        private String access_key_id;
        private String created_at;
        private String expires_at;
        //==========================================================================================

        public int getStatus() {
            return status;
        }
        public String getMessage() {
            return message;
        }
        public String getSessionToken() {
            return session_token;
        }
        public String getSecretAccessKey() {
            return secret_access_key;
        }
        public String getAccessKeyId() {
            return access_key_id;
        }
        public String getCreatedAt() {
            return created_at;
        }
        public String getExpiresAt() {
            return expires_at;
        }

        public FileAccessCredentialsResponse(JSONObject jo) throws JSONException {
            setResponseByJson(jo);
        }

        @Override
        public void setResponseByJson(JSONObject result) throws JSONException {
            this.status = result.optInt("status");
            this.message = result.optString("message");

            JSONObject dataJsonObject = result.getJSONObject("data");
            // Both data and data.credentials are required; if either is missing, JSONException
            // propagates out of the constructor.
            JSONObject credentialsJsonObject = dataJsonObject.getJSONObject("credentials");
            this.session_token = credentialsJsonObject.optString("session_token");
            this.secret_access_key = credentialsJsonObject.optString("secret_access_key");
            this.access_key_id = credentialsJsonObject.optString("access_key_id");
            this.created_at = dataJsonObject.optString("created_at");
            this.expires_at = dataJsonObject.optString("expires_at");
        }
    }
}

/*
 * Parses the contest JSON reply into lookup maps: each object in the "meta" array becomes a
 * ContestMetaData keyed by its "keyword", and each object in the "assets" array yields a
 * file-name-to-AssetsFileData map stored once for every device listed in its "devices" array. The
 * constructor runs setResponseByJson at once, so a parsing error reaches the caller as a
 * JSONException from construction. Wherever the same key appears twice (locale, keyword, topic,
 * file name, device), the first one parsed is kept and later ones are dropped. The name,
 * description and topic getters pick text for the device's current locale, falling back to "en"
 * and then to an empty string.
 */
package com.briribex.android.animationdesk.cloud.apis;

import com.briribex.android.animationdesk.desktop.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnizoneContestData implements JsonToResponse {
    /**
     * Fallback locale key for every translated lookup, and also the key whose topic name is used
     * to index topics in putMetaObject.
     */
    private static final String TRANSLATE_DEFAULT_LANGUAGE = "en";

    // Inner class
    public class ContestMetaData {
        /**
         * Maps from the locale key as written in the JSON, such as "en" or "zh_TW", to the contest
         * title and description text.
         */
        protected HashMap<String, String> translatedName        = new HashMap<>();
        protected HashMap<String, String> translatedDescription = new HashMap<>();
        /**
         * Device names copied in array order from "devices"; duplicates are kept here, unlike in
         * the map fields.
         */
        protected ArrayList<String>       contestSupportDevices = new ArrayList<>();

        /**
         * Topics keyed by their "en" topic name, or by "" when a topic has no "en" name; only the
         * first topic per key is kept.
         */
        protected HashMap<String, TopicFileData> contestTopics  = new HashMap<>();
        protected String contestButtonUrl;
        protected String anizoneUploadSpecialTag;
        protected String startDate;
        protected String endDate;

        public String getContestName() {
            // Uses the full Locale.toString() form, so a device set to en_US looks for "en_US"
            // first and only reaches a plain "en" entry through the fallback. It needs the
            // application context to be set up.
            return getContestName(MyApplication.getContext().getResources().getConfiguration().locale.toString());
        }
        private String getContestName(String targetLocale) {
            // Exact-key lookup: with locale "fr_FR" and names {"en": "Spring"} there is no "fr_FR"
            // entry, so "Spring" is returned; with an empty map the result is "".
            if (translatedName.containsKey(targetLocale)) return translatedName.get(targetLocale);
            else if (translatedName.containsKey(TRANSLATE_DEFAULT_LANGUAGE)) {
                return translatedName.get(TRANSLATE_DEFAULT_LANGUAGE);
            }
            return "";
        }
        public String getContestDescription() {
            return getContestDescription(MyApplication.getContext().getResources().getConfiguration().locale.toString());
        }
        /**
         * Same fallback chain as getContestName: the current locale, then "en", then "".
         */
        private String getContestDescription(String targetLocale) {
            if (translatedDescription.containsKey(targetLocale)) {
                return translatedDescription.get(targetLocale);

            } else if (translatedDescription.containsKey(TRANSLATE_DEFAULT_LANGUAGE)) {
                return translatedDescription.get(TRANSLATE_DEFAULT_LANGUAGE);
            }
            return "";
        }
        public boolean isContestSupportAndroid() {
            // Case-sensitive exact match on the string "android" in the devices list.
            return contestSupportDevices.contains("android");
        }
        public String getAnizoneUploadSpecialTag() {
            return anizoneUploadSpecialTag;
        }
        public String getContestButtonUrl() {
            return contestButtonUrl;
        }
        public String getEndDate() {
            return endDate;
        }
        public String getStartDate() {
            return startDate;
        }
        /**
         * This and the getAll methods return the maps and list held by this object, so changes
         * made by callers alter it.
         */
        public ArrayList<String> getContestSupportDevices() {
            return contestSupportDevices;
        }
        public HashMap<String, String> getAllNames() {
            return translatedName;
        }
        public HashMap<String, String> getAllDescriptions() {
            return translatedDescription;
        }
        public HashMap<String, TopicFileData> getAllContestTopics() {
            return contestTopics;
        }
    }

    // Inner class
    public class TopicFileData {
        protected HashMap<String, String> topicNames    = new HashMap<>();
        protected String projectFileUrl;
        protected String thumbnailUrl;
        protected String topicTag;

        public String getProjectFileUrl() {
            return projectFileUrl;
        }
        public String getThumbnailUrl() {
            return thumbnailUrl;
        }
        public HashMap<String, String> getAllTopicNames() {
            return topicNames;
        }
        public String getTopicName() {
            // Looks up with the current locale, while getDefaultTopicName always asks for "en",
            // the same lookup that putMetaObject uses as the topic key.
            return getTopicName(MyApplication.getContext().getResources().getConfiguration().locale.toString());
        }
        public String getDefaultTopicName() {
            return getTopicName(TRANSLATE_DEFAULT_LANGUAGE);
        }
        private String getTopicName(String targetLocale) {
            if (topicNames.containsKey(targetLocale)) {
                return topicNames.get(targetLocale);

            } else if (topicNames.containsKey(TRANSLATE_DEFAULT_LANGUAGE)) {
                return topicNames.get(TRANSLATE_DEFAULT_LANGUAGE);
            }
            return "";
        }
        public String getTopicTag() {
            return topicTag;
        }
        @Override
        public String toString() {
            // Includes Object's hashCode, so separate instances with equal fields can usually be
            // told apart in logs.
            return "TopicFileData: " + hashCode()
                    + ", { topicNames: " + topicNames.toString()
                    + ", projectFileUrl: \"" + projectFileUrl
                    + "\", thumbnailUrl: \"" + thumbnailUrl
                    + "\", topicTag: \"" + topicTag + "\" }";
        }
    }

    // Inner class
    public class AssetsFileData {
        protected String imageUrl;
        protected String thumbnailUrl;

        /**
         * Stores both URLs as given, including the empty strings that optString yields for missing
         * keys.
         */
        protected AssetsFileData(String imageUrl, String thumbnailUrl) {
            initAssetsFileData(imageUrl, thumbnailUrl);
        }
        /**
         * Copy constructor used by cloneHashMap; a null origin gives an entry with two empty URLs
         * instead of failing.
         */
        protected AssetsFileData(AssetsFileData origin) {
            if (origin == null) initAssetsFileData("", "");
            else initAssetsFileData(origin.imageUrl, origin.thumbnailUrl);
        }

        private void initAssetsFileData(String image, String thumbnail) {
            imageUrl        = image;
            thumbnailUrl    = thumbnail;
        }
        public String getImageUrl() {
            return imageUrl;
        }
        public String getThumbnailUrl() {
            return thumbnailUrl;
        }
    }

    /**
     * Status supplied by the caller; ContestCheckerAsyncTask passes the real response code, so it
     * is 304 when the body came from its cache.
     */
    protected int httpStatus;
    /**
     * Keyed by each meta object's "keyword"; a missing keyword gives the key "", shared by all
     * such objects.
     */
    protected HashMap<String, ContestMetaData> metaDatas = new HashMap<>();
    /**
     * Device name to a map of file name to asset; each device gets its own copies of the asset
     * objects.
     */
    protected HashMap<String, HashMap<String, AssetsFileData>> assetsDatas = new HashMap<>();

    // Constructor methods
    public AnizoneContestData(int httpStatus, JSONObject jsonObject) throws JSONException {
        this.httpStatus = httpStatus;
        // Runs after httpStatus is set; a JSONException thrown while parsing stops construction
        // and goes to the caller.
        setResponseByJson(jsonObject);
    }

    // Access methods
    public ContestMetaData getContestMataData(String specialTag) {
        // Returns null when no meta object had this keyword.
        return metaDatas.get(specialTag);
    }
    public HashMap<String, AssetsFileData> getAndroidAssets() {
        // Null when no asset object listed the device "android".
        return assetsDatas.get("android");
    }
    public HashMap<String, HashMap<String, AssetsFileData>> getAllAssetsDatas() {
        return assetsDatas;
    }
    public HashMap<String, ContestMetaData> getAllContestMetaDatas() {
        return metaDatas;
    }

    // Override methods from JsonToResponse
    @Override
    public void setResponseByJson(JSONObject jsonObject) throws JSONException {
        // "meta" is optional: a missing or non-array value skips this loop, and non-object
        // elements come back as null and are ignored by putMetaObject.
        JSONArray metaArray = jsonObject.optJSONArray("meta");
        if (metaArray != null) {
            final int metaArrayLength = metaArray.length();
            for (int metaCount = 0; metaCount < metaArrayLength; metaCount++) {
                JSONObject rawMetaData = metaArray.optJSONObject(metaCount);
                putMetaObject(rawMetaData);
            }
        }

        // Unlike "meta", "assets" is required: getJSONArray throws JSONException when the key is
        // absent or not an array, so the whole reply fails to parse even after meta objects were
        // read.
        JSONArray assetsArray = jsonObject.getJSONArray("assets");
        if (assetsArray != null) {
            final int assetsArrayLength = assetsArray.length();
            for (int assetsCount = 0; assetsCount < assetsArrayLength; assetsCount++) {
                JSONObject rawAssetsData = assetsArray.optJSONObject(assetsCount);
                putAssetsObject(rawAssetsData);
            }
        }
    }

    private void putMetaObject(JSONObject rawMetaData) {
        if (rawMetaData == null) return;

        // Every string field here uses optString, which returns "" for a missing key, so a missing
        // URL, keyword or date is stored as "".
        ContestMetaData currentMeta     = new ContestMetaData();
        JSONObject      nameSets        = rawMetaData.optJSONObject("name");
        JSONObject      descriptionSets = rawMetaData.optJSONObject("description");
        String          contestUrl      = rawMetaData.optString("link");
        String          keyword         = rawMetaData.optString("keyword");
        JSONArray       supportDevices  = rawMetaData.optJSONArray("devices");
        String          startDate       = rawMetaData.optString("start");
        String          endDate         = rawMetaData.optString("end");
        JSONArray       topicArray      = rawMetaData.optJSONArray("topic");

        if (nameSets != null) {
            Iterator<?> keys = nameSets.keys();
            while(keys.hasNext()) {
                String key = (String)keys.next();
                String value = nameSets.optString(key);
                if (!currentMeta.translatedName.containsKey(key)) {
                    currentMeta.translatedName.put(key, value);
                }
            }
        }
        if (descriptionSets != null) {
            Iterator<?> keys = descriptionSets.keys();
            while(keys.hasNext()) {
                String key = (String)keys.next();
                String value = descriptionSets.optString(key);
                if (!currentMeta.translatedDescription.containsKey(key)) {
                    currentMeta.translatedDescription.put(key, value);
                }
            }
        }
        if (supportDevices != null) {
            final int deviceArrayLength = supportDevices.length();
            for (int deviceCount = 0; deviceCount < deviceArrayLength; deviceCount++) {
                // optString turns a non-string element into its text form and gives "" where no
                // value can be read.
                String currentDevice = supportDevices.optString(deviceCount);
                currentMeta.contestSupportDevices.add(currentDevice);
            }
        }
        if (topicArray != null) {
            final int topicArrayLength = topicArray.length();
            for (int topicCounter = 0; topicCounter < topicArrayLength; topicCounter++) {
                JSONObject rawTopicObject = topicArray.optJSONObject(topicCounter);
                if (rawTopicObject == null) continue;

                TopicFileData currentTopicObject = parseTopicObject(rawTopicObject);
                // A topic whose "en" name matches an earlier topic's is dropped; topics lacking an
                // "en" name all share the key "", so only the first of them survives.
                if (!currentMeta.contestTopics.containsKey(currentTopicObject.getDefaultTopicName())) {
                    currentMeta.contestTopics.put(currentTopicObject.getDefaultTopicName(), currentTopicObject);
                }
            }
        }
        currentMeta.contestButtonUrl        = contestUrl;
        currentMeta.anizoneUploadSpecialTag = keyword;
        currentMeta.startDate               = startDate;
        currentMeta.endDate                 = endDate;
        // The first meta object per keyword wins; a later one with the same keyword is discarded
        // entirely, including its topics.
        if (!metaDatas.containsKey(keyword)) {
            metaDatas.put(keyword, currentMeta);
        }
    }

    /**
     * A null input gives an empty TopicFileData whose default name is "".
     */
    private TopicFileData parseTopicObject(JSONObject rawTopicData) {
        TopicFileData instance = new TopicFileData();
        if (rawTopicData != null) {
            JSONObject topicNameSet = rawTopicData.optJSONObject("name");
            String projectUrl = rawTopicData.optString("project");
            String thumbnailUrl = rawTopicData.optString("thumbnail");
            String tag = rawTopicData.optString("tag");

            if (topicNameSet != null) {
                Iterator<?> keys = topicNameSet.keys();
                while(keys.hasNext()) {
                    String key = (String)keys.next();
                    String value = topicNameSet.optString(key);
                    if (!instance.topicNames.containsKey(key)) {
                        instance.topicNames.put(key, value);
                    }
                }
            }
            instance.projectFileUrl = projectUrl;
            instance.thumbnailUrl   = thumbnailUrl;
            instance.topicTag       = tag;
        }
        return instance;
    }

    private void putAssetsObject(JSONObject rawAssetsData) {

        if (rawAssetsData == null) return;

        // Built once per asset object and then copied for every listed device.
        HashMap<String, AssetsFileData> assetsFilesMap  = new HashMap<>();
        JSONArray supportDevices = rawAssetsData.optJSONArray("devices");
        JSONArray assetsFiles    = rawAssetsData.optJSONArray("files");

        // Without a "files" array the devices list is never read, so that asset object adds
        // nothing.
        if (assetsFiles != null) {
            final int fileArrayLength = assetsFiles.length();
            for (int fileCount = 0; fileCount < fileArrayLength; fileCount++) {
                JSONObject fileObject   = assetsFiles.optJSONObject(fileCount);
                if (fileObject == null) continue;

                String name             = fileObject.optString("name");
                String imageUrl         = fileObject.optString("image");
                String thumbnailUrl     = fileObject.optString("thumbnail");
                AssetsFileData fileData = new AssetsFileData(imageUrl, thumbnailUrl);

                // Within one asset object the first file with a given "name" wins; a missing name
                // maps to "".
                if (!assetsFilesMap.containsKey(name)) {
                    assetsFilesMap.put(name, fileData);
                }
            }
            if (supportDevices != null) {
                final int deviceArrayLength = supportDevices.length();
                for (int deviceCount = 0; deviceCount < deviceArrayLength; deviceCount++) {
                    String currentDevice = supportDevices.optString(deviceCount);
                    // A device already filled by an earlier asset object keeps its files: asset
                    // objects with devices ["android","ios"] and then ["android"] leave android
                    // with the first object's files.
                    if (!assetsDatas.containsKey(currentDevice)) {

                        // A separate copy per device, so two devices never share the same
                        // AssetsFileData instances.
                        HashMap<String, AssetsFileData> files = cloneHashMap(assetsFilesMap);
                        assetsDatas.put(currentDevice, files);
                    }
                }
            }
        }
    }
    /**
     * Per-entry copy: a new map with the same String keys and a fresh AssetsFileData made through
     * the copy constructor for each value.
     */
    private HashMap<String, AssetsFileData> cloneHashMap(HashMap<String, AssetsFileData> origin) {

        HashMap<String, AssetsFileData> cloneTarget = new HashMap<>();
        Iterator it = origin.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            String key = (String)pair.getKey();
            AssetsFileData originData = (AssetsFileData)pair.getValue();
            AssetsFileData cloneData = new AssetsFileData(originData);

            cloneTarget.put(key, cloneData);
        }
        return cloneTarget;
    }
}

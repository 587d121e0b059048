/*
 * Keeps the current contest information in one shared instance. runContestInfoUpdate first parses
 * a cached server reply. When the query interval has passed or no cache exists, it also starts a
 * ContestCheckerAsyncTask whose result reaches parseContestData through contestCheckerCallback.
 * parseContestData picks the contest, its topic and the asset URLs, sets the static
 * isDuringContest flag, and deletes the cache files once the contest is not running. Getters
 * expose the parsed values, and the description-shown flag is persisted per contest name.
 */
package com.briribex.android.animationdesk.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.briribex.android.animationdesk.cloud.apis.AnizoneContestData;
import com.briribex.android.animationdesk.cloud.apis.ContestCheckerAsyncTask;
import com.briribex.android.animationdesk.cloud.apis.SimpleFuncInterface;
import com.briribex.android.animationdesk.desktop.MyApplication;
import com.briribex.android.animationdesk.model.Cofig;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.network.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;

public class RemoteDataManager {
    private static final String REMOTE_DATA_PREFS = "remote_data_prefs";
    private static final String PREF_KEY_NEXT_QUERY_TIME = "next_query_time";
    private static final String KEY_CONTEST_LOGO = "contest";
    private static final String KEY_CONTEST_ICON = "export";

    /**
     * Added to Cofig.getTime() to get the next allowed server query, in whatever unit that method
     * returns.
     */
    private static final Long QUERY_INTERVAL = 1000000L;
    private static final String TAG = RemoteDataManager.class.getSimpleName();
    /**
     * Built during class initialisation, so MyApplication.getContext() must already return a
     * context, because the field initialisers below call it.
     */
    private static RemoteDataManager instance = new RemoteDataManager();
    /**
     * Set only by parseContestData when contest metadata is present; otherwise it keeps its
     * previous value.
     */
    public static boolean isDuringContest = false;

    private boolean isDescriptionShown = false;

    private String contestName = "";
    private AnizoneContestData.ContestMetaData contestMeta = null;
    private String contestTopicName = "";
    private AnizoneContestData.TopicFileData contestTopic = null;
    private String contestLogoUrl = "";
    private String contestIconUrl = "";

    /**
     * This class reads only cachedContestData; clearCachedFiles deletes all four files together.
     */
    private File cachedContestData = new File(MyApplication.getContext().getCacheDir(), "contest_reply");
    private File cachedContestEtag = new File(MyApplication.getContext().getCacheDir(), "contest_reply_etag");
    private File cachedContestProjectData = new File(MyApplication.getContext().getCacheDir(), "contest_project_file");
    private File cachedContestProjectEtag = new File(MyApplication.getContext().getCacheDir(), "contest_project_file_etag");

    /**
     * Maps each contest name to whether its description has been shown.
     */
    private SharedPreferences sharedPreferences = MyApplication.getContext().getSharedPreferences("how_to_prefs", Context.MODE_PRIVATE);


    private SimpleFuncInterface contestCheckerCallback = new SimpleFuncInterface() {
        @Override
        public void doAfterTaskFinish(Object o) {
            // Results of any other type, including null, are ignored and the current values stay
            // in place.
            if (o != null && o instanceof AnizoneContestData) {
                AnizoneContestData contestData = (AnizoneContestData) o;
                parseContestData(contestData);
            }
        }
    };

    public void runContestInfoUpdate() {
        // Load data from the cached file first.
        loadDataFromCachedFile();

        // Decide whether to query data from server or not.
        SharedPreferences queryPreferences = MyApplication.getContext()
                .getSharedPreferences(REMOTE_DATA_PREFS, Context.MODE_PRIVATE);
        long nextTime = queryPreferences.getLong(PREF_KEY_NEXT_QUERY_TIME, 0);
        long nowTime = Cofig.getTime();

        // Loading the cache above deletes it when the contest is over, so this check then forces a
        // fresh server query even before nextTime.
        if (nowTime >= nextTime || !cachedContestData.exists()) {
            ContestCheckerAsyncTask contestCheckerAsyncTask =
                    new ContestCheckerAsyncTask(contestCheckerCallback);
            contestCheckerAsyncTask.execute();

            // Stored as soon as the task starts, whether or not the request succeeds. For example,
            // a nowTime of 5,000,000 stores 6,000,000, and calls before then reuse the cache
            // unless it is missing.
            Long nextQueryTime = nowTime + QUERY_INTERVAL;
            SharedPreferences.Editor editor = queryPreferences.edit();
            editor.putLong(PREF_KEY_NEXT_QUERY_TIME, nextQueryTime);
            editor.apply();
        }
    }

    public String getContestIconUrl() {
        return contestIconUrl;
    }

    public String getContestLogoUrl() {
        return contestLogoUrl;
    }

    public AnizoneContestData.ContestMetaData getContestMeta() {
        return contestMeta;
    }

    public boolean hasContestTopic() {
        return contestTopic != null;
    }

    public AnizoneContestData.TopicFileData getContestTopic() {
        return contestTopic;
    }

    public String getContestName() {
        return contestName;
    }

    /**
     * With no contest name yet, only the in-memory flag changes and nothing is persisted.
     */
    public void setDescriptionShown(boolean shown) {
        if (!"".equals(contestName)) {
            sharedPreferences.edit().putBoolean(contestName, shown).apply();
        }
        isDescriptionShown = shown;
    }

    /**
     * Reads the persisted flag for the current contest, defaulting to false; with an empty name it
     * returns the last in-memory value.
     */
    public boolean isDescriptionShown() {
        if (!"".equals(contestName)) {
            isDescriptionShown = sharedPreferences.getBoolean(contestName, false);
        }
        return isDescriptionShown;
    }

    /**
     * Dates parse to midnight in the default time zone and both comparisons are strict, so the
     * whole end date counts as outside the contest. A parse failure is logged and yields false.
     */
    private boolean isContestDuration(AnizoneContestData.ContestMetaData contestMeta) {
        if (contestMeta != null) {
            Date today = new Date();
            Date startDate = null;
            Date endDate = null;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            try {
                startDate = sdf.parse(contestMeta.getStartDate());
                endDate = sdf.parse(contestMeta.getEndDate());
            } catch (ParseException pe) {
                Log.e(TAG, "Date formatter parse failed.", pe);
            }

            if (startDate != null && endDate != null) {
                if (today.after(startDate) && today.before(endDate)) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Parse contest json data to program used types.
     * @param contestData contest data from remote server.
     */
    private void parseContestData(AnizoneContestData contestData) {
        // Take the last contest entry of the map
        HashMap<String, AnizoneContestData.ContestMetaData> allContestDatas =
                contestData.getAllContestMetaDatas();
        // HashMap iteration is not insertion order, so with several contests the one kept is
        // whichever the map visits last; an empty map leaves the previous name and metadata.
        for (HashMap.Entry<String, AnizoneContestData.ContestMetaData> pair :
                allContestDatas.entrySet()) {
            contestName = pair.getKey();
            contestMeta = pair.getValue();
        }

        // Outside the contest duration the cached files are cleared.
        if (contestMeta != null) {
            // Get contest topic file metadata for future usage. A topic of earlier data is dropped.
            contestTopic = null;
            boolean isDuration = isContestDuration(contestMeta);
            if (isDuration) {
                HashMap<String, AnizoneContestData.TopicFileData> allContestTopic =
                        contestMeta.getAllContestTopics();
                for (HashMap.Entry<String, AnizoneContestData.TopicFileData> pair :
                        allContestTopic.entrySet()) {
                    contestTopicName = pair.getKey();
                    contestTopic = pair.getValue();
                }
            } else {
                clearCachedFiles();
            }

            // True only while the contest is running and its metadata marks Android as supported.
            isDuringContest = isDuration && contestMeta.isContestSupportAndroid();
        }

        // Get android assets(characterLogo and exportIcon) for future usage.
        HashMap<String, AnizoneContestData.AssetsFileData> androidAssets =
                contestData.getAndroidAssets();
        // Both asset entries are required; if either is missing, the URLs keep their previous
        // values, which start empty.
        if (androidAssets.containsKey(KEY_CONTEST_LOGO) && androidAssets.containsKey(KEY_CONTEST_ICON)) {
            contestLogoUrl = androidAssets.get(KEY_CONTEST_LOGO).getImageUrl();
            contestIconUrl = androidAssets.get(KEY_CONTEST_ICON).getImageUrl();
        }
    }

    /**
     * Clear cached files.
     *
     * This is called outside contest duration (ex.competition has not started or ended)
     */
    private void clearCachedFiles() {
        if (cachedContestData.exists()) {
            FileUtils.delFile(cachedContestData);
        }

        if (cachedContestEtag.exists()) {
            FileUtils.delFile(cachedContestEtag);
        }

        if (cachedContestProjectData.exists()) {
            FileUtils.delFile(cachedContestProjectData);
        }

        if (cachedContestProjectEtag.exists()) {
            FileUtils.delFile(cachedContestProjectEtag);
        }
    }

    /**
     * The cached reply goes through parseContestData exactly like a server reply, so loading it
     * can also delete the cache files once the contest has ended.
     */
    private void loadDataFromCachedFile() {
        InputStream in = null;

        if (cachedContestData.exists()) {
            try {
                in = new BufferedInputStream(new FileInputStream(cachedContestData));
                AnizoneContestData data = new AnizoneContestData(-1,
                        NetworkUtil.getJsonFromString(NetworkUtil.getStringFromInputStream(in)));

                parseContestData(data);
            } catch (IOException | JSONException e) {
                // An unreadable cache is ignored.
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // Do-nothing when a stream close fails.
                    }
                }
            }
        }
    }

    /**
     * instance is created eagerly and never set to null here, so this branch does not normally
     * run.
     */
    public static RemoteDataManager getInstance() {
        if (instance == null) {
            instance = new RemoteDataManager();
        }

        return instance;
    }
}

/*
 * Does the packing on a background thread. doInBackground builds the output path, makes sure the
 * export folder exists, collects the project's files and adds them to a new archive, returning
 * true only when all of that happened. onPostExecute turns the flag into the path or an empty
 * string for the callback, so outputAdPath must be set before any return.
 */
package com.briribex.android.animationdesk.cloud.apis;

import android.os.AsyncTask;
import android.util.Log;

import com.briribex.android.animationdesk.model.Cofig;
import com.briribex.android.animationdesk.model.FileUtils;

import java.io.File;
import java.util.ArrayList;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * Zips a project folder into an encrypted .ad file in the export folder. The callback gets the
 * output path on success, or "" when the project or export folder is missing or after a
 * ZipException.
 */
public class PackProjectTask extends AsyncTask<String, Integer, Boolean> {
    private static final String TAG = PackProjectTask.class.getSimpleName();

    private String targetProjectName;
    private SimpleFuncInterface callback;
    /**
     * Starts empty and is overwritten at the top of doInBackground; onPostExecute reads it only
     * when the task returned true.
     */
    private String outputAdPath = "";

    public PackProjectTask(String targetProjectName, SimpleFuncInterface callback){

        this.targetProjectName = targetProjectName;
        this.callback = callback;
    }


    @Override
    protected Boolean doInBackground(String... strings) {

        // The name is project, underscore, timestamp and .ad, e.g. project walk becomes
        // walk_<timestamp>.ad in the export folder.
        outputAdPath = FileUtils.ADExportFolder + File.separator + targetProjectName + "_" + Cofig.getTimestamp()+".ad";
        // The name is appended directly, so getADResourcePath must already end with a separator.
        File srcFile = new File(FileUtils.getADResourcePath() + targetProjectName);
        File desFile = new File(outputAdPath);

        // deflate, normal level, standard zip encryption
        ZipParameters zipParameters = new ZipParameters();
        zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
        zipParameters.setEncryptFiles(true);
        zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        zipParameters.setPassword("ZIP_PASSWORD_PLACEHOLDER".toCharArray());

        try {
            boolean desParentIsExists = desFile.getParentFile().exists();
            if (!desParentIsExists){
                // another export may make the folder meanwhile, and mkdirs then answers false
                desParentIsExists = desFile.getParentFile().mkdirs() || desFile.getParentFile().isDirectory();
            }

            if (desParentIsExists && srcFile.exists()){
                ZipFile zipFile = new ZipFile(desFile);
                ArrayList<File> temp = new ArrayList<>();
                // The list filled here is exactly what gets added, so the archive holds whatever
                // getFileTree collected under the project folder.
                FileUtils.getFileTree(temp, srcFile.getAbsolutePath());
                zipFile.addFiles(temp, zipParameters);
            }else {
                return false;
            }
        } catch (ZipException e) {
            Log.e(TAG, "Pack project fail", e);
            return false;
        }


        return true;
    }

    @Override
    protected void onPostExecute(Boolean responseStatus) {
        if (callback != null){
            if (responseStatus){
                callback.doAfterTaskFinish(outputAdPath);
            }else {
                callback.doAfterTaskFinish("");
            }
        }
    }
}

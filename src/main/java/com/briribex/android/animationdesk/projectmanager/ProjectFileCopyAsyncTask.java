/*
 * Duplicates each given project through KMADStore.copyAD on a background thread while a progress
 * dialog is shown. The dialog is opened in onPreExecute, and the result goes, together with the
 * dialog, to the context cast to ProjectFileCopyHandler. The task itself never dismisses the
 * dialog; the handler gets it for that.
 */
package com.briribex.android.animationdesk.projectmanager;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.KMAD;
import com.briribex.android.animationdesk.model.KMADStore;

import java.util.ArrayList;

public class ProjectFileCopyAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private Context context;
    private Dialog copyDialog;
    private ArrayList<KMAD> listKMAD;

    public ProjectFileCopyAsyncTask(Context context, ArrayList<KMAD> listKMAD) {
        this.context = context;
        this.listKMAD = listKMAD;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        copyDialog = ProgressDialog.show(context, context.getString(R.string.project_file_copy), context.getString(R.string.project_please_waiting));
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        for (KMAD ad : listKMAD) {
            KMADStore.getKMADStore().copyAD(ad);
        }
        // The result is always true, so the handler's flag does not reflect whether individual
        // copies succeeded.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        ((ProjectFileCopyHandler) context).fileCopyHandler(result, copyDialog);
    }

    /**
     * Must be implemented by the context passed to the constructor, because onPostExecute casts it
     * without checking.
     */
    interface ProjectFileCopyHandler {
        public void fileCopyHandler(boolean isFileCopyed, Dialog copyDialog);
    }
}

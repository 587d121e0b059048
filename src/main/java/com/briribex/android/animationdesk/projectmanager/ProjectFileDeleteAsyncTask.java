/*
 * Deletes each given project from KMADStore on a background thread, bracketed by the handler's
 * showProgressDialog and dismissDialog calls on the UI thread. A project whose ID has a running
 * DataSyncService task is skipped.
 */
package com.briribex.android.animationdesk.projectmanager;

import android.app.Dialog;
import android.os.AsyncTask;

import com.briribex.android.animationdesk.cloud.DataSyncService;
import com.briribex.android.animationdesk.model.KMAD;
import com.briribex.android.animationdesk.model.KMADStore;

import java.util.ArrayList;

public class ProjectFileDeleteAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private ProjectFileDeleteHandler projectFileDeleteHandler;
    private ArrayList<KMAD> listKMAD;
    private Dialog deleteDialog;

    public ProjectFileDeleteAsyncTask(ProjectFileDeleteHandler projectFileDeleteHandler, ArrayList<KMAD> listKMAD) {
        this.projectFileDeleteHandler = projectFileDeleteHandler;
        this.listKMAD = listKMAD;
    }

    @Override
    protected void onPreExecute() {
        projectFileDeleteHandler.showProgressDialog();
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        for (KMAD ad : listKMAD) {
            // The lock is checked per project just before its deletion, so a project locked at
            // that moment stays in the store with no report, and the result is still true.
            boolean isAdLocked = DataSyncService.isRunningTask(ad.getProjectId());
            if (!isAdLocked)
                KMADStore.getKMADStore().deleteAD(ad);
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        projectFileDeleteHandler.dismissDialog();
        super.onPostExecute(result);
    }

    interface ProjectFileDeleteHandler {
        public void dismissDialog();

        public void showProgressDialog();
    }
}

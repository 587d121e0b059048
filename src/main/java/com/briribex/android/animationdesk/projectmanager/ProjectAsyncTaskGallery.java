/*
 * Loads one project thumbnail off the UI thread for the holder at a given list position. If the
 * sync service reports a running task for that project, the picture is a syncing icon sized to the
 * holder's picture. Otherwise it is the project's first frame icon. onPostExecute applies the
 * bitmap on the UI thread only when one was loaded.
 */
package com.briribex.android.animationdesk.projectmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.cloud.DataSyncService;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.FileUtils.BitmapTooBigForMemoryException;
import com.briribex.android.animationdesk.model.KMAD;
import com.briribex.android.animationdesk.model.KMADStore;

public class ProjectAsyncTaskGallery extends AsyncTask<Integer, Void, Void> {

    private Context context;
    private Bitmap bitmap;
    private int position;
    private ProjectViewHolder holder;

    public ProjectAsyncTaskGallery(Context context, ProjectViewHolder holder, int position) {
        this.context = context;
        this.holder = holder;
        this.position = position;

    }

    @Override
    protected Void doInBackground(Integer... params) {
        // The project comes from the constructor position; the execute params are not read.
        KMAD currentAd = KMADStore.getKMADStore().getAD(position);
        boolean isAdLocked = DataSyncService.isRunningTask(currentAd.getProjectId());

        if (isAdLocked) {
            try {
                bitmap = FileUtils.getBitmapFromResource(R.drawable.ic_action_syncing,
                        holder.projectPic.getLayoutParams().width,
                        holder.projectPic.getLayoutParams().height);
            } catch (BitmapTooBigForMemoryException e) {
                e.logException();
            }
        } else {
            try {
                // Takes frame 0, so the project must hold at least one frame.
                bitmap = KMADStore.getKMADStore().getAD(position).getFrame(0).getFrameIcon();
            } catch (BitmapTooBigForMemoryException e) {
                e.logException();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // If loading threw, bitmap stays null and the holder keeps whatever image it already had.
        if(bitmap != null){
            holder.projectPic.setImageDrawable(new BitmapDrawable(context.getResources(),bitmap));
        }
    }


}

/*
 * Supplies one list row per project in the KMADStore singleton, binding background, thumbnail,
 * name, frame count, creation date and description into a ProjectViewHolder. getView checks
 * DataSyncService for a running task on the project ID. A locked project shows a syncing icon, a
 * hidden cloud badge and no click handlers. When ProjectManager.status is set, matchVersion
 * compares Constants.list with the project's local XML files to pick a cloud icon, and statusClick
 * wires the matching upload or download request to the application's S3 service handler. The
 * context must be both an IProgressDialogHandler and a ProjectManager, since both casts happen
 * here.
 */
package com.briribex.android.animationdesk.projectmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.cloud.Constants;
import com.briribex.android.animationdesk.cloud.DataSyncService;
import com.briribex.android.animationdesk.cloud.ProjectIDCreate;
import com.briribex.android.animationdesk.cloud.ReadOrWriteXML;
import com.briribex.android.animationdesk.desktop.MyApplication;
import com.briribex.android.animationdesk.model.Cofig;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.IProgressDialogHandler;
import com.briribex.android.animationdesk.model.KMAD;
import com.briribex.android.animationdesk.model.KMADStore;
import com.briribex.android.animationdesk.network.NetworkUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class ProjectFileAdapter extends BaseAdapter {
    private final static String TAG = ProjectFileAdapter.class.getSimpleName();

    private Context context;

    /**
     * Status codes passed from matchVersion to statusClick: 0 when Constants.list has no entry for
     * the project, 1 when the local version or modified flag disagrees with the cloud, 2 when they
     * agree.
     */
    private final static int PROJECT_STATUS_NOT_IN_CLOUD = 0;
    private final static int PROJECT_STATUS_UNSYNC = 1;
    private final static int PROJECT_STATUS_SYNCED = 2;

    /**
     * Cloud version found by the latest matchVersion call, reset to 0 at each call; 0 means no
     * cloud entry. The field is shared by all rows, so it only reflects the row bound last.
     */
    int versionId = 0;
    /**
     * Contents of modify.xml from the latest matchVersion call: element 0 is compared with "false"
     * and element 1 is parsed as the local version number.
     */
    private List<String> readVersionlist = null;
    private final IProgressDialogHandler dialogCallBack;

    /**
     * Checking the interface here makes a wrong context fail at construction instead of later.
     * Every stored project is then reset to the normal state, so no row starts with the edit
     * background.
     */
    public ProjectFileAdapter(Context context) throws java.lang.ClassCastException {
        // ClassCastException if context not implements interface IProgressDialogHandler
        if (!(context instanceof IProgressDialogHandler))
            throw new ClassCastException("Activity does not implement " + IProgressDialogHandler.class.getSimpleName());
        this.context = context;
        this.dialogCallBack = (IProgressDialogHandler) context;
        for (int i = 0; i < KMADStore.getKMADStore().getADSize(); i++) {
            KMADStore.getKMADStore().getAD(i).setState(KMAD.kStateNormal);
        }
    }

    /**
     * The count is read live from the store, so the list only sees store changes once the adapter
     * is told to refresh.
     */
    public int getCount() {
        return KMADStore.getKMADStore().getADSize();
    }

    public Object getItem(int position) {
        return KMADStore.getKMADStore().getAD(position);
    }

    /**
     * The position doubles as the item ID, so IDs shift when projects are inserted or deleted.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        ProjectViewHolder holder = null;
        // A new row builds its views through the holder; a recycled row is expected to carry its
        // holder as the view tag.
        if (convertView == null) {
            holder = new ProjectViewHolder(context);
            convertView = holder.createAdapterItem(holder);

        } else {
            holder = (ProjectViewHolder) convertView.getTag();
        }

        KMAD currentAD = KMADStore.getKMADStore().getAD(position);
        if (currentAD != null) {
            // The edit state gets thumbnail02 and the normal state thumbnail01; any other state
            // keeps whatever background the recycled row already had.
            if (currentAD.getState() == KMAD.KStateEdit) {
                try {
                    holder.projectBg.setImageBitmap(FileUtils.getBitmapFromResource(R.drawable.project_thumbnail02, holder.projectBg.getLayoutParams().width, holder.projectBg.getLayoutParams().height));
                } catch (FileUtils.BitmapTooBigForMemoryException e) {
                    e.logException();
                }
            } else if (currentAD.getState() == KMAD.kStateNormal) {
                try {
                    holder.projectBg.setImageBitmap(FileUtils.getBitmapFromResource(R.drawable.project_thumbnail01, holder.projectBg.getLayoutParams().width, holder.projectBg.getLayoutParams().height));
                } catch (FileUtils.BitmapTooBigForMemoryException e) {
                    e.logException();
                }
            }
            Bitmap bitmap = null;

            String pId = currentAD.getProjectId();
            // A running sync task for this project ID locks the row: syncing icon, hidden cloud
            // badge and click listeners removed.
            boolean isAdLocked = DataSyncService.isRunningTask(pId);

            if (isAdLocked) {
                try {
                    bitmap = FileUtils.getBitmapFromResource(R.drawable.ic_action_syncing, holder.projectPic.getLayoutParams().width, holder.projectPic.getLayoutParams().height);
                } catch (FileUtils.BitmapTooBigForMemoryException e) {
                    e.logException();
                }
            } else {
                if (currentAD.getFramesSize() != -1) {
                    try {
                        bitmap = currentAD.getFrame(0).getFrameIcon();
                    } catch (FileUtils.BitmapTooBigForMemoryException e) {
                        e.logException();
                    }
                }
            }
            // When no bitmap was produced (load failure, or a frame count of -1), the image is not
            // replaced, so a recycled row keeps its previous picture.
            if (bitmap != null)
                holder.projectPic.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
            holder.projectName.setText(currentAD.getProjectName());
            // The frame count is turned into a String first; passing the int to setText would be
            // treated as a string resource ID.
            holder.projectFrame.setText("" + currentAD.getFramesSize());

            String strDate = Cofig.stringFromDate(currentAD.getCreateDate(), "yyyy/MM/dd");
            holder.projectDate.setText(strDate);

            holder.projectDetail.setText(currentAD.getDescription());

            // The static ProjectManager.status flag decides whether any cloud badge is shown;
            // matchVersion runs only for unlocked rows while it is set.
            if (ProjectManager.status) {
                if (isAdLocked) {
                    holder.cloudStatus.setVisibility(View.INVISIBLE);
                } else {
                    holder.cloudStatus.setVisibility(View.VISIBLE);
                    matchVersion(holder, position);
                }
            } else {
                holder.cloudStatus.setVisibility(View.INVISIBLE);
            }

            updateMsgForClick(holder, position, !isAdLocked);
        }
        return convertView;
    }

    /**
     * Both name and detail open the same ProjectDialog, looking up the project by index at click
     * time and storing the dialog in the activity's currentAlert. Listeners are cleared when
     * disabled because recycled views would otherwise keep handlers from the row they last showed.
     */
    private void updateMsgForClick(ProjectViewHolder holder, final int index,
                                   boolean isClickListenerEnable) {


        final ProjectManager parentActivity = (ProjectManager) context;
        if (isClickListenerEnable) {
            holder.projectName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parentActivity.currentAlert = new ProjectDialog(context).
                            setProjectMsgDialog(KMADStore.getKMADStore().getAD(index), ProjectFileAdapter.this);

                }
            });
            holder.projectDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parentActivity.currentAlert = new ProjectDialog(context).
                            setProjectMsgDialog(KMADStore.getKMADStore().getAD(index), ProjectFileAdapter.this);
                }
            });
        } else {
            holder.projectName.setOnClickListener(null);
            holder.projectDetail.setOnClickListener(null);
        }
    }

    /**
     * A project with no ID first gets a new one from ProjectIDCreate, takes its title as its name
     * and is saved, so the upload and download calls below always have an ID. The cloudStatus
     * listener is then replaced according to status; an unknown status leaves the old listener.
     */
    private void statusClick(final ProjectViewHolder holder, final int index, final int status) {
        if (KMADStore.getKMADStore().getProjectId(index) == null) {
            KMADStore.getKMADStore().setProjectId(index, new ProjectIDCreate().getProjectID());
            KMADStore.getKMADStore().setProjectName(index, KMADStore.getKMADStore().getTitle(index));
            KMADStore.getKMADStore().saveAD(KMADStore.getKMADStore().getAD(index));
        }
        switch (status) {

            /**
             * 不存在cloud
             * 可以上传
             */
            case PROJECT_STATUS_NOT_IN_CLOUD:
                // The upload confirmation appears only with a network connection; Yes sends the
                // project's title and ID to the sync service.
                holder.cloudStatus.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (NetworkUtil.isNetworkConnect()) {
                            new AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.notice))
                                    .setMessage(context.getString(R.string.isUpload))
                                    .setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            uploadProjectToCloud(KMADStore.getKMADStore().getTitle(index),
                                                    getProjectIdByIndex(index));
                                        }
                                    }).show();
                        } else {
                            NetworkUtil.createNoNetworkAlert(context);
                        }


                    }
                });
                break;
            /**
             * 本地、cloud 不一致，不够新
             * 可以上传、下载
             *
             * */
            case PROJECT_STATUS_UNSYNC:
                // Three choices: cancel, upload (neutral button) and download (positive button),
                // the download using the cloud version string looked up in Constants.list.
                holder.cloudStatus.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (NetworkUtil.isNetworkConnect()) {
                            new AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.notice))
                                    .setMessage(context.getString(R.string.ismatch))
                                    .setNegativeButton(context.getString(R.string.project_cancel), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNeutralButton(context.getString(R.string.upload), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            uploadProjectToCloud(KMADStore.getKMADStore().getTitle(index),
                                                    getProjectIdByIndex(index));
                                        }
                                    }).setPositiveButton(context.getString(R.string.download), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    downloadProjectFromCloud(KMADStore.getKMADStore().getTitle(index),
                                            getProjectIdByIndex(index),
                                            getProjectVersionByIndex(index));
                                }
                            }).show();


                        } else {
                            NetworkUtil.createNoNetworkAlert(context);
                        }

                    }
                });
                break;
            /**
             * 本地、cloud一致
             */
            case PROJECT_STATUS_SYNCED:
                // An already synced project offers no action; the click only shows a toast.
                holder.cloudStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(context, context.getString(R.string.syn), Toast.LENGTH_SHORT).show();
                    }
                });

                break;

            default:
                break;
        }
    }

    /**
     * Returns early, leaving the badge untouched, when Constants.list is null. Otherwise reads the
     * project ID from animationdesk.xml in the folder named by the project title; a read failure
     * is logged and leaves the ID as "", which matches no entry.
     */
    public void matchVersion(ProjectViewHolder holder, final int position) {
        String projectId = "";
        InputStream read = null;
        if (Constants.list != null) {
            List<Map<String, String>> versionList = Constants.list;
            try {
                read = new FileInputStream(FileUtils.getADResourcePath() + KMADStore.getKMADStore().getTitle(position) + "/animationdesk.xml");
                ReadOrWriteXML readXML = new ReadOrWriteXML();
                projectId = readXML.readProjectIdXML(read);
            } catch (Exception e) {
                Log.e(TAG, "read project id fail", e);
            } finally {
                if (read != null)
                    try {
                        read.close();
                    } catch (IOException e) {

                    }
            }
            // Takes the first entry whose "project_id" equals the local ID. For example, entries
            // [{project_id:"a", version:"3"}] with ID "a" give versionId 3; no match keeps 0.
            versionId = 0;
            for (Map<String, String> unit : versionList) {
                if (unit.get("project_id").equals(projectId)) {
                    versionId = Integer.parseInt(unit.get("version"));
                    break;
                }
            }
        } else {
            return;
        }

        // No cloud version means the project is treated as absent from the cloud: state01 icon and
        // the upload-only action.
        if (versionId == 0) {
            try {
                holder.cloudStatus.setImageBitmap(FileUtils.getBitmapFromResource(R.drawable.project_cloud_state01, holder.cloudStatus.getLayoutParams().width, holder.cloudStatus.getLayoutParams().height));
            } catch (FileUtils.BitmapTooBigForMemoryException e) {
                e.logException();
            }
            statusClick(holder, position, PROJECT_STATUS_NOT_IN_CLOUD);
            return;
        }
        read = null;
        readVersionlist = null;
        // Any failure reading modify.xml is ignored and leaves readVersionlist null, which falls
        // through to the unsynced icon and actions.
        try {
            read = new FileInputStream(FileUtils.getADResourcePath() + KMADStore.getKMADStore().getTitle(position) + "/modify.xml");
            ReadOrWriteXML readOrWriteXML = new ReadOrWriteXML();
            readVersionlist = readOrWriteXML.readModifyXML(read);
        } catch (Exception e) {
        } finally {
            if (read != null)
                try {
                    read.close();
                } catch (IOException e) {
                }
        }
        if ((readVersionlist != null)) {
            // Synced only when the stored version equals the cloud version and the flag is exactly
            // "false". With cloud version 3, ["false","3"] is synced, while ["true","3"] or
            // ["false","2"] is unsynced.
            if ((Integer.parseInt(readVersionlist.get(1)) != versionId) || (!readVersionlist.get(0).equals("false"))) {

                try {
                    holder.cloudStatus.setImageBitmap(FileUtils.getBitmapFromResource(R.drawable.project_cloud_state03, holder.cloudStatus.getLayoutParams().width, holder.cloudStatus.getLayoutParams().height));
                } catch (FileUtils.BitmapTooBigForMemoryException e) {
                    e.logException();
                }
                statusClick(holder, position, PROJECT_STATUS_UNSYNC);
            } else {

                try {
                    holder.cloudStatus.setImageBitmap(FileUtils.getBitmapFromResource(R.drawable.project_cloud_state02, holder.cloudStatus.getLayoutParams().width, holder.cloudStatus.getLayoutParams().height));
                } catch (FileUtils.BitmapTooBigForMemoryException e) {
                    e.logException();
                }
                statusClick(holder, position, PROJECT_STATUS_SYNCED);
            }
        } else {

            try {
                holder.cloudStatus.setImageBitmap(FileUtils.getBitmapFromResource(R.drawable.project_cloud_state03, holder.cloudStatus.getLayoutParams().width, holder.cloudStatus.getLayoutParams().height));
            } catch (FileUtils.BitmapTooBigForMemoryException e) {
                e.logException();
            }
            statusClick(holder, position, PROJECT_STATUS_UNSYNC);
        }
    }

    /**
     * dismiss progress dialog
     */
    public void dismissDialog() {
        // Forwards to the context's IProgressDialogHandler stored by the constructor.
        if (dialogCallBack != null)
            dialogCallBack.dismissDialog();
    }

    private String getProjectIdByIndex(int index) {
        return KMADStore.getKMADStore().getAD(index).getProjectId();
    }

    /**
     * Returns the cloud version string for the project's current ID, or "" when Constants.list has
     * no matching entry.
     */
    private String getProjectVersionByIndex(int index) {
        String projectId = getProjectIdByIndex(index);
        String versionName = "";
        for (Map<String, String> map : Constants.list) {
            if (map.get("project_id").equals(projectId)) {
                versionName = map.get("version");
                break;
            }
        }
        return versionName;
    }

    /**
     * Posts MSG_UPLOAD_PROJECT_START with the name and ID in a Bundle; the adapter returns at once
     * and does not wait for the upload.
     */
    private void uploadProjectToCloud(String projectName,
                                      String projectId) {
        Message msg = MyApplication.getS3ServiceHandler().obtainMessage(DataSyncService.MSG_UPLOAD_PROJECT_START);
        Bundle mBundle = new Bundle();
        mBundle.putString(DataSyncService.DATA_PROJECT_NAME, projectName);
        mBundle.putString(DataSyncService.DATA_PROJECT_ID, projectId);
        msg.setData(mBundle);
        MyApplication.getS3ServiceHandler().sendMessage(msg);
    }

    /**
     * Same as the upload request but with MSG_DOWNLOAD_PROJECT_START, and adds the cloud version
     * so the service knows which version to fetch.
     */
    private void downloadProjectFromCloud(String projectName,
                                          String projectId,
                                          String projectVersion) {
        Message msg = MyApplication.getS3ServiceHandler().obtainMessage(DataSyncService.MSG_DOWNLOAD_PROJECT_START);
        Bundle mBundle = new Bundle();
        mBundle.putString(DataSyncService.DATA_PROJECT_NAME, projectName);
        mBundle.putString(DataSyncService.DATA_PROJECT_ID, projectId);
        mBundle.putString(DataSyncService.DATA_PROJECT_VERSION, projectVersion);
        msg.setData(mBundle);
        MyApplication.getS3ServiceHandler().sendMessage(msg);
    }
}

/*
 * Builds the project manager's dialogs: a confirm dialog for multi-select delete, copy or export,
 * and two create dialogs (from a template or by unpacking a contest project). It also builds a
 * dialog that renames a project and edits its description. The form dialogs share editAdName and
 * editAdDetail, which are replaced each time a form is shown. adName and adDetail are captured on
 * confirm and read later by the unpack callback and startIntentForAdName. Name status codes from
 * KMADStore are turned into toasts by handleWrongInput. The confirm dialog casts context to
 * ProjectManager, so it only works from that activity.
 */
package com.briribex.android.animationdesk.projectmanager;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.cloud.DataSyncService;
import com.briribex.android.animationdesk.cloud.apis.SimpleFuncInterface;
import com.briribex.android.animationdesk.cloud.apis.UnpackProjectTask;
import com.briribex.android.animationdesk.desktop.DeskTop;
import com.briribex.android.animationdesk.desktop.MyApplication;
import com.briribex.android.animationdesk.model.Cofig;
import com.briribex.android.animationdesk.model.DrawBrush;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.KMAD;
import com.briribex.android.animationdesk.model.KMADStore;
import com.briribex.android.animationdesk.model.Model;
import com.briribex.android.animationdesk.projectmanager.ProjectFileDeleteAsyncTask.ProjectFileDeleteHandler;

import java.io.File;
import java.util.ArrayList;

public class ProjectDialog {
    private Context context;
    /**
     * Point at the fields of the most recently inflated form; startIntentForAdName also uses
     * editAdName's window token to hide the keyboard.
     */
    private EditText editAdName;
    private EditText editAdDetail;
    /**
     * Hold the values from the last confirm click; the unpack callback reads them only after the
     * background task ends.
     */
    private String adName;
    private String adDetail;

    public ProjectDialog(Context context) {
        this.context = context;
    }

    /**
     * Confirm runs the chosen multi-select action. Cancel and back both return every project to
     * kStateNormal and refresh the list; only the cancel button also clears isEditOrClick.
     */
    public AlertDialog showEditDialog(String title , String msg , final ProjectFileDeleteHandler handler){

        Builder editDialogBuilder = new Builder(context);
        editDialogBuilder
        .setTitle(title)
        .setMessage(msg)
        .setPositiveButton(context.getString(R.string.project_confirm), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                doMultiSelectorAction(handler);
            }
        })
        .setNegativeButton(context.getString(R.string.project_cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                Model.getInstance().isEditOrClick = false;
                for (int i = 0; i < KMADStore.getKMADStore().getADSize(); i++) {
                    KMADStore.getKMADStore().getAD(i).setState(KMAD.kStateNormal);
                }
                ((ProjectManager)context).projectFileAdaper.notifyDataSetChanged();
            }
        });

        // Fires when the dialog is dismissed by back or an outside tap, so selection marks are
        // cleared there too.
        editDialogBuilder.setOnCancelListener(new OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                for (int i = 0; i < KMADStore.getKMADStore().getADSize(); i++) {
                    KMADStore.getKMADStore().getAD(i).setState(KMAD.kStateNormal);
                }
                ((ProjectManager)context).projectFileAdaper.notifyDataSetChanged();
            }
        });

        AlertDialog editDialog = editDialogBuilder.create();
        editDialog.show();
        return editDialog;
    }

    /**
     * The name is validated before anything is unpacked; on a valid name the contest project is
     * unpacked and registered under adName.
     */
    public AlertDialog showContestDialog() {
        return showProjectCreateDialog(new View.OnClickListener() {
            public void onClick(View v) {
                adName = editAdName.getText().toString();
                adDetail = editAdDetail.getText().toString();
                int fileNameStatus = KMADStore.getKMADStore().validProjectName(adName);
                if (fileNameStatus == KMADStore.FILE_NAME_VALID) {
                    // The unpack target is a fixed folder under the app cache directory.
                    File destDirFile = new File(context.getCacheDir(), "contest_project_file");
                    unpackContestProject(destDirFile);
                } else {
                    handleWrongInput(fileNameStatus);
                }
            }
        });
    }


    private void unpackContestProject(File targetFile) {

        // Stays up until the unpack callback dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progressDialog.show();

        UnpackProjectTask unpackProjectTask = new UnpackProjectTask(targetFile.getAbsolutePath(),
                new SimpleFuncInterface() {

            public void doAfterTaskFinish(Object obj) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // The temporary unzip folder is removed on every result, success or error.
                FileUtils.delFile(new File(FileUtils.TempUzipFolder));

                // A null or non-Integer result only dismisses the progress dialog; every listed
                // error code shows the same toast, and a code not listed shows nothing.
                if (obj != null && obj instanceof Integer) {
                    int result = (Integer) obj;
                    switch (result) {
                    case UnpackProjectTask.ERROR_UNKNOWN:
                    case UnpackProjectTask.ERROR_CREATE_AD:
                    case UnpackProjectTask.ERROR_MOVE_PROJECT:
                    case UnpackProjectTask.ERROR_SAME_NAME_PROJECT:
                    case UnpackProjectTask.ERROR_CREATE_FLAG:
                    case UnpackProjectTask.ERROR_UNPACK:
                        Cofig.showToast(R.string.project_name_input_again, Toast.LENGTH_SHORT);
                        break;
                    case UnpackProjectTask.SUCCESS:
                        // The unpacked project is found again by title and only then gets the
                        // description and opens in the desk.
                        KMAD ad = KMADStore.getKMADStore().findADByTitle(adName);
                        if (ad != null) {
                            ad.setDescription(adDetail);
                            startIntentForAdName(adName);
                        } else {
                            Cofig.showToast(R.string.project_name_input_again, Toast.LENGTH_SHORT);
                        }
                        break;
                    }
                }

            }

        }, adName);

        unpackProjectTask.execute();

    }

    /**
     * Creates a project from the template in the app assets; a null result from
     * createADWithTemplate shows the retry toast.
     */
    public AlertDialog setKMADDialog() {
        return showProjectCreateDialog(new View.OnClickListener() {
            public void onClick(View v) {
                adName = editAdName.getText().toString();
                adDetail = editAdDetail.getText().toString();
                int fileNameStatus = KMADStore.getKMADStore().validProjectName(adName);
                if(fileNameStatus == KMADStore.FILE_NAME_VALID){
                    KMAD ad = KMADStore.getKMADStore().createADWithTemplate(adName,context.getAssets());
                    if (ad != null) {
                        ad.setDescription(adDetail);
                        startIntentForAdName(adName);
                    }else{
                        Cofig.showToast(R.string.project_name_input_again,Toast.LENGTH_SHORT);
                    }
                } else {
                    handleWrongInput(fileNameStatus);
                }
            }
        });
    }

    private AlertDialog showProjectCreateDialog(View.OnClickListener clickEvent) {
        View setKmadMessage = View.inflate(context, R.layout.project_setkmad_message, null);
        editAdName = (EditText)setKmadMessage.findViewById(R.id.project_editname);
        editAdDetail = (EditText)setKmadMessage.findViewById(R.id.project_detail);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.project_file_input_message));
        builder.setView(setKmadMessage);
        // The button is added without a listener and wired in onShow, since getButton only returns
        // it once the dialog is shown.
        builder.setPositiveButton(context.getString(R.string.project_confirm), null);
        // Cancel keeps the default behaviour and just closes the dialog.
        builder.setNeutralButton(context.getString(R.string.project_cancel), null);
        final AlertDialog kmadDialog = builder.create();
        kmadDialog.setOnShowListener(new OnShowListener() {

            public void onShow(DialogInterface dialog) {
                Button ok = kmadDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                ok.setOnClickListener(clickEvent); // override click event so the dialog is not dismissed automatically
            }
        });

        kmadDialog.show();
        return kmadDialog;

    }

    /**
     * The form is filled from kmad. modifyNoteTitle both checks the new name and returns the
     * status that picks the branch below.
     */
    public AlertDialog setProjectMsgDialog(final KMAD kmad, final BaseAdapter adapter) {
        final View setKmadMessage = View.inflate(context, R.layout.project_setkmad_message, null);
        editAdName = (EditText)setKmadMessage.findViewById(R.id.project_editname);
        editAdDetail = (EditText)setKmadMessage.findViewById(R.id.project_detail);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.project_file_input_message));
        editAdName.setText(kmad.getProjectName());
        editAdDetail.setText(kmad.getDescription());
        builder.setView(setKmadMessage);
        builder.setPositiveButton(context.getString(R.string.project_confirm), null);
        builder.setNeutralButton(context.getString(R.string.project_cancel), null);
        final AlertDialog projectMSGDialog = builder.create();
        projectMSGDialog.setOnShowListener(new OnShowListener() {

            public void onShow(DialogInterface dialog) {
                Button okButton = projectMSGDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        adName = editAdName.getText().toString();
                        adDetail = editAdDetail.getText().toString();
                        int fileNameStatus = KMADStore.getKMADStore().modifyNoteTitle(adName, kmad);
                        switch(fileNameStatus){
                        // With this status only the description is compared, after trimming with
                        // null treated as empty. For example, old "  draft" and new "draft" match,
                        // so nothing is saved and the dialog just closes.
                        case KMADStore.FILE_NAME_DOUBLE:
                        {
                            String oldDescription = kmad.getDescription() == null?"":kmad.getDescription().trim();
                            String newDescription = adDetail == null?"":adDetail.trim();
                            if (!oldDescription.equals(newDescription)) {
                                Cofig.showToast(R.string.project_updatename, Toast.LENGTH_SHORT);
                                kmad.setDescription(adDetail);
                                KMADStore.getKMADStore().saveAD(kmad);
                                adapter.notifyDataSetChanged();
                            }
                            projectMSGDialog.dismiss();
                            break;
                        }
                        // The title was stored, so the description is saved with it and the list
                        // is refreshed.
                        case KMADStore.FILE_NAME_SAVED:
                            Cofig.showToast(R.string.project_updatename, Toast.LENGTH_SHORT);
                            kmad.setDescription(adDetail);
                            KMADStore.getKMADStore().saveAD(kmad);
                            adapter.notifyDataSetChanged();
                            projectMSGDialog.dismiss();
                            break;
                        // Any other status shows its toast and leaves the dialog open so the name
                        // can be corrected.
                        default:
                            handleWrongInput(fileNameStatus);
                            break;
                        }
                    }
                });
            }
        });

        projectMSGDialog.show();
        return projectMSGDialog;
    }

    /**
     * Status codes not listed here, such as FILE_NAME_VALID, show no toast.
     */
    private void handleWrongInput(int fileNameStatus) {
        switch(fileNameStatus) {
        case KMADStore.FILE_NAME_NOT_SAVED:
            Cofig.showToast(R.string.project_filename_not_saved, Toast.LENGTH_SHORT);
            break;
        case KMADStore.FILE_NAME_DOUBLE:
            Cofig.showToast(R.string.project_name_input_again, Toast.LENGTH_SHORT);
            break;
        case KMADStore.FILE_NAME_TO_LONG:
            Cofig.showToast(R.string.project_filename_too_long, Toast.LENGTH_SHORT);
            break;
        case KMADStore.FILE_NAME_EMPTY:
            Cofig.showToast(R.string.project_isnomeornull, Toast.LENGTH_SHORT);
            break;
        case KMADStore.FILE_NAME_CONTAINS_WRONG_CHARS:
            Cofig.showToast(R.string.project_name_special_char_warning, Toast.LENGTH_SHORT);
            break;
        }

    }

    /**
     * Collects every project in KStateEdit. All three flags come from the single DrawBrush
     * multiSelectorState, so at most one is set, and none when nothing is selected.
     */
    private void doMultiSelectorAction(ProjectFileDeleteHandler handler) {
        ArrayList<KMAD> KMADlist = new ArrayList<KMAD>();
        boolean deleteFlag = false;
        boolean copyFlag = false;
        boolean exportFlag = false;

        for(int i = 0 ; i < KMADStore.getKMADStore().getADSize(); i ++){
            if(KMADStore.getKMADStore().getAD(i).getState() == KMAD.KStateEdit){
                KMADlist.add(KMADStore.getKMADStore().getAD(i));
                switch(DrawBrush.getInstance().multiSelectorState){
                case DrawBrush.STATE_DELETE:
                    deleteFlag = true;
                    break;
                case DrawBrush.STATE_COPY:
                    copyFlag = true;
                    break;
                case DrawBrush.STATE_EXPORT:
                    exportFlag = true;
                    break;
                }
            }
        }

        // With at most one flag true, the XOR is true exactly when one is set. For example, copy
        // with one project selected gives false^true^false = true.
        if (deleteFlag ^ copyFlag ^ exportFlag) {
            if(deleteFlag){
                ProjectFileDeleteAsyncTask projectFileDeleteAsyncTask = new ProjectFileDeleteAsyncTask(handler,KMADlist);
                projectFileDeleteAsyncTask.execute();
            }

            if(copyFlag){
                ProjectFileCopyAsyncTask projectFileCopyAsyncTask = new ProjectFileCopyAsyncTask(context,KMADlist);
                projectFileCopyAsyncTask.execute();
            }

            if (exportFlag) {
                if (!KMADlist.isEmpty()) {
                    for(KMAD ad : KMADlist) {
                        exportProject(ad);
                    }
                }
                // The export path resets project states here once the messages are queued.
                KMADStore.getKMADStore().setStateToNormal();
            }
        }

    }

    // ask the sync service to export the project
    private void exportProject(KMAD thisAD) {
        if (thisAD != null) {
            String projectName = thisAD.getProjectName();
            String projectId = thisAD.getProjectId();
            // The message is obtained from the sync handler so it targets that handler; name and
            // id travel in the bundle under the DataSyncService keys.
            Message msg = MyApplication.getS3ServiceHandler().obtainMessage(DataSyncService.MSG_EXPORT_PROJECT_START);
            Bundle mBundle = new Bundle();
            mBundle.putString(DataSyncService.DATA_PROJECT_NAME, projectName);
            mBundle.putString(DataSyncService.DATA_PROJECT_ID, projectId);
            msg.setData(mBundle);
            MyApplication.getS3ServiceHandler().sendMessage(msg);
        }
    }

    /**
     * Opens the desk on the project with this name, then hides the soft keyboard; editAdName must
     * already hold a form from the create dialogs.
     */
    private void startIntentForAdName(String adName) {
        Intent intent = new Intent(context, DeskTop.class);
        intent.putExtra(DeskTop.EXTRA_AD_NAME, adName);
        context.startActivity(intent);
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editAdName.getWindowToken(), 0);
    }
}

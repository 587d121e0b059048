/*
 * A bound, sticky Android service that runs project sync jobs: download from S3, upload to S3,
 * export to a packed file and import from one. Callers get the ServiceHandler through the binder
 * and post START messages to it; the handler runs on one background HandlerThread, marks download,
 * upload and export projects busy in the static runningTasks map, and hands network and file work
 * to AsyncTasks on a five-thread pool. Those tasks report back by posting COMPLETE or FAILED
 * messages to the same handler, which clears the busy mark and shows a toast. After every message
 * the handler drops foreground state when nothing is busy and asks the main-thread UIHandler to
 * notify the registered IServiceUiUpdater. The static S3 client is built from temporary
 * credentials before the first download or upload needs it.
 */
package com.briribex.android.animationdesk.cloud;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.cloud.apis.CloseUploadMissionIdTask;
import com.briribex.android.animationdesk.cloud.apis.DeleteAdVersionTask;
import com.briribex.android.animationdesk.cloud.apis.DownloadS3ObjectTask;
import com.briribex.android.animationdesk.cloud.apis.GetAwsAccessCredentialsTask;
import com.briribex.android.animationdesk.cloud.apis.GetUploadMissionIdTask;
import com.briribex.android.animationdesk.cloud.apis.GetUserInfoTask;
import com.briribex.android.animationdesk.cloud.apis.KdanReplyData;
import com.briribex.android.animationdesk.cloud.apis.PackProjectTask;
import com.briribex.android.animationdesk.cloud.apis.SimpleFuncInterface;
import com.briribex.android.animationdesk.cloud.apis.UnpackProjectTask;
import com.briribex.android.animationdesk.cloud.apis.UploadS3ObjectTask;
import com.briribex.android.animationdesk.model.Cofig;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.KMAD;
import com.briribex.android.animationdesk.model.KMADStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The service instance owns the background thread, the ServiceHandler and its pool; the handler
 * only exists after onCreate, so clients must bind before posting work.
 */
public class DataSyncService extends Service {
    private static final String TAG = DataSyncService.class.getSimpleName();
    public static final String PSWD = "AnimationDesk_Briribex_ZDY";
    /**
     * One notification id is used by every startForeground call, so each new job replaces the same
     * syncing notification instead of adding another.
     */
    private static final int ID_SYNC_NOTIFY = 30001;
    /**
     * Per-file task results are compared with these in getTaskProcess: 0 counts as done, 1 as
     * still running, and any other value as a failure of the whole job. STATUS_SUCCESS is also the
     * success code expected from the unpack task on import.
     */
    public static final int STATUS_PENDING = 1,STATUS_SUCCESS = 0,STATUS_TASK_ERROR = -1;
    /**
     * Background thread whose looper drives ServiceHandler; started in onCreate and quit in
     * onDestroy.
     */
    private HandlerThread thread;
    /**
     * Static, so it outlives a single service instance; null until the first credentials reply,
     * replaced whenever credentials are fetched again, and read by task callbacks on pool threads.
     */
    private static AmazonS3Client s3Client = null;
    /**
     * Set through registerActivity and read on the main thread by UIHandler; while it is null, UI
     * refresh requests are dropped.
     */
    private IServiceUiUpdater uiCallback = null;
    private final IBinder mBinder = new DataSyncBinder();

    //MSG
    protected static final int MSG_SET_FOREGROUND    =  0,
            MSG_SET_BACKGROUND    =  1,
            MSG_DOWNLOAD_PROJECT_FAILED = -1,

            MSG_DOWNLOAD_PROJECT_UPDATE = 4,
            MSG_DOWNLOAD_PROJECT_COMPLETE = 5,

            MSG_UPLOAD_PROJECT_FAILED = -2,
            MSG_UPLOAD_PROJECT_UPDATE = 7,
            MSG_UPLOAD_PROJECT_COMPLETE = 8,

            MSG_EXPORT_PROJECT_FAILED = -3,
            MSG_EXPORT_PROJECT_UPDATE = 10,
            MSG_EXPORT_PROJECT_COMPLETE = 11,

            MSG_IMPORT_PROJECT_FAILED = -4,
            MSG_IMPORT_PROJECT_UPDATE = 13,
            MSG_IMPORT_PROJECT_COMPLETE = 14;

    /**
     * The codes clients post to start work or refresh the client. Negative codes mean failure, and
     * the UPDATE, COMPLETE and FAILED codes are posted by the service's own task callbacks.
     */
    public static final int MSG_UPDATE_S3CLIENT = 2,
            MSG_DOWNLOAD_PROJECT_START = 3,
            MSG_UPLOAD_PROJECT_START = 6,
            MSG_EXPORT_PROJECT_START = 9,
            MSG_IMPORT_PROJECT_START = 12;

    /**
     * Stored as the value in runningTasks to record which job holds a project.
     */
    private static final String FUNC_DOWNLOAD = "download",FUNC_UPLOAD = "upload",FUNC_EXPORT="export",FUNC_IMPORT = "import";

    // bundle keys
    public static final String DATA_PROJECT_VERSION = "projectVersion",DATA_PROJECT_NAME = "projectName",DATA_PROJECT_ID = "projectId",DATA_PROGRESS= "progress",DATA_ERROR_CODE="errorCode",DATA_IMPORT_FILE_PATH="importFile" ;

    //ui handler
    private UIHandler mUIHandler = new UIHandler(Looper.getMainLooper());
    /**
     * Created in onCreate on the background looper; getServiceHandler returns null before that.
     */
    private ServiceHandler mServiceHandler;

    public static final boolean SYNC_DEBUG = false;

    /**
     * Project id mapped to the running function name. It is static, so it is shared across service
     * instances. A project present here is treated as busy: download and upload starts are dropped
     * for it, and isRunningTask reports it. It is synchronized, as the UI thread reads it.
     */
    private static Map<String, String> runningTasks = Collections.synchronizedMap(new HashMap<String, String>());// project id, function name

    /**
     * start must come before getLooper, which waits until the new thread's looper is ready.
     * Because the handler is bound to that single looper, its handleMessage calls run one at a
     * time on this thread, never on the main thread.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        //create new handler thread here
        thread = new HandlerThread(TAG,android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        Looper mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. The intent is
     * ignored, so work only arrives as handler messages.
     */
    @Override
    public int onStartCommand(Intent inIntent,int flags,int startID) {
        return START_STICKY;
    }

    /**
     * quit discards messages still queued on the background looper, and shutdown lets already
     * submitted tasks finish while refusing new ones. The field is cleared before quitting so
     * later code sees no thread.
     */
    @Override
    public void onDestroy() {
        if(thread != null) {
            HandlerThread dummy = thread;
            thread = null;
            dummy.quit();
        }
        // Relies on onCreate having built the handler, since the pool lives inside it.
        mServiceHandler.networkThreadPool.shutdown();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Bound to the main looper, so the registered callback always runs on the UI thread whichever
     * thread posted the request.
     */
    private final class UIHandler extends Handler {
        protected static final int MSG_UI_UPDATE = 0;

        public UIHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_UI_UPDATE:
                    updateUi();
                    break;
                default:
                    break;
            }
        }

        /**
         * A missing callback makes the refresh a silent no-op rather than an error.
         */
        private void updateUi() {
            if(uiCallback != null) {
                uiCallback.refreshUIFromDataSyncService();
            }
        }
    }

    /**
     * Public so clients can post START messages to it; every task callback posts its result back
     * here, so job state changes happen on the one background thread.
     */
    public final class ServiceHandler extends Handler {

        /**
         * Runs at most five tasks at once; the rest wait in the pool's queue. An upload of twenty
         * files, for example, submits twenty tasks that run five at a time.
         */
        private final ExecutorService networkThreadPool;

        private static final int MAX_NETWORK_THREAD_SIZE = 5;

        public ServiceHandler(Looper looper) {
            super(looper);
            networkThreadPool = Executors.newFixedThreadPool(MAX_NETWORK_THREAD_SIZE);
        }

        /**
         * Replaces any earlier callback, so only one UI listener is notified at a time.
         */
        public void registerActivity(IServiceUiUpdater inCallback) {
            uiCallback = inCallback;
        }

        /**
         * handleMessage runs on the background thread, so the refresh is posted to the main-thread
         * handler instead of being called here.
         */
        private void updateUIbyMainThread() {
            Message msg = mUIHandler.obtainMessage(UIHandler.MSG_UI_UPDATE);
            mUIHandler.sendMessage(msg);
        }

        /**
         * Each message, including the empty UPDATE cases and unknown codes, ends with the
         * foreground check and a UI refresh, so the UI sees every state change.
         */
        @Override
        public void handleMessage(Message inMsg) {
            switch(inMsg.what) {
                // Passing true also removes the syncing notification.
                case MSG_SET_BACKGROUND:
                    //show foreground or background process
                    Log.i(TAG, "Move Service to background");
                    stopForeground(true);
                    break;

                // No callback is given, so the outcome of this refresh is not reported to anyone.
                case MSG_UPDATE_S3CLIENT:

                    updateS3Client(null);
                    break;

                // Foreground starts before the busy check; if the start is then dropped, the
                // project is already busy, so checkTaskListFinished keeps the foreground state.
                // The remote folder is user/projectId/version/, for example user folder u1, id 42
                // and version 3 give "u1/42/3/".
                case MSG_DOWNLOAD_PROJECT_START:
                    startForeground(ID_SYNC_NOTIFY,getCompatNotification());
                    final Bundle dlStartbMsg = inMsg.getData();
                    final String dlStartLocalProjectName = dlStartbMsg.getString(DATA_PROJECT_NAME),
                            dlStartLocalProjectId = dlStartbMsg.getString(DATA_PROJECT_ID),
                            dlStartLocalProjectVersion = dlStartbMsg.getString(DATA_PROJECT_VERSION),
                            dlStartS3Folder = Constants.getUserFolderName()+ "/" + dlStartLocalProjectId+"/"+dlStartLocalProjectVersion+"/";

                    // A second start for a busy project is dropped without any message, so the
                    // caller gets no toast for it.
                    if(runningTasks.containsKey(dlStartLocalProjectId)){
                        break;
                    }
                    runningTasks.put(dlStartLocalProjectId,FUNC_DOWNLOAD);
                    setLockValueProjectByProjectId(dlStartLocalProjectId,true,FUNC_DOWNLOAD);

                    // Chain of prerequisites: make sure an S3 client exists, then make sure the
                    // user folder is known, then download. Each step runs its continuation either
                    // at once on this thread or later on a pool thread, once its network task
                    // finishes.
                    doAfterCheckS3Client(new refreshS3Client() {
                        @Override
                        public void refreshSuccess() {
                            doAfterCheckUserFolder(new SimpleFuncInterface() {
                                @Override
                                public void doAfterTaskFinish(Object userInfo) {
                                    downloadWholeProject(dlStartS3Folder, dlStartLocalProjectName,dlStartLocalProjectId);
                                }
                            });
                        }

                        @Override
                        public void refreshFail() {
                            // The start bundle is reused so the failure case finds DATA_PROJECT_ID
                            // in it and can release the busy mark.
                            Message msgFail = obtainMessage(MSG_DOWNLOAD_PROJECT_FAILED);
                            msgFail.setData(dlStartbMsg);
                            sendMessage(msgFail);
                        }
                    });
                    break;

                case MSG_DOWNLOAD_PROJECT_UPDATE:

                    break;

                // Releases the busy mark first, so by the time the UI refresh runs isRunningTask
                // reports the project as free.
                case MSG_DOWNLOAD_PROJECT_COMPLETE:
                    Bundle dlComBMsg = inMsg.getData();
                    String dlCompleteProjectId = dlComBMsg.getString(DATA_PROJECT_ID);
                    setLockValueProjectByProjectId(dlCompleteProjectId,false,FUNC_DOWNLOAD);
                    // The name comes from the local store or, failing that, the cached cloud list,
                    // since a first download may not be in the store under that id.
                    showLongToast(getString(R.string.download_success) + ": "+getProjectNameById(dlCompleteProjectId));

                    break;

                case MSG_DOWNLOAD_PROJECT_FAILED:

                    Bundle dlFailbMsg = inMsg.getData();
                    String dlFailProjectId = dlFailbMsg.getString(DATA_PROJECT_ID);
                    setLockValueProjectByProjectId(dlFailProjectId,false,FUNC_DOWNLOAD);
                    showLongToast(getString(R.string.download_failed) + ": "+getProjectNameById(dlFailProjectId));

                    break;

                // Same flow as download, but the busy mark is taken only through
                // setLockValueProjectByProjectId.
                case MSG_UPLOAD_PROJECT_START:
                    startForeground(ID_SYNC_NOTIFY,getCompatNotification());
                    final Bundle ulStartBmsg = inMsg.getData();
                    final String ulStartProjectName = ulStartBmsg.getString(DATA_PROJECT_NAME),
                            ulStartLocalProjectId = ulStartBmsg.getString(DATA_PROJECT_ID);

                    if(runningTasks.containsKey(ulStartLocalProjectId)){
                        break;
                    }

                    setLockValueProjectByProjectId(ulStartLocalProjectId,true,FUNC_UPLOAD);

                    doAfterCheckS3Client(new refreshS3Client() {
                        @Override
                        public void refreshSuccess() {

                            doAfterCheckUserFolder(new SimpleFuncInterface() {
                                @Override
                                public void doAfterTaskFinish(Object userInfo) {
                                    uploadWholeProject(ulStartProjectName,ulStartLocalProjectId);
                                }
                            });

                        }

                        @Override
                        public void refreshFail() {
                            // Builds a fresh bundle with only the project id, which is all the
                            // failure case reads.
                            sentUploadFailMessage(ulStartLocalProjectId);
                        }
                    });

                    break;

                case MSG_UPLOAD_PROJECT_UPDATE:

                    break;

                case MSG_UPLOAD_PROJECT_COMPLETE:
                    final Bundle ulComBmsg = inMsg.getData();
                    final String ulCompleteProjectId = ulComBmsg.getString(DATA_PROJECT_ID);
                    setLockValueProjectByProjectId(ulCompleteProjectId,false,FUNC_UPLOAD);
                    showLongToast(getString(R.string.upload_success) + ": "+getProjectNameById(ulCompleteProjectId));

                    break;

                case MSG_UPLOAD_PROJECT_FAILED:

                    Bundle ulFailbMsg = inMsg.getData();
                    String ulFailProjectId = ulFailbMsg.getString(DATA_PROJECT_ID);

                    setLockValueProjectByProjectId(ulFailProjectId,false,FUNC_UPLOAD);

                    showLongToast(getString(R.string.upload_failed) + ": "+getProjectNameById(ulFailProjectId));

                    break;

                // Export runs no busy check and needs no S3 client or user folder; it only packs
                // local files.
                case MSG_EXPORT_PROJECT_START:
                    startForeground(ID_SYNC_NOTIFY,getCompatNotification());
                    final Bundle exportStartBmsg = inMsg.getData();
                    final String exportStartProjectName = exportStartBmsg.getString(DATA_PROJECT_NAME),
                            exportStartLocalProjectId = exportStartBmsg.getString(DATA_PROJECT_ID);

                    // Export takes the busy mark, so download and upload starts for this project
                    // are dropped until export finishes.
                    setLockValueProjectByProjectId(exportStartLocalProjectId,true,FUNC_EXPORT);
                    exportWholeProject(exportStartProjectName,exportStartLocalProjectId);


                    break;

                case MSG_EXPORT_PROJECT_UPDATE:

                    break;

                case MSG_EXPORT_PROJECT_COMPLETE:
                    Bundle exportComBmsg = inMsg.getData();
                    String exportCompleteProjectId = exportComBmsg.getString(DATA_PROJECT_ID);
                    setLockValueProjectByProjectId(exportCompleteProjectId,false,FUNC_EXPORT);
                    showLongToast(getString(R.string.data_export_success));
                    break;

                case MSG_EXPORT_PROJECT_FAILED:
                    Bundle exportFailbMsg = inMsg.getData();
                    String exportFailProjectId = exportFailbMsg.getString(DATA_PROJECT_ID);
                    setLockValueProjectByProjectId(exportFailProjectId,false,FUNC_EXPORT);
                    showLongToast(getString(R.string.data_export_failed)+  ": "+getProjectNameById(exportFailProjectId));
                    break;

                // Import takes no busy mark, so unless another project is busy,
                // checkTaskListFinished at the end of this call stops foreground again at once.
                case MSG_IMPORT_PROJECT_START:
                    startForeground(ID_SYNC_NOTIFY,getCompatNotification());
                    Bundle importStartBmsg = inMsg.getData();
                    String importStartFilePath = importStartBmsg.getString(DATA_IMPORT_FILE_PATH);
                    importTargetFile(importStartFilePath);


                    break;

                case MSG_IMPORT_PROJECT_UPDATE:

                    break;

                case MSG_IMPORT_PROJECT_COMPLETE:
                    Bundle importComBmsg = inMsg.getData();
                    String importCompleteProjectName = importComBmsg.getString(DATA_PROJECT_NAME);
                    showLongToast(getString(R.string.data_import_success)+": "+importCompleteProjectName);
                    break;

                case MSG_IMPORT_PROJECT_FAILED:
                    Bundle importFailbundle = inMsg.getData();
                    // getInt yields 0 when the key is absent.
                    int importFailErrorCode = importFailbundle.getInt(DATA_ERROR_CODE);
                    String importFailErrorMsg = UnpackProjectTask.getExtraErrorMessage(importFailErrorCode);
                    // An empty extra message adds nothing; otherwise it is appended after a colon,
                    // giving a toast such as the failed text followed by ": " and the extra
                    // message.
                    importFailErrorMsg = "" .equals(importFailErrorMsg) ? "" : ": "+importFailErrorMsg;
                    showLongToast(getString(R.string.data_import_failed)+importFailErrorMsg);
                    break;

                default:
                    super.handleMessage(inMsg);
                    break;
            }

            // Runs after every message, so foreground and its notification are dropped as soon as
            // the last busy project is released.
            checkTaskListFinished();

            updateUIbyMainThread();
        }

        /**
         * The new project's name is the file name without its last extension, for example
         * "Walk.tar.gz" gives "Walk.tar". The unpack runs on the pool and posts its result back to
         * this handler.
         */
        private void importTargetFile(final String importStartFilePath) {
            File fileImport = new File(importStartFilePath);
            final String projectName = removeExtension(fileImport.getName());
            UnpackProjectTask unpackProjectTask = new UnpackProjectTask(importStartFilePath, new SimpleFuncInterface() {
                @Override
                public void doAfterTaskFinish(Object result) {
                    // A result that is not an Integer ends the import with no message, and so with
                    // no toast.
                    if(result == null || !(result instanceof Integer)){
                        return;
                    }

                    int taskResult = (int)result;
                    // Only the listed error codes produce a failure message; any other code falls
                    // to default and sends nothing.
                    switch (taskResult){
                        case STATUS_SUCCESS:
                            sentImportCompleteMessage(projectName);
                            break;

                        case UnpackProjectTask.ERROR_UNKNOWN:
                        case UnpackProjectTask.ERROR_CREATE_AD:
                        case UnpackProjectTask.ERROR_MOVE_PROJECT:
                        case UnpackProjectTask.ERROR_SAME_NAME_PROJECT:
                        case UnpackProjectTask.ERROR_CREATE_FLAG:
                        case UnpackProjectTask.ERROR_UNPACK:
                            sentImportFailMessage(taskResult);
                            break;

                        default:
                            break;
                    }
                }
            });

            unpackProjectTask.executeOnExecutor(networkThreadPool);
        }

        /**
         * Index greater than 0 keeps a name that starts with a dot whole, so ".hidden" stays
         * ".hidden"; "a.b.c" becomes "a.b", and a name with no dot is returned unchanged.
         */
        private String removeExtension(String fileName) {

            // Remove the extension.
            int extensionIndex = fileName.lastIndexOf('.');
            if (extensionIndex > 0)
                return fileName.substring(0, extensionIndex);

            return fileName;
        }

        /**
         * Posting back to this handler moves the result from the pool thread onto the service
         * thread.
         */
        private void sentImportCompleteMessage(String projectName) {
            Message msgSuccess = mServiceHandler.obtainMessage(MSG_IMPORT_PROJECT_COMPLETE);
            Bundle mBundle = new Bundle();
            mBundle.putString(DATA_PROJECT_NAME,projectName);
            msgSuccess.setData(mBundle);
            mServiceHandler.sendMessage(msgSuccess);
        }

        private void sentImportFailMessage(int errorCode) {
            Message msgSuccess = mServiceHandler.obtainMessage(MSG_IMPORT_PROJECT_FAILED);
            Bundle mBundle = new Bundle();
            mBundle.putInt(DATA_ERROR_CODE,errorCode);
            msgSuccess.setData(mBundle);
            mServiceHandler.sendMessage(msgSuccess);
        }

        /**
         * Export requires the project folder and its animationdesk.xml. The XML is converted to a
         * plist before packing so the pack holds a fresh plist. If the path is not a directory, no
         * result message is sent.
         */
        private void exportWholeProject(String exportStartProjectName, final String projectId) {
            final String localProjectPath = FileUtils.getADResourcePath()+exportStartProjectName;
            File projectFolder = new File(localProjectPath);
            if(projectFolder.isDirectory()) {

                File xmlFile = new File(projectFolder,"animationdesk.xml");

                if (!xmlFile.exists()) {
                    sentExportFailMessage(projectId);
                    return;
                }
                convertXmlFileToPlist(xmlFile);

                PackProjectTask packProjectTask = new PackProjectTask(exportStartProjectName, new SimpleFuncInterface() {
                    @Override
                    public void doAfterTaskFinish(Object result) {
                        // A non-String result sends nothing; an empty file name is read as a
                        // failed pack and any other name as success.
                        if(result == null || !(result instanceof String)){
                            return;
                        }
                        String filename = (String)result;
                        if(!"".equals(filename)){
                            sentExportCompleteMessage(projectId);
                        }else{
                            sentExportFailMessage(projectId);
                        }
                    }
                });

                packProjectTask.executeOnExecutor(networkThreadPool);
            }
        }

        private void sentExportCompleteMessage(String projectId) {
            Message msgSuccess = mServiceHandler.obtainMessage(MSG_EXPORT_PROJECT_COMPLETE);
            Bundle mBundle = new Bundle();
            mBundle.putString(DATA_PROJECT_ID,projectId);
            msgSuccess.setData(mBundle);
            mServiceHandler.sendMessage(msgSuccess);
        }

        private void sentExportFailMessage(String projectId) {
            Message msgSuccess = mServiceHandler.obtainMessage(MSG_EXPORT_PROJECT_FAILED);
            Bundle mBundle = new Bundle();
            mBundle.putString(DATA_PROJECT_ID,projectId);
            msgSuccess.setData(mBundle);
            mServiceHandler.sendMessage(msgSuccess);
        }

        /**
         * Looks in the local store first, then in the cached cloud list by "project_id"; returns
         * an empty string when neither has the id, so the toast shows just the prefix and ": ".
         */
        private String getProjectNameById(String projectId) {
            String result = "";
            KMAD ad = KMADStore.getKMADStore().findAdByProjectId(projectId);
            if(ad != null)
                result = ad.getProjectName();

            if("".equals(result)){
                for(Map<String,String> map : Constants.list){
                    if(map.get("project_id").equals(projectId)){
                        result = map.get("project_name");
                        break;
                    }
                }
            }

            return result;
        }

        /**
         * Toast.makeText needs a looper on the calling thread; this handler's thread has one, so
         * toasts can be made directly here.
         */
        private void showLongToast(String s) {
            Toast.makeText(DataSyncService.this,s,Toast.LENGTH_LONG).show();
        }
        /**
         * An empty map means no download, upload or export holds a project, so foreground state
         * and its notification end.
         */
        private void checkTaskListFinished() {
            if(runningTasks.size() == 0)
                stopForeground(true);
        }

        /**
         * On unlock the function name is ignored and any job's mark for the id is removed;
         * unlocking an id that is not present does nothing.
         */
        private void setLockValueProjectByProjectId(String projectId, boolean islock,String functionName) {
            if(islock){
                runningTasks.put(projectId,functionName);
            }else{
                if(runningTasks.containsKey(projectId)){
                    runningTasks.remove(projectId);
                }
            }
        }

        /**
         * When the user folder is already known, the callback runs at once on this thread with
         * null. Otherwise the user-info task runs on the pool and passes its own result to the
         * callback; the download and upload callers ignore that argument.
         */
        private void doAfterCheckUserFolder(SimpleFuncInterface callback) {
            String userFolder = Constants.getUserFolderName();
            if(userFolder == null || "".equals(userFolder)){
                GetUserInfoTask getUserInfoTask = new GetUserInfoTask(callback);
                getUserInfoTask.executeOnExecutor(networkThreadPool);
            }else{
                if(callback != null){
                    callback.doAfterTaskFinish(null);
                }
            }
        }

        /**
         * Any existing client is reused as it is; only a null client triggers a credentials fetch,
         * and the callback then waits for that fetch.
         */
        private void doAfterCheckS3Client(refreshS3Client callback) {
            if(s3Client == null){
                updateS3Client(callback);
            }else{
                if(callback != null){
                    callback.refreshSuccess();
                }
            }
        }

        /**
         * Fetches temporary credentials and replaces the shared static client. The callback's
         * refreshSuccess runs when the reply is a credentials response and a client was built,
         * and its refreshFail otherwise.
         */
        private void updateS3Client(final refreshS3Client callback) {
            GetAwsAccessCredentialsTask getAwsAccessCredentialsTask = new GetAwsAccessCredentialsTask(new SimpleFuncInterface() {
                @Override
                public void doAfterTaskFinish(Object reply) {
                    if(reply != null && reply instanceof KdanReplyData.FileAccessCredentialsResponse){
                        KdanReplyData.FileAccessCredentialsResponse credentials = (KdanReplyData.FileAccessCredentialsResponse)reply;
                        // initS3Client also assigns the static field itself; the assignment here
                        // stores the same object.
                        s3Client = initS3Client(credentials.getAccessKeyId(), credentials.getSecretAccessKey(), credentials.getSessionToken());
                        
                        if(callback != null && s3Client != null)
                            callback.refreshSuccess();
                    }else if(callback != null){
                        callback.refreshFail();
                    }
                }
            });

            getAwsAccessCredentialsTask.executeOnExecutor(networkThreadPool);
        }

        /**
         * Builds the client from session credentials (key id, secret and session token) with the
         * region fixed to US_EAST_1, then both stores and returns it.
         */
        private AmazonS3Client initS3Client(String accessKeyId, String secretAccessKey, String sessionToken) {
            s3Client = new AmazonS3Client(new BasicSessionCredentials(accessKeyId, secretAccessKey, sessionToken));
            s3Client.setRegion(Region.getRegion(Regions.US_EAST_1));
            return s3Client;
        }

        /**
         * Upload sequence: convert the XML to a plist, open an upload mission, upload every file
         * in the folder to user/projectId/version/, close the mission, then record the new
         * version. A missing animationdesk.xml or a refused mission sends a failure; the other
         * early returns send no result message.
         */
        private void uploadWholeProject(final String projectName, final String projectId) {
            final String localProjectPath = FileUtils.getADResourcePath()+projectName;
            final File projectFolder = new File(localProjectPath);
            // Shared by the later failure messages in this flow, so they carry both name and id.
            final Bundle mBundle = new Bundle();
            mBundle.putString(DATA_PROJECT_NAME,projectName);
            mBundle.putString(DATA_PROJECT_ID,projectId);

            if(projectFolder.isDirectory()) {

                File xmlFile = new File(projectFolder,"animationdesk.xml");
                File plistFile = new File(projectFolder,"Project.plist");
                if (!xmlFile.exists()) {
                    sentUploadFailMessage(projectId);
                    return;
                }

                convertXmlFileToPlist(xmlFile);
                // Taken after the conversion, so the size includes the new plist. Only direct
                // children are summed; for files of 100, 200 and 300 bytes it sends "600".
                final String projectSize = String.valueOf(getProjectSize(projectFolder));

                if (!plistFile.exists())
                    return ;

                if("".equals(projectId))
                    return ;

                // The mission reply is handled on a pool thread; every later step in this chain
                // also runs in task callbacks.
                GetUploadMissionIdTask missionIdTask = new GetUploadMissionIdTask(projectId, projectSize,new SimpleFuncInterface() {
                    @Override
                    public void doAfterTaskFinish(Object missionReply) {
                        if(missionReply == null || !(missionReply instanceof KdanReplyData.MissonsResponse)){
                            sentUploadFailMessage(projectId);
                            return ;
                        }
                        final KdanReplyData.MissonsResponse missionResult = (KdanReplyData.MissonsResponse)missionReply;
                        // Mission id 0 is treated as no mission and fails the upload.
                        if(missionResult.getMissionId() == 0) {
                            sentUploadFailMessage(projectId);
                            return ;
                        }
                        // The version is read when the mission is granted, and the same value
                        // names the S3 folder, closes the mission and becomes the project's
                        // version afterwards.
                        final String versionName = Constants.getVersion();
                        String destinS3Folder = Constants.getUserFolderName()+ "/" + projectId+"/"+versionName+"/";
                        // With no client at this point the upload sends no result message.
                        if(s3Client != null){
                            // Maps each file name to its status; the progress figure is recomputed
                            // from it after every file finishes.
                            final HashMap<String, Integer> taskResults = new HashMap<>();
                            // One upload task per name listed in the project folder, including the
                            // plist just written.
                            for(final String taskFile : projectFolder.list()){
                                taskResults.put(taskFile,STATUS_PENDING);

                                UploadS3ObjectTask s3UploadTask = new UploadS3ObjectTask(s3Client, destinS3Folder, localProjectPath,taskFile ,new SimpleFuncInterface(){
                                    @Override
                                    public void doAfterTaskFinish(Object uploadStatus) {
                                        if(uploadStatus == null || !(uploadStatus instanceof Integer)){
                                            return ;
                                        }
                                        // cleared once a failure is reported, so it is reported once
                                        if(taskResults.isEmpty())
                                            return ;

                                        if(taskResults.containsKey(taskFile)){
                                            taskResults.put(taskFile,(int)uploadStatus);
                                        }

                                        // Only 100 (every file done) and -1 (some file failed)
                                        // lead to action; partial values such as 50 for two of
                                        // four done simply wait for more callbacks.
                                        final int uploadProgress = getTaskProcess(taskResults);
                                        switch (uploadProgress){

                                            // Closing the mission sends its id, the project name
                                            // and the version; only a close reply with status 200
                                            // goes on to record the version.
                                            case 100:
                                                //close upload mission id
                                                final CloseUploadMissionIdTask closeMissionIdTask = new CloseUploadMissionIdTask(String.valueOf(missionResult.getMissionId()),projectName,versionName,new SimpleFuncInterface(){

                                                    @Override
                                                    public void doAfterTaskFinish(Object closeReply) {
                                                        if(closeReply == null || !(closeReply instanceof KdanReplyData.MissonCloseResponse)){
                                                            return ;
                                                        }


                                                        KdanReplyData.MissonCloseResponse closeResult = (KdanReplyData.MissonCloseResponse)closeReply;
                                                        // A close reply that is not status 200 fails the
                                                        // upload with the name and id bundle.
                                                        if(closeResult.getStatus() == 200){

                                                            updateProjectVersionAndDeleteFromCloud(projectId,versionName,projectName);

                                                        }else{
                                                            Message msgFail = mServiceHandler.obtainMessage(MSG_UPLOAD_PROJECT_FAILED);
                                                            msgFail.setData(mBundle);
                                                            mServiceHandler.sendMessage(msgFail);
                                                        }
                                                    }
                                                });
                                                closeMissionIdTask.executeOnExecutor(networkThreadPool);
                                                break;

                                            // Clearing makes every later callback return at the
                                            // isEmpty check, so this failure is the only one sent.
                                            case -1:
                                                taskResults.clear();
                                                Message msgFail = mServiceHandler.obtainMessage(MSG_UPLOAD_PROJECT_FAILED);
                                                msgFail.setData(mBundle);
                                                mServiceHandler.sendMessage(msgFail);
                                                Log.e(TAG,"Upload fail");
                                                break;
                                        }

                                    }
                                });

                                s3UploadTask.executeOnExecutor(networkThreadPool);
                            }
                        }
                    }
                });
                missionIdTask.executeOnExecutor(networkThreadPool);
            }
        }

        /**
         * Records a finished upload: writes modify.xml with "false" and the new version into the
         * project folder, updates the cached cloud list entry, then removes the old remote version
         * before reporting completion. For example, a cached version "3" and new version "4" write
         * {"false","4"}, set the entry to "4" and delete version 3.
         */
        private void updateProjectVersionAndDeleteFromCloud(final String projectId,final String newVersionCode, final String projectName) {
            final String localFolderPath = FileUtils.getADResourcePath()+projectName;
            Writer writerModify = null;
            String[] modifyValues = {"false",newVersionCode};
            ReadOrWriteXML readOrWriteXML = new ReadOrWriteXML();

            try{
                writerModify = new FileWriter(localFolderPath + "/modify.xml");
                readOrWriteXML.writeModifyXML(modifyValues, writerModify);
                int oldVersion = 0 ;
                for (Map<String, String> map : Constants.list) {
                    if (map.get("project_id").equals(projectId)) {
                        // Integer.parseInt expects the cached version to be a decimal string such
                        // as "3".
                        oldVersion = Integer.parseInt(map.get("version"));
                        map.put("version", newVersionCode);
                        break;
                    }

                }

                // oldVersion stays 0 when the project is not in Constants.list. In that case there
                // is nothing remote to delete, and completion is sent once the cloud list is read
                // again, so that it lists the project at its version.
                if(oldVersion != 0){
                    // Delete old version then send MSG_UPLOAD_PROJECT_COMPLETE
                    DeleteAdVersionTask deleteOldVersionTask = new DeleteAdVersionTask(projectId,String.valueOf(oldVersion),new SimpleFuncInterface(){
                        @Override
                        public void doAfterTaskFinish(Object deleteReply) {
                            // A reply of another type sends no result, so the upload stays marked
                            // busy until another message releases it.
                            if(deleteReply == null || !(deleteReply instanceof KdanReplyData.MissonDeleteResponse)){
                                return ;
                            }

                            KdanReplyData.MissonDeleteResponse deleteResult = (KdanReplyData.MissonDeleteResponse)deleteReply;
                            // Only status 200 counts as a deleted old version; any other status
                            // fails the upload even though the new files are already on S3.
                            if(deleteResult.getStatus() == 200){

                                sentUploadCompleteMessage(projectId);

                            }else{
                                sentUploadFailMessage(projectId);
                            }
                        }
                    });

                    deleteOldVersionTask.executeOnExecutor(networkThreadPool);
                }else{
                    CloudProjectActivity.loadCloudList(new SimpleFuncInterface() {
                        @Override
                        public void doAfterTaskFinish(Object status) {
                            sentUploadCompleteMessage(projectId);
                        }
                    });
                }
            } catch (IOException ex) {
                // A write failure is only logged; no result message is sent in that case.
                Log.e(TAG, "writeModifyXML fail", ex);
            }finally {
                // Closing in finally releases the file handle whether or not the write succeeded.
                if (writerModify != null)
                    try {
                        writerModify.close();
                    } catch (IOException e1) {
                        Log.e(TAG, "Close Writer fail", e1);
                    }
            }
        }

        /**
         * The bundle holds only the project id, which is all the failure case reads.
         */
        private void sentUploadFailMessage(String projectId) {
            Message msgFail = mServiceHandler.obtainMessage(MSG_UPLOAD_PROJECT_FAILED);
            Bundle mBundle = new Bundle();
            mBundle.putString(DATA_PROJECT_ID,projectId);
            msgFail.setData(mBundle);
            mServiceHandler.sendMessage(msgFail);
        }

        private void sentUploadCompleteMessage(String projectId) {
            Message msgSuccess = mServiceHandler.obtainMessage(MSG_UPLOAD_PROJECT_COMPLETE);

            Bundle mBundle = new Bundle();
            mBundle.putString(DATA_PROJECT_ID,projectId);
            msgSuccess.setData(mBundle);
            mServiceHandler.sendMessage(msgSuccess);
        }

        /**
         * objectToPlist is given only the parsed note, so where the plist is written is decided
         * inside XmlUtil; uploadWholeProject then expects Project.plist in the project folder.
         */
        private void convertXmlFileToPlist(File xmlFile) {
            XmlUtil xml = new XmlUtil();
            ADNote adnote = xml.xmlToObject(xmlFile.getAbsolutePath());
            xml.objectToPlist(adnote);
        }

        /**
         * Sums the lengths of the direct children only; nested folders are not walked.
         */
        private long getProjectSize(File projectFolder) {
            long size = 0;
            for (File file : projectFolder.listFiles())
                size += file.length();
            return size;
        }

        private void downloadWholeProject(final String s3Path, String projectName, final String projectId) {
            /** 1st download   create <project>
             *  2nd+ download  create <project> + postfix to make temporary folder <project>_?????
             */

            final String localProjectPath = checkLocalProjectIsSameAsRemote(projectName,projectId);
            // An existing target folder means an update, which downloads into a sibling folder
            // named with "_" and a random string so the old copy survives until every file has
            // arrived; otherwise files go straight into the target.
            String tempSuffix = "";
            boolean is1stDownload = false;
            if ((new File(localProjectPath)).exists()) {
                tempSuffix = "_" + Cofig.randomString();
            }
            else {
                is1stDownload = true;
            }

            final boolean firstDownload = is1stDownload;
            final String localDownloadPath = localProjectPath + tempSuffix;
            final File localDownloadFolder = new File(localDownloadPath);
            // mkdirs also creates missing parent folders.
            if (!localDownloadFolder.exists()) {
                localDownloadFolder.mkdirs();
            }

            // marker file, deleted once every project file has been downloaded
            final File underSyncFile = new File(localDownloadPath, ".undersync");
            // A failure to create the marker is only logged, and the download goes on.
            if (!underSyncFile.exists()) {
                try {
                    underSyncFile.createNewFile();
                } catch (IOException e) {
                    Log.e(TAG, "Create .undersync file fail", e);
                }
            }

            // The plist is fetched first because the list of files to download comes from it,
            // after conversion to animationdesk.xml.
            DownloadS3ObjectTask dlTaskPlist = new DownloadS3ObjectTask(s3Client, s3Path, "Project.plist", localDownloadPath, new SimpleFuncInterface() {
                @Override
                public void doAfterTaskFinish(Object result) {
                    if(result == null || !(result instanceof Integer)){
                        return ;
                    }

                    List<String> tasksList = convertPlistAndParseXmlToList(localDownloadPath);

                    // Each listed name must resolve inside the download folder; a name such as
                    // "../other/x" fails the whole download before any file task starts.
                    if (tasksList != null) {
                        for (String listedFile : tasksList) {
                            if (listedFile != null && !"".equals(listedFile)
                                    && !isInsideFolder(localDownloadPath, listedFile)) {
                                sentDownloadFailMessage(localDownloadPath,projectId);
                                return ;
                            }
                        }

                        // Maps each file to its status; getTaskProcess turns it into progress
                        // after every file callback.
                        final HashMap<String, Integer> taskResults = new HashMap<>();
                        // Without a client, the download fails and the download folder is deleted.
                        if(s3Client != null){

                        for (final String taskFile : tasksList) {
                            // Empty names are skipped so they do not hold progress below 100
                            // forever.
                            if ("".equals(taskFile))
                                continue;

                            taskResults.put(taskFile,STATUS_PENDING);

                            DownloadS3ObjectTask task = new DownloadS3ObjectTask(s3Client, s3Path, taskFile, localDownloadPath, new SimpleFuncInterface() {
                                @Override
                                public void doAfterTaskFinish(Object result) {
                                    if(result == null || !(result instanceof Integer)){
                                        return ;
                                    }
                                    // cleared once a failure is reported, so it is reported once
                                    if(taskResults.isEmpty())
                                        return ;
                                    if(taskResults.containsKey(taskFile)){
                                        taskResults.put(taskFile,(int)result);
                                    }

                                    // Same rule as upload: 100 means every file is done, -1 means
                                    // one failed, and partial values wait.
                                    final int downloadProgress = getTaskProcess(taskResults);
                                    switch (downloadProgress){

                                        case -1:
                                            // Clearing makes later callbacks stop at the isEmpty
                                            // check, so the failure and folder deletion happen
                                            // once.
                                            taskResults.clear();
                                            sentDownloadFailMessage(localDownloadPath,projectId);
                                            break;

                                        case 100:

                                            // Removing the marker shows the folder holds a
                                            // complete set of files.
                                            if (underSyncFile.exists())
                                                FileUtils.delFile(underSyncFile);

                                            // The version recorded locally is the one cached for
                                            // this project in the cloud list, or 0 if the project
                                            // is not listed.
                                            int oldVersion = 0 ;
                                            for (Map<String, String> map : Constants.list) {
                                                if (map.get("project_id").equals(projectId)) {
                                                    oldVersion = Integer.parseInt(map.get("version"));
                                                    break;
                                                }

                                            }

                                            String[] modifyValues = {"false",String.valueOf(oldVersion)};
                                            ReadOrWriteXML readOrWriteXML = new ReadOrWriteXML();
                                            Writer writerModify = null;

                                            try {
                                                writerModify = new FileWriter(localDownloadPath + "/modify.xml");
                                                readOrWriteXML.writeModifyXML(modifyValues, writerModify);
                                                writerModify.close();

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            // Only a download into a temporary folder needs
                                            // swapping in. The old folder is deleted before the
                                            // rename, so the rename target is free. The store then
                                            // loads the project from its folder in place of the
                                            // copy it held.
                                            KMADStore store = KMADStore.getKMADStore();
                                            // The project is looked up by the final folder name,
                                            // which may carry the "_New" suffix from
                                            // checkLocalProjectIsSameAsRemote.
                                            KMAD local = store.findADByTitle(new File(localProjectPath).getName());
                                            // Reference equality tells whether the replaced
                                            // project is the one currently open, so it can be
                                            // reopened after the swap.
                                            boolean open = local != null && local == store.getCurrentAD();
                                            if (!firstDownload) {
                                                // replace existing folder and rename temp
                                                store.deleteAD(local);
                                                FileUtils.delDir(localProjectPath);
                                                FileUtils.renameFile(localDownloadPath, localProjectPath);
                                            }
                                            // The project is added to the store after the swap, so
                                            // it loads from the final folder path.
                                            KMAD loaded = store.addAD(localProjectPath);
                                            if (open) {
                                                store.openAD(loaded);
                                            }

                                            sentDownloadCompleteMessage(projectId);

                                            break;
                                    }


                                }
                            });

                            task.executeOnExecutor(networkThreadPool);
                        }
                        }else{
                            sentDownloadFailMessage(localDownloadPath,projectId);
                        }
                    }else{
                        sentDownloadFailMessage(localDownloadPath,projectId);
                    }
                }
            });

            dlTaskPlist.executeOnExecutor(networkThreadPool);
        }

        /**
         * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
         * keeps a sibling such as "/a/proj2" from matching the base "/a/proj". If a path cannot be
         * resolved, the name counts as outside.
         */
        private boolean isInsideFolder(String folderPath, String fileName) {
            try {
                String base = new File(folderPath).getCanonicalPath() + File.separator;
                return new File(folderPath, fileName).getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * A local project with the same title but a different id is left untouched; the download
         * goes into "<name>_New" plus a random string instead. No local match, or a matching id,
         * reuses the plain name.
         */
        private String checkLocalProjectIsSameAsRemote(String projectName, String projectId) {

            KMAD ad = KMADStore.getKMADStore().findADByTitle(projectName);

            if (ad == null || projectId.equals(ad.getProjectId()))
                return FileUtils.getADResourcePath() + projectName;

            // project id is not the same so we need to make download as new
            return FileUtils.getADResourcePath() + projectName+"_New" + Cofig.randomString();
        }

        /**
         * Deletes the download folder before reporting. On a first download this is the project
         * folder itself; on an update it is only the temporary folder.
         */
        private void sentDownloadFailMessage(String localDownloadPath,String projectId) {
            FileUtils.delDir(localDownloadPath);

            Message msg = mServiceHandler.obtainMessage(MSG_DOWNLOAD_PROJECT_FAILED);
            Bundle mBundle = new Bundle();
            mBundle.putString(DATA_PROJECT_ID,projectId);
            msg.setData(mBundle);

            mServiceHandler.sendMessage(msg);
            Log.e(TAG,"Download fail");
        }

        private void sentDownloadCompleteMessage(String projectId) {
            Message msg = mServiceHandler.obtainMessage(MSG_DOWNLOAD_PROJECT_COMPLETE);
            Bundle mBundle = new Bundle();
            mBundle.putString(DATA_PROJECT_ID,projectId);
            msg.setData(mBundle);
            mServiceHandler.sendMessage(msg);
        }

        /**
         * Returns the percentage of entries with status 0 using integer division, so one of three
         * done gives 33 and three of four give 75. Any entry that is neither done nor pending
         * gives -1 at once, and a null or empty map also gives -1.
         */
        private int getTaskProcess(HashMap<String, Integer> resultMaps) {

            if(resultMaps == null)
                return -1;

            int allTaskLength = resultMaps.size();
            int finishTask = 0;

            for(Map.Entry<String, Integer> result : resultMaps.entrySet()){

                int status = result.getValue();

                switch (status){
                    case STATUS_SUCCESS:
                        finishTask++;
                        break;

                    case STATUS_PENDING:
                        break;

                    default:
                        return -1;
                }
            }

            return allTaskLength != 0 ? finishTask*100/allTaskLength : -1;
        }

        /**
         * Convert plist to xml and get the file names listed in the project xml
         * @param localDownloadPath declared project folder
         * @return task's list
         */
        @Nullable
        private List<String> convertPlistAndParseXmlToList(String localDownloadPath) {
            // Returns null when the folder or its plist is missing, and also when
            // animationdesk.xml is absent after conversion or cannot be read, since fileList then
            // stays null.
            File projectFolder = new File(localDownloadPath);
            if(projectFolder.isDirectory()){

                File plist = new File(projectFolder,"Project.plist");
                if (!plist.exists()) {
                    return null;
                }

                XmlUtil xml = new XmlUtil();
                // The plist is turned into a note object and written out as XML, which is then
                // read back to get the file names.
                ADNote adnote = xml.plistToObject(plist.getAbsolutePath());
                xml.objectToXml(adnote);

                ReadOrWriteXML readOrWriteXML = new ReadOrWriteXML();
                List<String> fileList = null;
                InputStream in = null;
                File adXmlFile = new File(projectFolder,"animationdesk.xml");
                if (adXmlFile.exists()) {

                    try {
                        in = new FileInputStream(adXmlFile);
                        fileList = readOrWriteXML.readADXML(in);
                    } catch (Exception e) {
                        Log.e(TAG, "Get file list fail", e);
                    }finally {
                        if(in != null){
                            try {
                                in.close();
                            } catch (IOException e) {
                                Log.e(TAG, "Close input stream fail", e);
                            }
                        }
                    }
                }

                return fileList;
            }

            return null;
        }

        /**
         * Built fresh on each start; setProgress(0, 0, true) shows an indeterminate bar, since no
         * per-file progress is reported here.
         */
        private Notification getCompatNotification() {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(DataSyncService.this);
            mBuilder.setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.s3_service_notify_syncing_title))
                    .setContentText(getString(R.string.s3_service_notify_syncing_text))
                    .setWhen(System.currentTimeMillis());
            mBuilder.setProgress(0, 0, true);

            return mBuilder.build();
        }
    }

    /**
     * Callback run once a usable S3 client exists, or once the credential request has failed.
     */
    private interface  refreshS3Client{
        void refreshSuccess();
        void refreshFail();
    }

    /**
     * Local binder; clients in the same process call getService to reach this instance and then
     * its handler.
     */
    public final class DataSyncBinder extends Binder {
        public DataSyncService getService() {
            return DataSyncService.this;
        }
    }

    /**
     * Static so UI code can ask without binding; it reads the shared synchronized map.
     */
    public static boolean isRunningTask(String projectId) {
        return runningTasks.containsKey(projectId);
    }

    /**
     * Null until onCreate has run.
     */
    public ServiceHandler getServiceHandler() {
        return mServiceHandler;
    }

    /**
     * Called on the main thread after every message the service handler processes.
     */
    public interface IServiceUiUpdater {
        public void refreshUIFromDataSyncService();
    }
}

/*
 * Imports a zipped project archive into the app's project folder. unpack() first checks that every
 * archive entry stays inside a temporary folder, then extracts the archive there and drops a
 * ".undersync" flag file in it. The folder is named after customProjectName, or after the archive
 * name without its extension when that is empty. doInBackground then moves the folder into
 * FileUtils.ADFolder, registers it with KMADStore, gives it a new project ID and removes the flag
 * file. unpack() sets desImportFolder, which doInBackground reads afterwards, so unpack must run
 * first. onPostExecute deletes the temporary folder and hands the status code to the callback on
 * the UI thread.
 */
package com.briribex.android.animationdesk.cloud.apis;

import android.os.AsyncTask;
import android.util.Log;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.cloud.ADNote;
import com.briribex.android.animationdesk.cloud.ProjectIDCreate;
import com.briribex.android.animationdesk.cloud.XmlUtil;
import com.briribex.android.animationdesk.desktop.MyApplication;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.KMAD;
import com.briribex.android.animationdesk.model.KMADStore;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

/**
 * 解壓縮並匯入工程
 * 
 */
public class UnpackProjectTask extends AsyncTask<String, Integer, Integer> {

	private static final String TAG = UnpackProjectTask.class.getSimpleName();

	/**
	 * Status codes returned by doInBackground and passed to the callback; SUCCESS is the only
	 * non-negative one.
	 */
	public final static int SUCCESS = 0;
	public final static int ERROR_UNPACK = -1;
	public final static int ERROR_CREATE_FLAG = -2;
	public final static int ERROR_SAME_NAME_PROJECT = -3;
	public final static int ERROR_MOVE_PROJECT = -4;
	public final static int ERROR_CREATE_AD = -5;
	public final static int ERROR_UNKNOWN = -999;

	private String targetImportFilePath = "";
	/**
	 * An empty string means the unzip folder takes its name from the archive file instead.
	 */
	private String customProjectName = "";
	/**
	 * Left null until unpack() runs; its name becomes the project folder name under ADFolder.
	 */
	private File desImportFolder;
	private SimpleFuncInterface callback;

	public UnpackProjectTask(String targetFilePath, SimpleFuncInterface callback) {
		initTask(targetFilePath, callback, "");
	}

	public UnpackProjectTask(String targetFilePath, SimpleFuncInterface callback, String customProjectName) {
		initTask(targetFilePath, callback, customProjectName);
	}

	/**
	 * 初始化相關參數
	 * 
	 * @param targetFilePath
	 *            匯入的檔案絕對路徑
	 * @param callback 完成後執行的 callback 函式
	 */
	private void initTask(String targetFilePath, SimpleFuncInterface callback, String customProjectName) {
		this.targetImportFilePath = targetFilePath;
		this.callback = callback;
		this.customProjectName = customProjectName;
	}

	/**
	 * Only ERROR_SAME_NAME_PROJECT has an extra message; every other code, including SUCCESS,
	 * yields an empty string.
	 */
	public static String getExtraErrorMessage(int errorCode) {

		String extraMessage = "";
		switch (errorCode) {
		case UnpackProjectTask.ERROR_SAME_NAME_PROJECT:
			extraMessage = MyApplication.getContext().getString(R.string.data_import_fail_same_name_msg);
			break;
		default:
			break;
		}

		return extraMessage;
	}

	/**
	 * The varargs params are ignored; all input comes from the constructor.
	 */
	@Override
	protected Integer doInBackground(String... params) {

		int importStatus = this.unpack();

		if (importStatus == SUCCESS) {
			// A project folder of the same name already in ADFolder ends the import with
			// ERROR_SAME_NAME_PROJECT instead of overwriting it.
			if (!isProjectExistInADFolder(desImportFolder.getName())) {
				File adProjectRoot = new File(FileUtils.ADFolder);
				File newProjectFolder = new File(adProjectRoot, desImportFolder.getName());
				boolean fitstMoveResult;
				try {
					// mkdirs returns false if the folder exists or cannot be made; the move is
					// then skipped and the status becomes ERROR_MOVE_PROJECT.
					fitstMoveResult = newProjectFolder.mkdirs();
					if (fitstMoveResult) {
						fitstMoveResult = FileUtils.moveDirectoryTo(desImportFolder, newProjectFolder);
					}
				} catch (IOException e) {
					importStatus = ERROR_MOVE_PROJECT;
					Log.e(TAG, "Move project fail", e);
					return importStatus;
				}
				if (fitstMoveResult) {
					// A project with a Project.plist but no animationdesk.xml is converted through
					// XmlUtil before it is registered.
					File targetProjectXml = new File(newProjectFolder, "animationdesk.xml");
					if (!targetProjectXml.exists()) {
						File plist = new File(newProjectFolder, "Project.plist");
						if (plist.exists()) {
							XmlUtil xml = new XmlUtil();
							ADNote adnote = xml.plistToObject(plist.getAbsolutePath());
							xml.objectToXml(adnote);
						}
					}

					KMAD ad = KMADStore.getKMADStore().addAD(newProjectFolder.getAbsolutePath());
					if (ad != null) {
						ProjectIDCreate projectIDCreator = new ProjectIDCreate();
						ad.setProjectId(projectIDCreator.getProjectID());
						KMADStore.getKMADStore().saveAD(ad);
						// The flag file written by unpack() is removed only after the project has
						// been added and saved, so a failure in an earlier step leaves it in the
						// moved folder.
						File underSync = new File(newProjectFolder, ".undersync");
						if (underSync.exists()) {
							FileUtils.delFile(underSync);
						}
						importStatus = SUCCESS;
					} else {
						importStatus = ERROR_CREATE_AD;
					}
				} else {
					importStatus = ERROR_MOVE_PROJECT;
				}
			} else {
				importStatus = ERROR_SAME_NAME_PROJECT;
			}
		}

		return importStatus;
	}

	@Override
	protected void onPostExecute(Integer responseStatus) {
		// The temporary folder is deleted whatever the status, failures included.
		FileUtils.delDir(FileUtils.TempUzipFolder);
		if (callback != null) {
			callback.doAfterTaskFinish(responseStatus);
		}
	}

	/**
	 * 檢查要空間內是否已有相同檔案名稱的專案
	 * 
	 * @param folder
	 *            下載下來的檔案名稱
	 */
	private boolean isProjectExistInADFolder(String folder) {
		boolean isInInAD = false;
		File adFolder = new File(FileUtils.ADFolder);
		File targetFolder = new File(adFolder, folder);

		if (adFolder.exists() && targetFolder.exists()) {
			isInInAD = true;
		}

		return isInInAD;
	}

	/**
	 * 解壓縮檔案
	 * 
	 */
	private int unpack() {
		// Stays ERROR_UNKNOWN when the archive is not a valid zip or the destination folder cannot
		// be created, because neither case sets another code.
		int returnResult = ERROR_UNKNOWN;
		try {
			File targetImportFile = new File(this.targetImportFilePath);
			String unzipFolder;
			if ("".equals(customProjectName)) {
				// Example: "walk.zip" gives the folder name "walk".
				unzipFolder = removeExtension(targetImportFile.getName());
			} else {
				unzipFolder = customProjectName;
			}
			ZipFile zipFile = new ZipFile(targetImportFile);
			desImportFolder = new File(FileUtils.TempUzipFolder + File.separator + unzipFolder);
			boolean isDesExist = desImportFolder.exists();
			if (!isDesExist) {
				isDesExist = desImportFolder.mkdirs();
			}

			if (zipFile.isValidZipFile() && isDesExist) {
				if (zipFile.isEncrypted()) {
					zipFile.setPassword("ZIP_PASSWORD_PLACEHOLDER".toCharArray());
				}
				List<?> fileHeaders = zipFile.getFileHeaders();
				if (fileHeaders != null) {
					// Every entry is checked before anything is extracted. A single entry such as
					// "../x" that resolves outside the folder therefore aborts the whole import
					// with nothing written.
					for (Object header : fileHeaders) {
						String entryName = ((FileHeader) header).getFileName();
						if (!isInsideFolder(desImportFolder, entryName)) {
							Log.e(TAG, "Unpack project fail, invalid entry: " + entryName);
							return ERROR_UNPACK;
						}
					}
				}
				zipFile.extractAll(desImportFolder.getAbsolutePath());

				File underSync = new File(desImportFolder, ".undersync");
				boolean hasErrorHappen = false;
				try {
					// createNewFile returns false if the flag already exists, for example when the
					// archive itself contains ".undersync". That case is reported as
					// ERROR_CREATE_FLAG.
					hasErrorHappen = !underSync.createNewFile();
				} catch (IOException e) {
					hasErrorHappen = true;
					Log.e(TAG, "create underSync flag fail", e);
				}
				
				if (hasErrorHappen) {
					returnResult = ERROR_CREATE_FLAG;
				} else {
					returnResult = SUCCESS;
				}
				
			}
		} catch (ZipException e) {
			returnResult = ERROR_UNPACK;
			Log.e(TAG, "Unpack project fail", e);
		}
		return returnResult;
	}

	/**
	 * Compares canonical paths so that ".." and symlinks are resolved first. The separator suffix
	 * stops a sibling such as "/tmp/proj2" from matching the base "/tmp/proj".
	 */
	private boolean isInsideFolder(File folder, String entryName) {
		try {
			String basePath = folder.getCanonicalPath();
			String targetPath = new File(folder, entryName).getCanonicalPath();
			return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			Log.e(TAG, "Resolve entry path fail", e);
			return false;
		}
	}

	private String removeExtension(String fileName) {

		int lastPeriodPos = fileName.lastIndexOf('.');
		// Requiring a position above 0 keeps a name like ".hidden" whole; "a.b.zip" becomes "a.b".
		if (lastPeriodPos > 0) {
			return fileName.substring(0, lastPeriodPos);
		}

		return fileName;
	}
}

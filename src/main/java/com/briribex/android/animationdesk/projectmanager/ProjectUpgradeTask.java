/*
 * Upgrades a project whose layer bitmaps are not 1024 pixels wide by rescaling every layer of a
 * copy and then putting the copy in place of the original. The constructor decides once, from one
 * sample layer, whether any work is needed. If it is not, the callbacks before and during the task
 * are skipped, and doInBackground returns the fail status, so the caller gets back the original
 * project. On success the original is deleted and the copy takes the old project name; on failure
 * the copy is deleted. working_ad is written on the worker thread and read in onPostExecute.
 */
package com.briribex.android.animationdesk.projectmanager;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.KMAD;
import com.briribex.android.animationdesk.model.KMADFrame;
import com.briribex.android.animationdesk.model.KMADLayer;
import com.briribex.android.animationdesk.model.KMADStore;
import com.briribex.android.animationdesk.model.SimpleAsyncCallback;
import com.briribex.android.animationdesk.model.WriteImageToFileRunnable;

public class ProjectUpgradeTask extends AsyncTask<String, Integer, Integer>
{
	private static final String TAG = ProjectUpgradeTask.class.getSimpleName();
	private static final int STATUS_TASK_FAIL = -1;
	private static final int STATUS_TASK_SUCCESS = 0;

	private SimpleAsyncCallback asyncCallback = null;
	private KMAD ad = null;
	private KMAD working_ad = null;
	private boolean isUpgradeTaskNeed = false;

	public ProjectUpgradeTask(KMAD ad, SimpleAsyncCallback asyncCallback)
	{
		this.ad = ad;
		this.asyncCallback = asyncCallback;

		// Decided from the project's state at construction, not when the task runs.
		this.isUpgradeTaskNeed = isLayerSizeNeedUpgrade();
	}

	@Override
	protected void onPreExecute()
	{
		if (isUpgradeTaskNeed && asyncCallback != null)
			asyncCallback.TaskPreExec();
	}

	@Override
	protected Integer doInBackground(String... params)
	{
		int statusCode = STATUS_TASK_FAIL;

		// 只有當 需要轉換olderProject 到 newerProject時才進行
		if (isUpgradeTaskNeed)
		{
			if (asyncCallback != null)
				asyncCallback.TaskInBackground();

			working_ad = KMADStore.getKMADStore().copyAD(ad);

			if (working_ad != null)
			{
				try
				{
					statusCode = upgradeLayerSize(working_ad);
				}
				catch (Exception e)
				{
					Log.e(TAG, "Project upgrade task fail ", e);
				}
				finally
				{
					// The finally block also runs after an exception; statusCode is still the fail
					// status then, so the partly upgraded copy is deleted.
					switch (statusCode)
					{
						case STATUS_TASK_SUCCESS:
							// 移除舊的old project
							String oldName = ad.getProjectName();
							KMADStore.getKMADStore().deleteAD(ad);

							// 修改新的 upgrade project
							KMADStore.getKMADStore().modifyNoteTitle(oldName, working_ad);
							break;

						case STATUS_TASK_FAIL:
							KMADStore.getKMADStore().deleteAD(working_ad);
							break;

						default:
							break;
					}
				}
			}
		}

		return statusCode;
	}

	@Override
	protected void onPostExecute(Integer responseStatus)
	{
		if (asyncCallback != null)
		{
			switch (responseStatus)
			{
				case STATUS_TASK_SUCCESS:
					asyncCallback.TaskPostExec(working_ad);
					break;

				case STATUS_TASK_FAIL:
					asyncCallback.TaskPostExec(ad);
					break;

				default:
					asyncCallback.TaskPostExec(ad);
					break;
			}
		}
	}

	private boolean isLayerSizeNeedUpgrade()
	{
		boolean isNeedUpgrade = false;
		Bitmap sampleLayer = null;

		try
		{
			// Only the first layer of the current frame is sampled. If that bitmap cannot be
			// loaded, it stays null and no upgrade is done.
			sampleLayer = ad.CurrentFrame().getRefLayers().get(0).getLayImage();
		}
		catch (FileUtils.BitmapTooBigForMemoryException e)
		{
			e.logException();
		}

		if (sampleLayer != null)
			isNeedUpgrade = sampleLayer.getWidth() != 1024;

		return isNeedUpgrade;
	}

	/**
	 * Returns the fail status only for a null target. A layer whose bitmap cannot be loaded or
	 * scaled is logged and skipped, so a partly rescaled project still counts as success.
	 */
	private int upgradeLayerSize(KMAD target)
	{
		int status = STATUS_TASK_SUCCESS;

		if (target != null)
			for (KMADFrame frame : target)
			{
				if (frame != null)
					for (KMADLayer layer : frame.getRefLayers())
					{
						if (layer != null)
						{
							Bitmap bit = null;

							try
							{
								bit = layer.getLayImage();
							}
							catch (FileUtils.BitmapTooBigForMemoryException e)
							{
								e.logException();
							}

							// Layers that are already 1024 wide are left as they are; a 2048x1536
							// layer, for example, is rescaled to 1024x768.
							if (bit != null && bit.getWidth() != 1024)
								try
								{
									// The runnable's run() is called directly, so each file is
									// written on this worker thread before the loop moves on.
									Bitmap newLayer = FileUtils.scaleBitmap(bit, 1024, 768);
									// Written here, before the copy's folder is renamed to the old name.
									new WriteImageToFileRunnable(newLayer, layer.getAdPath() + "/" + layer.getName() + ".png", 0).run();
								}
								catch (FileUtils.BitmapTooBigForMemoryException e)
								{
									e.logException();
								}
						}
					}
			}
		else
		{
			status = STATUS_TASK_FAIL;
		}

		return status;
	}
}

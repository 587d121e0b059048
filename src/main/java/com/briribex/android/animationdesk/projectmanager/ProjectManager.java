package com.briribex.android.animationdesk.projectmanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.briribex.android.animationdesk.HowTo.HowToConstants;
import com.briribex.android.animationdesk.HowTo.HowToShowcaseView;
import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.cloud.CloudProjectActivity;
import com.briribex.android.animationdesk.cloud.Constants;
import com.briribex.android.animationdesk.cloud.DataSyncService;
import com.briribex.android.animationdesk.cloud.LoginActivity;
import com.briribex.android.animationdesk.cloud.apis.SimpleFuncInterface;
import com.briribex.android.animationdesk.desktop.DeskTop;
import com.briribex.android.animationdesk.desktop.MyApplication;
import com.briribex.android.animationdesk.model.KMAD;
import com.briribex.android.animationdesk.model.KMADStore;
import com.briribex.android.animationdesk.model.KdanAdBaseActivity;
import com.briribex.android.animationdesk.model.Model;
import com.briribex.android.animationdesk.model.ScreenSize;

/**
 * The project list: an action bar over a grid of the projects, or a gallery of one project at a
 * time. A tap opens a project on the desk, or selects it while the bar is in multi-select mode.
 */
public class ProjectManager extends KdanAdBaseActivity implements ProjectFileDeleteAsyncTask.ProjectFileDeleteHandler,
		ProjectFileCopyAsyncTask.ProjectFileCopyHandler, DataSyncService.IServiceUiUpdater {

	/** true while the cloud list is loaded: the grid then shows each project's cloud state. */
	public static boolean status = false;
	/** index of the gallery's centred project, the only one showing its texts */
	public int selectNum = 0;
	public ProjectFileAdapter projectFileAdaper;
	public GridView projectGridView;
	public ProjectGallery projectGallery;
	public AlertDialog currentAlert;
	public ProjectFileActionBarLayout actionBar;
	private ProjectGalleryAdapter galleryAdapter;
	private FrameLayout content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Started on its own (a file to import, the login screen), the store may not be loaded yet.
		if (KMADStore.getKMADStore().getADSize() == 0) {
			KMADStore.getKMADStore().acquireAllADsFromFile();
		}
		// The view flags outlive the screen (Model is a singleton): it always opens on the grid.
		Model.getInstance().isModeNormal = true;
		Model.getInstance().isGridViewOrGallery = true;
		Model.getInstance().isEditOrClick = false;

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.rgb(64, 55, 40));
		actionBar = new ProjectFileActionBarLayout(this, this);
		actionBar.setOpenCloudCallback(new ProjectFileActionBarLayout.OpenCloudCallback() {
			@Override
			public void openCloud() {
				startActivity(new Intent(ProjectManager.this, Constants.getAccessToken().length() > 0
						? CloudProjectActivity.class : LoginActivity.class));
			}
		});
		actionBar.projectFileActionBarLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		root.addView(actionBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ScreenSize.shareScreenSize().actionbarHeight));
		content = new FrameLayout(this);
		root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
		initGridView();
		// The tour points at the first project, so it waits for one.
		if (KMADStore.getKMADStore().getADSize() > 0) {
			HowToShowcaseView.startOnFirstRun(this, HowToConstants.PROJECT_MANAGER_FIRST_RUN, R.string.project_manager_tour_title, R.string.project_manager_tour_text);
		}

		// An .ad file handed to the program is imported by the sync service.
		Uri data = getIntent().getData();
		if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && data != null && data.getPath() != null
				&& data.getPath().toLowerCase().endsWith(".ad")) {
			importProject(data.getPath());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The desk may have changed the projects meanwhile.
		refreshUIFromDataSyncService();
		DataSyncService.ServiceHandler s3Handler = MyApplication.getS3ServiceHandler();
		if (s3Handler != null) {
			s3Handler.registerActivity(this);
		}
		// Signed in: the grid shows each project's cloud state once the cloud list is loaded.
		if (Constants.getAccessToken().length() > 0) {
			CloudProjectActivity.loadCloudList(new SimpleFuncInterface() {
				@Override
				public void doAfterTaskFinish(Object httpStatus) {
					status = Integer.valueOf(200).equals(httpStatus);
					refreshUIFromDataSyncService();
				}
			});
		}
	}

	@Override
	protected void onPause() {
		// The create dialog is left open when it starts the desk.
		if (currentAlert != null) {
			currentAlert.dismiss();
			currentAlert = null;
		}
		super.onPause();
	}

	private void importProject(final String path) {
		DataSyncService.ServiceHandler s3Handler = MyApplication.getS3ServiceHandler();
		if (s3Handler == null) {
			// The service is bound asynchronously when the program starts: try again shortly.
			content.postDelayed(new Runnable() {
				@Override
				public void run() {
					importProject(path);
				}
			}, 200);
			return;
		}
		s3Handler.registerActivity(this);
		Message msg = s3Handler.obtainMessage(DataSyncService.MSG_IMPORT_PROJECT_START);
		Bundle bundle = new Bundle();
		bundle.putString(DataSyncService.DATA_IMPORT_FILE_PATH, path);
		msg.setData(bundle);
		s3Handler.sendMessage(msg);
	}

	public void initGridView() {
		if (projectGridView == null) {
			projectGridView = new GridView(this);
			projectGridView.setNumColumns(3);
			int space = (int) (20 * ScreenSize.shareScreenSize().scale);
			projectGridView.setVerticalSpacing(space);
			projectGridView.setPadding(space, space, space, space);
			projectFileAdaper = new ProjectFileAdapter(this);
			projectGridView.setAdapter(projectFileAdaper);
			projectGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (Model.getInstance().isEditOrClick) {
						selectProject(position);
					} else {
						openProject(position);
					}
				}
			});
			content.addView(projectGridView);
		} else {
			projectFileAdaper.notifyDataSetChanged();
		}
		projectGridView.setVisibility(View.VISIBLE);
	}

	public void initGallery(int index) {
		// -1 (no current project) shows the first one.
		selectNum = Math.max(index, 0);
		if (projectGallery == null) {
			projectGallery = new ProjectGallery(this);
			galleryAdapter = new ProjectGalleryAdapter(this);
			projectGallery.setAdapter(galleryAdapter);
			projectGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					selectNum = position;
					galleryAdapter.notifyDataSetChanged();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			projectGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					openProject(position);
				}
			});
			content.addView(projectGallery);
		} else {
			galleryAdapter.notifyDataSetChanged();
		}
		projectGallery.setSelection(selectNum);
		projectGallery.setVisibility(View.VISIBLE);
	}

	private void selectProject(int position) {
		KMAD ad = KMADStore.getKMADStore().getAD(position);
		ad.setState(ad.getState() == KMAD.KStateEdit ? KMAD.kStateNormal : KMAD.KStateEdit);
		boolean anySelected = false;
		for (int i = 0; i < KMADStore.getKMADStore().getADSize(); i++) {
			anySelected |= KMADStore.getKMADStore().getState(i) == KMAD.KStateEdit;
		}
		actionBar.projectDoneButton.setEnabled(anySelected);
		projectFileAdaper.notifyDataSetChanged();
	}

	private void openProject(int position) {
		KMAD ad = KMADStore.getKMADStore().getAD(position);
		KMADStore.getKMADStore().openAD(ad);
		Intent intent = new Intent(this, DeskTop.class);
		intent.putExtra(DeskTop.EXTRA_AD_NAME, ad.getProjectName());
		startActivity(intent);
	}

	public void cancelEditProject() {
		KMADStore.getKMADStore().setStateToNormal();
		Model.getInstance().isEditOrClick = false;
		projectFileAdaper.notifyDataSetChanged();
	}

	@Override
	public void showProgressDialog() {
		showDialog(-1, R.string.project_please_waiting, false);
	}

	/** Also the end of the delete task: the deleted projects leave the grid. */
	@Override
	public void dismissDialog() {
		super.dismissDialog();
		if (projectFileAdaper != null) {
			KMADStore.getKMADStore().setStateToNormal();
			projectFileAdaper.notifyDataSetChanged();
		}
	}

	@Override
	public void fileCopyHandler(boolean isFileCopyed, Dialog copyDialog) {
		copyDialog.dismiss();
		KMADStore.getKMADStore().setStateToNormal();
		projectFileAdaper.notifyDataSetChanged();
	}

	@Override
	public void refreshUIFromDataSyncService() {
		projectFileAdaper.notifyDataSetChanged();
		if (galleryAdapter != null) {
			galleryAdapter.notifyDataSetChanged();
		}
	}
}

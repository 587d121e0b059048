/*
 * Inflates and sizes the project manager's top bar and sends taps on its buttons to the
 * ProjectManager activity that hosts it. The constructor inflates the layout, then sizes and wires
 * each control through initImageView, and builds a popup callback that maps the edit menu rows to
 * add, delete, duplicate and export. Choosing delete, duplicate or export hides the normal icons
 * and shows Done and Cancel through actionGone, and Done or Cancel brings them back through
 * actionVisible. The chosen action lives in the shared DrawBrush multiSelectorState. The grid or
 * gallery display lives in the shared Model flags isModeNormal and isGridViewOrGallery, which
 * every toggle path sets together.
 */
package com.briribex.android.animationdesk.projectmanager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.cloud.RemoteDataManager;
import com.briribex.android.animationdesk.cloud.apis.HttpFileDownloadAsyncTask;
import com.briribex.android.animationdesk.cloud.apis.SimpleFuncInterface;
import com.briribex.android.animationdesk.desktop.DeskTop;
import com.briribex.android.animationdesk.model.DrawBrush;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.KMADStore;
import com.briribex.android.animationdesk.model.Model;
import com.briribex.android.animationdesk.model.ScreenSize;
import com.briribex.android.animationdesk.network.SimpleWebViewActivity;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ProjectFileActionBarLayout extends RelativeLayout{
	/**
	 * Must be a ProjectManager, because the constructor and every click handler cast it to one.
	 */
	private Context context;
	public View projectFileActionBarLayout;
	private ImageView contestImageView, anizoneImageView, cloudImageView;
	public ImageView editImageView,changeLevelImageView;
	/**
	 * Click counter for the level icon; its parity picks which of the two imageId drawables is
	 * shown next.
	 */
	private int index = 0;
	private int[] imageId = new int[]{
			R.drawable.action_mode02,R.drawable.action_mode01
	};
	public Button projectDesktop,projectCancelButton,projectDoneButton;
	private ProjectFilePopupWindowShow.PopupWindowCallBack popupWindowCallBack;
	/**
	 * These four values are the row positions in the edit popup list, matched against the clicked
	 * position in the popup callback.
	 */
	private static final int PROJECT_MANAGER_ADD_PROJECT = 0;
	private static final int PROJECT_MANAGER_DEL_PROJECT = 1;
	private static final int PROJECT_MANAGER_DUPLICATE_PROJECT = 2;
	private static final int PROJECT_MANAGER_EXPORT_PROJECT = 3;

	/**
	 * A single file in the app cache directory, reused as the download target each time the
	 * contest button is tapped.
	 */
	private File cachedContestFile;

	public ProjectFileActionBarLayout(Context context, ProjectFileDeleteAsyncTask.ProjectFileDeleteHandler handler) {
		super(context);
		this.context = context;
		// The cast fails with ClassCastException if the view is created from any other Context, so
		// only ProjectManager can host this bar.
		final ProjectManager parentActivity = (ProjectManager)context;
		cachedContestFile = new File(context.getCacheDir(), "contest_project_file");
		// With a null root the attach flag has no effect; the inflated view is returned and is
		// then added to this layout by hand.
		projectFileActionBarLayout = LayoutInflater.from(context).inflate(R.layout.projectfile_actionbar_layout, null,true);
		this.addView(projectFileActionBarLayout);
		initImageView(handler);
		// Stored here and handed to each ProjectFilePopupWindowShow created by the edit button, so
		// every popup gets this row handler.
		popupWindowCallBack = new ProjectFilePopupWindowShow.PopupWindowCallBack() {
			
			@Override
			public void sendPopupWindowView(ProjectPopupListView editListView, final PopupWindow editPopupWindow) {
				editListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Delete, duplicate and export all switch the bar into selection mode,
						// record the action for the Done button and force the grid view. Add
						// instead opens a dialog straight away.
						switch (position) {
						case PROJECT_MANAGER_ADD_PROJECT:
							parentActivity.currentAlert = new ProjectDialog(getContext()).setKMADDialog();
							break;
						case PROJECT_MANAGER_DEL_PROJECT:
							// Hides the normal icons and shows a disabled Done button before the
							// label is changed to match the action.
							actionGone();
							DrawBrush.getInstance().multiSelectorState = DrawBrush.STATE_DELETE;
							projectDoneButton.setText(R.string.project_delete_done);
							setToGridView();
							break;
						case PROJECT_MANAGER_DUPLICATE_PROJECT:
							actionGone();
							DrawBrush.getInstance().multiSelectorState = DrawBrush.STATE_COPY;
							projectDoneButton.setText(R.string.project_copy_done);
							setToGridView();
							break;
						case PROJECT_MANAGER_EXPORT_PROJECT:
							actionGone();
							DrawBrush.getInstance().multiSelectorState = DrawBrush.STATE_EXPORT;
							projectDoneButton.setText(R.string.project_export_done);
							setToGridView();
							break;
						default:
							break;
						}
						// Runs for every row, including unknown positions, so the popup always
						// closes and the grid redraws with the new selection state.
						editPopupWindow.dismiss();
						if ( ((ProjectManager)getContext()).projectGridView != null ) {
							((ProjectManager)getContext()).projectGridView.invalidate();
						}
					}

				});
			}
		};
	}

	public OpenCloudCallback openCloudCallback;


	/**
	 * Its default openCloud does nothing, so callers pass a subclass that overrides it.
	 */
	public static class OpenCloudCallback {
		public void openCloud() {};
	}

	public OpenCloudCallback getOpenCloudCallback() {
		return openCloudCallback;
	}

	public void setOpenCloudCallback(OpenCloudCallback openCloudCallback) {
		this.openCloudCallback = openCloudCallback;
	}


	/**
	 * Acts only while the gallery is showing; if the grid is already up, nothing is rebuilt.
	 */
	private void setToGridView() {
		if ( !Model.getInstance().isGridViewOrGallery ) {
			((ProjectManager)context).initGridView();
			((ProjectManager)context).projectGallery.setVisibility(View.GONE);
			Model.getInstance().isModeNormal = true;
			Model.getInstance().isGridViewOrGallery = true;
		}
	}

	private void initImageView(ProjectFileDeleteAsyncTask.ProjectFileDeleteHandler handler){
		contestImageView = (ImageView)projectFileActionBarLayout.findViewById(R.id.generateContestProject);
		LayoutParams contestImageViewParams = (LayoutParams) contestImageView.getLayoutParams();
		// Each icon gets the same 94 by 78 size through ScreenSize, so the icons line up in one
		// row.
		ScreenSize.shareScreenSize().matchSize(contestImageViewParams, 94, 78);
		// The contest icon is shown and loaded only while a contest is running. Its click listener
		// is attached further down either way.
		if(RemoteDataManager.isDuringContest){
			contestImageView.setVisibility(VISIBLE);
			String iconUrl = RemoteDataManager.getInstance().getContestIconUrl();
			// A load error is caught and printed, so the bar still builds without the remote icon.
			try {
				Picasso.with(context).load(iconUrl).into(contestImageView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			contestImageView.setColorFilter(Color.parseColor("#E8D9BC"));
		}
		
		anizoneImageView = (ImageView)projectFileActionBarLayout.findViewById(R.id.anizoneId);
		LayoutParams anizoneImageViewParams = (LayoutParams) anizoneImageView.getLayoutParams();
		ScreenSize.shareScreenSize().matchSize(anizoneImageViewParams, 94, 78);
		
		cloudImageView = (ImageView)projectFileActionBarLayout.findViewById(R.id.cloudId);
		LayoutParams cloudImageViewParams = (LayoutParams) cloudImageView.getLayoutParams();
		ScreenSize.shareScreenSize().matchSize(cloudImageViewParams, 94, 78);
		
		//project button,image,change level image.
		projectDesktop = (Button)projectFileActionBarLayout.findViewById(R.id.project_desktop);
		projectDesktop.setText("Project");
		// The size is scaled by the ScreenSize factor and divided by density; with scale 1.5 and
		// density 3, 38 becomes 19.
		projectDesktop.setTextSize(38 * ScreenSize.shareScreenSize().scale/ScreenSize.shareScreenSize().density);
		projectDesktop.setTextColor(Color.argb(255, 235, 219, 190));
		RelativeLayout.LayoutParams paramsDesktop = (RelativeLayout.LayoutParams) projectDesktop.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(paramsDesktop, 134, 78,30,0,0,0);
		
		editImageView = (ImageView)projectFileActionBarLayout.findViewById(R.id.edit_image);
		RelativeLayout.LayoutParams paramsEdit = (RelativeLayout.LayoutParams) editImageView.getLayoutParams();
		ScreenSize.shareScreenSize().matchSize(paramsEdit,94, 78);
		changeLevelImageView = (ImageView)projectFileActionBarLayout.findViewById(R.id.change_level_image);
		RelativeLayout.LayoutParams paramsLevel = (RelativeLayout.LayoutParams) changeLevelImageView.getLayoutParams();
		ScreenSize.shareScreenSize().matchSize(paramsLevel,94, 78);
		projectDoneButton = (Button)projectFileActionBarLayout.findViewById(R.id.project_done_image);
		RelativeLayout.LayoutParams paramsButton = (RelativeLayout.LayoutParams) projectDoneButton.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(paramsButton, 144, 78,0,0,30,10);
		projectDoneButton.setTextSize(32 * ScreenSize.shareScreenSize().scale/ScreenSize.shareScreenSize().density);
		projectDoneButton.setTextColor(Color.argb(255, 235, 219, 190));
		projectDoneButton.setGravity(Gravity.CENTER);

		projectCancelButton = (Button)projectFileActionBarLayout.findViewById(R.id.project_cancel_image);
		RelativeLayout.LayoutParams cancelButton = (RelativeLayout.LayoutParams) projectCancelButton.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(cancelButton, 144, 78,0,0,30,10);
		projectCancelButton.setTextSize(32 * ScreenSize.shareScreenSize().scale/ScreenSize.shareScreenSize().density );
		projectCancelButton.setText(R.string.project_cancel);
		projectCancelButton.setTextColor(Color.argb(255, 235, 219, 190));
		projectCancelButton.setGravity(Gravity.CENTER);
		
		//set listener
		projectDoneButton.setOnClickListener(new ProjectActionBaronClickListener(handler));
		// Each view gets its own listener instance, but all of them share one handler, which is
		// passed on to the edit dialogs.
		projectCancelButton.setOnClickListener(new ProjectActionBaronClickListener(handler));
		projectDesktop.setOnClickListener(new ProjectActionBaronClickListener(handler));
		editImageView.setOnClickListener(new ProjectActionBaronClickListener(handler));
		changeLevelImageView.setOnClickListener(new ProjectActionBaronClickListener(handler));
		cloudImageView.setOnClickListener(new ProjectActionBaronClickListener(handler));
		anizoneImageView.setOnClickListener(new ProjectActionBaronClickListener(handler));
		contestImageView.setOnClickListener(new ProjectActionBaronClickListener(handler));
	}

	class ProjectActionBaronClickListener implements View.OnClickListener{
		ProjectFileDeleteAsyncTask.ProjectFileDeleteHandler handler;
		public ProjectActionBaronClickListener(ProjectFileDeleteAsyncTask.ProjectFileDeleteHandler handler) {
			this.handler = handler;
		}
		@Override
		public void onClick(View v) {
			// The hosting activity is needed to store the dialog it opens in currentAlert and to
			// show the progress dialog.
			final ProjectManager parentActivity = (ProjectManager)context;
			switch (v.getId()) {
			case R.id.project_desktop:
				Intent intent = new Intent(getContext(),DeskTop.class);
				getContext().startActivity(intent);
				break;
			case R.id.project_done_image:
				// The confirmation dialog text depends on which action the popup stored; an
				// unknown state opens no dialog.
				switch (DrawBrush.getInstance().multiSelectorState) {
				case DrawBrush.STATE_DELETE:
					parentActivity.currentAlert = new ProjectDialog(getContext()).showEditDialog(context.getString(R.string.project_delete_done), context.getString(R.string.project_file_delete),handler);
					break;
				case DrawBrush.STATE_COPY:
					parentActivity.currentAlert = new ProjectDialog(getContext()).showEditDialog(context.getString(R.string.project_copy_done), context.getString(R.string.project_file_copy),handler);
					break;
				case DrawBrush.STATE_EXPORT:
					parentActivity.currentAlert = new ProjectDialog(getContext()).showEditDialog(context.getString(R.string.project_export_done), context.getString(R.string.project_file_export),handler);
					break;
					default:
					break;
				}
				// The bar returns to normal right after the dialog opens, whatever the state.
				// Done's enabled flag is left as it was.
				actionVisible();
				break;
			case R.id.project_cancel_image:
				((ProjectManager)context).cancelEditProject();
				actionVisible();
				break;
			case R.id.edit_image:
				ProjectFilePopupWindowShow projectFilePopupWindowShow = new ProjectFilePopupWindowShow(getContext());
				projectFilePopupWindowShow.setPopupWindowCallBack(popupWindowCallBack);
				projectFilePopupWindowShow.getProjectEditPopupWindow();
				// Anchored to the top right corner, 20 pixels in and 82 times the screen scale
				// down; with scale 1.5 that is 123 pixels.
				projectFilePopupWindowShow.editPopupWindow.showAtLocation(v, Gravity.RIGHT|Gravity.TOP, 20, (int)(82 * ScreenSize.shareScreenSize().scale));
				break;
			case R.id.change_level_image:
				try {
				// The icon cycles through imageId: the first tap shows index 0, the second index
				// 1, then index 0 again. It is decoded at the view's current width and height.
				changeLevelImageView.setImageBitmap(FileUtils.getBitmapFromResource(imageId[(index++)%2],changeLevelImageView.getWidth(),changeLevelImageView.getHeight()));
				} catch (FileUtils.BitmapTooBigForMemoryException e) {
					e.logException();
				}
				// Switches between the two views. Gallery mode opens at the index of the current
				// AD in KMADStore and hides the grid, while grid mode hides the gallery.
				if ( Model.getInstance().isModeNormal ) {
					((ProjectManager)context).initGallery(KMADStore.getKMADStore().getIndexOfAD(KMADStore.getKMADStore().getCurrentAD()));
					if ( ((ProjectManager)context).projectGridView != null ) {
						((ProjectManager)context).projectGridView.setVisibility(View.GONE);
					}
					Model.getInstance().isModeNormal = false;
					Model.getInstance().isGridViewOrGallery = false;
				} else {
					((ProjectManager)context).initGridView();
					((ProjectManager)context).projectGallery.setVisibility(View.GONE);
					Model.getInstance().isModeNormal = true;
					Model.getInstance().isGridViewOrGallery = true;
				}
				break;
			case R.id.anizoneId:
				openAnizone();
				break;
			case R.id.cloudId:
				// setOpenCloudCallback must be called before the cloud icon is tapped, because the
				// field is used here without a null check.
				openCloudCallback.openCloud();
				break;
			case R.id.generateContestProject:
				// With no contest topic, the button falls back to the same dialog as the add
				// project row.
				if(RemoteDataManager.getInstance().hasContestTopic()){
					// The progress dialog opened here is closed in the download callback, whatever
					// the download status.
					parentActivity.showDialog(-1, R.string.downloading, true);
					// The contest project file is fetched into cachedContestFile, and the contest
					// dialog opens only after the task reports back.
					HttpFileDownloadAsyncTask httpFileDownloadAsyncTask = new HttpFileDownloadAsyncTask(new SimpleFuncInterface() {
						
						@Override
						public void doAfterTaskFinish(Object result) {
								// The task reports an Integer status, and the progress dialog is
								// closed for every status. Status 2 and 3 go on to the contest
								// dialog.
								int downloadStatus = (Integer)result;
							parentActivity.dismissDialog();
							if(downloadStatus == HttpFileDownloadAsyncTask.DOWNLOAD_SUCCESSFUL || downloadStatus == HttpFileDownloadAsyncTask.USE_LOCAL_CACHE){
								parentActivity.currentAlert = new ProjectDialog(getContext()).showContestDialog();
							}
						}
					}, RemoteDataManager.getInstance().getContestTopic().getProjectFileUrl(), cachedContestFile);
					httpFileDownloadAsyncTask.execute();
				}else{
					parentActivity.currentAlert = new ProjectDialog(getContext()).setKMADDialog();
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Puts the bar into selection mode: the normal icons are hidden, and Done and Cancel are
	 * shown. Done starts disabled here.
	 */
	private void actionGone(){
		editImageView.setVisibility(View.GONE);
		changeLevelImageView.setVisibility(View.GONE);
		projectDoneButton.setVisibility(View.VISIBLE);
		projectCancelButton.setVisibility(View.VISIBLE);
		cloudImageView.setVisibility(View.GONE);
		anizoneImageView.setVisibility(View.GONE);
		projectDoneButton.setEnabled(false);
		// Shared flag marking selection mode; actionVisible clears it again.
		Model.getInstance().isEditOrClick = true;
	}
	
	/**
	 * Reverses actionGone for all the icons and the mode flag, but leaves the contest icon and the
	 * Done button's enabled state as they were.
	 */
	private void actionVisible(){
		editImageView.setVisibility(View.VISIBLE);
		changeLevelImageView.setVisibility(View.VISIBLE);
		projectDoneButton.setVisibility(View.GONE);
		projectCancelButton.setVisibility(View.GONE);
		cloudImageView.setVisibility(View.VISIBLE);
		anizoneImageView.setVisibility(View.VISIBLE);
		Model.getInstance().isEditOrClick = false;
	}
	
	
	/**
	 * Opens a fixed web address in SimpleWebViewActivity, passing it through the EXTRA_URL extra.
	 */
	private void openAnizone() {
		Intent intent = new Intent(context, SimpleWebViewActivity.class);
		intent.putExtra(SimpleWebViewActivity.EXTRA_URL, "https://animation-portal.example/videos");
		context.startActivity(intent);
	}
}

/*
 * Backs a list of cloud project records, each a map of string fields such as project_id,
 * project_name, version, project_created_at and project_size, and turns each record into a row
 * showing its name, date, size, a selection mark and a cloud-status icon. For each row, getView
 * looks for a local project folder whose animationdesk.xml holds the same project id. It then
 * compares that folder's modify.xml with the record's version to pick one of three statuses, and
 * statusClick binds the icon's tap action for that status. Taps open dialogs whose choices post
 * upload or download messages to the application's S3 service handler; rows with a running
 * DataSyncService task show a syncing icon instead. Row selection lives in the public tag array
 * and seleteList.
 */
package com.briribex.android.animationdesk.cloud;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.desktop.MyApplication;
import com.briribex.android.animationdesk.model.Cofig;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.KMAD;
import com.briribex.android.animationdesk.model.KMADStore;
import com.briribex.android.animationdesk.model.ScreenSize;
import com.briribex.android.animationdesk.network.NetworkUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProjectInfoAdapter extends BaseAdapter{

	private static final String TAG = ProjectInfoAdapter.class.getSimpleName();
	/**
	 * Holds the row most recently bound by getView; it is reassigned on every call, so it refers
	 * to the current row only during that call.
	 */
	public ViewHolder viewHolder = null; 
	/**
	 * One map per row; its size at construction fixes the length of tag.
	 */
	public List<Map<String, String>> versionList = null;
	/**
	 * project_id values of rows ticked with the row button, in the order they were ticked; an id
	 * is removed when its row is unticked.
	 */
	public List<String> seleteList = new ArrayList<String>();
	private Context context;
	/**
	 * Per-position selection flag, 1 for selected and 0 otherwise, indexed like versionList; it
	 * keeps the mark across view recycling, since row views are reused for other positions.
	 */
	public int[] tag = null;
	/**
	 * Entries read from the current row's modify.xml: index 0 is compared with "false" and index 1
	 * with the record's version. It is shared across getView calls and set to null when the file
	 * can't be read.
	 */
	private List<String> readModifylist = null;

	// Project Status
	final private static int PROJECT_STATUS_NOT_IN_CLOUD = 0;
	/**
	 * Status codes chosen in getView and passed to statusClick. UNSYNC marks a local copy whose
	 * modify.xml is unreadable, has another version or has a first entry other than "false";
	 * SYNCED marks a match on both checks.
	 */
	final private static int PROJECT_STATUS_UNSYNC = 1;
	final private static int PROJECT_STATUS_SYNCED = 2;

    // Load Icon Size
    final private static int ICON_SIZE = 88;
    
	/**
	 * Keeps the given list itself rather than a copy; tag is sized once here, so every flag starts
	 * at 0, meaning nothing is selected.
	 */
	public ProjectInfoAdapter(Context context, List<Map<String, String>> versionList){
		this.context = context;
		this.versionList = versionList;
		
		tag = new int[versionList.size()];
		Log.v(TAG, "versionList: "+versionList);
	}
	
	/**
	 * The row count comes straight from versionList, which must not grow past the tag length set
	 * in the constructor.
	 */
	public int getCount() {
		Log.v(TAG, "versionList22.....versionList.size()=="+versionList.size());
		return versionList.size();
	}
	
	public Object getItem(int position) {
		return versionList.get(position);
	}
	
	/**
	 * Uses the position itself as the row id.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	
	
	/**
	 * Binds one row: it reuses or inflates the view, restores the selection mark, fills the text
	 * fields, then picks the cloud icon and its tap action from local files and the sync service.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// Get UI
		if(convertView==null){
			// First use of this view: each child is looked up and sized once and stored in the
			// holder, so recycled views skip this work.
			viewHolder = new ViewHolder();
			convertView = View.inflate(context, R.layout.cloud_project_message_relativelayout, null);
			
			//create projectName 
			viewHolder.projectName = (TextView)convertView.findViewById(R.id.projectNameId);
			//set textSize
			viewHolder.projectName.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenSize.shareScreenSize().scale * 35);
			//get it's params
			RelativeLayout.LayoutParams projectNameParams = (RelativeLayout.LayoutParams)viewHolder.projectName.getLayoutParams();
			// The text size set above is the base 35 times the shared screen scale, in raw pixels,
			// so each label scales with the screen.
			ScreenSize.shareScreenSize().matchSizeWithMargin(projectNameParams, 600, 85, 80, 5, 0, 0);
			
			//create time
			viewHolder.date = (TextView)convertView.findViewById(R.id.dateId);
			//set textSize
			viewHolder.date.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenSize.shareScreenSize().scale * 35);
			//get it's params
			RelativeLayout.LayoutParams dateParams = (RelativeLayout.LayoutParams)viewHolder.date.getLayoutParams();
			ScreenSize.shareScreenSize().matchSizeWithMargin(dateParams, 340, 50, 1200, 20, 0, 0);
			
			//create framesLenth
			viewHolder.framslength = (TextView)convertView.findViewById(R.id.framslenId);
			//set textSize
			viewHolder.framslength.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenSize.shareScreenSize().scale * 35);
			//get it's params
			RelativeLayout.LayoutParams framslengthParams = (RelativeLayout.LayoutParams)viewHolder.framslength.getLayoutParams();
			ScreenSize.shareScreenSize().matchSizeWithMargin(framslengthParams, 150, 50, 1600, 20, 0, 0);
			
			//create cloudStatus
			viewHolder.cloudStatus = (ImageView)convertView.findViewById(R.id.cloudStatusId);
			//get it's params
			RelativeLayout.LayoutParams cloudStatusParams= (RelativeLayout.LayoutParams)viewHolder.cloudStatus.getLayoutParams();
			ScreenSize.shareScreenSize().matchSizeWithMargin(cloudStatusParams, ICON_SIZE, ICON_SIZE, 1800, 0, 0, 0);
			
			//create button
			viewHolder.button = (Button)convertView.findViewById(R.id.buttonId);
			//get it's	params
			RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams)viewHolder.button.getLayoutParams();
			ScreenSize.shareScreenSize().matchSizeWithMargin(buttonParams, 80, 80, 15, 0, 0, 0);
			
			//create checked
			ImageView checked = (ImageView)convertView.findViewById(R.id.checked);
			// The checked image is sized here but not kept in the holder.
			RelativeLayout.LayoutParams checkedParams = (RelativeLayout.LayoutParams)checked.getLayoutParams();
			ScreenSize.shareScreenSize().matchSizeWithMargin(checkedParams, 1808, 57, 0, 15, 0, 0);
			
			//save viewHolder
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
	    }
		// The selection mark is looked up again on every bind instead of being held in the holder,
		// and its visibility depends only on tag[position], so a recycled view never keeps another
		// row's mark.
		final ImageView select = (ImageView)convertView.findViewById(R.id.selectId);
		if(tag[position]==1){
			Log.v(TAG, "tag2: "+tag[position]);
			select.setVisibility(View.VISIBLE);
		}else{
			Log.v(TAG, "tag3: "+tag[position]);
			select.setVisibility(View.INVISIBLE);
		}
		RelativeLayout.LayoutParams selectParams = (RelativeLayout.LayoutParams)select.getLayoutParams();
		// Sized on every bind, unlike the holder's children, which are sized once on inflate.
		ScreenSize.shareScreenSize().matchSizeWithMargin(selectParams, 37, 35, 15, 20, 0, 0);
		if(versionList!=null){
			viewHolder.projectName.setText(versionList.get(position).get("project_name"));
			Log.v(TAG, "versionList.get(position).get('project_name'): "+versionList.get(position).get("project_name"));
			// The date is shown by replacing T with a space and dropping the last character, e.g.
			// "aTbZ" becomes "a b"; the value must be present and at least one character long, or
			// substring throws.
			String createdate = versionList.get(position).get("project_created_at").replace("T", " ");

			viewHolder.date.setText(createdate.substring(0,createdate.length()-1));
			// project_size must parse as a long; Cofig.noteSizeString turns that number into the
			// display text.
			String size = Cofig.noteSizeString(Long.parseLong(versionList.get(position).get("project_size")));
			viewHolder.framslength.setText(size);
		}
		
		// A new listener is set on each bind, so the captured position and select view belong to
		// this row.
		viewHolder.button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
					// Toggles on the mark's current visibility: hiding clears tag and removes the
					// id from seleteList, while showing sets tag to 1 and appends the id, which
					// keeps the two in step.
					if(select.isShown()){
						select.setVisibility(View.INVISIBLE);
						tag[position] = 0;
						seleteList.remove(versionList.get(position).get("project_id"));
					}else{
						select.setVisibility(View.VISIBLE);
						tag[position] = 1;
						seleteList.add(versionList.get(position).get("project_id"));
					}
					
				
			}
			
		});
		
		// read localAd projectId
		boolean isLocal =false;
		InputStream inputStream = null;
		// Scans every local project folder for an animationdesk.xml whose stored project id equals
		// this record's; the first match sets isLocal and ends the scan. This file reading repeats
		// for every row on each bind.
		String []projectNames = FileUtils.getAllProjectName();
		for(int i = 0; i<projectNames.length; i++){
			// each project's file is read and closed on its own, so one that cannot be read is skipped
			try{
				String filePath = projectNames[i];
				inputStream = new FileInputStream(FileUtils.getADResourcePath()+filePath+"/animationdesk.xml");
				
				String localProjectId = new ReadOrWriteXML().readProjectIdXML(inputStream);
				if(localProjectId!=null){
					if(localProjectId.equals(versionList.get(position).get("project_id"))){
						Log.v(TAG, "local projectId:" +localProjectId);
						isLocal =true;
						break;
					}
				}
				
				
			}catch (Exception e) {
				Log.e(TAG,"read project id fail",e);
			}finally{
				if(inputStream!=null){
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
			}
		}
		
		// No local copy: the first cloud icon is shown and a download is offered. If the bitmap
		// can't be decoded for lack of memory, the message is logged and neither icon nor tap
		// action is set, so a recycled view keeps its previous ones.
		if(!isLocal){
            try {
                Bitmap cloudStatusBmp = FileUtils.getBitmapFromResource(R.drawable.cloud_state01, ICON_SIZE, ICON_SIZE);
                viewHolder.cloudStatus.setImageBitmap(cloudStatusBmp);
                statusClick(viewHolder, position, PROJECT_STATUS_NOT_IN_CLOUD);

            } catch (FileUtils.BitmapTooBigForMemoryException e) {
                e.setMessage(context.getString(R.string.low_memory_cloud_download_icon));
                e.logException();
            }
		}else{	
			// read modify.xml
			try{
				// modify.xml is read from the folder named by getLocalTitle, which prefers the
				// local project's own name over the cloud record's.
				inputStream = new FileInputStream(FileUtils.getADResourcePath()+getLocalTitle(position)+"/modify.xml");
				ReadOrWriteXML readOrWriteXML = new ReadOrWriteXML();
				readModifylist  = readOrWriteXML.readModifyXML(inputStream);
			}catch (Exception e) {
				// Any read or parse failure leaves readModifylist null, which sends the row to the
				// unsynced branch.
				readModifylist = null;
			}finally{
				if(inputStream!=null){
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
			}
			
			// Synced only when the second entry equals the record's version and the first is
			// "false": entries ["false", "3"] against version "3" give SYNCED, while ["true", "3"]
			// or ["false", "2"] give UNSYNC. A non-null list must hold at least two entries.
			if(readModifylist!=null&&readModifylist.get(1).equals(versionList.get(position).get("version"))&&readModifylist.get(0).equals("false")){
                try {
                    Bitmap cloudStatusBmp = FileUtils.getBitmapFromResource(R.drawable.cloud_state02, ICON_SIZE, ICON_SIZE);
                    viewHolder.cloudStatus.setImageBitmap(cloudStatusBmp);
                    statusClick(viewHolder, position, PROJECT_STATUS_SYNCED);

                } catch (FileUtils.BitmapTooBigForMemoryException e) {
                    e.setMessage(context.getString(R.string.low_memory_cloud_neutral_icon));
                    e.logException();
                }
			}else{
                try {
                    Bitmap cloudStatusBmp = FileUtils.getBitmapFromResource(R.drawable.cloud_state03, ICON_SIZE, ICON_SIZE);
                    viewHolder.cloudStatus.setImageBitmap(cloudStatusBmp);
                    statusClick(viewHolder, position, PROJECT_STATUS_UNSYNC);

                } catch (FileUtils.BitmapTooBigForMemoryException e) {
                    e.setMessage(context.getString(R.string.low_memory_cloud_out_of_sync_icon));
                    e.logException();
                }

			}
		}
		
		//Task in Background, show syncing icon
        if (DataSyncService.isRunningTask(getProjectIdByIndex(position))) {
            // A running DataSyncService task for this project id overrides the status chosen
            // above: the syncing icon replaces it and the tap action is removed. The id comes from
            // Constants.list at the same position, so that list must line up with versionList.
            try {
                Bitmap cloudStatusBmp = FileUtils.getBitmapFromResource(R.drawable.ic_action_syncing, ICON_SIZE, ICON_SIZE);
                viewHolder.cloudStatus.setImageBitmap(cloudStatusBmp);

                // Set status not clickable
                viewHolder.cloudStatus.setOnClickListener(null);

            } catch (FileUtils.BitmapTooBigForMemoryException e) {
                e.setMessage(context.getString(R.string.low_memory_cloud_syncing_icon));
                e.logException();

            }
        }
		
		return convertView;
		
		}
	
	/**
	 * Child views of one row, found once on inflate and stored as the view's tag.
	 */
	static class ViewHolder{
		TextView projectName;
		TextView date;
		TextView framslength;
		Button button;
		ImageView cloudStatus;
		
		}


    /**
     * Starts from the record's project_name and switches to the name of the KMADStore entry with
     * the same project id when one exists; the result serves as the local folder name and as the
     * project name in sync messages.
     */
    private String getLocalTitle(final int position) {
        String projectName = "";
        String projectId = versionList.get(position).get("project_id");
        projectName = versionList.get(position).get("project_name");
        KMAD localAD = KMADStore.getKMADStore().findAdByProjectId(projectId);
        if (localAD != null) {
            projectName = localAD.getProjectName();
        }

        return projectName;
    }

    /**
     * Replaces the status icon's click listener according to status; any other value sets nothing
     * and leaves the previous listener in place.
     */
    private void statusClick(ViewHolder viewHolder, final int position, final int status) {

        switch (status) {
            case PROJECT_STATUS_NOT_IN_CLOUD:

                viewHolder.cloudStatus.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Network is checked when the icon is tapped, not at bind; with no
                        // connection, only the no-network alert appears.
                        if (NetworkUtil.isNetworkConnect()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(context.getString(R.string.notice))
                                    .setMessage(context.getString(R.string.isdownload))
                                    .setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Name, id and version are resolved when Yes is
                                            // tapped, from the position captured at bind.
                                            downloadProjectFromCloud(getLocalTitle(position),
                                                    getProjectIdByIndex(position),
                                                    getProjectVersionByIndex(position));
                                        }
                                    }).show();
                        } else{
                            NetworkUtil.createNoNetworkAlert(context);
                        }
                    }

                });
                break;

            case PROJECT_STATUS_UNSYNC:
                viewHolder.cloudStatus.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (NetworkUtil.isNetworkConnect()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            // Three choices: cancel only dismisses, upload sends the local copy,
                            // and download fetches the version listed in Constants.list at this
                            // position.
                            builder.setTitle(context.getString(R.string.notice))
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
                                            uploadProjectToCloud(getLocalTitle(position), getProjectIdByIndex(position));
                                        }
                                    })
                                    .setPositiveButton(context.getString(R.string.download), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String projectName = getLocalTitle(position);
                                            String projectId = getProjectIdByIndex(position);
                                            String projectVersion = getProjectVersionByIndex(position);
                                            downloadProjectFromCloud(projectName, projectId, projectVersion);
                                        }
                                    })
                                    .show();



                        } else{
                            NetworkUtil.createNoNetworkAlert(context);
                        }
                    }

                });
                break;

            case PROJECT_STATUS_SYNCED:
                // Already synced: a tap only shows a short toast, with no network check.
                viewHolder.cloudStatus.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Toast.makeText(context, context.getString(R.string.syn), Toast.LENGTH_SHORT).show();
                    }
                });
                break;

            default :
                break;
        }
    }

    /**
     * Read from Constants.list rather than versionList, so both lists must hold the same record at
     * each position.
     */
    private String getProjectIdByIndex(final int position) {
        return Constants.list.get(position).get("project_id");
    }

    private String getProjectVersionByIndex(final int position) {
        return Constants.list.get(position).get("version");
    }

    /**
     * The message is obtained from the service handler, so it is already targeted at it; it
     * carries name and id in its data bundle and is queued, and the transfer runs wherever that
     * handler processes messages.
     */
    private void uploadProjectToCloud(String projectName, String projectId) {

        // Post upload message to s3service.
        Message msg = MyApplication.getS3ServiceHandler().obtainMessage(DataSyncService.MSG_UPLOAD_PROJECT_START);
        Bundle mBundle = new Bundle();
        mBundle.putString(DataSyncService.DATA_PROJECT_NAME, projectName);
        mBundle.putString(DataSyncService.DATA_PROJECT_ID, projectId);
        msg.setData(mBundle);
        MyApplication.getS3ServiceHandler().sendMessage(msg);
    }

    /**
     * Same path as the upload, but with MSG_DOWNLOAD_PROJECT_START and the project version added
     * to the bundle.
     */
    private void downloadProjectFromCloud(String projectName, String projectId, String projectVersion) {

        // Post download message to s3service.
        Message msg = MyApplication.getS3ServiceHandler().obtainMessage(DataSyncService.MSG_DOWNLOAD_PROJECT_START);
        Bundle mBundle = new Bundle();
        mBundle.putString(DataSyncService.DATA_PROJECT_NAME, projectName);
        mBundle.putString(DataSyncService.DATA_PROJECT_ID, projectId);
        mBundle.putString(DataSyncService.DATA_PROJECT_VERSION, projectVersion);
        msg.setData(mBundle);
        MyApplication.getS3ServiceHandler().sendMessage(msg);
    }
}

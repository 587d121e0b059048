/*
 * Uploads the open project to the video portal as a chain of asynchronous steps. start sends a
 * user with no access token to LoginActivity; otherwise it renews the token if needed, reads the
 * member info and shows the AnizoneLoginAgain panel with the user's name. Confirming the panel
 * exports the video through SaveToAlbum, which ends by calling this object's dismissDialog; if
 * Model's videoPath was set, uploadVideo posts the video, packs the project into an .ad file, puts
 * that file against the returned video id and, for a contest, updates the video's tag. Every
 * outcome ends in finish, which toasts the result and, on success, opens the video's page.
 */
package com.briribex.android.animationdesk.anizone;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.cloud.CloudProjectActivity;
import com.briribex.android.animationdesk.cloud.Constants;
import com.briribex.android.animationdesk.cloud.GainMemberInfo;
import com.briribex.android.animationdesk.cloud.LoginActivity;
import com.briribex.android.animationdesk.cloud.apis.AnizoneUpdateTask;
import com.briribex.android.animationdesk.cloud.apis.KdanReplyData;
import com.briribex.android.animationdesk.cloud.apis.PackProjectTask;
import com.briribex.android.animationdesk.cloud.apis.PostVideoToAnizoneAsyncTask;
import com.briribex.android.animationdesk.cloud.apis.PutAdFileToAnizoneAsyncTask;
import com.briribex.android.animationdesk.cloud.apis.SimpleFuncInterface;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.IProgressDialogHandler;
import com.briribex.android.animationdesk.model.KdanAdBaseActivity;
import com.briribex.android.animationdesk.model.Model;
import com.briribex.android.animationdesk.network.SimpleWebViewActivity;
import com.briribex.android.animationdesk.share.SaveToAlbum;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.HttpURLConnection;

/**
 * The desk's upload to the video portal: the signed-in user is confirmed on AnizoneLoginAgain,
 * then the project's video and its .ad source are uploaded; a contest upload is tagged with the
 * contest's keyword. The video's page opens when all is done.
 */
public class AnizoneUpload implements IProgressDialogHandler {
	private final KdanAdBaseActivity activity;
	private final String projectName;
	/** null when the upload is not for a contest */
	private final String contestTag;
	/**
	 * Set by showPanel and used by the panel's buttons through removePanel, so removePanel only
	 * works after showPanel has added the panel to a parent.
	 */
	private AnizoneLoginAgain panel;

	public AnizoneUpload(KdanAdBaseActivity activity, String projectName, String contestTag) {
		this.activity = activity;
		this.projectName = projectName;
		this.contestTag = contestTag;
	}

	public void start() {
		// An empty token means nobody is signed in, so only the login screen is opened and the
		// upload does not go on; the user has to start it again after signing in.
		if (Constants.getAccessToken().length() == 0) {
			activity.startActivity(new Intent(activity, LoginActivity.class));
			return;
		}
		CloudProjectActivity.withFreshToken(new Runnable() {
			@Override
			public void run() {
				// The token is read inside run, after withFreshToken may have replaced it, so the
				// member request carries the renewed token.
				new GainMemberInfo(Constants.getAccessToken(), new GainMemberInfo.AsyncCallBack() {
					@Override
					public void mailCheckPreExec() {
						activity.showDialog(-1, R.string.project_please_waiting, false);
					}

					@Override
					public void mailCheckPostExec() {
						activity.dismissDialog();
					}

					@Override
					public void onMemberInfoGetComplete(JSONObject member) {
						// The name in the member reply wins; without a "name" key the name stored
						// in tokenInfo is shown, and "" when none is stored.
						showPanel(member.optString("name", activity.getSharedPreferences("tokenInfo",
								Context.MODE_PRIVATE).getString("userName", "")));
					}
				}).execute();
			}
		});
	}

	private void showPanel(String userName) {
		panel = new AnizoneLoginAgain(activity);
		panel.setUsername(userName);
		panel.getCancel().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removePanel();
			}
		});
		panel.getSignout().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removePanel();
				// Clearing startTime to 0 means withFreshToken will treat any later token as
				// expired and refresh it.
				activity.getSharedPreferences("tokenInfo", Context.MODE_PRIVATE).edit().putString("userName", "")
						.putString("access_token", "").putString("refresh_token", "").putLong("startTime", 0).commit();
				activity.startActivity(new Intent(activity, LoginActivity.class));
			}
		});
		panel.getConfirm().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removePanel();
				// set again only when the video reaches the album
				Model.getInstance().videoPath = null;
				try {
					// This object is passed as the export's dialog handler, so the export's
					// closing dismissDialog lands in dismissDialog below and starts the upload.
					new SaveToAlbum(activity, AnizoneUpload.this).exportVideo(true);
				} catch (FileUtils.BitmapTooBigForMemoryException e) {
					// The dialog is closed on the activity directly, not through this class's
					// dismissDialog, so no upload is started after the failure.
					activity.dismissDialog();
					e.logException();
				}
			}
		});
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(panel, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	private void removePanel() {
		((ViewGroup) panel.getParent()).removeView(panel);
	}

	/**
	 * Passes straight through, so the export's progress dialog shows on the desk.
	 */
	@Override
	public void showDialog(int titleID, int stringID, boolean cancelable) {
		activity.showDialog(titleID, stringID, cancelable);
	}

	/** The end of the video export. */
	@Override
	public void dismissDialog() {
		activity.dismissDialog();
		// videoPath was nulled when the panel was confirmed, so it is null here unless this export
		// set it; then the dialog just closes and nothing is uploaded.
		if (Model.getInstance().videoPath != null) {
			uploadVideo(new File(Model.getInstance().videoPath));
		}
	}

	private void uploadVideo(File video) {
		// This one dialog covers every step of the chain; only finish dismisses it.
		activity.showDialog(-1, R.string.anizone_uploading, false);
		// Read once, so the video, the .ad file and the tag update all use the same token.
		final String token = Constants.getAccessToken();
		new PostVideoToAnizoneAsyncTask(video, token, new SimpleFuncInterface() {
			@Override
			public void doAfterTaskFinish(Object reply) {
				final KdanReplyData.AnizoneUploadResponse uploaded = (KdanReplyData.AnizoneUploadResponse) reply;
				// A null reply or a video id of 0 counts as a failed video upload and ends the
				// chain.
				if (uploaded == null || uploaded.getVideoId() == 0) {
					finish(null);
					return;
				}
				new PackProjectTask(projectName, new SimpleFuncInterface() {
					@Override
					public void doAfterTaskFinish(Object adPath) {
						// PackProjectTask reports failure with ""; any other value is taken as the
						// path of the packed .ad file.
						if ("".equals(adPath)) {
							finish(null);
							return;
						}
						new PutAdFileToAnizoneAsyncTask(uploaded.getVideoId(), new File((String) adPath), token,
								new SimpleFuncInterface() {
									@Override
									public void doAfterTaskFinish(Object status) {
										// Integer.valueOf(...).equals compares by value, so a null
										// status or any status other than UPLOAD_SUCCESS counts as
										// a failure.
										if (!Integer.valueOf(PutAdFileToAnizoneAsyncTask.UPLOAD_SUCCESS).equals(status)) {
											finish(null);
										} else if (contestTag == null) {
											finish(uploaded);
										} else {
											tagForContest(uploaded, token);
										}
									}
								}).execute();
					}
				}).execute();
			}
		}).execute();
	}

	/**
	 * Sends the video id, token, project name as title and the contest tag to AnizoneUpdateTask;
	 * only an HTTP 200 reply counts as success, and any other reply reports failure even though
	 * the video and .ad file are already uploaded.
	 */
	private void tagForContest(final KdanReplyData.AnizoneUploadResponse uploaded, String token) {
		JSONObject params = new JSONObject();
		try {
			params.put("id", uploaded.getVideoId());
			params.put("access_token", token);
			params.put("title", projectName);
			params.put("tag", contestTag);
		} catch (JSONException e) {
			finish(null);
			return;
		}
		new AnizoneUpdateTask(params, new SimpleFuncInterface() {
			@Override
			public void doAfterTaskFinish(Object updated) {
				finish(Integer.valueOf(HttpURLConnection.HTTP_OK).equals(updated) ? uploaded : null);
			}
		}).execute();
	}

	/**
	 * A null argument shows the failure toast; a response shows the success toast and opens its
	 * page URL in SimpleWebViewActivity.
	 */
	private void finish(KdanReplyData.AnizoneUploadResponse uploaded) {
		activity.dismissDialog();
		Toast.makeText(activity, uploaded == null ? R.string.anizone_upload_failed : R.string.anizone_upload_done,
				Toast.LENGTH_SHORT).show();
		if (uploaded != null) {
			activity.startActivity(new Intent(activity, SimpleWebViewActivity.class)
					.putExtra(SimpleWebViewActivity.EXTRA_URL, uploaded.getPageUrl()));
		}
	}
}

/*
 * Shows the signed-in user's cloud projects and storage use, and offers static helpers that other
 * screens use for token renewal and list loading. onCreate draws the list from Constants.list at
 * once, then loadList fetches a new one through loadCloudList, which runs withFreshToken and then
 * CloudListTask; the callback rebuilds the adapter, or sends the user to sign in on HTTP 401. The
 * storage line is read from the tokenInfo preferences and is redrawn after GetUserInfoTask returns
 * and on each refreshUIFromDataSyncService call. Buying storage goes through Billing, after which
 * queryBoughtServices asks the purchase server which cloud products to mark bought.
 */
package com.briribex.android.animationdesk.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briribex.android.animationdesk.HowTo.HowToConstants;
import com.briribex.android.animationdesk.HowTo.HowToShowcaseView;
import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.cloud.apis.GetUserInfoTask;
import com.briribex.android.animationdesk.cloud.apis.SimpleFuncInterface;
import com.briribex.android.animationdesk.desktop.MyApplication;
import com.briribex.android.animationdesk.iaputil.HttpAsyncTaskCallback;
import com.briribex.android.animationdesk.iaputil.IabUtil;
import com.briribex.android.animationdesk.iaputil.QueryKdanServicesUserBoughtTask;
import com.briribex.android.animationdesk.model.Cofig;
import com.briribex.android.animationdesk.model.KdanAdBaseActivity;
import com.briribex.android.animationdesk.network.NetworkUtil;
import com.briribex.android.animationdesk.projectmanager.ProjectManager;
import com.example.billing.Billing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cloud project list: the cloud action bar (back, sign out, delete, refresh), the projects of
 * Constants.list with their sync state, and the storage block that opens the storage menu.
 */
public class CloudProjectActivity extends KdanAdBaseActivity implements DataSyncService.IServiceUiUpdater,
		CloudPopupIabStorageMenu.CloudStorageIabCallback, CloudPopupIabStorageMenu.CloudStorageIabWindowCallback {

	private static final String TAG = CloudProjectActivity.class.getSimpleName();
	private static final String APP_ID = "YOUR_APP_ID";
	private static final String CLOUD_LIST_URL = "https://data-center.example/app_files";

	private RelativeLayout root;
	private ListView listView;
	private ProjectInfoAdapter adapter;
	private TextView storageText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_project_activity);
		root = (RelativeLayout) findViewById(R.id.cloud_project_root);
		listView = (ListView) findViewById(R.id.cloud_project_list);
		storageText = (TextView) findViewById(R.id.cloud_storage_text);
		CloudProjectActionBarRelaytiveLayout bar = (CloudProjectActionBarRelaytiveLayout) findViewById(R.id.cloud_project_actionbar);
		bar.setCloudProjectCallback(new CloudProjectActionBarRelaytiveLayout.CloudProjectCallback() {
			@Override
			public void backActivity(boolean isSetting) {
				if (isSetting) {
					// signed out: the list and the grid's cloud states belong to the old user
					Constants.list = new ArrayList<>();
					ProjectManager.status = false;
				}
				// Leaving always opens ProjectManager and finishes this screen, so it is not left
				// in the back stack.
				startActivity(new Intent(CloudProjectActivity.this, ProjectManager.class));
				finish();
			}

			@Override
			public void deleteProject() {
				deleteSelectedProjects();
			}

			@Override
			public void refreshList() {
				// The list and the user info are requested side by side; the storage line is
				// redrawn when the user info returns, whatever the list request does.
				loadList();
				// the storage line shows the user info read again
				new GetUserInfoTask(new SimpleFuncInterface() {
					@Override
					public void doAfterTaskFinish(Object userInfo) {
						showStorage();
					}
				}).execute();
			}
		});
		// The storage block opens the purchase menu for more cloud space.
		findViewById(R.id.getMoreSpaceBlock).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showIabMenu();
			}
		});
		// showList first draws whatever Constants.list already holds, possibly empty or from an
		// earlier load, so the screen is not blank while loadList fetches.
		showList();
		loadList();
		queryBoughtServices();
		HowToShowcaseView.startOnFirstRun(this, HowToConstants.CLOUD_FIRST_RUN, R.string.cloud_tour_title, R.string.cloud_tour_text);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The handler is null when the sync service has not set one; registration happens on every
		// resume only when it exists.
		if (MyApplication.getS3ServiceHandler() != null) {
			MyApplication.getS3ServiceHandler().registerActivity(this);
		}
	}

	@Override
	public void refreshUIFromDataSyncService() {
		// The adapter is null only before onCreate's showList has run.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		showStorage();
	}

	/** A new adapter each time: ProjectInfoAdapter sizes its selection marks once. */
	private void showList() {
		// The adapter is built on the list object held at this moment; CloudListTask assigns a new
		// list rather than filling the old one, so showList must run again after each load for the
		// new rows to appear.
		adapter = new ProjectInfoAdapter(this, Constants.list);
		listView.setAdapter(adapter);
		showStorage();
	}

	private void showStorage() {
		SharedPreferences tokenInfo = getSharedPreferences("tokenInfo", Context.MODE_PRIVATE);
		// Shows "used / full" from tokenInfo; both values fall back to 0 when not stored yet.
		storageText.setText(getString(R.string.cloud_storage_used) + ": "
				+ Cofig.noteSizeString(tokenInfo.getLong("used_storage", 0)) + " / "
				+ Cofig.noteSizeString(tokenInfo.getLong("full_storage", 0)));
	}

	private void loadList() {
		showDialog(-1, R.string.project_please_waiting, false);
		loadCloudList(new SimpleFuncInterface() {
			@Override
			public void doAfterTaskFinish(Object status) {
				dismissDialog();
				// The screen may have been closed while the request ran; the dialog is still
				// dismissed, but nothing else is done.
				if (isFinishing()) {
					return;
				}
				// Other statuses, such as -1 for no reply, fall through to showList, which then
				// shows the list as CloudListTask left it.
				if (Integer.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED).equals(status)) {
					// the sign-in is no longer valid: sign in again
					startActivity(new Intent(CloudProjectActivity.this, LoginActivity.class));
					finish();
					return;
				}
				showList();
			}
		});
	}

	private void deleteSelectedProjects() {
		// A copy, so the ids and the count stay fixed even if the adapter's selection changes
		// while the deletes run.
		final List<String> ids = new ArrayList<>(adapter.seleteList);
		// With nothing selected no dialog is shown and no request is made.
		if (ids.isEmpty()) {
			return;
		}
		showDialog(-1, R.string.project_please_waiting, false);
		// A one-element array serves as a counter the anonymous callbacks can decrement; with
		// three ids it goes 3, 2, 1, 0, and only the third report closes the dialog and reloads
		// the list once. This needs each task to call updateStorege once.
		final int[] left = {ids.size()};
		for (int i = 0; i < ids.size(); i++) {
			HashMap<String, String> params = new HashMap<>();
			params.put("access_token", Constants.getAccessToken());
			params.put("app_id", APP_ID);
			params.put("project_id", ids.get(i));
			DeleteProject task = new DeleteProject(i, params);
			task.setCallback(new DeleteProject.DeleteCallback() {
				@Override
				public void updateStorege(int position) {
					if (--left[0] == 0) {
						dismissDialog();
						loadList();
					}
				}
			});
			task.execute();
		}
	}

	private void showIabMenu() {
		// The menu is one shared instance; the parent check below keeps a second tap from adding
		// it twice.
		CloudPopupIabStorageMenu menu = CloudPopupIabStorageMenu.getInstance(this);
		CloudPopupIabStorageMenu.setIabCallback(this);
		CloudPopupIabStorageMenu.setIabWindowCallback(this);
		if (menu.getParent() == null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			root.addView(menu, params);
		}
	}

	@Override
	public void iabMenuClose() {
		// Removes the shared menu from whatever parent it has, if any.
		CloudPopupIabStorageMenu menu = CloudPopupIabStorageMenu.getInstance(this);
		if (menu.getParent() != null) {
			((ViewGroup) menu.getParent()).removeView(menu);
		}
	}

	@Override
	public void buyCloudStorage2gMonthly() {
		buy(IabUtil.IabProduct.CLOUD_STORAGE_2G_MONTHLY);
	}

	@Override
	public void buyCloudStorage2gYearly() {
		buy(IabUtil.IabProduct.CLOUD_STORAGE_2G_YEARLY);
	}

	/** The store sells the subscription; what is bought is then read back from the purchase server. */
	private void buy(IabUtil.IabProduct product) {
		// After a purchase the bought state is not set locally; it is read back from the purchase
		// server.
		if (Billing.purchase(this, product.getSkuName())) {
			queryBoughtServices();
		} else {
			Toast.makeText(this, R.string.iab_not_bought, Toast.LENGTH_SHORT).show();
		}
	}

	/** Marks the cloud subscriptions the purchase server lists for this user as bought. */
	@SuppressWarnings("unchecked")
	private void queryBoughtServices() {
		Map<String, String> params = new HashMap<>();
		params.put(IabUtil.KEY_ACCESS_TOKEN, Constants.getAccessToken());
		params.put(IabUtil.KEY_BOUNDLE_ID, getPackageName());
		new QueryKdanServicesUserBoughtTask(new HttpAsyncTaskCallback() {
			@Override
			public void HttpTaskPreExec() {
			}

			@Override
			public void HttpTaskExecSuccess(JSONObject result) {
				// initIabProductStatus runs before the loop, so it cannot undo the marks set
				// below.
				IabUtil.IabProduct.initIabProductStatus();
				JSONArray services = result.optJSONArray(IabUtil.KEY_VERIFY_RESULT_CLOUDSERVICE);
				// The null check is part of the loop condition, so a reply without the array marks
				// nothing.
				for (int i = 0; services != null && i < services.length(); i++) {
					JSONObject service = services.optJSONObject(i);
					// An entry may be an object with a product id or a plain sku string;
					// optJSONObject gives null for a string, and optString(i) then reads the sku
					// directly.
					IabUtil.IabProduct product = IabUtil.IabProduct.getIabProductBySkuName(service != null
							? service.optString(IabUtil.KEY_PRODUCT_ID) : services.optString(i));
					// Only products the cloud monitors are marked bought.
					if (product.isMonitorByCloud()) {
						product.setIsBought(true);
					}
				}
			}

			@Override
			public void HttpTaskException(int responseCode, JSONObject errorInfo) {
				// A failed query only logs; product statuses are left as they were.
				Log.v(TAG, "bought services not read: " + responseCode);
			}
		}).execute(params);
	}

	/**
	 * Runs next with a valid access token: once the stored one has expired (tokenInfo/startTime
	 * holds its expiry) it is refreshed first.
	 */
	public static void withFreshToken(final Runnable next) {
		SharedPreferences tokenInfo = MyApplication.getContext().getSharedPreferences("tokenInfo", Context.MODE_PRIVATE);
		// When the stored expiry is later than now, next runs at once on the calling thread;
		// otherwise the token is refreshed first, and a startTime of 0 always forces a refresh.
		if (tokenInfo.getLong("startTime", 0) > Cofig.getTime()) {
			next.run();
			return;
		}
		HashMap<String, String> params = new HashMap<>();
		params.put("grant_type", "refresh_token");
		params.put("refresh_token", tokenInfo.getString("refresh_token", ""));
		params.put("client_id", "YOUR_CLIENT_ID");
		params.put("client_secret", "YOUR_CLIENT_SECRET");
		new RefreshTokenRequest(new RefreshTokenRequest.RefreshTokenRequestHolderBack() {
			@Override
			public void getFreshToken(boolean flag) {
				// the S3 session belongs to the old token
				if (MyApplication.getS3ServiceHandler() != null) {
					MyApplication.getS3ServiceHandler().sendEmptyMessage(DataSyncService.MSG_UPDATE_S3CLIENT);
				}
				// next runs whatever the flag reports, so it may run with the old or an empty
				// token when the refresh fails.
				next.run();
			}
		}, new RefreshTokenRequest.RefreshTokenCallBack() {
			@Override
			public void refreshTokenPreExecute() {
			}

			@Override
			public void refreshTokenPostExecute() {
			}
		}, params).execute();
	}

	/**
	 * Loads the signed-in user's cloud projects into Constants.list, then calls done with the HTTP
	 * status (-1 when none came).
	 */
	public static void loadCloudList(final SimpleFuncInterface done) {
		final Runnable load = new Runnable() {
			@Override
			public void run() {
				// The token is read inside run, after any refresh, so the URL carries the current
				// token.
				new CloudListTask(done).execute(CLOUD_LIST_URL + "?access_token=" + Constants.getAccessToken()
						+ "&app_id=" + APP_ID);
			}
		};
		withFreshToken(load);
	}

	/**
	 * A static nested class, so the task holds only its callback and not the activity.
	 */
	private static class CloudListTask extends AsyncTask<String, Integer, Integer> {
		private final SimpleFuncInterface done;
		/**
		 * Stays null unless a 200 reply's data array was found; written in doInBackground and read
		 * in onPostExecute, which AsyncTask runs after it.
		 */
		private List<Map<String, String>> rows = null;

		CloudListTask(SimpleFuncInterface done) {
			this.done = done;
		}

		@Override
		protected Integer doInBackground(String... url) {
			// -1 is returned when no response code was read, for example when the connection
			// fails.
			int status = -1;
			InputStream in = null;
			try {
				HttpURLConnection connection = NetworkUtil.createGetURLConnection(url[0]);
				connection.connect();
				status = connection.getResponseCode();
				if (status == HttpURLConnection.HTTP_OK) {
					in = connection.getInputStream();
					JSONArray data = NetworkUtil.getJsonFromString(NetworkUtil.getStringFromInputStream(in))
							.getJSONArray("data");
					rows = new ArrayList<>();
					// Each project becomes a map of these five keys; optString stores "" for a key
					// the project lacks.
					String[] keys = {"project_id", "project_name", "version", "project_created_at", "project_size"};
					for (int i = 0; i < data.length(); i++) {
						Map<String, String> row = new HashMap<>();
						for (String key : keys) {
							row.put(key, data.getJSONObject(i).optString(key));
						}
						rows.add(row);
					}
				}
			} catch (IOException | NoSuchAlgorithmException | KeyManagementException | JSONException e) {
				Log.e(TAG, "cloud list not loaded", e);
			} finally {
				// The stream is closed whether or not parsing failed; an error on close is
				// ignored.
				if (in != null) {
					try {
						in.close();
					} catch (IOException ignored) {
					}
				}
			}
			return status;
		}

		@Override
		protected void onPostExecute(Integer status) {
			if (rows != null) {
				// Assigned on the UI thread, where the adapter and other readers of Constants.list
				// run.
				Constants.list = rows;
			}
			// done always gets the status, success or not, so callers such as loadList can react
			// to 401.
			done.doAfterTaskFinish(status);
		}
	}
}

/*
 * Runs the cloud features end to end under Robolectric against the servers held by
 * StandInServersRule. It covers signing in through the login WebView; the cloud list's listing,
 * refreshing, deleting and signing out; upload and download through DataSyncService; token
 * refresh; error replies; the storage purchase menu; the contest project; and sharing to the video
 * portal. setUp clears the static state the program keeps across screens and hands the sync
 * service to the program's bound connections. Helpers build projects on disk and in the data
 * center, while waitFor, settle and waitForTasks pump the loopers and wait until background work
 * has landed.
 */
package com.briribex.android.animationdesk.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briribex.android.animationdesk.HowTo.HowToConstants;
import com.briribex.android.animationdesk.HowTo.Tour;
import com.briribex.android.animationdesk.R;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.briribex.android.animationdesk.anizone.AnizoneLoginAgain;
import com.briribex.android.animationdesk.cloud.apis.UploadS3ObjectTask;
import com.briribex.android.animationdesk.desktop.DeskTop;
import com.briribex.android.animationdesk.desktop.MyApplication;
import com.briribex.android.animationdesk.iaputil.IabUtil;
import com.briribex.android.animationdesk.model.Cofig;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.KMAD;
import com.briribex.android.animationdesk.model.KMADStore;
import com.briribex.android.animationdesk.network.NetworkUtil;
import com.briribex.android.animationdesk.network.SimpleWebViewActivity;
import com.briribex.android.animationdesk.projectmanager.ProjectManager;
import com.briribex.android.animationdesk.projectmanager.ProjectViewHolder;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.Accounts;
import standin.DataCenter;
import standin.S3;
import standin.StandInServers;
import standin.StandInServersRule;
import standin.VideoPortal;

/** The cloud jobs, driven through the program's screens and the sync service against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudJobsTest {
	/**
	 * JUnit makes a new test instance per test method, so each test gets a fresh rule and its own
	 * servers, read in setUp.
	 */
	@Rule
	public StandInServersRule standIns = new StandInServersRule();
	private Application app;
	private StandInServers servers;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		servers = standIns.servers();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// All three first-run flags are set false so no tour covers the screens. Only the cloud
		// tour test turns its flag back on.
		app.getSharedPreferences(HowToConstants.HOW_TO_PREFS, 0).edit()
				.putBoolean(HowToConstants.CLOUD_FIRST_RUN, false)
				.putBoolean(HowToConstants.PROJECT_MANAGER_FIRST_RUN, false)
				.putBoolean(HowToConstants.DESKTOP_FIRST_RUN, false).commit();
		// The store, the project folder, Constants.list, the user folder name and the two flags
		// are static. Each test resets them, or one test's projects and sign-in would carry into
		// the next.
		KMADStore.getKMADStore().clear();
		KMADStore.getKMADStore().openAD(null);
		FileUtils.delDir(FileUtils.AnimationFodler);
		Constants.list = new ArrayList<>();
		Constants.USER_FOLDER_NAME = null;
		ProjectManager.status = false;
		RemoteDataManager.isDuringContest = false;
		// a new process has no S3 session; the service keeps it in a static field
		java.lang.reflect.Field s3Client = DataSyncService.class.getDeclaredField("s3Client");
		s3Client.setAccessible(true);
		s3Client.set(null, null);
		// the sync service, connected to the program as the system does once it is bound
		DataSyncService service = Robolectric.setupService(DataSyncService.class);
		// Each connection the application recorded as bound is handed the binder from the real
		// service's onBind, so the program can reach the service.
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
			connection.onServiceConnected(new ComponentName(app, DataSyncService.class), service.onBind(null));
		}
	}

	private void waitFor(Callable<Boolean> done) throws Exception {
		// The loop makes at most 600 passes. Each sleeps 20 ms of real time so background threads
		// can progress, then advances the main looper by 50 ms to run posted and delayed work.
		// That is about 12 s of real waiting and 30 s of looper time before the assert fails the
		// test.
		for (int i = 0; i < 600 && !done.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue(done.call());
	}

	/** Lets the sync service finish its messages, then the screens take the refresh it posts. */
	private void settle() {
		// The service looper idles first so the refresh it posts to the main looper is queued
		// before the main looper idles. In the other order that refresh would stay unprocessed.
		shadowOf(MyApplication.getS3ServiceHandler().getLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SharedPreferences tokenInfo() {
		return app.getSharedPreferences("tokenInfo", Context.MODE_PRIVATE);
	}

	/** Signs in on the login screen: the sign-in page's redirect goes to the page's WebViewClient. */
	private Accounts.User signIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The sign-in URL is fetched directly with the user name added. The redirect it answers
		// with carries the callback that the WebView would otherwise load.
		HttpURLConnection page = NetworkUtil.createGetURLConnection(Constants.getURL() + "&username=user@example");
		// Without this, HttpURLConnection would follow the redirect itself and the Location header
		// would be lost.
		page.setInstanceFollowRedirects(false);
		WebView web = (WebView) login.findViewById(R.id.webViewId);
		// The Location value is handed to the page's WebViewClient as if the WebView were about to
		// load it, which starts the token exchange.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
		// Both conditions are needed: the activity can be finishing before the user folder name
		// has been written to tokenInfo.
		waitFor(() -> login.isFinishing() && tokenInfo().getString("user_folder_name", "").length() > 0);
		assertEquals(ProjectManager.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		return servers.accounts.user("user@example");
	}

	/** A one-frame project of two solid layers, as the desk saves it. */
	private File project(String name, String id) throws Exception {
		File dir = new File(FileUtils.ADFolder, name);
		dir.mkdirs();
		// Each colour pairs with the file at the same index: two layer images, the icon and the
		// snapshot. The XML below names the layers and the icon without the .png ending.
		int[] colors = {Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW};
		String[] files = {"1700000000001.png", "1700000000002.png", "1700000000000Icon.png", "1700000000000Snapshot.png"};
		for (int i = 0; i < files.length; i++) {
			// Index 2 is the icon, drawn at 75 by 56; the other three are drawn at 1024 by 768.
			Bitmap bitmap = Bitmap.createBitmap(i == 2 ? 75 : 1024, i == 2 ? 56 : 768, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(colors[i]);
			try (FileOutputStream out = new FileOutputStream(new File(dir, files[i]))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		FileUtils.overwriteStringToFile("<ad><projectId>" + id + "</projectId><projectName>" + name + "</projectName>"
				+ "<createdate>2024-03-05</createdate><speed>6</speed><frames><frame><repeatcount>1</repeatcount>"
				+ "<icon>1700000000000</icon><reflays><layname>1700000000001</layname><layname>1700000000002</layname></reflays></frame></frames>"
				+ "<layers><layer><layimage>1700000000001</layimage><position>0</position><hidden>0</hidden></layer><layer>"
				+ "<layimage>1700000000002</layimage><position>1</position><hidden>0</hidden></layer></layers></ad>",
				new File(dir, "animationdesk.xml"));
		// addAD registers the folder in the static store so the screens and the sync service find
		// it by name.
		KMADStore.getKMADStore().addAD(dir.getPath());
		return dir;
	}

	/** A cloud project as the data center keeps it. */
	private DataCenter.Project cloudProject(Accounts.User user, String id, String name, int version, long size) {
		// computeIfAbsent keeps a project that already exists, so a second call with the same id
		// adds a version next to the old ones rather than replacing the project.
		DataCenter.Project p = servers.dataCenter.projectsOf(user).computeIfAbsent(id, DataCenter.Project::new);
		p.name = name;
		// Each version maps to its date string and its size in bytes. The list test shows this
		// date as "2024-03-05 10:20:30" and a size of 2048 as "2.0 KB".
		p.versions.put(version, new Object[] {"2024-03-05T10:20:30Z", size});
		return p;
	}

	private AlertDialog confirm(int button) {
		// Idling first lets the dialog posted by the click show before it is read as the latest.
		// Idling after lets the button's work run.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	private CloudProjectActivity openCloudList(int rows) throws Exception {
		CloudProjectActivity cloud = Robolectric.buildActivity(CloudProjectActivity.class).setup().get();
		ListView list = (ListView) cloud.findViewById(R.id.cloud_project_list);
		// The adapter count and the laid-out child count are both checked, because the count can
		// reach its value before the ListView has made the rows that row() reads.
		waitFor(() -> list.getCount() == rows && list.getChildCount() == rows);
		return cloud;
	}

	private View row(CloudProjectActivity cloud, int i) {
		// getChildAt reads laid-out children, so an index matches a list position only while every
		// row is on screen.
		return ((ListView) cloud.findViewById(R.id.cloud_project_list)).getChildAt(i);
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void signInStoresTokensAndUserFolder() throws Exception {
		// a callback with no code: the sign-in says it failed and the login screen stays usable
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		WebView web = (WebView) login.findViewById(R.id.webViewId);
		// The callback carries an empty code. The expected result is an error toast, a closed
		// progress dialog, and a login screen that is still open.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://app.webview.example:5438/animation_desk/callback?code=");
		waitFor(() -> app.getString(R.string.error_4043).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(login.isFinishing());

		Accounts.User user = signIn();
		assertEquals(user, servers.accounts.userOf(tokenInfo().getString("access_token", "")));
		assertEquals(user.folder, tokenInfo().getString("user_folder_name", ""));
		assertEquals(user.account, tokenInfo().getString("userName", ""));
		// startTime is kept in seconds and must lie ahead of now. Later tests set it one second
		// back so the stored token counts as expired.
		assertTrue(tokenInfo().getLong("startTime", 0) > System.currentTimeMillis() / 1000);
	}

	@Test
	public void cloudListLoadsRefreshesDeletesAndSignsOut() throws Exception {
		Accounts.User user = signIn();
		cloudProject(user, "111", "Walk", 1700000000, 2048);
		cloudProject(user, "222", "Run", 1700000001, 10);
		CloudProjectActivity cloud = openCloudList(2);
		// The order of the cloud rows is not fixed, so Walk's row index is taken from where Walk
		// sits in Constants.list.
		View walk = row(cloud, Constants.list.get(0).get("project_name").equals("Walk") ? 0 : 1);
		assertEquals("Walk", text(walk, R.id.projectNameId));
		assertEquals("2024-03-05 10:20:30", text(walk, R.id.dateId));
		// The 2048-byte version is shown as 2.0 KB.
		assertEquals("2.0 KB", text(walk, R.id.framslenId));

		cloudProject(user, "333", "Jump", 1700000002, 10);
		cloud.findViewById(R.id.refresh_id).performClick();
		waitFor(() -> ((ListView) cloud.findViewById(R.id.cloud_project_list)).getChildCount() == 3);

		// Rows 0 and 2 are selected, so the project at index 1 is the only one kept. The delete
		// request removes the other two from the data center.
		row(cloud, 0).findViewById(R.id.buttonId).performClick();
		row(cloud, 2).findViewById(R.id.buttonId).performClick();
		String kept = Constants.list.get(1).get("project_id");
		cloud.findViewById(R.id.delete_id).performClick();
		confirm(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> ((ListView) cloud.findViewById(R.id.cloud_project_list)).getChildCount() == 1);
		assertEquals(java.util.Collections.singleton(kept), servers.dataCenter.projectsOf(user).keySet());

		cloud.findViewById(R.id.exit_id).performClick();
		confirm(AlertDialog.BUTTON_POSITIVE);
		// Signing out leaves an empty token rather than removing it. With null as the default, a
		// removed key would read as null and fail this check.
		assertEquals("", tokenInfo().getString("access_token", null));
		assertTrue(Constants.list.isEmpty());
		assertEquals(ProjectManager.class.getName(), shadowOf(cloud).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cloudFirstRunTourWalksTheBarToItsEnd() throws Exception {
		signIn();
		// The flag is turned on after signIn, so the tour appears only on the cloud list opened
		// next.
		app.getSharedPreferences(HowToConstants.HOW_TO_PREFS, 0).edit().putBoolean(HowToConstants.CLOUD_FIRST_RUN, true).commit();
		Tour tour = new Tour(openCloudList(0));
		// The four bar targets each show Skip beside Next. The fifth, getMoreSpaceBlock, is the
		// last step, where Skip is gone and End closes the tour.
		for (int id : new int[] {R.id.cloudBackId, R.id.exit_id, R.id.delete_id, R.id.refresh_id}) {
			tour.nextTo(id);
			assertNotNull(tour.button(R.string.showcase_button_skip));
		}
		tour.nextTo(R.id.getMoreSpaceBlock);
		assertNull(tour.button(R.string.showcase_button_skip));
		tour.tap(R.string.showcase_button_end);
		assertFalse(tour.sv.isShowing());
	}

	@Test
	public void uploadFromProjectManagerReachesS3AndReplacesTheOldVersion() throws Exception {
		Accounts.User user = signIn();
		File dir = project("Walk", "1500000000123456");
		// A cloud version of 1000 under the same id makes the local copy count as out of sync, so
		// the dialog offers upload on its neutral button.
		cloudProject(user, "1500000000123456", "Walk", 1000, 10);
		ProjectManager pm = Robolectric.buildActivity(ProjectManager.class).setup().get();
		waitFor(() -> ProjectManager.status && pm.projectGridView.getChildCount() == 1);
		ProjectViewHolder cell = (ProjectViewHolder) pm.projectGridView.getChildAt(0).getTag();
		cell.cloudStatus.performClick();
		confirm(AlertDialog.BUTTON_NEUTRAL); // out of sync: upload

		DataCenter.Project cloud = servers.dataCenter.projectsOf(user).get("1500000000123456");
		// Three things mark the upload as done: the old version is gone, a new version is listed,
		// and the service no longer holds a task for this id.
		waitFor(() -> !cloud.versions.containsKey(1000) && !cloud.versions.isEmpty() && !DataSyncService.isRunningTask("1500000000123456"));
		// After the old version is removed, the only remaining version is the new one, so firstKey
		// gives the folder that every file was written under.
		String prefix = user.folder + "/1500000000123456/" + cloud.versions.firstKey() + "/";
		for (String file : new String[] {"1700000000001.png", "1700000000002.png", "1700000000000Icon.png", "animationdesk.xml"}) {
			assertArrayEquals(file, Files.readAllBytes(new File(dir, file).toPath()), servers.s3.get(prefix + file));
		}
		assertNotNull(servers.s3.get(prefix + "Project.plist"));
		// Nothing may remain under the old version's folder in S3.
		assertTrue(servers.s3.keys(user.folder + "/1500000000123456/1000/").isEmpty());
		assertEquals(String.valueOf(servers.s3.size(prefix)), cloud.versions.firstEntry().getValue()[2]); // the size the mission announced
		waitFor(() -> (app.getString(R.string.upload_success) + ": Walk").equals(ShadowToast.getTextOfLatestToast()));
		settle();

		((ProjectViewHolder) pm.projectGridView.getChildAt(0).getTag()).cloudStatus.performClick();
		assertEquals(app.getString(R.string.syn), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUploadTheServersRefuseIsReportedAndFreesTheProject() throws Exception {
		signIn();
		project("Walk", "1500000000222222");
		// Expiring the stored token makes the servers refuse every request made with it.
		servers.accounts.expire(tokenInfo().getString("access_token", ""));
		java.lang.reflect.Field s3Client = DataSyncService.class.getDeclaredField("s3Client");
		s3Client.setAccessible(true);
		// refused first the S3 credentials, then, with a session from before, the upload mission
		for (Object session : new Object[] {null, new AmazonS3Client(new BasicSessionCredentials("id", "key", "token"))}) {
			// The field is static, so the receiver is null. Each pass resets the toasts so the
			// awaited failure toast comes from that pass alone.
			s3Client.set(null, session);
			ShadowToast.reset();
			// The upload is asked for by sending the start message straight to the service
			// handler, with the project name and id in its data bundle.
			android.os.Message upload = MyApplication.getS3ServiceHandler().obtainMessage(DataSyncService.MSG_UPLOAD_PROJECT_START);
			upload.getData().putString("projectName", "Walk");
			upload.getData().putString("projectId", "1500000000222222");
			upload.sendToTarget();
			waitFor(() -> (app.getString(R.string.upload_failed) + ": Walk").equals(ShadowToast.getTextOfLatestToast()));
			// A refused upload must release the project's task, or no later upload of it could
			// start.
			assertFalse(DataSyncService.isRunningTask("1500000000222222"));
		}
	}

	@Test
	public void aFileTheStorageRefusesIsAFailedUpload() throws Exception {
		File dir = project("Walk", "1500000000333333");
		// The credentials belong to u2 but the upload aims at u1's folder, so the storage refuses
		// the file.
		S3.Credentials other = servers.s3.issue("u2"); // a session for another user's folder
		AmazonS3Client client = new AmazonS3Client(new BasicSessionCredentials(other.accessKeyId, other.secretAccessKey, other.sessionToken));
		client.setRegion(Region.getRegion(Regions.US_EAST_1));
		// A one-element array lets the result callback, a lambda, store its value.
		Object[] result = {null};
		new UploadS3ObjectTask(client, "u1/1500000000333333/1/", dir.getPath(), "animationdesk.xml", r -> result[0] = r).execute();
		waitFor(() -> result[0] != null);
		// The task reports -1 when the file was refused, and nothing may be stored under u1.
		assertEquals(-1, result[0]);
		assertTrue(servers.s3.keys("u1/").isEmpty());
	}

	@Test
	public void downloadFromCloudListGivesTheUploadedProjectAndANewerVersionIsOutOfSync() throws Exception {
		Accounts.User user = signIn();
		File dir = project("Walk", "1500000000654321");
		File xml = new File(dir, "animationdesk.xml"); // the background is open; a second frame was never drawn on
		// The XML is edited to add three things: an open background, a second frame whose two
		// layers have no image files, and a temporary frame list.
		FileUtils.overwriteStringToFile(new String(Files.readAllBytes(xml.toPath()), "UTF-8")
				.replace("<speed>", "<backgroundopen>1</backgroundopen><speed>")
				.replace("</frames>", "<frame><repeatcount>1</repeatcount><icon>1700000000005</icon><reflays><layname>1700000000003"
						+ "</layname><layname>1700000000004</layname></reflays></frame></frames>")
				.replace("</layers>", "<layer><layimage>1700000000003</layimage><position>0</position><hidden>0</hidden></layer><layer>"
						+ "<layimage>1700000000004</layimage><position>1</position><hidden>0</hidden></layer></layers>")
				.replace("<layers>", "<tempframes><frame><repeatcount>2</repeatcount><icon>1700000000006</icon><reflays><layname>"
						+ "1700000000007</layname><layname>1700000000008</layname></reflays></frame></tempframes><layers>"), xml);
		byte[] layer = Files.readAllBytes(new File(dir, "1700000000001.png").toPath());
		// The list is emptied so the entry checked after the upload can only have been added by
		// the upload's report.
		Constants.list = new ArrayList<>();
		android.os.Message upload = MyApplication.getS3ServiceHandler()
				.obtainMessage(DataSyncService.MSG_UPLOAD_PROJECT_START);
		upload.getData().putString("projectName", "Walk");
		upload.getData().putString("projectId", "1500000000654321");
		upload.sendToTarget();
		waitFor(() -> servers.dataCenter.projectsOf(user).containsKey("1500000000654321")
				&& !DataSyncService.isRunningTask("1500000000654321"));
		// a first upload: once it is reported, the cloud list holds the project at its version
		waitFor(() -> (app.getString(R.string.upload_success) + ": Walk").equals(ShadowToast.getTextOfLatestToast()));
		String uploaded = String.valueOf(servers.dataCenter.projectsOf(user).get("1500000000654321").versions.firstKey());
		assertEquals(uploaded, Constants.list.get(0).get("version"));
		// The plist written with the upload must carry the temporary frame list as
		// temporarysArray, beginning with that frame's icon name.
		assertTrue(new String(servers.s3.get(user.folder + "/1500000000654321/" + uploaded + "/Project.plist"), "UTF-8")
				.contains("<key>temporarysArray</key><array><dict><key>IconName</key><string>1700000000006</string>"));
		// Deleting the local project removes its folder, so the cloud list now sees the project as
		// not local and offers only a download.
		KMADStore.getKMADStore().deleteAD(KMADStore.getKMADStore().findADByTitle("Walk"));
		assertFalse(dir.exists());

		CloudProjectActivity cloud = openCloudList(1);
		row(cloud, 0).findViewById(R.id.cloudStatusId).performClick();
		confirm(AlertDialog.BUTTON_POSITIVE); // not local: download
		// modify.xml appears when the download has written the project. The task must also be
		// released before its files are read.
		waitFor(() -> new File(dir, "modify.xml").exists() && !DataSyncService.isRunningTask("1500000000654321"));
		settle();
		assertArrayEquals(layer, Files.readAllBytes(new File(dir, "1700000000001.png").toPath()));
		KMAD walk = KMADStore.getKMADStore().findADByTitle("Walk"); // the download put it in the store
		assertEquals("1500000000654321", walk.getProjectId());
		assertEquals(1, walk.getBackgroundOpen());
		// The download brings back the open background and both frames, including the second one
		// that had no layer images.
		assertEquals(2, walk.getFramesSize());
		row(cloud, 0).findViewById(R.id.cloudStatusId).performClick();
		assertEquals(app.getString(R.string.syn), ShadowToast.getTextOfLatestToast());

		// Integer.MAX_VALUE is added as a newer version of the same project, so after the refresh
		// the local copy is out of sync and both upload and download are offered.
		cloudProject(user, "1500000000654321", "Walk", Integer.MAX_VALUE, 10);
		cloud.findViewById(R.id.refresh_id).performClick();
		waitFor(() -> String.valueOf(Integer.MAX_VALUE).equals(Constants.list.get(0).get("version")));
		// the refresh also reads the storage used again, which the upload changed
		waitFor(() -> ((TextView) cloud.findViewById(R.id.cloud_storage_text)).getText().toString()
				.startsWith(app.getString(R.string.cloud_storage_used) + ": " + Cofig.noteSizeString(servers.s3.size(user.folder + "/")) + " /"));
		shadowOf(Looper.getMainLooper()).idle();
		row(cloud, 0).findViewById(R.id.cloudStatusId).performClick();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.upload), offer.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		assertEquals(app.getString(R.string.download), offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		// saved on the desk, the project is marked as changed since the version it came with
		Robolectric.buildActivity(DeskTop.class, new Intent().putExtra("adName", "Walk")).setup().get()
				.findViewById(R.id.save_desk_image).performClick();
		// Saving on the desk writes modify.xml as changed, "true", with the version the project
		// was downloaded at.
		assertEquals(Arrays.asList("true", uploaded), new ReadOrWriteXML().readModifyXML(new FileInputStream(new File(dir, "modify.xml"))));
	}

	@Test
	public void anExpiredTokenIsRefreshedBeforeTheCloudListLoads() throws Exception {
		Accounts.User user = signIn();
		String old = tokenInfo().getString("access_token", "");
		// The server forgets the old token and startTime is set one second in the past, so opening
		// the list must first fetch new tokens.
		servers.accounts.expire(old);
		tokenInfo().edit().putLong("startTime", System.currentTimeMillis() / 1000 - 1).commit();
		cloudProject(user, "111", "Walk", 1700000000, 10);
		openCloudList(1);
		String fresh = tokenInfo().getString("access_token", "");
		assertFalse(old.equals(fresh));
		assertEquals(user, servers.accounts.userOf(fresh));
		assertTrue(tokenInfo().getLong("startTime", 0) > System.currentTimeMillis() / 1000);
	}

	/** Has the stand-in of these hosts answer every request so; the flag is set once it has answered. */
	private AtomicBoolean answer(int status, String body, String... hosts) throws Exception {
		// Every request to the named hosts is sent to the new handler, which replaces the servers'
		// own handler in their private map reached by reflection.
		java.lang.reflect.Field handlers = StandInServers.class.getDeclaredField("handlers");
		handlers.setAccessible(true);
		@SuppressWarnings("unchecked")
		java.util.Map<String, StandInServers.Handler> map = (java.util.Map<String, StandInServers.Handler>) handlers.get(servers);
		AtomicBoolean answered = new AtomicBoolean();
		for (String host : hosts) {
			map.put(host, r -> {
				answered.set(true);
				// A body that starts with "{" is sent as JSON; any other body is sent as text.
				return body.startsWith("{") ? StandInServers.Response.json(status, body) : StandInServers.Response.text(status, body);
			});
		}
		return answered;
	}

	/** Waits for the answer and the background tasks, then the screens take their results. */
	private void waitForTasks(AtomicBoolean answered) throws Exception {
		// The cast is needed because THREAD_POOL_EXECUTOR is declared as Executor. The wait ends
		// only once the servers have answered and no AsyncTask is still running.
		waitFor(() -> answered.get() && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anErrorReplyToTheUserInfoKeepsTheStoredUserInfo() throws Exception {
		Accounts.User user = signIn();
		CloudProjectActivity cloud = openCloudList(0);
		// The 401 reply has a status and a message but no user data, so the stored folder name
		// must survive the refresh.
		AtomicBoolean answered = answer(401, "{\"status\":401,\"message\":\"expired\"}", "datacenter.example"); // no data
		cloud.findViewById(R.id.refresh_id).performClick();
		waitForTasks(answered);
		assertEquals(user.folder, Constants.USER_FOLDER_NAME);
		assertEquals(user.folder, tokenInfo().getString("user_folder_name", ""));
	}

	@Test
	public void aRefreshAnsweredWithNoTokensKeepsTheStoredTokens() throws Exception {
		signIn();
		String refresh = tokenInfo().getString("refresh_token", "");
		tokenInfo().edit().putLong("startTime", System.currentTimeMillis() / 1000 - 1).commit();
		// A 200 reply with an HTML page in place of tokens must leave the stored refresh token
		// unchanged.
		AtomicBoolean answered = answer(200, "<html>Sign in to the network</html>", "auth.example");
		// With startTime already past, opening the cloud list is what sends the token refresh.
		Robolectric.buildActivity(CloudProjectActivity.class).setup();
		waitForTasks(answered);
		assertEquals(refresh, tokenInfo().getString("refresh_token", ""));
	}

	@Test
	public void anUnreadableMemberInfoOpensNoSharePanel() throws Exception {
		signIn();
		project("Walk", "1500000000777777");
		KMADStore.getKMADStore().openAD(KMADStore.getKMADStore().findADByTitle("Walk"));
		DeskTop desk = Robolectric.buildActivity(DeskTop.class, new Intent().putExtra("adName", "Walk")).setup().get();
		AtomicBoolean answered = answer(200, "<html>Sign in to the network</html>", "auth.example");
		ListView share = (ListView) ((android.widget.PopupWindow) shareMenu(desk)).getContentView();
		// getView builds row 1's view so performItemClick can pass it, as the list has not laid
		// out its rows yet.
		share.performItemClick(share.getAdapter().getView(1, null, share), 1, 1);
		waitForTasks(answered);
		// The login-again panel must not be added when the member info cannot be read.
		assertNull(desk.findViewById(R.id.anizone_login_again));
	}

	@Test
	public void aLocalProjectWithNoModifyFileIsOutOfSync() throws Exception {
		Accounts.User user = signIn();
		project("Walk", "1500000000111111");
		project("Run", "1500000000222222"); // never synced here: no modify.xml
		// Walk gets a modify.xml marked unchanged at the cloud's version. Run has none, so only
		// Walk shows the syn toast.
		FileUtils.overwriteStringToFile("<plist><array><modify>false</modify><version>1700000000</version></array></plist>",
				new File(FileUtils.ADFolder, "Walk/modify.xml"));
		cloudProject(user, "1500000000111111", "Walk", 1700000000, 10);
		cloudProject(user, "1500000000222222", "Run", 1700000000, 10);
		CloudProjectActivity cloud = openCloudList(2);
		for (int i = 0; i < 2; i++) {
			boolean walk = Constants.list.get(i).get("project_name").equals("Walk");
			ShadowToast.reset();
			row(cloud, i).findViewById(R.id.cloudStatusId).performClick();
			assertEquals(walk, app.getString(R.string.syn).equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	@Test
	public void aFailedDownloadReportsItAndLeavesTheLocalProject() throws Exception {
		Accounts.User user = signIn();
		File dir = project("Walk", "1500000000888888");
		byte[] layer = Files.readAllBytes(new File(dir, "1700000000001.png").toPath());
		// The data center lists the version, but S3 holds no files for it, so the download fails.
		cloudProject(user, "1500000000888888", "Walk", 1700000000, 10); // listed, but no files in S3
		CloudProjectActivity cloud = openCloudList(1);
		row(cloud, 0).findViewById(R.id.cloudStatusId).performClick();
		confirm(AlertDialog.BUTTON_POSITIVE); // out of sync: download
		waitFor(() -> (app.getString(R.string.download_failed) + ": Walk").equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals(layer, Files.readAllBytes(new File(dir, "1700000000001.png").toPath()));
		assertTrue(new File(dir, "animationdesk.xml").isFile());
		// The project folder must hold only Walk, so the failed download leaves no new or partial
		// folder.
		assertArrayEquals(new String[] {"Walk"}, new File(FileUtils.ADFolder).list());
	}

	@Test
	public void storageMenuBuysNothingAndBoughtServicesComeFromThePurchaseServer() throws Exception {
		signIn();
		// The product is first marked bought locally. Opening the list reads the purchase server,
		// which clears the flag.
		IabUtil.IabProduct.CLOUD_STORAGE_2G_YEARLY.setIsBought(true);
		CloudProjectActivity cloud = openCloudList(0);
		waitFor(() -> !IabUtil.IabProduct.CLOUD_STORAGE_2G_YEARLY.isBought());
		// Each tap on month and year shows a dialog and the iab_not_bought toast, and the menu
		// removes itself from its parent.
		for (int row : new int[] {R.id.iab_memu_month_subscript, R.id.iab_memu_year_subscript}) {
			cloud.findViewById(R.id.getMoreSpaceBlock).performClick();
			CloudPopupIabStorageMenu menu = CloudPopupIabStorageMenu.getInstance(cloud);
			assertNotNull(menu.getParent());
			menu.findViewById(row).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
			assertEquals(app.getString(R.string.iab_not_bought), ShadowToast.getTextOfLatestToast());
			assertNull(menu.getParent());
		}
		assertFalse(IabUtil.IabProduct.CLOUD_STORAGE_2G_MONTHLY.isBought());
		assertFalse(IabUtil.IabProduct.CLOUD_STORAGE_2G_YEARLY.isBought());
	}

	/** A contest running today, whose topic project is a zip of one project; the program reads it as at start. */
	private void contest() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		long now = System.currentTimeMillis();
		// The contest starts the day before and ends the day after today, in yyyy-MM-dd, so it is
		// running now.
		servers.files.put("/contest/contest.json", "application/json", ("{\"meta\":[{\"keyword\":\"spring24\","
				+ "\"name\":{\"en\":\"Spring\"},\"description\":{\"en\":\"Draw spring\"},\"link\":\"https://animation-portal.example\","
				+ "\"devices\":[\"android\"],\"start\":\"" + day.format(new Date(now - 86400000L)) + "\",\"end\":\""
				+ day.format(new Date(now + 86400000L)) + "\",\"topic\":[{\"name\":{\"en\":\"Bloom\"},"
				+ "\"project\":\"https://res.app.example/contest/bloom.ad\",\"thumbnail\":\"https://res.app.example/contest/t.png\","
				+ "\"tag\":\"bloom\"}]}],\"assets\":[{\"devices\":[\"android\"],\"files\":[{\"name\":\"contest\","
				+ "\"image\":\"https://res.app.example/contest/c.png\",\"thumbnail\":\"https://res.app.example/contest/c.png\"},"
				+ "{\"name\":\"export\",\"image\":\"https://res.app.example/contest/e.png\",\"thumbnail\":\"https://res.app.example/contest/e.png\"}]}]}")
				.getBytes("UTF-8"));
		// The topic project is built and zipped without its root folder, then served and removed
		// from the store. From then on it can only come back through the contest download.
		File topic = project("Bloom", "1400000000000001");
		File zip = new File(app.getCacheDir(), "bloom.zip");
		ZipParameters flat = new ZipParameters(); // files at the top, as PackProjectTask writes a .ad
		flat.setIncludeRootFolder(false);
		new ZipFile(zip).addFolder(topic.getPath(), flat);
		servers.files.put("/contest/bloom.ad", "application/octet-stream", Files.readAllBytes(zip.toPath()));
		KMADStore.getKMADStore().deleteAD(KMADStore.getKMADStore().findADByTitle("Bloom"));
		// The update runs as at program start. The wait ends once the contest is marked as running
		// and its topic project is ready.
		RemoteDataManager.getInstance().runContestInfoUpdate();
		waitFor(() -> RemoteDataManager.isDuringContest && RemoteDataManager.getInstance().hasContestTopic());
	}

	@Test
	public void contestButtonOpensTheTopicProjectOnTheDesk() throws Exception {
		contest();
		java.io.ByteArrayOutputStream icon = new java.io.ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, icon);
		// The export icon is a small valid PNG the servers return for the button.
		servers.files.put("/contest/e.png", "image/png", icon.toByteArray());
		System.setProperty("http.proxyPort", "1"); // cleartext reaches no server, as on a current device
		ProjectManager pm = Robolectric.buildActivity(ProjectManager.class).setup().get();
		View button = pm.findViewById(R.id.generateContestProject);
		assertEquals(View.VISIBLE, button.getVisibility());
		waitFor(() -> ((android.widget.ImageView) button).getDrawable() != null); // the icon, fetched over TLS
		button.performClick();
		waitFor(() -> pm.currentAlert != null && pm.currentAlert.isShowing());
		((EditText) pm.currentAlert.findViewById(R.id.project_editname)).setText("My bloom");
		pm.currentAlert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(pm).peekNextStartedActivity() != null); // the project is stored before the desk opens
		Intent desk = shadowOf(pm).getNextStartedActivity();
		assertEquals(DeskTop.class.getName(), desk.getComponent().getClassName());
		assertEquals("My bloom", desk.getStringExtra("adName"));
		// The topic's layer image is copied into a folder under the entered name.
		assertTrue(new File(FileUtils.ADFolder, "My bloom/1700000000001.png").isFile());

		// tapped again, the cached topic file is current (the server answers 304) and the dialog opens on it
		pm.currentAlert.dismiss();
		button.performClick();
		waitFor(() -> pm.currentAlert.isShowing());
	}

	@Test
	public void deskSharesVideoAndSourceToThePortalAndTagsContestUploads() throws Exception {
		Accounts.User user = signIn();
		contest();
		project("Walk", "1500000000777777");
		KMADStore.getKMADStore().openAD(KMADStore.getKMADStore().findADByTitle("Walk"));
		DeskTop desk = Robolectric.buildActivity(DeskTop.class, new Intent().putExtra("adName", "Walk")).setup().get();
		List<VideoPortal.Video> videos = new ArrayList<>();
		for (int row = 1; row <= 2; row++) { // the portal row, then the contest row
			ListView share = (ListView) ((android.widget.PopupWindow) shareMenu(desk)).getContentView();
			share.performItemClick(share.getAdapter().getView(row, null, share), row, row);
			waitFor(() -> desk.findViewById(R.id.anizone_login_again) != null);
			AnizoneLoginAgain panel = (AnizoneLoginAgain) desk.findViewById(R.id.anizone_login_again);
			assertEquals(user.account, ((TextView) panel.findViewById(R.id.text_username)).getText().toString());
			panel.getConfirm().performClick();
			// count copies row into an effectively final local so the lambda below can use it.
			int count = row;
			waitFor(() -> {
				Intent page = shadowOf(desk).peekNextStartedActivity();
				return page != null && SimpleWebViewActivity.class.getName().equals(page.getComponent().getClassName());
			});
			VideoPortal.Video video = servers.videoPortal.videos.get(count);
			// The portal's video for this pass is looked up by number. If none was stored, the
			// page URL is expected to be null too.
			assertEquals(video == null ? null : "https://animation-portal.example/videos/" + count,
					shadowOf(desk).getNextStartedActivity().getStringExtra("my_url_to_webview"));
			videos.add(video);
		}
		for (VideoPortal.Video video : videos) {
			assertEquals(user, video.owner);
			assertTrue(video.data.length > 0 && video.attachedFile.length > 0);
			File ad = new File(app.getCacheDir(), "source.ad");
			// The attached source is written to a file and must open as a valid zip.
			Files.write(ad.toPath(), video.attachedFile);
			assertTrue(new ZipFile(ad).isValidZipFile());
		}
		// Only the upload made through the contest row carries the contest keyword as its tag.
		assertEquals("", videos.get(0).tag);
		assertEquals("spring24", videos.get(1).tag);
	}

	private Object shareMenu(DeskTop desk) {
		desk.findViewById(R.id.share_desk_image).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The popup shown by the share button is returned as the latest popup window, and callers
		// cast it to PopupWindow.
		return shadowOf(app).getLatestPopupWindow();
	}
}

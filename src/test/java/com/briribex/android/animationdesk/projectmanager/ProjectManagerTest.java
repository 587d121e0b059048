/*
 * Drives the ProjectManager activity under Robolectric on a 1280×800 landscape screen with native
 * graphics. The project helper writes projects straight to storage, and start builds the activity
 * with an optional intent. Other helpers pump the main looper, click a row of the edit popup,
 * select grid cells by store index, fill and confirm the name dialog, and hand the sync service's
 * binder to the app's bound connections. Work done in background tasks or on the service's thread
 * is awaited with waitFor. setUp resets the static store, folders, cloud list and status flag that
 * the tests share.
 */
package com.briribex.android.animationdesk.projectmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.briribex.android.animationdesk.HowTo.HowToConstants;
import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.cloud.Constants;
import com.briribex.android.animationdesk.cloud.DataSyncService;
import com.briribex.android.animationdesk.desktop.DeskTop;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.KMADStore;
import com.briribex.android.animationdesk.network.SimpleWebViewActivity;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectManagerTest {
	private Application app;
	/**
	 * Kept so a test can pause the activity it started, as the project creation test does.
	 */
	private ActivityController<ProjectManager> controller;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The project manager's first-run flag is stored as false before any activity starts.
		app.getSharedPreferences(HowToConstants.HOW_TO_PREFS, 0).edit()
				.putBoolean(HowToConstants.PROJECT_MANAGER_FIRST_RUN, false).commit();
		KMADStore.getKMADStore().clear();
		KMADStore.getKMADStore().openAD(null);
		FileUtils.delDir(FileUtils.AnimationFodler);
		// Constants.list and ProjectManager.status are static, so each test begins with an empty
		// cloud list and status false; the cloud test sets both.
		Constants.list = new java.util.ArrayList<>();
		ProjectManager.status = false;
	}

	/** A one-frame project on storage whose first frame's thumbnail is a solid colour. */
	private File project(String name, int color) throws Exception {
		File dir = new File(FileUtils.ADFolder, name);
		dir.mkdirs();
		// The thumbnail is saved as f1Icon.png for the frame whose icon is f1; a solid colour lets
		// the grid's picture be checked at a single pixel.
		Bitmap icon = Bitmap.createBitmap(75, 56, Bitmap.Config.ARGB_8888);
		icon.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(new File(dir, "f1Icon.png"))) {
			icon.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The XML gives one frame that refers to layers l1 and l2, plus a creation date, a
		// description and a project id built from the name, which the grid and cloud tests read
		// back.
		FileUtils.overwriteStringToFile("<ad><createdate>2024-03-05</createdate><description>about " + name
				+ "</description><projectId>id" + name + "</projectId><frames><frame><repeatcount>1</repeatcount>"
				+ "<icon>f1</icon><reflays><layname>l1</layname><layname>l2</layname></reflays></frame></frames><layers>"
				+ "<layer><layimage>l1</layimage></layer><layer><layimage>l2</layimage></layer></layers></ad>", new File(dir, "animationdesk.xml"));
		return dir;
	}

	private ProjectManager start(Intent intent) {
		// setup takes the activity through create, start and resume, and idle then runs the work
		// it posted.
		controller = Robolectric.buildActivity(ProjectManager.class, intent).setup();
		idle();
		return controller.get();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the background tasks and the sync service's thread finish. */
	private void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 500 rounds of a 20 ms real sleep and 50 ms of looper time, about 10 s of waiting
		// in all; the final check fails the test if the condition never held.
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue(done.call());
	}

	private ProjectViewHolder cell(ProjectManager pm, String name) {
		int index = KMADStore.getKMADStore().getIndexOfAD(KMADStore.getKMADStore().findADByTitle(name));
		// The grid has children only for visible cells, so the store index is offset by the first
		// visible position: with index 3 and first visible 2, the holder sits on child 1.
		return (ProjectViewHolder) pm.projectGridView.getChildAt(index - pm.projectGridView.getFirstVisiblePosition()).getTag();
	}

	private void editMenu(ProjectManager pm, int row) {
		pm.findViewById(R.id.edit_image).performClick();
		ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
		// In these tests, row 0 opens the new-project dialog, row 1 starts selecting for delete,
		// row 2 for duplicate and row 3 for export.
		menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
		idle();
	}

	private void select(ProjectManager pm, String... names) {
		for (String name : names) {
			int index = KMADStore.getKMADStore().getIndexOfAD(KMADStore.getKMADStore().findADByTitle(name));
			pm.projectGridView.performItemClick(pm.projectGridView.getChildAt(index), index, index);
		}
	}

	private AlertDialog fillDialog(String name, String description) {
		idle();
		// The idle lets the dialog show; it is read back as the latest one and returned, so
		// callers can check that it stayed open after a refused name.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.project_editname)).setText(name);
		((EditText) dialog.findViewById(R.id.project_detail)).setText(description);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return dialog;
	}

	/** The sync service, connected to the program as the system does once it is bound. */
	private void connectSyncService() {
		DataSyncService service = Robolectric.setupService(DataSyncService.class);
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
			// Each connection the app has bound so far receives the service's binder.
			connection.onServiceConnected(new ComponentName(app, DataSyncService.class), service.onBind(null));
		}
	}

	@Test
	public void showsProjectsAsGridAndGallery() throws Exception {
		project("Walk", Color.RED);
		project("Run", Color.BLUE);
		ProjectManager pm = start(null);

		// Walk's cell shows its name, one frame, the creation date from the XML reformatted with
		// slashes, and the description.
		ProjectViewHolder walk = cell(pm, "Walk");
		assertEquals("Walk", walk.projectName.getText().toString());
		assertEquals("1", walk.projectFrame.getText().toString());
		assertEquals("2024/03/05", walk.projectDate.getText().toString());
		assertEquals("about Walk", walk.projectDetail.getText().toString());
		assertEquals(Color.RED, ((BitmapDrawable) walk.projectPic.getDrawable()).getBitmap().getPixel(5, 5));

		View mode = pm.findViewById(R.id.change_level_image);
		// The mode button hides the grid and shows the gallery, whose selected page is the store's
		// first project, with its frame count written as 1Frame.
		mode.performClick();
		idle();
		assertEquals(View.GONE, pm.projectGridView.getVisibility());
		assertEquals(View.VISIBLE, pm.projectGallery.getVisibility());
		ProjectViewHolder page = (ProjectViewHolder) pm.projectGallery.getSelectedView().getTag();
		assertEquals(KMADStore.getKMADStore().getTitle(0), page.projectName.getText().toString());
		assertEquals(View.VISIBLE, page.projectName.getVisibility());
		assertEquals("1Frame", page.projectFrame.getText().toString());

		mode.performClick();
		idle();
		assertEquals(View.VISIBLE, pm.projectGridView.getVisibility());
		assertEquals(View.GONE, pm.projectGallery.getVisibility());
	}

	@Test
	public void tapOpensTheProjectOnTheDesk() throws Exception {
		project("Walk", Color.RED);
		project("Run", Color.BLUE);
		ProjectManager pm = start(null);

		int run = KMADStore.getKMADStore().getIndexOfAD(KMADStore.getKMADStore().findADByTitle("Run"));
		pm.projectGridView.performItemClick(pm.projectGridView.getChildAt(run), run, run);

		Intent desk = shadowOf(pm).getNextStartedActivity();
		assertEquals(DeskTop.class.getName(), desk.getComponent().getClassName());
		// The started intent is handed to a real DeskTop, which must open Run.
		DeskTop deskTop = Robolectric.buildActivity(DeskTop.class, desk).setup().get();
		assertEquals("Run", ((EditText) deskTop.findViewById(R.id.file_desk_name)).getText().toString());
	}

	@Test
	public void createsAProjectAndRefusesBadNames() throws Exception {
		project("Walk", Color.RED);
		ProjectManager pm = start(null);

		editMenu(pm, 0);
		// A taken name and a name with a slash are each refused with their own toast, and the
		// dialog stays open for another try.
		AlertDialog dialog = fillDialog("Walk", "taken");
		assertEquals(app.getString(R.string.project_name_input_again), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		fillDialog("a/b", "bad");
		assertEquals(app.getString(R.string.project_name_special_char_warning), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		fillDialog("Jump", "a new one");
		assertTrue(new File(FileUtils.ADFolder, "Jump/animationdesk.xml").isFile());
		assertEquals("a new one", KMADStore.getKMADStore().findADByTitle("Jump").getDescription());
		assertEquals("Jump", shadowOf(pm).getNextStartedActivity().getStringExtra("adName"));
		// Pausing the activity must close the dialog that stayed open.
		controller.pause();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void editsNameAndDescription() throws Exception {
		project("Walk", Color.RED);
		ProjectManager pm = start(null);

		// Tapping a cell's name opens the edit dialog; the rename moves the folder from Walk to
		// Sprint and writes the new description.
		cell(pm, "Walk").projectName.performClick();
		fillDialog("Sprint", "faster");
		idle();

		assertFalse(new File(FileUtils.ADFolder, "Walk").exists());
		String xml = new String(java.nio.file.Files.readAllBytes(new File(FileUtils.ADFolder, "Sprint/animationdesk.xml").toPath()));
		assertTrue(xml.contains("<description>faster</description>"));
		assertEquals("Sprint", cell(pm, "Sprint").projectName.getText().toString());
	}

	@Test
	public void deletesDuplicatesAndExportsSelectedProjects() throws Exception {
		for (String name : new String[] {"A", "B", "C", "D"}) {
			project(name, Color.GREEN);
		}
		connectSyncService();
		ProjectManager pm = start(null);
		View done = pm.findViewById(R.id.project_done_image);

		editMenu(pm, 1);
		select(pm, "A");
		assertTrue(done.isEnabled());
		// Cancel leaves delete mode and sets A's state back to 0.
		pm.findViewById(R.id.project_cancel_image).performClick();
		assertEquals(0, KMADStore.getKMADStore().findADByTitle("A").getState());

		editMenu(pm, 1);
		// On entering the mode again, done stays off until something is selected.
		assertFalse(done.isEnabled());
		select(pm, "A", "B");
		done.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The delete runs in the background, so the wait ends when two of the four projects
		// remain.
		waitFor(() -> KMADStore.getKMADStore().getADSize() == 2);
		assertFalse(new File(FileUtils.ADFolder, "A").exists());
		assertFalse(new File(FileUtils.ADFolder, "B").exists());
		assertTrue(new File(FileUtils.ADFolder, "C").exists());

		editMenu(pm, 2);
		// Row 2 on C makes a copy named C1 beside it, which brings the grid to three projects.
		select(pm, "C");
		done.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the copy joins the store in the background; the grid shows it once the task reports
		waitFor(() -> pm.projectGridView.getCount() == 3);
		assertTrue(new File(FileUtils.ADFolder, "C1/animationdesk.xml").isFile());

		editMenu(pm, 3);
		select(pm, "C", "D");
		done.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		File exports = new File(FileUtils.ADExportFolder);
		// Exporting C and D writes two files to the export folder, after which D's state is back
		// to 0.
		waitFor(() -> exports.list() != null && exports.list().length == 2);
		assertEquals(0, KMADStore.getKMADStore().findADByTitle("D").getState());
	}

	@Test
	public void cloudStateOfAProjectWithoutModifyXmlIsNotTakenFromTheRowBefore() throws Exception {
		project("Walk", Color.RED);
		project("Run", Color.BLUE);
		for (String id : new String[] {"idWalk", "idRun"}) {
			// Both cloud entries report version 3 for the two project ids written by project.
			Constants.list.add(new java.util.HashMap<>(java.util.Map.of("project_id", id, "version", "3")));
		}
		ProjectManager.status = true;
		ProjectManager pm = start(null);
		String first = KMADStore.getKMADStore().getTitle(0), second = KMADStore.getKMADStore().getTitle(1);
		// modify.xml is written only into the first row's folder, after the start, and the adapter
		// is told to bind again so both rows are redrawn.
		FileUtils.overwriteStringToFile("<plist><array><modify>false</modify><version>3</version></array></plist>",
				new File(FileUtils.ADFolder, first + "/modify.xml"));
		pm.projectFileAdaper.notifyDataSetChanged();
		idle();

		// The second row has no modify.xml and must show the match message, not a state carried
		// over from the first row.
		cell(pm, second).cloudStatus.performClick();
		idle();
		assertEquals(app.getString(R.string.ismatch), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void actionBarOpensVideoPortalAndDesk() {
		ProjectManager pm = start(null);

		// The portal button must start the web view activity with the portal address in the
		// my_url_to_webview extra, and the desk button must start DeskTop.
		pm.findViewById(R.id.anizoneId).performClick();
		Intent portal = shadowOf(pm).getNextStartedActivity();
		assertEquals(SimpleWebViewActivity.class.getName(), portal.getComponent().getClassName());
		assertEquals("https://animation-portal.example/videos", portal.getStringExtra("my_url_to_webview"));

		pm.findViewById(R.id.project_desktop).performClick();
		assertEquals(DeskTop.class.getName(), shadowOf(pm).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void importsAnAdFileHandedToTheProgram() throws Exception {
		File folder = project("Hop", Color.YELLOW);
		File adFile = new File(app.getCacheDir(), "Hop.ad");
		ZipParameters parameters = new ZipParameters();
		// The zip holds the folder's contents without the folder itself, and the folder is then
		// deleted, so the project can only come back through the import.
		parameters.setIncludeRootFolder(false);
		new ZipFile(adFile).addFolder(folder.getPath(), parameters);
		FileUtils.delDir(folder.getPath());

		// The .ad file reaches the activity as an ACTION_VIEW intent with a file URI, as when the
		// system hands a file to the program.
		ProjectManager pm = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(adFile)));
		connectSyncService();

		// The import finishes in the background; the grid then lists Hop as its only project,
		// restored into its own folder.
		waitFor(() -> pm.projectGridView.getCount() == 1);
		assertTrue(new File(FileUtils.ADFolder, "Hop/animationdesk.xml").isFile());
		idle();
		assertEquals("Hop", ((ProjectViewHolder) pm.projectGridView.getChildAt(0).getTag()).projectName.getText().toString());
	}
}

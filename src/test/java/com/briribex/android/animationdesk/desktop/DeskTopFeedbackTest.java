/*
 * Exercises the desk's feedback features through the UI: the rating prompt counted over launcher
 * starts, the invite that follows a good rating, the contact form and more-apps rows of the edit
 * menu, the upgrade purchase, and the ad shown when the frame strip is opened. Counted starts are
 * built with an ACTION_MAIN intent, while the base class's desk is closed first. The showing
 * helper finds the last still-visible dialog of a type and ignores AlertDialogs. The paid-upgrade
 * test swaps in a billing shadow that reports success, then re-initialises product status.
 */
package com.briribex.android.animationdesk.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.iaputil.IabUtil;
import com.briribex.android.animationdesk.network.SimpleWebViewActivity;
import com.example.billing.Billing;
import com.uservoice.uservoicesdk.UserVoice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The desk's feedback jobs: rate and invite dialogs, contact us, more apps, upgrade, ads. */
public class DeskTopFeedbackTest extends DeskTestBase {

	@Test
	public void rateDialogOnTheFifthLaunchThenInviteAfterAGoodRating() {
		// the base's desk came from inside the program, which is no launch
		close(controller);
		// Each launch before the counted threshold is opened and closed with no rating dialog. The
		// next launch, built below, must show it.
		for (int i = 1; i < AppRater.LAUNCHES_UNTIL_PROMPT; i++) {
			close(launch());
			assertNull(showing(AppRaterDialog.class));
		}
		ActivityController<DeskTop> fifth = launch();
		// Rating starts the store page for this package as the activity's next started intent,
		// whose data is compared.
		showing(AppRaterDialog.class).findViewById(R.id.app_rater_dialog_button_rate).performClick();
		assertEquals(Uri.parse("market://details?id=" + RuntimeEnvironment.getApplication().getPackageName()),
				shadowOf(fifth.get()).getNextStartedActivity().getData());
		close(fifth);

		ActivityController<DeskTop> sixth = launch();
		// After a rating, the next launch shows the invite instead of the rating prompt.
		assertNull(showing(AppRaterDialog.class));
		// with no Facebook app on the device the invite can't show, so the click only closes the dialog
		showing(FriendInviteDialog.class).findViewById(R.id.friends_invite_dialog_button_sent).performClick();
		assertNull(showing(FriendInviteDialog.class));
		close(sixth);

		// rated in this version and invite sent: the desk asks nothing more
		launch();
		assertNull(showing(AppRaterDialog.class));
		assertNull(showing(FriendInviteDialog.class));
	}

	@Test
	public void contactUsRowSendsTheMessage() {
		editMenuRow(7);
		AlertDialog form = null;
		// Keeps the last showing AlertDialog whose custom view is an EditText, which is the
		// contact form.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog && shadowOf((AlertDialog) d).getView() instanceof EditText) {
				form = (AlertDialog) d;
			}
		}
		((EditText) shadowOf(form).getView()).setText("The onion skin hides my sketch");
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The message is looked up in the feedback library's record of sent messages, which the
		// positive button filled.
		assertTrue(UserVoice.sentMessages().contains("The onion skin hides my sketch"));
	}

	@Test
	public void moreAppsRowOpensTheStudioPage() {
		editMenuRow(6);
		// Row 6 starts the web view activity and passes the page address in the extra
		// my_url_to_webview.
		Intent page = shadowOf(desk).getNextStartedActivity();
		assertEquals(SimpleWebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://www.studio.example/en/creative_cloud_android.html", page.getStringExtra("my_url_to_webview"));
	}

	@Test
	public void upgradeButtonAsksTheStoreAndStaysUnpaid() {
		View upgrade = view(R.id.desktop_upgrade_button);
		upgrade.performClick();
		idle();
		// The store answers with an alert that names the remove-ads SKU. With no purchase made,
		// the product stays unbought and the button stays visible.
		AlertDialog store = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(store.isShowing());
		assertTrue(shadowOf(store).getMessage().toString().contains(IabUtil.IabProduct.RemoveADs.getSkuName()));
		assertFalse(IabUtil.IabProduct.RemoveADs.isBought());
		assertEquals(View.VISIBLE, upgrade.getVisibility());
	}

	/** A store that answers paid; for this test only. */
	@Implements(Billing.class)
	public static class PaidStore {
		@Implementation
		protected static boolean purchase(Activity activity, String sku) {
			return true;
		}
	}

	@Test
	@Config(shadows = PaidStore.class, instrumentedPackages = "com.example.billing")
	public void aPaidUpgradeRemovesTheButtonAndTheAds() {
		assertTrue(MyApplication.isTheSkuNeedLoadAd());
		view(R.id.desktop_upgrade_button).performClick();
		assertTrue(IabUtil.IabProduct.RemoveADs.isBought());
		assertEquals(View.GONE, view(R.id.desktop_upgrade_button).getVisibility());
		assertFalse(MyApplication.isTheSkuNeedLoadAd());
		// Re-initialises product status at the end, so the paid state set here is not left in the
		// shared product enum.
		IabUtil.IabProduct.initIabProductStatus();
	}

	@Test
	public void adShowsOnTheFifthOpeningOfTheFrameStrip() {
		View strip = view(R.id.frame_manager_clickView);
		// Each pass opens the strip and, on passes 1 to 4, closes it again after checking that no
		// dialog showed. The fifth opening is left open and must bring up the ad dialog.
		for (int opening = 1; opening <= 5; opening++) {
			assertNull(showing(Dialog.class));
			strip.performClick();
			idle();
			if (opening < 5) {
				assertNull(showing(Dialog.class));
				strip.performClick();
			}
		}
		assertNotNull(showing(Dialog.class));
	}

	/** A start from the launcher. */
	private static ActivityController<DeskTop> launch() {
		// ACTION_MAIN marks a launcher start. setup takes the activity through create, start and
		// resume.
		ActivityController<DeskTop> launched = Robolectric.buildActivity(DeskTop.class, new Intent(Intent.ACTION_MAIN)).setup();
		idle();
		return launched;
	}

	private static void close(ActivityController<DeskTop> launched) {
		// Pause, stop and destroy run in that order, so the next launch is a new activity.
		launched.pause().stop().destroy();
		idle();
	}

	/** The last dialog of that type still showing, licence notices (AlertDialogs) aside. */
	private static <T extends Dialog> T showing(Class<T> type) {
		T found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Later matches replace earlier ones, so the most recently shown matching dialog is
			// returned.
			if (d.isShowing() && type.isInstance(d) && !(d instanceof AlertDialog)) {
				found = type.cast(d);
			}
		}
		return found;
	}

	private void editMenuRow(int row) {
		view(R.id.edit_desk_image).performClick();
		// The edit menu is a popup whose content is the ListView of rows. The clicked row's view
		// is built from the adapter.
		ListView rows = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
		idle();
	}
}

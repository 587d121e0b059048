/*
 * Starts the launcher activity under Robolectric in two permission states. With storage write
 * access granted, the activity is set up and the main looper drained, and the newest alert dialog
 * must then be showing the licence failure message. With that access denied, setup alone must
 * leave a runtime request for just that permission under the activity's own request code.
 */
package com.briribex.android.animationdesk.desktop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;

import com.briribex.android.animationdesk.model.KdanAdBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

	@Test
	public void licenceRefusalReachesTheScreenShown() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		Robolectric.buildActivity(KdanAdBaseActivity.class).setup();
		// Idling the main looper runs the work posted during setup, and the dialog is read only
		// after that.
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Failed to verify the license.", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void storageIsAskedForWhenNotGranted() {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// No looper idle follows here, so the permission request must already be recorded when
		// setup returns.
		KdanAdBaseActivity activity = Robolectric.buildActivity(KdanAdBaseActivity.class).setup().get();

		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(KdanAdBaseActivity.PERMISSIONS_REQUEST, request.requestCode);
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
	}
}

/*
 * Walks the edit menu's frame rows and its background row on a fresh desk, checking frame count,
 * current index and pixels after each step. The menu helper opens the popup and clicks a row by
 * position, so positions 0 to 4 cover add, delete, clear, duplicate and background. The background
 * is set through a content picker whose result the test supplies as a small red PNG. The test then
 * waits for the project file before checking the rendered window.
 */
package com.briribex.android.animationdesk.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ListView;

import com.briribex.android.animationdesk.R;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

public class EditMenuTest extends DeskTestBase {

	private void menu(int position) {
		view(R.id.edit_desk_image).performClick();
		ListView list = (ListView) find(desk.getWindow().getDecorView(), DeskTopActionBarLayout.class)
				.deskTopPopupWindowShow.editDeskPopupWindow.getContentView();
		// Passes the row's view only when the list already has that many children, otherwise null.
		// The click is delivered by position.
		list.performItemClick(list.getChildCount() > position ? list.getChildAt(position) : null, position, position);
		idle();
	}

	@Test
	public void addDeleteDuplicateClearAndBackground() throws Exception {
		chooseBrush(1);
		drag(drawView(), 100, 100, 300, 100);
		menu(3); // duplicate
		assertEquals(2, ad().getFramesSize());
		// Duplicate moves the desk to the copy at index 1, which still shows the stroke.
		assertEquals(1, ad().getCurrentIndex());
		assertTrue(Color.alpha(pixel(200, 100)) > 0);
		menu(0); // add
		assertEquals(3, ad().getFramesSize());
		assertEquals(0, Color.alpha(pixel(200, 100)));
		menu(1); // delete
		assertEquals(2, ad().getFramesSize());
		// Deleting the empty added frame returns to a frame that holds the stroke.
		assertTrue(Color.alpha(pixel(200, 100)) > 0);
		menu(2); // clear
		assertEquals(0, Color.alpha(pixel(200, 100)));

		menu(4); // background: no background yet, so a picture is asked for
		Intent asked = shadowOf(desk).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
		File picture = new File(desk.getCacheDir(), "picked.png");
		Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(picture);
		red.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The picked picture comes back as a file URI in the result intent's data.
		shadowOf(desk).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		final File background = new File(ad().getAdPath(), ad().getBackgroundName() + ".png");
		// waitFor drains the looper until the project's background file has content.
		waitFor(() -> background.length() > 0);
		assertEquals(1, ad().getBackgroundOpen());
		// The canvas was cleared, so the window shows the red background at this point.
		assertEquals(Color.RED, screenPixel(500, 400));

		menu(4); // background again: removed
		// Using the row again while a background is set deletes the file, and the window shows
		// white again.
		assertFalse(background.exists());
		assertEquals(Color.WHITE, screenPixel(500, 400));
	}
}

/*
 * Drives the desk's playback controls in turn. It covers the speed icon against a speed read from
 * the project, play and pause through the FramePlayer view, jumps to the first and last frame, the
 * loop switch, and the cycle of speeds ending in a saved project file. The fake surface holder's
 * callbacks are called by hand, first with surfaceCreated and later with surfaceDestroyed, to
 * start and end the playback.
 */
package com.briribex.android.animationdesk.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.Model;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class PlaybackTest extends DeskTestBase {

	private FramePlayer player() {
		return find(desk.getWindow().getDecorView(), FramePlayer.class);
	}

	private String counter() {
		return ((TextView) view(R.id.desktop_frame_textview)).getText().toString();
	}

	/**
	 * Draws the view into a bitmap of its own size, so two looks of the same button can be
	 * compared pixel by pixel with sameAs.
	 */
	private static Bitmap render(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	@Test
	public void playPauseFirstLastLoopAndSpeed() throws Exception {
		// a speed read from the project replaces the icon that a click showed
		View speedButton = view(R.id.desktop_changeframe_image);
		Bitmap shown = render(speedButton);
		speedButton.performClick();
		ad().setFrameSpeed(12);
		nextOrAdd().performClick();
		assertTrue(shown.sameAs(render(speedButton)));
		nextOrAdd().performClick();
		// Starting from one frame, the two next-or-add clicks leave three frames with the last one
		// shown, hence 3/3.
		assertEquals("3/3", counter());

		view(R.id.desktiop_startframe_image).performClick();
		FramePlayer player = player();
		assertNotNull(player);
		// the device creates the player's surface, which starts the playback thread
		for (SurfaceHolder.Callback c : shadowOf(player).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(player.getHolder());
		}
		assertTrue(Model.getInstance().isPlaying);
		view(R.id.desktiop_startframe_image).performClick();
		// The second click pauses, after which no player is found among the window's views.
		assertNull(player());
		// a frame number the player posted before the pause reaches the desk after it
		player.framePlayerCallBack.refreshFrameNum(1);
		assertEquals("3/3", counter());
		for (SurfaceHolder.Callback c : shadowOf(player).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceDestroyed(player.getHolder());
		}
		assertFalse(Model.getInstance().isPlaying);

		view(R.id.desktop_firstframe_image).performClick();
		assertEquals("1/3", counter());
		view(R.id.desktop_lastframe_image).performClick();
		assertEquals("3/3", counter());

		boolean loop = Model.getInstance().isLoop;
		view(R.id.desktop_repeatframe_image).performClick();
		assertEquals(!loop, Model.getInstance().isLoop);

		// The speed was set to 12 above, so the clicks step it from 12 to 24, 3, 6 and back to 12.
		int[] speeds = {24, 3, 6, 12};
		for (int speed : speeds) {
			view(R.id.desktop_changeframe_image).performClick();
			assertEquals(speed, ad().getFrameSpeed());
		}
		// One more click gives 24, which saving must write into the project's XML file.
		view(R.id.desktop_changeframe_image).performClick();
		view(R.id.save_desk_image).performClick();
		String xml = new String(Files.readAllBytes(new File(ad().getAdPath(), "animationdesk.xml").toPath()), "UTF-8");
		assertTrue(xml.contains("<speed>24</speed>"));
	}
}

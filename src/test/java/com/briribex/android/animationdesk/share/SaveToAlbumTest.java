/*
 * Builds a three-frame project on disk, opens the desk on it, picks the first row of the share
 * popup and waits for a result dialog that names the album folder. It then checks the video file
 * left in Model.videoPath with the external ffprobe and ffmpeg tools, which must be on the PATH
 * for run() to start them. The check is that the video is 1024x768 with 12 frames, showing red,
 * green and blue for four frames each.
 */
package com.briribex.android.animationdesk.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ListView;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.desktop.DeskTestBase;
import com.briribex.android.animationdesk.desktop.DeskTop;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.KMADStore;
import com.briribex.android.animationdesk.model.Model;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SaveToAlbumTest extends DeskTestBase {
	/**
	 * Index i is the foreground colour of frame i, and the same index is what shown[] decodes back
	 * from the video.
	 */
	private static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE };

	@Test
	public void shareRowSavesThreeFramesAsAnMp4InTheAlbum() throws Exception {
		// a project of three frames at 6 images a second: an opaque foreground and an empty
		// midground each, as the desk makes them
		File dir = new File(FileUtils.ADFolder, "Three");
		assertTrue(dir.mkdirs());
		StringBuilder frames = new StringBuilder(), layers = new StringBuilder();
		for (int i = 0; i < COLORS.length; i++) {
			frames.append("<frame><reflays>");
			for (int l = 0; l < 2; l++) {
				// Layer l of frame i gets a distinct name: for example, l=1 and i=2 gives
				// "1700000000012", so the six PNGs never overwrite each other.
				String name = "17000000000" + l + i;
				Bitmap layer = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
				// Only layer 0 is opaque, so each frame should come out as exactly COLORS[i]
				// whatever the midground does.
				layer.eraseColor(l == 0 ? COLORS[i] : Color.TRANSPARENT);
				try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
					layer.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				frames.append("<layname>").append(name).append("</layname>");
				layers.append("<layer><layimage>").append(name).append("</layimage><position>").append(l)
						.append("</position><hidden>0</hidden></layer>");
			}
			frames.append("</reflays></frame>");
		}
		Files.write(new File(dir, "animationdesk.xml").toPath(), ("<?xml version='1.0' encoding='UTF-8' ?><ad><speed>6</speed><frames>"
				+ frames + "</frames><layers>" + layers + "</layers></ad>").getBytes(StandardCharsets.UTF_8));
		// Registers the folder so that the DeskTop built below can open it by the name "Three" in
		// EXTRA_AD_NAME.
		KMADStore.getKMADStore().addAD(dir.getPath());
		// The activity already running from the base class is torn down first, and its fields are
		// replaced by one that opens this project.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(DeskTop.class, new Intent().putExtra(DeskTop.EXTRA_AD_NAME, "Three")).setup();
		desk = controller.get();
		idle();

		view(R.id.share_desk_image).performClick();
		ListView rows = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Clicks the view of row 0 at position 0, the first entry of the share popup's list.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		// the result names the album folder
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("/DCIM/Camera"));
		// Once the result dialog is up, the progress dialog must already have been cleared.
		assertTrue(desk.progressDialog == null);

		String video = Model.getInstance().videoPath;
		assertTrue(video, video.contains("/DCIM/Camera/") && new File(video).length() > 0);
		// 24 / 6 = 4 output frames per image, 1024x768 as SaveToAlbum asks
		assertEquals("1024,768,12", run("ffprobe", "-v", "error", "-select_streams", "v:0", "-count_frames",
				"-show_entries", "stream=width,height,nb_read_frames", "-of", "csv=p=0", video).trim());
		// each image in turn: the mean colour of every output frame
		byte[] means = run("ffmpeg", "-v", "error", "-i", video, "-vf", "scale=1:1:flags=area",
				"-f", "rawvideo", "-pix_fmt", "rgb24", "-").getBytes(StandardCharsets.ISO_8859_1);
		// The ffmpeg filter averages each frame down to one pixel, and rgb24 writes 3 bytes for
		// it, so frame f is means[3f..3f+2]; ISO_8859_1 maps each byte to one char and back,
		// keeping the raw bytes intact.
		int[] shown = new int[12], expected = new int[12];
		for (int f = 0; f < 12; f++) {
			int r = means[f * 3] & 0xff, g = means[f * 3 + 1] & 0xff, b = means[f * 3 + 2] & 0xff;
			// Maps a near-pure primary to its COLORS index and anything else to -1, so a mixed or
			// wrong frame fails the array comparison: a mean of (250,10,5) gives 0.
			shown[f] = r > 200 && g < 60 && b < 60 ? 0 : g > 200 && r < 60 && b < 60 ? 1 : b > 200 && r < 60 && g < 60 ? 2 : -1;
			// Four output frames per image: frames 0-3 expect 0, 4-7 expect 1 and 8-11 expect 2.
			expected[f] = f / 4;
		}
		assertArrayEquals(expected, shown);
	}

	private static String run(String... command) throws Exception {
		// Stderr is merged into the same stream so that errors appear in the assertion message;
		// the callers pass "-v error" to keep it out of normal output such as the raw video.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = p.getInputStream()) {
			// All output is drained before waitFor(), so the process cannot stall on a full pipe.
			in.transferTo(out);
		}
		assertEquals(out.toString(StandardCharsets.ISO_8859_1), 0, p.waitFor());
		return out.toString(StandardCharsets.ISO_8859_1);
	}
}

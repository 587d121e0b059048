package com.briribex.android.animationdesk.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.IProgressDialogHandler;
import com.briribex.android.animationdesk.model.KMADStore;
import com.briribex.android.animationdesk.model.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveToAlbumTest {
	private static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE };

	@Test
	public void threeFramesBecomeAnMp4InTheAlbum() throws Exception {
		// a project of three frames, one opaque layer each, at 6 images a second
		File dir = new File(FileUtils.ADFolder, "Three");
		assertTrue(dir.mkdirs());
		StringBuilder frames = new StringBuilder(), layers = new StringBuilder();
		for (int i = 0; i < COLORS.length; i++) {
			Bitmap layer = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
			layer.eraseColor(COLORS[i]);
			try (FileOutputStream out = new FileOutputStream(new File(dir, "l" + i + ".png"))) {
				layer.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			frames.append("<frame><reflays><layname>l").append(i).append("</layname></reflays></frame>");
			layers.append("<layer><layimage>l").append(i).append("</layimage><position>0</position><hidden>0</hidden></layer>");
		}
		Files.write(new File(dir, "animationdesk.xml").toPath(), ("<?xml version='1.0' encoding='UTF-8' ?><ad><speed>6</speed><frames>"
				+ frames + "</frames><layers>" + layers + "</layers></ad>").getBytes(StandardCharsets.UTF_8));
		KMADStore.getKMADStore().setCurrentAD(KMADStore.getKMADStore().addAD(dir.getPath()));

		final boolean[] dismissed = { false };
		new SaveToAlbum(RuntimeEnvironment.getApplication(), new IProgressDialogHandler() {
			public void showDialog(int max, int process, boolean cancelable) {}
			public void dismissDialog() { dismissed[0] = true; }
		}).exportVideo();
		for (int i = 0; i < 1200 && !dismissed[0]; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(dismissed[0]);

		String video = Model.getInstance().videoPath;
		assertTrue(video, video.contains("/DCIM/Camera/") && new File(video).length() > 0);
		// 24 / 6 = 4 output frames per image, 1024x768 as SaveToAlbum asks
		assertEquals("1024,768,12", run("ffprobe", "-v", "error", "-select_streams", "v:0", "-count_frames",
				"-show_entries", "stream=width,height,nb_read_frames", "-of", "csv=p=0", video).trim());
		// each image in turn: the mean colour of every output frame
		byte[] means = run("ffmpeg", "-v", "error", "-i", video, "-vf", "scale=1:1:flags=area",
				"-f", "rawvideo", "-pix_fmt", "rgb24", "-").getBytes(StandardCharsets.ISO_8859_1);
		int[] shown = new int[12], expected = new int[12];
		for (int f = 0; f < 12; f++) {
			int r = means[f * 3] & 0xff, g = means[f * 3 + 1] & 0xff, b = means[f * 3 + 2] & 0xff;
			shown[f] = r > 200 && g < 60 && b < 60 ? 0 : g > 200 && r < 60 && b < 60 ? 1 : b > 200 && r < 60 && g < 60 ? 2 : -1;
			expected[f] = f / 4;
		}
		assertArrayEquals(expected, shown);
	}

	private static String run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = p.getInputStream()) {
			in.transferTo(out);
		}
		assertEquals(out.toString(StandardCharsets.ISO_8859_1), 0, p.waitFor());
		return out.toString(StandardCharsets.ISO_8859_1);
	}
}

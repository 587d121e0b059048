/*
 * Writes an older-style project named Old straight to storage: two 512×384 red layers and an XML
 * file naming them. It adds that project to the store and opens it on a fresh desk by name. The
 * test waits until the desk holds a different project object and its progress dialog is gone. It
 * then checks that both layer files were rewritten at 1024×768, still red, in the same folder and
 * under the old name, with no Old1 folder left behind.
 */
package com.briribex.android.animationdesk.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.KMAD;
import com.briribex.android.animationdesk.model.KMADStore;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpgradeTest extends DeskTestBase {

	@Test
	public void anOlderProjectsLayersAreUpgradedTo1024WhenOpened() throws Exception {
		File dir = new File(FileUtils.ADFolder, "Old");
		dir.mkdirs();
		for (String name : new String[] {"1500000000001", "1500000000002"}) {
			Bitmap layer = Bitmap.createBitmap(512, 384, Bitmap.Config.ARGB_8888);
			layer.eraseColor(Color.RED);
			try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
				layer.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		Files.write(new File(dir, "animationdesk.xml").toPath(), ("<?xml version='1.0' encoding='UTF-8' ?><ad><speed>12</speed>"
				+ "<frames><frame><reflays><layname>1500000000001</layname><layname>1500000000002</layname></reflays></frame></frames>"
				+ "<layers><layer><layimage>1500000000001</layimage><position>0</position><hidden>0</hidden></layer>"
				+ "<layer><layimage>1500000000002</layimage><position>1</position><hidden>0</hidden></layer></layers></ad>")
				.getBytes(StandardCharsets.UTF_8));
		// The object returned here is kept so the wait below can tell when the desk has swapped it
		// for the upgraded one.
		KMAD old = KMADStore.getKMADStore().addAD(dir.getPath());

		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(DeskTop.class, new Intent().putExtra(DeskTop.EXTRA_AD_NAME, "Old")).setup();
		desk = controller.get();
		// the upgrade runs in the background; the desk then shows the upgraded copy under the old name
		waitFor(() -> ad() != old && desk.progressDialog == null);
		for (String name : new String[] {"1500000000001", "1500000000002"}) {
			Bitmap layer = BitmapFactory.decodeFile(new File(dir, name + ".png").getPath());
			assertEquals(1024, layer.getWidth());
			assertEquals(768, layer.getHeight());
			// (1000, 700) lies outside the old 512×384 area, so red there shows that the image
			// content now covers the new size.
			assertEquals(Color.RED, layer.getPixel(1000, 700));
		}
		assertEquals("Old", ad().getProjectName());
		assertFalse(new File(FileUtils.ADFolder, "Old1").exists());
	}
}

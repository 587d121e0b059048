package com.briribex.android.animationdesk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules the desk and the project manager rest on: frame order, project names, the fill. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModelRulesTest {

	private final KMADStore store = KMADStore.getKMADStore();

	@Before
	public void emptyStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		FileUtils.delDir(FileUtils.ADFolder);
		store.clear();
		store.openAD(null);
	}

	@Test
	public void movingAFrameKeepsTheShownFrameShown() {
		KMAD ad = store.createADWithTemplate("Order", RuntimeEnvironment.getApplication().getAssets());
		ad.frameAtIndex(1);
		ad.frameAtIndex(2);
		// backward onto the shown frame's place: it moves one place on
		KMADFrame shown = ad.frameAtIndex(0);
		ad.moveFrame(2, 0);
		assertSame(shown, ad.getFrame(ad.getCurrentIndex()));
		assertEquals(1, ad.getCurrentIndex());
	}

	@Test
	public void projectNamesAreCheckedInOrder() {
		store.createADWithTemplate("Taken", RuntimeEnvironment.getApplication().getAssets());
		assertEquals(KMADStore.FILE_NAME_EMPTY, store.validProjectName(""));
		assertEquals(KMADStore.FILE_NAME_CONTAINS_WRONG_CHARS, store.validProjectName("a/b"));
		assertEquals(KMADStore.FILE_NAME_TO_LONG, store.validProjectName(new String(new char[201]).replace('\0', 'x')));
		assertEquals(KMADStore.FILE_NAME_DOUBLE, store.validProjectName("Taken"));
		assertEquals(KMADStore.FILE_NAME_VALID, store.validProjectName("Free"));
		assertEquals("Project", store.uniqueTitle());
		store.createADWithTemplate("Project", RuntimeEnvironment.getApplication().getAssets());
		assertEquals("Project1", store.uniqueTitle());
	}

	@Test
	public void fillStaysWithinTheToleranceAndTheWalls() {
		Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		for (int y = 0; y < 10; y++) {
			bitmap.setPixel(5, y, Color.BLACK);
		}
		int tolerance = DrawBrush.getInstance().getPaintBucketTolerance()[1];
		bitmap.setPixel(1, 1, Color.rgb(255, 255 - tolerance, 255));
		bitmap.setPixel(3, 3, Color.rgb(255, 255 - tolerance - 1, 255));

		new FloodFillThread(bitmap, new Point(0, 0), Color.WHITE, Color.RED).run();

		assertEquals(Color.RED, bitmap.getPixel(4, 9));
		assertEquals(Color.RED, bitmap.getPixel(1, 1));
		assertEquals(Color.rgb(255, 255 - tolerance - 1, 255), bitmap.getPixel(3, 3));
		assertEquals(Color.BLACK, bitmap.getPixel(5, 0));
		assertEquals(Color.WHITE, bitmap.getPixel(9, 9));
	}
}

/*
 * Runs the model classes directly under Robolectric with native graphics and no activity. It
 * checks frame moves and deletes in a KMAD, project name checks and unique titles in KMADStore,
 * the flood fill, saving and rereading a project, frame XML output, base image loading, the undo
 * history after a frame move, and cache trimming after image writes. The store is a singleton, so
 * emptyStorage deletes the project folder, clears the store and opens no project before each test.
 * Background work runs on the test thread because run or doInBackground is called directly.
 */
package com.briribex.android.animationdesk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Xml;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

/**
 * The rules the desk and the project manager rest on: frame order, project names, the fill, saving
 * and reopening, the undo history and the image writes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModelRulesTest {

	private final KMADStore store = KMADStore.getKMADStore();

	@Before
	public void emptyStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		FileUtils.delDir(FileUtils.ADFolder);
		store.clear();
		// Opening null leaves no project current from an earlier test.
		store.openAD(null);
	}

	@Test
	public void movingAFrameKeepsTheShownFrameShown() {
		KMAD ad = store.createADWithTemplate("Order", RuntimeEnvironment.getApplication().getAssets());
		ad.frameAtIndex(1);
		ad.frameAtIndex(2);
		// backward onto the shown frame's place: it moves one place on
		KMADFrame shown = ad.frameAtIndex(0);
		// The frame from place 2 is put at place 0, so the shown frame, which was at 0, must end
		// up at 1.
		ad.moveFrame(2, 0);
		assertSame(shown, ad.getFrame(ad.getCurrentIndex()));
		assertEquals(1, ad.getCurrentIndex());
	}

	@Test
	public void projectNamesAreCheckedInOrder() {
		store.createADWithTemplate("Taken", RuntimeEnvironment.getApplication().getAssets());
		assertEquals(KMADStore.FILE_NAME_EMPTY, store.validProjectName(""));
		assertEquals(KMADStore.FILE_NAME_CONTAINS_WRONG_CHARS, store.validProjectName("a/b"));
		// 201 NUL characters replaced by x give a 201-character name, which must be refused as too
		// long.
		assertEquals(KMADStore.FILE_NAME_TO_LONG, store.validProjectName(new String(new char[201]).replace('\0', 'x')));
		assertEquals(KMADStore.FILE_NAME_DOUBLE, store.validProjectName("Taken"));
		assertEquals(KMADStore.FILE_NAME_VALID, store.validProjectName("Free"));
		// No project named Project exists yet, so the bare title is offered; once one does, the
		// next title offered is Project1.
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
		// (1, 1) differs from white by exactly the tolerance in green and (3, 3) by one more, so
		// the fill must take the first and stop at the second.
		bitmap.setPixel(1, 1, Color.rgb(255, 255 - tolerance, 255));
		bitmap.setPixel(3, 3, Color.rgb(255, 255 - tolerance - 1, 255));

		// run is called on the test thread, so the fill is finished when the asserts start.
		new FloodFillThread(bitmap, new Point(0, 0), Color.WHITE, Color.RED).run();

		// (4, 9) is the far corner of the left area, (5, 0) belongs to the black wall at column 5,
		// and (9, 9) lies behind that wall.
		assertEquals(Color.RED, bitmap.getPixel(4, 9));
		assertEquals(Color.RED, bitmap.getPixel(1, 1));
		assertEquals(Color.rgb(255, 255 - tolerance - 1, 255), bitmap.getPixel(3, 3));
		assertEquals(Color.BLACK, bitmap.getPixel(5, 0));
		assertEquals(Color.WHITE, bitmap.getPixel(9, 9));
	}

	@Test
	public void deletingTheFrameBeforeTheShownOneKeepsItShown() {
		KMAD ad = store.createADWithTemplate("Delete", RuntimeEnvironment.getApplication().getAssets());
		ad.frameAtIndex(1);
		KMADFrame shown = ad.frameAtIndex(2);
		// Deleting place 1 while place 2 is shown slides the shown frame to place 1, and the
		// current index must follow it there.
		ad.deleteFrame(ad.getFrame(1));
		assertSame(shown, ad.getFrame(ad.getCurrentIndex()));
	}

	@Test
	public void aProjectSavedWithNoFramesOpensAgain() {
		KMAD ad = store.createADWithTemplate("Bare", RuntimeEnvironment.getApplication().getAssets());
		while (ad.getFramesSize() > 0) {
			ad.deleteFrame(ad.getFrame(0));
		}
		assertTrue(store.saveAD(ad));
		// addAD reads the saved folder again, so the count of zero comes from the written file.
		assertEquals(0, store.addAD(ad.getAdPath()).getFramesSize());
	}

	@Test
	public void framesWithoutLayersAreSaved() throws Exception {
		XmlSerializer xml = Xml.newSerializer();
		xml.setOutput(new StringWriter());
		// There are no asserts: the test passes if frameToXML writes a new frame and a parsed
		// frame that has an icon but no reflays, both without throwing.
		new KMADFrame().frameToXML(xml);
		new KMADFrame(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(
				new StringReader("<frame><icon>a</icon></frame>"))).getDocumentElement()).frameToXML(xml);
	}

	@Test
	public void aBaseImageIsLoadedFromItsOwnFrame() throws Exception {
		KMAD ad = store.createADWithTemplate("Base", RuntimeEnvironment.getApplication().getAssets());
		store.openAD(ad);
		Bitmap red = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		// The red image is written under the name of frame 1's first layer, and frame 0 is then
		// made current.
		FileUtils.WriteImage2File(new File(ad.getAdPath(), ad.frameAtIndex(1).getRefLayers().get(0).getName() + ".png"), red);
		ad.frameAtIndex(0);
		// Loading for frame 1 on the test thread must return that red image and not one from the
		// current frame 0.
		Bitmap loaded = new AsyncTaskLoadBaseImage(null, AsyncTaskLoadBaseImage.Layer.FOREGROUND, 1).doInBackground();
		assertEquals(Color.RED, loaded.getPixel(10, 10));
	}

	@Test
	public void movingAFrameTakesAllItsStrokesAlong() {
		KMAD ad = store.createADWithTemplate("Strokes", RuntimeEnvironment.getApplication().getAssets());
		store.openAD(ad);
		ad.frameAtIndex(1);
		ad.frameAtIndex(0);
		RedoUndoManager undo = RedoUndoManager.getInstance();
		RedoUndoContainer first = new RedoUndoContainer(new Paint(), Color.RED, new Paint(), 1, 1, false);
		RedoUndoContainer second = new RedoUndoContainer(new Paint(), Color.RED, new Paint(), 1, 1, false);
		undo.shouldSavePath(first);
		// Both strokes are recorded while frame 0 is current; after the move and positionChanged,
		// each must carry index 1, not just the first.
		undo.shouldSavePath(second);
		ad.moveFrame(0, 1);
		undo.positionChanged(0, 1);
		assertEquals(1, first.getFrameIndex());
		assertEquals(1, second.getFrameIndex());
	}

	@Test
	public void cachedLayersAreTrimmedOnlyAfterAGoodWrite() {
		Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		Model.getInstance().cacheImages.clear();
		for (int i = 0; i < 4; i++) {
			Model.getInstance().cacheImages.add(new CacheImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), false, "l" + i));
		}
		// The missing folder makes both writes fail, and the four cached layers must stay in the
		// list without being recycled.
		new MyThread(image, FileUtils.ADFolder + "/missing/a.png", 1).run();
		new WriteImageToFileRunnable(image, FileUtils.ADFolder + "/missing/a.png", 1).run();
		assertEquals(4, Model.getInstance().cacheImages.size());
		assertFalse(Model.getInstance().cacheImages.get(0).cacheImage.isRecycled());

		new File(FileUtils.ADFolder).mkdirs();
		// Once the folder exists, the write succeeds and the cache drops to a single entry.
		new MyThread(image, FileUtils.ADFolder + "/a.png", 1).run();
		assertEquals(1, Model.getInstance().cacheImages.size());
	}
}

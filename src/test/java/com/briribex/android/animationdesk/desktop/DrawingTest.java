/*
 * Draws a horizontal stroke with each brush type from 0 to 5, each in its own row. It then checks
 * the eraser, the bucket fill at type 6, the bucket tolerance and a bitmap drawn scaled into the
 * canvas, all by reading pixels of the draw view's image. All steps share one canvas and rely on
 * the marks earlier steps left.
 */
package com.briribex.android.animationdesk.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.drawview.ColorSelectView;
import com.briribex.android.animationdesk.model.DrawBrush;

import org.junit.Test;

public class DrawingTest extends DeskTestBase {

	@Test
	public void drawsWithEachBrushErasesAndFills() {
		for (int type = 0; type < 6; type++) {
			chooseBrush(type);
			// Rows 60, 120, up to 360 keep the strokes apart. Type 1 lands at row 120, which the
			// eraser then crosses.
			int y = 60 + type * 60;
			drag(drawView(), 300, y, 500, y);
			assertTrue("brush " + type, Color.alpha(pixel(400, y)) > 0);
		}
		int before = Color.alpha(pixel(400, 120));
		view(R.id.opacity_eraser).performClick();
		// The eraser sets brush type 7, which lies outside the 0 to 6 range that chooseBrush
		// cycles.
		assertEquals(7, DrawBrush.getInstance().getBrushType());
		drag(drawView(), 400, 100, 400, 140);
		assertTrue(Color.alpha(pixel(400, 120)) < before);

		chooseBrush(6);
		// A drag that starts and ends at one point is a single tap with the bucket. The fill must
		// reach distant points such as (1000, 760) and (50, 740) in the can's exact colour, alpha
		// included.
		drag(drawView(), 900, 700, 900, 700);
		int can = DrawBrush.getInstance().brushColors[ColorSelectView.index];
		assertEquals(can, pixel(1000, 760));
		assertEquals(can, pixel(50, 740));
		// a tap on the size control keeps the bucket's tolerance
		int tolerance = DrawBrush.getInstance().getPaintBucketTolerance()[0];
		touch(view(R.id.desktop_sizesetview_layout), MotionEvent.ACTION_DOWN, 20, 100);
		touch(view(R.id.desktop_sizesetview_layout), MotionEvent.ACTION_UP, 20, 100);
		assertEquals(tolerance, DrawBrush.getInstance().getPaintBucketTolerance()[0]);

		// the eraser at full opacity clears what it touches
		view(R.id.opacity_eraser).performClick();
		touch(drawView(), MotionEvent.ACTION_DOWN, 600, 400);
		touch(drawView(), MotionEvent.ACTION_UP, 600, 400);
		assertEquals(0, Color.alpha(pixel(600, 400)));

		// an image taller than the canvas is drawn scaled to it
		Bitmap tall = Bitmap.createBitmap(1024, 1536, Bitmap.Config.ARGB_8888);
		tall.eraseColor(0xFF102030);
		drawView().drawImage(tall);
		// After scaling, the pixel at (1023, 767) must carry the image's colour.
		assertEquals(0xFF102030, pixel(1023, 767));
	}
}

/*
 * Checks, through the desk's own views, that the size and opacity sliders, the third paint can and
 * its palette change what a stroke paints. Each control is driven with the base class's drag and
 * touch helpers. Results are read back from the draw view's bitmap and from the third can colour
 * held by the shared brush singleton, which is compared before and after mixing, reverting and
 * darkening. The steps run in a fixed order because each one relies on the brush state the step
 * before it left.
 */
package com.briribex.android.animationdesk.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.drawview.ColorSetView;
import com.briribex.android.animationdesk.model.DrawBrush;

import org.junit.Test;

public class BrushSettingsTest extends DeskTestBase {

	/** Rows painted in column x around row y. */
	private int thickness(int x, int y) {
		// Counts non-transparent pixels in a 120-row window, rows y-60 to y+59, which gives the
		// stroke's width in rows. The strokes at rows 100 and 300 are 200 rows apart, so their
		// windows never overlap.
		int rows = 0;
		for (int i = y - 60; i < y + 60; i++) {
			if (Color.alpha(pixel(x, i)) > 0) {
				rows++;
			}
		}
		return rows;
	}

	@Test
	public void sizeOpacityCanAndPalette() {
		chooseBrush(1);
		View size = view(R.id.desktop_sizesetview_layout);
		// Dragging the size control up from 300 to 0, and later down from 0 to 400, sets two
		// different sizes. The check only needs the first stroke to be more than 5 rows thicker
		// than the second.
		drag(size, 20, 300, 20, 0);
		drag(drawView(), 100, 100, 400, 100);
		drag(size, 20, 0, 20, 400);
		drag(drawView(), 100, 300, 400, 300);
		assertTrue(thickness(250, 100) > thickness(250, 300) + 5);

		drag(view(R.id.desktop_opacitysetview_layout), 20, 0, 20, 400);
		drag(drawView(), 100, 500, 400, 500);
		// The downward opacity drag must leave the stroke's alpha under 60 of 255. The drag back
		// up restores full opacity so the colour checks after it see full-strength paint.
		assertTrue(Color.alpha(pixel(250, 500)) < 60);
		drag(view(R.id.desktop_opacitysetview_layout), 20, 400, 20, 0);

		view(R.id.paint_cans_matte03).performClick();
		int can3 = DrawBrush.getInstance().brushColors[2];
		drag(drawView(), 500, 100, 800, 100);
		// OR-ing both sides with 0xFF000000 forces alpha to full, so only the RGB channels are
		// compared.
		assertEquals(can3 | 0xFF000000, pixel(650, 100) | 0xFF000000);

		// a second tap within 300 ms opens the palette; a drag on the ring mixes a new colour
		view(R.id.paint_cans_matte03).performClick();
		ColorSetView palette = find(desk.getWindow().getDecorView(), ColorSetView.class);
		assertEquals(View.VISIBLE, palette.getVisibility());
		View ring = view(R.id.desktop_color_rgb);
		// The DOWN and MOVE at one point a quarter of the way across the ring pick the colour
		// there, and it must differ from the can's previous colour.
		touch(ring, MotionEvent.ACTION_DOWN, ring.getWidth() / 4, ring.getHeight() / 2);
		touch(ring, MotionEvent.ACTION_MOVE, ring.getWidth() / 4, ring.getHeight() / 2);
		int mixed = DrawBrush.getInstance().brushColors[2];
		assertNotEquals(can3, mixed);
		drag(drawView(), 500, 300, 800, 300);
		// the stroke's edge blending may round a channel by one
		int drawn = pixel(650, 300);
		assertEquals(Color.red(mixed), Color.red(drawn), 1);
		assertEquals(Color.green(mixed), Color.green(drawn), 1);
		assertEquals(Color.blue(mixed), Color.blue(drawn), 1);

		// Revert puts back the can colour from before the palette mixed it, and a new stroke
		// paints with it again.
		view(R.id.desktop_revert).performClick();
		assertEquals(can3, DrawBrush.getInstance().brushColors[2]);
		drag(drawView(), 500, 500, 800, 500);
		assertEquals(can3 | 0xFF000000, pixel(650, 500) | 0xFF000000);

		// the slider darkens a ring colour once, also when the palette is opened again
		touch(ring, MotionEvent.ACTION_MOVE, ring.getWidth() / 4, ring.getHeight() / 2);
		View gradient = view(R.id.desktop_gradient);
		touch(gradient, MotionEvent.ACTION_MOVE, 10, gradient.getHeight() / 2);
		int darkened = DrawBrush.getInstance().brushColors[2];
		// Back closes the palette and two clicks reopen it. The same slider move must then give
		// the saved colour, not darken it a second time.
		desk.onBackPressed();
		view(R.id.paint_cans_matte03).performClick();
		view(R.id.paint_cans_matte03).performClick();
		touch(gradient, MotionEvent.ACTION_MOVE, 10, gradient.getHeight() / 2);
		assertEquals(darkened, DrawBrush.getInstance().brushColors[2]);
	}
}

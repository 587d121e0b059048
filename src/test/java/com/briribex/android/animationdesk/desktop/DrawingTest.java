package com.briribex.android.animationdesk.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.drawview.ColorSelectView;
import com.briribex.android.animationdesk.model.DrawBrush;

import org.junit.Test;

public class DrawingTest extends DeskTestBase {

	@Test
	public void drawsWithEachBrushErasesAndFills() {
		for (int type = 0; type < 6; type++) {
			chooseBrush(type);
			int y = 60 + type * 60;
			drag(drawView(), 300, y, 500, y);
			assertTrue("brush " + type, Color.alpha(pixel(400, y)) > 0);
		}
		int before = Color.alpha(pixel(400, 120));
		view(R.id.opacity_eraser).performClick();
		assertEquals(7, DrawBrush.getInstance().getBrushType());
		drag(drawView(), 400, 100, 400, 140);
		assertTrue(Color.alpha(pixel(400, 120)) < before);

		chooseBrush(6);
		drag(drawView(), 900, 700, 900, 700);
		int can = DrawBrush.getInstance().brushColors[ColorSelectView.index];
		assertEquals(can, pixel(1000, 760));
		assertEquals(can, pixel(50, 740));
	}
}

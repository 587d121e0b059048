/*
 * Draws a horizontal mark on each of five frames, moves back to the middle one and checks, for
 * every row of the onion skin popup, which of the other marks show through. choose opens that
 * popup from the light switch and clicks a row. onions samples each other frame's mark on the
 * rendered screen and returns their indices as a string. The chosen mode must also be shown again
 * by a newly built desk.
 */
package com.briribex.android.animationdesk.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Color;
import android.widget.ListView;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.Model;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OnionSkinTest extends DeskTestBase {

	private void choose(int row) {
		view(R.id.desktop_light_switch01).performClick();
		ListView rows = (ListView) find(desk.getWindow().getDecorView(), DeskTopBottomRelativeLayout.class)
				.deskTopBottomPopupWindowShow.skinDeskPopupWindow.getContentView();
		rows.performItemClick(null, row, row);
		idle();
	}

	/** Which of the five frames' marks (frame i marks row 100 + 100 i) show through the current one. */
	private String onions() {
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			if (i != 2 && screenPixel(200, 100 + 100 * i) != Color.WHITE) {
				shown.append(i);
			}
		}
		return shown.toString();
	}

	@Test
	public void switchAndEachDisplayChoice() {
		// itemstate is static and so outlives each activity; it is reset so a choice left by an
		// earlier test cannot start this one in another mode.
		DeskTopBottomPopupWindowShow.itemstate = 0;
		chooseBrush(1);
		for (int i = 0; i < 5; i++) {
			if (i > 0) {
				nextOrAdd().performClick();
			}
			drag(drawView(), 100, 100 + 100 * i, 300, 100 + 100 * i);
		}
		// From frame 4, two steps back reach frame 2, which has two frames on each side, so every
		// row of the popup can show a different set.
		view(R.id.desktop_previous_frame).performClick();
		view(R.id.desktop_previous_frame).performClick();
		assertEquals(2, ad().getCurrentIndex());
		assertEquals("", onions());

		choose(1);
		assertEquals("34", onions());
		assertEquals(true, Model.getInstance().isOnSkin);
		choose(2);
		assertEquals("3", onions());
		choose(3);
		assertEquals("13", onions());
		choose(4);
		assertEquals("1", onions());
		choose(5);
		assertEquals("01", onions());
		assertNotEquals(Color.WHITE, screenPixel(200, 100));
		// a desk opened again, as from the project manager, shows the mode the switch still shows
		desk = Robolectric.buildActivity(DeskTop.class).setup().get();
		idle();
		assertEquals("01", onions());
		choose(0);
		assertEquals("", onions());
		assertEquals(false, Model.getInstance().isOnSkin);
	}
}

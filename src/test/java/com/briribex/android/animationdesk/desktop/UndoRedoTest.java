package com.briribex.android.animationdesk.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;

import com.briribex.android.animationdesk.R;

import org.junit.Test;

public class UndoRedoTest extends DeskTestBase {

	@Test
	public void undoAndRedoFollowTheHistory() throws Exception {
		View undo = view(R.id.undo_desk_image), redo = view(R.id.redo_desk_image);
		assertFalse(undo.isEnabled());
		chooseBrush(1);
		drag(drawView(), 100, 100, 400, 100);
		drag(drawView(), 100, 300, 400, 300);
		assertTrue(undo.isEnabled());
		assertFalse(redo.isEnabled());

		undo.performClick();
		waitFor(() -> desk.pointsDrawn() && Color.alpha(pixel(250, 300)) == 0);
		assertTrue(Color.alpha(pixel(250, 100)) > 0);
		assertTrue(redo.isEnabled());
		undo.performClick();
		waitFor(() -> desk.pointsDrawn() && Color.alpha(pixel(250, 100)) == 0);
		assertFalse(undo.isEnabled());

		redo.performClick();
		waitFor(() -> desk.pointsDrawn() && Color.alpha(pixel(250, 100)) > 0);
		assertEquals(0, Color.alpha(pixel(250, 300)));
		assertTrue(undo.isEnabled());
		assertTrue(redo.isEnabled());
	}
}

/*
 * Checks the undo and redo buttons against the stroke history on the desk's drawing view. After
 * each undo or redo, the test polls with waitFor until the desk reports its points drawn and the
 * expected pixel has changed. Two tests rebuild the desk so a frame's saved image becomes its undo
 * base, then delete or move that frame and check that the next undo starts from the frame shown
 * instead. Two more push the history past its step limit and check that baked strokes and fills
 * keep their look.
 */
package com.briribex.android.animationdesk.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.drawview.ColorSelectView;
import com.briribex.android.animationdesk.model.RedoUndoManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UndoRedoTest extends DeskTestBase {

	@Test
	public void undoAndRedoFollowTheHistory() throws Exception {
		View undo = view(R.id.undo_desk_image), redo = view(R.id.redo_desk_image);
		// With no stroke drawn yet there is nothing to undo.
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
		// Redo brings back only the older stroke, so the row-300 line stays clear and both buttons
		// stay on, with one step left in each direction.
		assertEquals(0, Color.alpha(pixel(250, 300)));
		assertTrue(undo.isEnabled());
		assertTrue(redo.isEnabled());
	}

	/**
	 * The first of two frames has a mark, which a new desk takes as that frame's undo base; a
	 * stroke there and its undo leave that base buffered.
	 */
	private View markedBaseBuffered() throws Exception {
		chooseBrush(1);
		drag(drawView(), 100, 100, 400, 100);
		nextOrAdd().performClick();
		view(R.id.desktop_previous_frame).performClick();
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(DeskTop.class).setup();
		desk = controller.get();
		// Stepping to the next frame and back makes frame 0 the shown frame again on the new desk
		// before the stroke is drawn.
		view(R.id.desktiop_next_frame).performClick();
		view(R.id.desktop_previous_frame).performClick();
		View undo = view(R.id.undo_desk_image);
		drag(drawView(), 100, 300, 400, 300);
		undo.performClick();
		waitFor(() -> desk.pointsDrawn() && Color.alpha(pixel(250, 300)) == 0);
		assertTrue(Color.alpha(pixel(250, 100)) > 0);
		return undo;
	}

	/** After the frame with the buffered base is deleted or moved, an undo on its old place. */
	private void strokeAndUndo(View undo) throws Exception {
		drag(drawView(), 100, 300, 400, 300);
		undo.performClick();
		waitFor(() -> desk.pointsDrawn() && Color.alpha(pixel(250, 300)) == 0);
		// Row 100 being clear means the undo rebuilt the newly shown, unmarked frame and not the
		// buffered base of the moved or deleted one.
		assertEquals(0, Color.alpha(pixel(250, 100)));
	}

	@Test
	public void undoAfterADeleteStartsFromTheFrameNowShown() throws Exception {
		View undo = markedBaseBuffered();
		find(desk.getWindow().getDecorView(), DeskTopActionBarLayout.class).deskTopPopupWindowShow
				.getActionBarEditCallBack().deleteFrame();
		strokeAndUndo(undo);
	}

	@Test
	public void undoAfterAMoveStartsFromTheFrameNowShown() throws Exception {
		View undo = markedBaseBuffered();
		// as the strip does when a frame is dragged
		ad().moveFrame(0, 1);
		RedoUndoManager.getInstance().positionChanged(0, 1);
		// Whichever place is current after the move, stepping back reaches place 0, which now
		// holds the unmarked frame.
		view(R.id.desktop_previous_frame).performClick();
		strokeAndUndo(undo);
	}

	/** Past 100 steps the oldest strokes are baked into the frame, each in its own colour. */
	@Test
	public void bakedStrokesKeepTheirColours() throws Exception {
		chooseBrush(1);
		// ColorSelectView.index is static: the first stroke takes colour 1 and the second colour
		// 0, and it is left at 0 for later tests.
		ColorSelectView.index = 1;
		drag(drawView(), 100, 100, 400, 100);
		ColorSelectView.index = 0;
		drag(drawView(), 100, 200, 400, 200);
		int second = pixel(250, 200);
		// 2 strokes plus 99 fillers make 101 steps, one past 100, before the undo runs.
		fillerStrokesAndUndo(99);
		assertEquals(second, pixel(250, 200));
	}

	@Test
	public void aBakedFillStays() throws Exception {
		chooseBrush(6);
		// A drag that starts and ends at (900, 700) is a single tap; the pixel at (50, 740) is
		// read after it as the value that must survive baking.
		drag(drawView(), 900, 700, 900, 700);
		int fill = pixel(50, 740);
		// 1 tap plus 100 fillers also make 101 steps.
		fillerStrokesAndUndo(100);
		assertEquals(fill, pixel(50, 740));
	}

	private void fillerStrokesAndUndo(int strokes) throws Exception {
		chooseBrush(1);
		for (int i = 0; i < strokes; i++) {
			// Each filler is a short stroke from (800, 600) to (810, 600), away from every pixel
			// the tests check; the final undo is awaited until redo becomes possible.
			touch(drawView(), MotionEvent.ACTION_DOWN, 800, 600);
			touch(drawView(), MotionEvent.ACTION_MOVE, 810, 600);
			touch(drawView(), MotionEvent.ACTION_UP, 810, 600);
		}
		view(R.id.undo_desk_image).performClick();
		waitFor(() -> desk.pointsDrawn() && RedoUndoManager.getInstance().canRedo());
	}
}

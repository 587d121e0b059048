/*
 * Feeds the desk's drawing view synthetic two-finger gestures and reads colours from the rendered
 * window to see where the paper lies. gesture puts a first finger down, adds a second, moves both
 * in ten linear steps 20 ms apart, and lifts them in reverse order. twoFingers builds each
 * two-pointer event with the shared downTime. The test zooms in with a spread, restores the view
 * with two still two-finger gestures after a pause, and pans with both fingers moving together.
 */
package com.briribex.android.animationdesk.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

public class ZoomPanTest extends DeskTestBase {

	/**
	 * Set at the start of each gesture so all its events share one down time, as a real touch
	 * stream does.
	 */
	private long downTime;

	/** A two-finger event; the fingers are at (x0, y) and (x1, y) of the canvas. */
	private void twoFingers(int action, float x0, float x1, float y) {
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		props[0].id = 0;
		props[1].id = 1;
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		coords[0].x = x0;
		coords[0].y = y;
		coords[1].x = x1;
		coords[1].y = y;
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, props, coords,
				0, 0, 1, 1, 0, 0, 0, 0);
		drawView().dispatchTouchEvent(e);
		e.recycle();
		idle();
	}

	private void gesture(float x0From, float x1From, float x0To, float x1To) {
		downTime = SystemClock.uptimeMillis();
		touch(drawView(), MotionEvent.ACTION_DOWN, x0From, 400);
		// Pointer index 1 is shifted into the action so that POINTER_DOWN names the second finger.
		twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x0From, x1From, 400);
		for (int i = 1; i <= 10; i++) {
			SystemClock.sleep(20);
			// Step i puts each finger i/10 of the way along; for gesture(400, 600, 200, 800), step
			// 5 places them at 300 and 700.
			twoFingers(MotionEvent.ACTION_MOVE, x0From + (x0To - x0From) * i / 10, x1From + (x1To - x1From) * i / 10, 400);
		}
		twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x0To, x1To, 400);
		touch(drawView(), MotionEvent.ACTION_UP, x0To, 400);
	}

	/** The colour shown at a point of the screen. */
	private int shown(int x, int y) {
		View root = desk.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		return screen.getPixel(x, y);
	}

	@Test
	public void pinchZoomPanAndRestore() throws Exception {
		int desk = shown(50, 400);
		int paper = shown(640, 400);
		assertNotEquals(desk, paper);

		gesture(400, 600, 200, 800);
		assertEquals(paper, shown(50, 400));

		Thread.sleep(700);
		gesture(500, 600, 500, 600);
		gesture(500, 600, 500, 600);
		assertEquals(desk, shown(50, 400));

		// two fingers moving together pan the canvas: the paper leaves the left of the screen
		assertEquals(paper, shown(250, 400));
		// Both fingers move 200 to the right and keep their 200 gap, so the gesture pans rather
		// than zooms.
		gesture(300, 500, 500, 700);
		assertEquals(desk, shown(250, 400));
	}
}

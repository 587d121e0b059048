package com.briribex.android.animationdesk.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.TextView;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.Model;

import org.junit.Test;

import java.time.Duration;

public class FramesTest extends DeskTestBase {

	private String counter() {
		return ((TextView) view(R.id.desktop_frame_textview)).getText().toString();
	}

	private void layout() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Draws a mark in row y of the current frame, so the frame can be told by its marks. */
	private void mark(int y) {
		drag(drawView(), 100, y, 300, y);
	}

	private boolean marked(int y) {
		return Color.alpha(pixel(200, y)) > 0;
	}

	@Test
	public void turnFramesAndUseTheStrip() {
		ViewGroup bottom = find(desk.getWindow().getDecorView(), DeskTopBottomRelativeLayout.class);
		View previous = bottom.getChildAt(1), nextOrAdd = bottom.getChildAt(2);
		chooseBrush(1);
		mark(100);
		nextOrAdd.performClick();
		assertEquals("2/2", counter());
		assertTrue(!marked(100));
		mark(200);
		nextOrAdd.performClick();
		mark(300);
		assertEquals(3, ad().getFramesSize());

		previous.performClick();
		assertEquals("2/3", counter());
		assertTrue(marked(200));
		view(R.id.desktop_previous_frame).performClick();
		assertTrue(marked(100));
		view(R.id.desktiop_next_frame).performClick();
		assertTrue(marked(200));
		drag(view(R.id.desktop_rolling), 10, 10, 10, 80);
		assertEquals("3/3", counter());
		drag(view(R.id.desktop_rolling), 10, 80, 10, 10);
		assertEquals("2/3", counter());
		// a tap on the roller turns no frame
		touch(view(R.id.desktop_rolling), MotionEvent.ACTION_DOWN, 10, 40);
		touch(view(R.id.desktop_rolling), MotionEvent.ACTION_UP, 10, 40);
		assertEquals("2/3", counter());

		// the strip: open, jump to the first frame
		view(R.id.frame_manager_clickView).performClick();
		layout();
		Gallery strip = view(R.id.frame_manager_gallery);
		assertEquals(3, strip.getAdapter().getCount());
		strip.performItemClick(strip.getChildAt(0), 0, 0);
		assertEquals("1/3", counter());
		assertTrue(marked(100));

		// switch the edited layer to the midground: the foreground mark stays visible but the
		// canvas being drawn on is the midground
		layout();
		View selected = strip.getChildAt(strip.getSelectedItemPosition() - strip.getFirstVisiblePosition());
		selected.findViewById(R.id.gallery_mid).performClick();
		assertEquals(1, Model.getInstance().currentLayindex);
		assertEquals(desk.getString(R.string.Midground), ((TextView) view(R.id.frame_manager_layer_description)).getText().toString());
		assertTrue(!marked(100));
		mark(400);
		selected.findViewById(R.id.gallery_for).performClick();
		assertEquals(0, Model.getInstance().currentLayindex);
		assertTrue(marked(100));
		assertTrue(!marked(400));

		view(R.id.frame_manager_clickView).performClick();
		layout();
		assertEquals(null, desk.findViewById(R.id.frame_manager_gallery));
	}

	/** A long press on the strip's first thumbnail, then a drag of two slots, moves it last. */
	@Test
	public void reorderFramesByDraggingInTheStrip() {
		chooseBrush(1);
		mark(100);
		nextOrAdd().performClick();
		mark(200);
		nextOrAdd().performClick();
		mark(300);
		view(R.id.frame_manager_clickView).performClick();
		layout();
		// drawn frames have thumbnails, whose names tell the frames apart
		String first = ad().getFrame(0).getIconName(), second = ad().getFrame(1).getIconName(),
				third = ad().getFrame(2).getIconName();
		assertTrue(first != null && second != null && third != null);
		Gallery strip = view(R.id.frame_manager_gallery);
		View item = strip.getChildAt(0);
		float x = item.getLeft() + item.getWidth() / 2f, y = item.getHeight() / 2f;
		float slot = strip.getChildAt(1).getLeft() - item.getLeft();
		long down = SystemClock.uptimeMillis();
		stripTouch(strip, down, MotionEvent.ACTION_DOWN, x, y);
		// the long press fires only once the clock passes the timeout
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		for (int i = 1; i <= 10; i++) {
			stripTouch(strip, down, MotionEvent.ACTION_MOVE, x + 2 * slot * i / 10, y);
		}
		stripTouch(strip, down, MotionEvent.ACTION_UP, x + 2 * slot, y);
		assertEquals(second, ad().getFrame(0).getIconName());
		assertEquals(third, ad().getFrame(1).getIconName());
		assertEquals(first, ad().getFrame(2).getIconName());
		// the desk stays on the frame it showed (the third), now second
		assertEquals("2/3", counter());
	}

	private static void stripTouch(View v, long down, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		idle();
	}
}

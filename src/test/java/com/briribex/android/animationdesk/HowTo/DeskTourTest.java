package com.briribex.android.animationdesk.HowTo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.desktop.DeskTestBase;
import com.briribex.android.animationdesk.projectmanager.ProjectManager;
import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class DeskTourTest extends DeskTestBase {

	private ShowcaseView sv;

	@Override
	protected boolean tourSeen() {
		return false;
	}

	@Test
	public void firstRunTourWalksTheDeskAndDoneHides() {
		sv = find(desk.getWindow().getDecorView(), ShowcaseView.class);
		assertTrue(sv.isShowing());
		assertTrue(button(R.string.showcase_button_skip) != null);

		next();
		assertTarget(R.id.file_desk_name);
		next();
		assertTarget(R.id.redo_desk_image);
		int steps = 2;
		while (button(R.string.showcase_button_end) == null) {
			next();
			steps++;
		}
		assertEquals(16, steps);
		assertTarget(R.id.frame_manager_bg);
		assertNull(button(R.string.showcase_button_skip));

		button(R.string.showcase_button_end).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(sv.isShowing());
		assertEquals(View.GONE, sv.getVisibility());
	}

	@Test
	public void projectManagerFirstRunTourPointsAtTheFirstProject() {
		Activity pm = Robolectric.buildActivity(ProjectManager.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		sv = find(pm.getWindow().getDecorView(), ShowcaseView.class);
		assertTrue(sv.isShowing());
		next();
		assertTarget(pm.findViewById(R.id.project_picimage));
	}

	private void next() {
		button(R.string.showcase_button_next).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	private void assertTarget(int id) {
		assertTarget(desk.findViewById(id));
	}

	private void assertTarget(View target) {
		int[] at = new int[2], svAt = new int[2];
		target.getLocationInWindow(at);
		sv.getLocationInWindow(svAt);
		assertEquals(at[0] + target.getWidth() / 2 - svAt[0], sv.getShowcaseX());
		assertEquals(at[1] + target.getHeight() / 2 - svAt[1], sv.getShowcaseY());
	}

	/** The shown tour button with this label, or null. */
	private Button button(int label) {
		return button(sv, desk.getString(label));
	}

	private static Button button(View v, String label) {
		if (v instanceof Button && v.isShown() && label.contentEquals(((Button) v).getText())) {
			return (Button) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button found = button(((ViewGroup) v).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

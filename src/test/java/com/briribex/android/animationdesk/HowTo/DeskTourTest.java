/*
 * Checks the guided tour on the desk and on the project manager. Each test finds the tour's
 * ShowcaseView through Tour, taps its Next, Skip and End buttons, and checks three things: where
 * the circle stands, which buttons show, and that the tour hides at its end. tourSeen is
 * overridden to answer false, and every test expects a tour already showing on the desk that
 * DeskTestBase builds.
 */
package com.briribex.android.animationdesk.HowTo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.desktop.DeskTestBase;
import com.briribex.android.animationdesk.desktop.DeskTop;
import com.briribex.android.animationdesk.projectmanager.ProjectManager;
import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class DeskTourTest extends DeskTestBase {

	@Override
	protected boolean tourSeen() {
		return false;
	}

	@Test
	public void firstRunTourWalksTheDeskToItsEndAndOnlyOnce() {
		Tour tour = new Tour(desk);
		assertTrue(tour.sv.isShowing());
		assertNotNull(tour.button(R.string.showcase_button_skip));

		tour.nextTo(R.id.file_desk_name);
		tour.nextTo(R.id.redo_desk_image);
		// The two nextTo calls were the first two Next taps. Each loop pass adds one more until
		// End shows, so 16 counts every Next tap from the first step to the last.
		int steps = 2;
		while (tour.button(R.string.showcase_button_end) == null) {
			tour.tap(R.string.showcase_button_next);
			steps++;
		}
		assertEquals(16, steps);
		// On the last step only End shows, so Skip must be gone.
		assertNull(tour.button(R.string.showcase_button_skip));
		tour.tap(R.string.showcase_button_end);
		assertFalse(tour.sv.isShowing());
		assertEquals(View.GONE, tour.sv.getVisibility());

		// A second desk built after End must have no ShowcaseView at all, so the tour shows only
		// on the first run.
		DeskTop again = Robolectric.buildActivity(DeskTop.class).setup().get();
		idle();
		assertNull(find(again.getWindow().getDecorView(), ShowcaseView.class));
	}

	@Test
	public void skipHidesTheTour() {
		Tour tour = new Tour(desk);
		tour.tap(R.string.showcase_button_skip);
		assertFalse(tour.sv.isShowing());
	}

	@Test
	@Config(qualifiers = "+xhdpi")
	public void tourTextKeepsItsPixelSizeOnADenseScreen() {
		java.util.ArrayList<View> titles = new java.util.ArrayList<>();
		// FIND_VIEWS_WITH_TEXT collects the views whose text matches the title, and the first
		// match is taken as the title view.
		new Tour(desk).sv.findViewsWithText(titles, desk.getString(R.string.desk_tour_title), View.FIND_VIEWS_WITH_TEXT);
		// Both sides are pixels: getDimension turns the resource into pixels for the xhdpi density
		// (2.0). So the text size must match it within half a pixel and not be scaled a second
		// time.
		assertEquals(desk.getResources().getDimension(R.dimen.showcaseView_title),
				((android.widget.TextView) titles.get(0)).getTextSize(), 0.5f);
	}

	@Test
	public void projectManagerFirstRunTourWalksToItsEnd() throws Exception {
		ProjectManager pm = Robolectric.buildActivity(ProjectManager.class).setup().get();
		// Idling runs the work the activity posted, so the tour's view exists before Tour looks
		// for it.
		idle();
		Tour tour = new Tour(pm);
		tour.nextTo(R.id.project_picimage);
		tour.nextTo(R.id.project_name);
		assertNotNull(tour.button(R.string.showcase_button_skip));
		tour.nextTo(R.id.change_level_image);
		// this step's circle is 1.2 times the others'
		java.lang.reflect.Field circle = ShowcaseView.class.getDeclaredField("scaleMultiplier");
		// The field is read by reflection because getDeclaredField plus setAccessible is how a
		// non-public field is reached.
		circle.setAccessible(true);
		assertEquals(1.2f, circle.getFloat(tour.sv), 0.001f);
		// The third target is the last step: Skip is gone and End closes the tour.
		assertNull(tour.button(R.string.showcase_button_skip));
		tour.tap(R.string.showcase_button_end);
		assertFalse(tour.sv.isShowing());
	}
}

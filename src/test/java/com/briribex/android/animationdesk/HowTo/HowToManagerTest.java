/*
 * Opens the help pages from the desk's edit menu, then pages through them with the next and last
 * buttons. Along the way it checks the page count, the "NN/03" indicator and the left margin of
 * page one's first label.
 */
package com.briribex.android.animationdesk.HowTo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.desktop.DeskTestBase;
import com.briribex.android.animationdesk.desktop.DeskTopActionBarLayout;
import com.briribex.android.animationdesk.model.ScreenSize;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HowToManagerTest extends DeskTestBase {

	@Test
	public void helpMenuOpensThePagesThatPageThrough() {
		view(R.id.edit_desk_image).performClick();
		ListView menu = (ListView) find(desk.getWindow().getDecorView(), DeskTopActionBarLayout.class)
				.deskTopPopupWindowShow.editDeskPopupWindow.getContentView();
		// The sixth row sits at position 5 and is Help. Passing the row view, its position and an
		// id fires the list's item-click listener as a tap would.
		menu.performItemClick(menu.getChildAt(5), 5, 5); // Help
		Intent started = shadowOf(desk).getNextStartedActivity();
		assertEquals(HowToManager.class.getName(), started.getComponent().getClassName());

		// The intent recorded by the shadow is used to build the help activity, because
		// Robolectric only records started activities.
		HowToManager help = Robolectric.buildActivity(HowToManager.class, started).setup().get();
		TextView indicator = help.findViewById(R.id.current_help);
		assertEquals(3, help.viewPager.getAdapter().getCount());
		assertEquals("01/03", indicator.getText().toString());
		// the first label of page one sits in its box
		TextView undo = (TextView) ((RelativeLayout) help.listViews.get(0)).getChildAt(0);
		assertEquals(help.getString(R.string.Undo), undo.getText().toString());
		RelativeLayout.LayoutParams box = (RelativeLayout.LayoutParams) undo.getLayoutParams();
		// The margin is 420 times the shared screen scale, cut to int: a scale of 1.5 would give
		// 630, and 1.0 gives 420.
		assertEquals((int) (420 * ScreenSize.shareScreenSize().scale), box.leftMargin);

		help.findViewById(R.id.next_howto).performClick();
		idle();
		assertEquals(1, help.viewPager.getCurrentItem());
		assertEquals("02/03", indicator.getText().toString());
		help.findViewById(R.id.next_howto).performClick();
		// The second tap comes on the last page and must not move past it, so the indicator stays
		// at 03/03.
		help.findViewById(R.id.next_howto).performClick(); // already on the last page
		idle();
		assertEquals("03/03", indicator.getText().toString());
		help.findViewById(R.id.last_howto).performClick();
		idle();
		// last_howto steps back one page, from index 2 to index 1.
		assertEquals(1, help.viewPager.getCurrentItem());
		assertEquals("02/03", indicator.getText().toString());
	}
}

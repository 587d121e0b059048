/*
 * Leaves the desk for the project manager twice and comes back each time. The first trip checks
 * that the desk starts ProjectManager and finishes itself, then opens a newly made project by its
 * name in the adName extra. The second trip starts from another button, rebuilds the desk with no
 * extra, and expects the project last shown to open again.
 */
package com.briribex.android.animationdesk.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.KMADStore;
import com.briribex.android.animationdesk.projectmanager.ProjectManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProjectManagerTripTest extends DeskTestBase {

	@Test
	public void leaveForTheProjectManagerAndComeBack() {
		view(R.id.project_button).performClick();
		Intent started = shadowOf(desk).getNextStartedActivity();
		assertEquals(ProjectManager.class.getName(), started.getComponent().getClassName());
		assertTrue(desk.isFinishing());

		KMADStore store = KMADStore.getKMADStore();
		store.createADWithTemplate("Second", desk.getAssets());
		desk = Robolectric.buildActivity(DeskTop.class, new Intent().putExtra("adName", "Second")).setup().get();
		idle();
		assertEquals("Second", ((EditText) view(R.id.file_desk_name)).getText().toString());

		view(R.id.desk_top_image).performClick();
		started = shadowOf(desk).getNextStartedActivity();
		assertEquals(ProjectManager.class.getName(), started.getComponent().getClassName());
		// No extra is given here, yet the desk must show Second rather than any other project.
		desk = Robolectric.buildActivity(DeskTop.class).setup().get();
		idle();
		assertEquals("Second", ((EditText) view(R.id.file_desk_name)).getText().toString());
	}
}

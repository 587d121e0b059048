package com.briribex.android.animationdesk.HowTo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.desktop.DeskTestBase;
import com.github.amlcurran.showcaseview.ShowcaseView;

import java.time.Duration;

/** Drives the guided tour shown on a screen, as a user taps its buttons. */
public class Tour {
	public final ShowcaseView sv;
	private final Activity activity;

	public Tour(Activity activity) {
		this.activity = activity;
		sv = DeskTestBase.find(activity.getWindow().getDecorView(), ShowcaseView.class);
	}

	/** The shown tour button with this label, or null. */
	public Button button(int label) {
		return button(sv, activity.getString(label));
	}

	private static Button button(View v, String label) {
		if (v instanceof Button && v.isShown() && label.contentEquals(((Button) v).getText())) {
			return (Button) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button found = button(((ViewGroup) v).getChildAt(i), label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public void tap(int label) {
		button(label).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Next, then the circle stands on the centre of the target with this id. */
	public void nextTo(int id) {
		tap(R.string.showcase_button_next);
		View target = activity.findViewById(id);
		int[] at = new int[2], svAt = new int[2];
		target.getLocationInWindow(at);
		sv.getLocationInWindow(svAt);
		assertEquals(at[0] + target.getWidth() / 2 - svAt[0], sv.getShowcaseX());
		assertEquals(at[1] + target.getHeight() / 2 - svAt[1], sv.getShowcaseY());
	}
}

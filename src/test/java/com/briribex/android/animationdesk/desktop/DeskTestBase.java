/*
 * Gives each desk test a fresh desk activity on emptied storage, plus helpers that reach its views
 * and feed it synthetic touches. Before every test, setup grants storage permission, writes the
 * tour flag, deletes the project folder, opens no project, closes the model and resets the bottom
 * popup state. It then builds the activity under Robolectric on a 1280×800 landscape mdpi screen
 * with native graphics, so real pixels can be read back. Helpers find views by id or class, send
 * motion events through dispatchTouchEvent and drain the main looper after each one.
 */
package com.briribex.android.animationdesk.desktop;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.briribex.android.animationdesk.HowTo.HowToConstants;
import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.drawview.DrawView;
import com.briribex.android.animationdesk.model.DrawBrush;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.KMAD;
import com.briribex.android.animationdesk.model.KMADStore;
import com.briribex.android.animationdesk.model.Model;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.Callable;

/** Starts the desk on empty storage, as at the program's first start, and drives its views. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class DeskTestBase {

	/**
	 * Kept so tests can drive the activity's lifecycle; desk is the activity it built.
	 */
	protected ActivityController<DeskTop> controller;
	protected DeskTop desk;

	/** The desk's first-run tour counts as seen, except for the tour's own test. */
	protected boolean tourSeen() {
		// A subclass that returns false makes setup store true under the first-run key, because
		// setup writes the negation.
		return true;
	}

	@Before
	public void startDesk() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// commit writes synchronously, so the flag is in place before the activity is built.
		RuntimeEnvironment.getApplication().getSharedPreferences(HowToConstants.HOW_TO_PREFS, 0).edit()
				.putBoolean(HowToConstants.DESKTOP_FIRST_RUN, !tourSeen()).commit();
		// These three calls reset project state held in static singletons before the new activity
		// reads it.
		FileUtils.delDir(FileUtils.ADFolder);
		KMADStore.getKMADStore().openAD(null);
		Model.close();
		DeskTopBottomPopupWindowShow.itemstate = 0;
		controller = Robolectric.buildActivity(DeskTop.class).setup();
		desk = controller.get();
		// Drains the tasks posted during creation before any test step runs.
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background tasks post their results). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 10 ms in real time and drains the main looper each round, so results posted
		// by background work get delivered. After 10 seconds it gives up with an AssertionError.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
			idle();
		}
	}

	protected KMAD ad() {
		return KMADStore.getKMADStore().getCurrentAD();
	}

	protected <T extends View> T view(int id) {
		return desk.findViewById(id);
	}

	protected DrawView drawView() {
		return find(desk.getWindow().getDecorView(), DrawView.class);
	}

	@SuppressWarnings("unchecked")
	public static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return (T) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now. The event is recycled after dispatch, and idle
		// lets posted work such as redraws run before the next event.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		idle();
	}

	/** A one-finger drag from (x0, y0) to (x1, y1). */
	protected static void drag(View v, float x0, float y0, float x1, float y1) {
		touch(v, MotionEvent.ACTION_DOWN, x0, y0);
		// Sends ten MOVE events at tenths of the path. For a drag from (100,100) to (400,100), x
		// runs 130, 160, up to 400.
		for (int i = 1; i <= 10; i++) {
			touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		}
		touch(v, MotionEvent.ACTION_UP, x1, y1);
	}

	/** Drags on the brush icon until the given brush type (0-6) is chosen. */
	protected void chooseBrush(int type) {
		View brushIcon = view(R.id.brush05);
		// Counts forward steps through the seven types with wraparound. From type 5 to type 1,
		// (1-5)%7 is -4, plus 7 is 3, and %7 gives 3. The double modulo keeps the result in 0..6
		// because Java's % keeps the sign of the dividend.
		int steps = ((type - DrawBrush.getInstance().getPenType()) % 7 + 7) % 7;
		touch(brushIcon, MotionEvent.ACTION_DOWN, 10, 10);
		for (int i = 1; i <= steps; i++) {
			// Each further 31-pixel move down the icon counts as one step to the next type.
			touch(brushIcon, MotionEvent.ACTION_MOVE, 10, 10 + 31 * i);
		}
		touch(brushIcon, MotionEvent.ACTION_UP, 10, 10 + 31 * steps);
	}

	/** The bottom bar's invisible next-or-add area. */
	protected View nextOrAdd() {
		// Child index 2 of the bottom bar layout is this area.
		return find(desk.getWindow().getDecorView(), DeskTopBottomRelativeLayout.class).getChildAt(2);
	}

	protected int pixel(int x, int y) {
		return drawView().getDrawImage().getPixel(x, y);
	}

	/** The colour the screen shows at a canvas point, drawn as a device would draw the window. */
	protected int screenPixel(float x, float y) {
		View canvas = (View) drawView().getParent();
		View root = desk.getWindow().getDecorView();
		// Renders the whole decor view into a new bitmap, so layers under the draw view, such as a
		// background, count toward the colour.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(screen));
		// Maps a canvas point to window pixels with the canvas parent's translation and scale. For
		// example, translation 40 and scale 0.5 put canvas x 500 at window x 290.
		return screen.getPixel((int) (canvas.getTranslationX() + x * canvas.getScaleX()),
				(int) (canvas.getTranslationY() + y * canvas.getScaleY()));
	}

	protected Bitmap projectImage(String name) {
		// Decodes the named PNG from the current project's folder. decodeFile gives null when the
		// file is missing.
		return BitmapFactory.decodeFile(new File(ad().getAdPath(), name + ".png").getPath());
	}
}

/*
 * Runs the drawing desk for the project KMADStore holds as current. onCreate opens a project,
 * clears the redo/undo history, builds the whole view tree in code and shows the current frame; a
 * ProjectUpgradeTask may then swap in an upgraded project. The canvas stacks the background, two
 * onion-skin views, the layer not being edited, the DrawView with the edited layer, and a view
 * above it, all 1024x768 and scaled and panned together by applyCanvasTransform. Every move to
 * another frame, layer, the player or another screen first calls saveCurrentPage, which writes
 * only when DrawBrush's shouldSave is set, then showFrame reloads the views from the model. As
 * RedoUndoManager's callback it replays strokes through AsyncTaskDrawPoints and tracks whether a
 * replay is still running.
 */
package com.briribex.android.animationdesk.desktop;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.briribex.android.animationdesk.HowTo.HowToConstants;
import com.briribex.android.animationdesk.HowTo.HowToShowcaseView;
import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.anizone.AnizoneUpload;
import com.briribex.android.animationdesk.cloud.RemoteDataManager;
import com.briribex.android.animationdesk.drawview.ColorSelectView;
import com.briribex.android.animationdesk.drawview.ColorSetView;
import com.briribex.android.animationdesk.drawview.DrawEditView;
import com.briribex.android.animationdesk.drawview.DrawView;
import com.briribex.android.animationdesk.drawview.OpacitySetView;
import com.briribex.android.animationdesk.iaputil.IabUtil;
import com.briribex.android.animationdesk.model.AsyncTaskDrawPoints;
import com.briribex.android.animationdesk.model.Cofig;
import com.briribex.android.animationdesk.model.DrawBrush;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.FileUtils.BitmapTooBigForMemoryException;
import com.briribex.android.animationdesk.model.KMAD;
import com.briribex.android.animationdesk.model.KMADFrame;
import com.briribex.android.animationdesk.model.KMADStore;
import com.briribex.android.animationdesk.model.KdanAdBaseActivity;
import com.briribex.android.animationdesk.model.Model;
import com.briribex.android.animationdesk.model.RedoUndoContainer;
import com.briribex.android.animationdesk.model.RedoUndoManager;
import com.briribex.android.animationdesk.model.ScreenSize;
import com.briribex.android.animationdesk.model.SharedPreferenceHandler;
import com.briribex.android.animationdesk.model.SimpleAsyncCallback;
import com.briribex.android.animationdesk.model.WriteImageToFileRunnable;
import com.briribex.android.animationdesk.network.SimpleWebViewActivity;
import com.briribex.android.animationdesk.picmanager.FrameManager;
import com.briribex.android.animationdesk.projectmanager.ProjectManager;
import com.briribex.android.animationdesk.projectmanager.ProjectUpgradeTask;
import com.briribex.android.animationdesk.share.SaveToAlbum;

import com.example.ads.Ads;
import com.example.billing.Billing;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * The drawing desk: a 1024x768 canvas of two layers (foreground 0 over midground 1) with the
 * project background and onion skins under it, the tool panel, the side panels, the action bar,
 * the bottom bar and the frame strip around it.
 */
public class DeskTop extends KdanAdBaseActivity implements RedoUndoManager.RedoUndoManagerCallBack,
		AsyncTaskDrawPoints.PointsDrawnCallBack {

	/**
	 * Title of the project to open; without it the current project, or at start the last opened
	 * one, is used.
	 */
	public static final String EXTRA_AD_NAME = "adName";
	private static final int PICK_BACKGROUND = 1;
	/**
	 * Every canvas view and the DrawView bitmap use this size; zoom and pan scale and move the
	 * container instead of resizing the views.
	 */
	private static final int CANVAS_WIDTH = 1024, CANVAS_HEIGHT = 768;
	/**
	 * Onion skins are shown at 30% opacity.
	 */
	private static final float ONION_ALPHA = 0.3f;

	/** Set before RedoUndoManager is first touched; it reads this once, when it is built. */
	private static RedoUndoManager.RedoUndoManagerCallBack redoUndoManagerCallBack;

	/** Openings of the frame strip, counted by FrameManager for the ad pacing. */
	public int clickPicManagerNum = 0;
	private int brushClickCounter = 0;

	private RelativeLayout root;
	private FrameLayout canvasLayout;
	private ImageView backgroundView, onionView1, onionView2, belowLayerView, aboveLayerView;
	private DrawView drawView;
	private DrawEditView drawEditView;
	private ColorSetView colorSetView;
	private DeskTopActionBarLayout actionBar;
	private DeskTopLeftMiddleRelativeLayout leftMiddle;
	private DeskTopLeftBottomRelativeLayout leftBottom;
	private DeskTopBottomRelativeLayout bottomBar;
	private FrameManager frameManager;
	private FramePlayer framePlayer;

	/**
	 * True from a draw call until onPointsDrawn; pointsDrawn reports its inverse to
	 * RedoUndoManager.
	 */
	private boolean drawingPoints = false;
	/**
	 * Index into the offsets table of showOnionSkins, 0 to 5; it starts from the popup's saved
	 * itemstate.
	 */
	private int onionMode = DeskTopBottomPopupWindowShow.itemstate;
	/**
	 * baseScale fits the canvas to the screen, zoom is the user's factor from 0.5 to 5, panX and
	 * panY are screen-pixel offsets, and a gestureStartSpan of -1 means no pinch is under way.
	 */
	private float baseScale, zoom = 1f, panX, panY, gestureStartSpan = -1, gestureStartZoom = 1f;

	/**
	 * Null once the DeskTop that set it has been destroyed.
	 */
	public static RedoUndoManager.RedoUndoManagerCallBack getRedoUndoManagerCallBack() {
		return redoUndoManagerCallBack;
	}

	public void increaseBrushClickCounter() {
		brushClickCounter++;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the getInstance call below, since the manager reads this callback once,
		// when it is built.
		redoUndoManagerCallBack = this;
		KMAD ad = openProject(getIntent().getStringExtra(EXTRA_AD_NAME));
		// The history of any project open before is dropped.
		RedoUndoManager.getInstance().clearHistory();
		try {
			// The views must exist before showFrame fills them, so the build comes first and a
			// memory failure closes the screen.
			buildDesk();
		} catch (BitmapTooBigForMemoryException e) {
			e.setMessage(getString(R.string.low_memory_draw_points));
			e.setShowToastToUser(true);
			e.logException();
			finish();
			return;
		}
		showFrame();
		HowToShowcaseView.startOnFirstRun(this, HowToConstants.DESKTOP_FIRST_RUN, R.string.desk_tour_title, R.string.desk_tour_text);
		// Runs after the frame is shown; an upgraded project replaces the open one only when the
		// task hands back a different KMAD.
		upgradeIfNeeded(ad);
		// Only a start from the launcher counts as a launch for the rate dialog.
		if (savedInstanceState == null && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
			promptRateOrInvite();
		}
	}

	/**
	 * Counts launches in the rater preferences; after a good rating the invite dialog shows
	 * instead, otherwise the rate dialog shows once the count reaches LAUNCHES_UNTIL_PROMPT,
	 * unless it was already shown for this app version.
	 */
	private void promptRateOrInvite() {
		SharedPreferences prefs = getSharedPreferences(AppRater.PREFERENCES_KEY, MODE_PRIVATE);
		int launches = prefs.getInt("launches", 0) + 1;
		// The count is stored before deciding, so a stored 4 becomes 5 even when a dialog shows.
		prefs.edit().putInt("launches", launches).apply();
		if (prefs.getBoolean(AppRater.PREF_APP_RATER_RATE_GOOD, false)) {
			AppRater.showFriendInviteDialog(this);
		} else if (launches >= AppRater.LAUNCHES_UNTIL_PROMPT
				&& !MyApplication.getInstance().getAppVersion().equals(prefs.getString(AppRater.PREF_APP_RATER_SHOWN_FLAG, ""))) {
			AppRater.showRateDialog(this);
		}
	}

	/**
	 * The named project, else the current one. At the program's start (no current project) the
	 * projects on storage are loaded first and the last opened one is taken, or a new one made.
	 */
	private KMAD openProject(String adName) {
		KMADStore store = KMADStore.getKMADStore();
		if (store.getCurrentAD() == null) {
			store.clear();
			store.acquireAllADsFromFile();
			if (adName == null) {
				adName = SharedPreferenceHandler.getInstance().getLastOpenADTitle();
			}
		}
		// A title that is not found falls back to the current project, then to a new project built
		// from the template and saved.
		KMAD ad = adName != null ? store.findADByTitle(adName) : store.getCurrentAD();
		if (ad == null) {
			ad = store.getCurrentAD();
		}
		if (ad == null) {
			ad = store.createADWithTemplate(store.uniqueTitle(), getAssets());
			store.saveAD(ad);
		}
		store.openAD(ad);
		// Clamps the index into range: index 7 with 5 frames becomes 4, and with 0 frames max(0,
		// -1) gives 0.
		ad.setCurrentIndex(Math.max(0, Math.min(ad.getCurrentIndex(), ad.getFramesSize() - 1)));
		// Recorded so that a later start from scratch reopens this project.
		SharedPreferenceHandler.getInstance().setLastOpenADTitle(ad.getProjectName());
		return ad;
	}

	private void upgradeIfNeeded(final KMAD ad) {
		new ProjectUpgradeTask(ad, new SimpleAsyncCallback() {
			@Override
			public void TaskPreExec() {
				showDialog(-1, R.string.project_please_waiting, false);
			}

			@Override
			public void TaskInBackground() {
			}

			@Override
			public void TaskPostExec(Object obj) {
				dismissDialog();
				// A result that is the same object, or not a KMAD, leaves the desk as it is.
				if (obj != ad && obj instanceof KMAD) {
					KMADStore.getKMADStore().openAD((KMAD) obj);
					SharedPreferenceHandler.getInstance().setLastOpenADTitle(((KMAD) obj).getProjectName());
					// The history is cleared again, as for a fresh open in onCreate.
					RedoUndoManager.getInstance().clearHistory();
					showFrame();
				}
			}
		}).execute();
	}

	private void buildDesk() throws BitmapTooBigForMemoryException {
		ScreenSize size = ScreenSize.shareScreenSize();
		root = new RelativeLayout(this);
		root.setBackgroundColor(Color.rgb(120, 110, 95));

		canvasLayout = new FrameLayout(this) {
			@Override
			public boolean dispatchTouchEvent(MotionEvent ev) {
				// Any touch down on the canvas closes the colour palette and marks a new gesture,
				// so the next pinch takes its start zoom afresh; the event still goes on to the
				// children.
				if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
					closeColorPalette();
					gestureStartSpan = -1;
				}
				return super.dispatchTouchEvent(ev);
			}
		};
		canvasLayout.setBackgroundColor(Color.WHITE);
		// The order of these addView calls is the drawing order: background at the bottom, then
		// the two onions, the lower layer, the DrawView and the upper layer on top.
		backgroundView = addCanvasImage();
		onionView1 = addCanvasImage();
		onionView2 = addCanvasImage();
		onionView1.setAlpha(ONION_ALPHA);
		onionView2.setAlpha(ONION_ALPHA);
		belowLayerView = addCanvasImage();
		drawView = new DrawView(this);
		canvasLayout.addView(drawView, new FrameLayout.LayoutParams(CANVAS_WIDTH, CANVAS_HEIGHT));
		aboveLayerView = addCanvasImage();
		root.addView(canvasLayout, new RelativeLayout.LayoutParams(CANVAS_WIDTH, CANVAS_HEIGHT));
		// The smaller of the width and height ratios is taken, so the whole canvas fits the screen
		// at zoom 1.
		baseScale = Math.min(size.screenwidth / CANVAS_WIDTH, size.activityheight / CANVAS_HEIGHT);
		applyCanvasTransform();

		drawEditView = new DrawEditView(this);
		RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		root.addView(drawEditView, rightParams);

		// An anonymous subclass whose initializer wires the project button to goToProjectManager.
		root.addView(new DeskTopLeftTopRelativeLayout(this) {
			{
				setIntentToProjectCallBack(new IntentToProjectCallBack() {
					@Override
					public void intentToProejct() {
						goToProjectManager();
					}
				});
			}
		});
		leftMiddle = new DeskTopLeftMiddleRelativeLayout(this);
		root.addView(leftMiddle);
		leftBottom = new DeskTopLeftBottomRelativeLayout(this);
		RelativeLayout.LayoutParams bottomLeftParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		bottomLeftParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		root.addView(leftBottom, bottomLeftParams);

		actionBar = new DeskTopActionBarLayout(this, new ActionbarCallBackImpl());
		root.addView(actionBar, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		bottomBar = new DeskTopBottomRelativeLayout(this);
		RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		root.addView(bottomBar, bottomParams);

		frameManager = new FrameManager(this);
		root.addView(frameManager, new RelativeLayout.LayoutParams(0, 0));
		frameManager.adjustSize();
		frameManager.frameCallBack = new FrameManagerCallBackImpl();

		colorSetView = new ColorSetView(this);
		RelativeLayout.LayoutParams paletteParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		paletteParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		root.addView(colorSetView, paletteParams);
		// Hidden until a paint can asks for the palette through showColorPalette.
		colorSetView.setVisibility(View.GONE);

		// The callbacks need all views above to exist; the tree becomes the content view last.
		wireCallbacks();
		setContentView(root);
	}

	private ImageView addCanvasImage() {
		ImageView view = new ImageView(this);
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		canvasLayout.addView(view, new FrameLayout.LayoutParams(CANVAS_WIDTH, CANVAS_HEIGHT));
		return view;
	}

	private void wireCallbacks() {
		drawView.setScaleViewCallBack(new DrawView.ScaleViewCallBack() {
			@Override
			public void scaleCallBack(float startDis, float disDis) {
				// The detector keeps the span of the gesture's start while the zoom follows it.
				if (startDis != gestureStartSpan) {
					gestureStartSpan = startDis;
					gestureStartZoom = zoom;
				}
				if (startDis > 0) {
					// With a start zoom of 1, a span growing from 200 to 300 gives zoom 1.5; the
					// result is kept between 0.5 and 5, and startDis > 0 avoids dividing by zero.
					zoom = Math.max(0.5f, Math.min(5f, gestureStartZoom * disDis / startDis));
					applyCanvasTransform();
				}
			}

			@Override
			public void tanslateCallBack(float[] Dis0, float[] Dis1) {
				// Pans by the movement of the midpoint between the two fingers: x values at 100
				// and 300 moving to 120 and 320 give (440 - 400) / 2 = 20.
				panX += ((Dis1[0] + Dis1[2]) - (Dis0[0] + Dis0[2])) / 2;
				panY += ((Dis1[1] + Dis1[3]) - (Dis0[1] + Dis0[3])) / 2;
				applyCanvasTransform();
			}

			@Override
			public void recoverCallback() {
				// Resets zoom and pan to the fitted view and forgets any pinch start.
				zoom = 1f;
				panX = 0;
				panY = 0;
				gestureStartSpan = -1;
				applyCanvasTransform();
			}
		});
		drawView.setEnabledCallBack(new DrawView.EnabledCallBack() {
			@Override
			public void redoUndoCallBack() {
				updateRedoUndoState();
			}
		});
		drawEditView.setChangeCallBack(new DrawEditView.DrawStateChange() {
			@Override
			public void colorSelectStop(boolean flag) {
				closeColorPalette();
			}
		});
		drawEditView.drawSetView.colorSelectView.setShowPaletteCallBack(new ColorSelectView.ShowColorPaletteCallBack() {
			@Override
			public void colorOriginal(int color) {
				// SRC_ATOP tints only the non-transparent pixels of the image with the chosen
				// colour.
				colorSetView.desktopColorChanged.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
			}

			@Override
			public void showColorPalette(int viewId) {
				colorSetView.initColorSetSelectors();
				colorSetView.setVisibility(View.VISIBLE);
				colorSetView.bringToFront();
			}
		});
		colorSetView.setColorChangeBack(new ColorSetView.ColorChangeCallBack() {
			@Override
			public void colorSelected(int color) {
				tintCurrentCan(color);
			}

			@Override
			public void setPaintCansAlpha(int color) {
				tintCurrentCan(color);
			}
		});
		actionBar.deskTopPopupWindowShow.setActionBarEditCallBack(new ActionBarEditCallBackImpl());
		bottomBar.setTurnCallBack(new DeskTopBottomRelativeLayout.TurnPageCallBack() {
			@Override
			public void turnPrevious() throws BitmapTooBigForMemoryException {
				goToFrame(currentAD().getCurrentIndex() - 1);
			}

			@Override
			public void turnNextOrAdd() throws BitmapTooBigForMemoryException {
				KMAD ad = currentAD();
				// On the last frame, for example index 4 of 5, the next button adds a frame
				// instead of moving.
				if (ad.getCurrentIndex() >= ad.getFramesSize() - 1) {
					addFrame();
				} else {
					goToFrame(ad.getCurrentIndex() + 1);
				}
			}

			@Override
			public void upgrade() {
				// A true result marks RemoveADs bought right away and hides the upgrade button.
				if (Billing.purchase(DeskTop.this, IabUtil.IabProduct.RemoveADs.getSkuName())) {
					IabUtil.IabProduct.RemoveADs.setIsBought(true);
					findViewById(R.id.desktop_upgrade_button).setVisibility(View.GONE);
				}
			}
		});
		// The mode numbers index the offsets table in showOnionSkins.
		bottomBar.deskTopBottomPopupWindowShow.setSkinChangeCallBack(new DeskTopBottomPopupWindowShow.SkinChangeCallBack() {
			@Override
			public void displayCurrentFrame() {
				setOnionMode(0);
			}

			@Override
			public void displayNextTwo() {
				setOnionMode(1);
			}

			@Override
			public void displayNextOne() {
				setOnionMode(2);
			}

			@Override
			public void displayPreviousAndNext() {
				setOnionMode(3);
			}

			@Override
			public void dispalyPreviousOne() {
				setOnionMode(4);
			}

			@Override
			public void dispalyPreviousTwo() {
				setOnionMode(5);
			}
		});
		leftMiddle.setTurnFrameCallBack(new DeskTopLeftMiddleRelativeLayout.TurnFrameCallBack() {
			// Out-of-range steps are ignored by goToFrame, so stepping past the first or last
			// frame does nothing.
			@Override
			public void previousFrame() throws BitmapTooBigForMemoryException {
				goToFrame(currentAD().getCurrentIndex() - 1);
			}

			@Override
			public void nextFrame() throws BitmapTooBigForMemoryException {
				goToFrame(currentAD().getCurrentIndex() + 1);
			}

			@Override
			public void previoudRollingFrame() throws BitmapTooBigForMemoryException {
				goToFrame(currentAD().getCurrentIndex() - 1);
			}

			@Override
			public void nextRollingFrame() throws BitmapTooBigForMemoryException {
				goToFrame(currentAD().getCurrentIndex() + 1);
			}
		});
		leftBottom.setPlayFrameCallBack(new DeskTopLeftBottomRelativeLayout.PlayFrameCallBack() {
			@Override
			public void startOrPauseFrame(int isStart) {
				// Only a start request with no player running starts one; every other call stops
				// the player.
				if (isStart == 1 && framePlayer == null) {
					startPlayer();
				} else {
					stopPlayer();
				}
			}

			@Override
			public void firstPlayFrame() throws BitmapTooBigForMemoryException {
				// The player is stopped before the jump, and leftBottom is then told that the
				// first or last frame was reached.
				stopPlayer();
				goToFrame(0);
				leftBottom.lastOrFirstFrame();
			}

			@Override
			public void lastPlayFrame() throws BitmapTooBigForMemoryException {
				stopPlayer();
				goToFrame(currentAD().getFramesSize() - 1);
				leftBottom.lastOrFirstFrame();
			}
		});
	}

	private KMAD currentAD() {
		return KMADStore.getKMADStore().getCurrentAD();
	}

	private void applyCanvasTransform() {
		ScreenSize size = ScreenSize.shareScreenSize();
		// Pivot 0,0 makes the scale grow from the top left corner, and the translation then
		// centres the scaled canvas: a 1280-wide screen and s of 0.9375 give a 960-wide canvas
		// moved (1280 - 960) / 2 = 160, plus panX.
		float s = baseScale * zoom;
		canvasLayout.setPivotX(0);
		canvasLayout.setPivotY(0);
		canvasLayout.setScaleX(s);
		canvasLayout.setScaleY(s);
		canvasLayout.setTranslationX((size.screenwidth - CANVAS_WIDTH * s) / 2 + panX);
		canvasLayout.setTranslationY((size.activityheight - CANVAS_HEIGHT * s) / 2 + panY);
	}

	private void tintCurrentCan(int color) {
		drawEditView.drawSetView.colorSelectView.getCurrentPaintCansMartte()
				.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
	}

	/**
	 * The palette's selectors are saved before it is hidden.
	 */
	private void closeColorPalette() {
		if (colorSetView != null && colorSetView.getVisibility() == View.VISIBLE) {
			colorSetView.saveColorSetSelectors();
			colorSetView.setVisibility(View.GONE);
		}
	}

	/** Shows the current frame: the edited layer in the DrawView, the other layer, onions, counter. */
	private void showFrame() {
		KMAD ad = currentAD();
		KMADFrame frame = ad.CurrentFrame();
		// 0 is the foreground and 1 the midground, so 1 - layer is always the other layer.
		int layer = Model.getInstance().currentLayindex;
		try {
			Bitmap edited = frame.getFrameLayImage(layer);
			// A new full-size bitmap for the DrawView; the stored layer is drawn stretched into
			// it, and it stays transparent when the layer has no image.
			Bitmap drawBitmap = FileUtils.createBitmap(CANVAS_WIDTH, CANVAS_HEIGHT, Bitmap.Config.ARGB_8888);
			if (edited != null) {
				new android.graphics.Canvas(drawBitmap).drawBitmap(edited, null,
						new android.graphics.Rect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT), null);
			}
			drawView.setDrawBitmap(drawBitmap);
			drawView.invalidate();
			setMidGroundView(frame.getFrameLayImage(1 - layer));
			// The background is shown only while the project's open flag is 1.
			backgroundView.setImageBitmap(ad.getBackgroundOpen() == 1 ? ad.getBackgroundBitmap(false) : null);
		} catch (BitmapTooBigForMemoryException e) {
			e.setMessage(getString(R.string.low_memory_switch_frame));
			e.setShowToastToUser(true);
			e.logException();
		}
		// The content just shown is already on storage, so the flag is cleared and a save without
		// new drawing writes nothing.
		DrawBrush.getInstance().shouldSave = false;
		showOnionSkins();
		// A 1-based counter: index 2 of 5 frames shows "3/5".
		leftMiddle.showFrameInfo((ad.getCurrentIndex() + 1) + "/" + ad.getFramesSize());
		leftBottom.setKMADSpeed(ad.getFrameSpeed());
		bottomBar.controlTurnPageBtn();
		bottomBar.initSkinState();
		actionBar.showProjectName(ad.getProjectName());
		frameManager.displayCurrentPage(ad.getCurrentIndex(), ad.getCurrentIndex(), false);
		// Keeps RedoUndoManager in step with the frame now shown.
		RedoUndoManager.getInstance().frameSwitched(ad.getCurrentIndex());
		updateRedoUndoState();
	}

	/**
	 * Writes the edited layer, the thumbnail and the flattened snapshot of the current frame, when
	 * it was drawn on since it was shown. The writes are done here, before the caller goes on to
	 * read or copy the files.
	 */
	private void saveCurrentPage() {
		if (!DrawBrush.getInstance().shouldSave) {
			return;
		}
		KMAD ad = currentAD();
		KMADFrame frame = ad.CurrentFrame();
		int layer = Model.getInstance().currentLayindex;
		try {
			Bitmap drawn = drawView.getDrawImage();
			Bitmap other = frame.getFrameLayImage(1 - layer);
			// The layer file is written only when the frame has a ref layer at that index.
			if (frame.getRefLayers().size() > layer) {
				writeImage(drawn, frame.getRefLayers().get(layer).getName());
			}
			// The arguments keep the same order in both cases: midground image first, foreground
			// second.
			GenerateShareView flattened = layer == 0 ? new GenerateShareView(this, other, drawn)
					: new GenerateShareView(this, drawn, other);
			if (frame.getIconName() == null) {
				// A frame without an icon name gets one from the time plus a random string, and
				// the thumbnail and snapshot files are named after it.
				frame.setIconName(Cofig.stringFromDate(new Date(), "yyMMddHHmmss") + Cofig.randomString());
			}
			writeImage(flattened.getIconImage(), frame.getIconName() + "Icon");
			writeImage(flattened.getPlayImage(), frame.getIconName() + "Snapshot");
			// Cleared only after all writes, so a memory failure leaves the flag set and the next
			// save tries again.
			DrawBrush.getInstance().shouldSave = false;
		} catch (BitmapTooBigForMemoryException e) {
			e.setMessage(getString(R.string.low_memory_draw_points));
			e.setShowToastToUser(true);
			e.logException();
		}
	}

	private void writeImage(Bitmap bitmap, String name) {
		// Files go to the project's folder as <name>.png; run is called on this thread rather than
		// a new one, so the file exists when the method returns.
		new WriteImageToFileRunnable(bitmap, currentAD().getAdPath() + File.separator + name + ".png", 0).run();
	}

	private void saveProject() {
		saveCurrentPage();
		// The page images are written first, then the store saves the project.
		KMADStore.getKMADStore().saveAD(currentAD());
	}

	private void goToFrame(int index) {
		KMAD ad = currentAD();
		// An out-of-range or unchanged index saves and reloads nothing.
		if (index < 0 || index >= ad.getFramesSize() || index == ad.getCurrentIndex()) {
			return;
		}
		saveCurrentPage();
		ad.frameAtIndex(index);
		showFrame();
	}

	private void addFrame() {
		saveCurrentPage();
		KMAD ad = currentAD();
		int index = ad.getCurrentIndex();
		// The index is read before the add and handed to RedoUndoManager after it.
		ad.addFrame(ad.CurrentFrame());
		RedoUndoManager.getInstance().frameAddedOrDuplicated(index);
		showFrame();
	}

	private void setOnionMode(int mode) {
		onionMode = mode;
		showOnionSkins();
		// The bottom bar's skin buttons are redrawn to match the new mode.
		bottomBar.initSkinState();
	}

	private void showOnionSkins() {
		// Offsets from the current frame per mode: off, next two, next one, previous and next,
		// previous one, previous two.
		int[][] offsets = {{}, {1, 2}, {1}, {-1, 1}, {-1}, {-1, -2}};
		ImageView[] views = {onionView1, onionView2};
		for (int i = 0; i < views.length; i++) {
			Bitmap onion = null;
			// With onion skins off in Model, or a mode with fewer offsets, the view is cleared;
			// mode 2 fills onionView1 with the next frame and clears onionView2.
			if (Model.getInstance().isOnSkin && i < offsets[onionMode].length) {
				try {
					onion = currentAD().getOnionSkinImage(offsets[onionMode][i]);
				} catch (BitmapTooBigForMemoryException e) {
					e.setMessage(getString(R.string.low_memory_switch_frame));
					e.logException();
				}
			}
			views[i].setImageBitmap(onion);
		}
	}

	private void startPlayer() {
		saveCurrentPage();
		framePlayer = new FramePlayer(this);
		framePlayer.setFramePlayerCallBack(new FramePlayer.FramePlayerCallBack() {
			@Override
			public void stopPlayer() {
				// stopPlayer nulls the field before removal, so callbacks arriving after a stop
				// are ignored.
				if (framePlayer != null) {
					leftBottom.stopPlayerBtn();
				}
			}

			@Override
			public void refreshFrameNum(int frameNum) {
				if (framePlayer == null) {
					return;
				}
				KMAD ad = currentAD();
				// The frame number is capped: 6 with 5 frames shows "5/5".
				leftMiddle.showFrameInfo(Math.min(frameNum, ad.getFramesSize()) + "/" + ad.getFramesSize());
			}
		});
		// The player takes the canvas's size and position at the moment it starts; later zoom or
		// pan does not move it.
		float s = baseScale * zoom;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (CANVAS_WIDTH * s),
				(int) (CANVAS_HEIGHT * s));
		params.leftMargin = (int) canvasLayout.getTranslationX();
		params.topMargin = (int) canvasLayout.getTranslationY();
		root.addView(framePlayer, params);
	}

	private void stopPlayer() {
		if (framePlayer != null) {
			root.removeView(framePlayer);
			framePlayer = null;
			// The drawing views are refreshed from the model once the player is gone.
			showFrame();
		}
	}

	private void goToProjectManager() {
		// Playback is stopped and the project saved before leaving, and this screen finishes.
		stopPlayer();
		saveProject();
		startActivity(new Intent(this, ProjectManager.class));
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result of this screen's own pick request with an image URI is used.
		if (requestCode != PICK_BACKGROUND || resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			Bitmap picked = BitmapFactory.decodeStream(in);
			in.close();
			if (picked != null) {
				// The picked image is scaled to the canvas size before it is stored as the project
				// background.
				Bitmap background = FileUtils.scaleBitmap(picked, CANVAS_WIDTH, CANVAS_HEIGHT);
				KMAD ad = currentAD();
				ad.setBackgroundBitmap(background);
				ad.setBackgroundOpen(1);
				backgroundView.setImageBitmap(background);
			}
		} catch (BitmapTooBigForMemoryException e) {
			e.setMessage(getString(R.string.low_memory_background_image));
			e.setShowToastToUser(true);
			e.logException();
		} catch (Exception e) {
			Cofig.showToast(R.string.open_failed, Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onBackPressed() {
		if (colorSetView != null && colorSetView.getVisibility() == View.VISIBLE) {
			closeColorPalette();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// root is null when buildDesk failed, and there is nothing to save without a current
		// project.
		if (root != null && currentAD() != null) {
			stopPlayer();
			saveProject();
		}
	}

	@Override
	protected void onDestroy() {
		AppRater.Stop();
		// The static is cleared only if it still points at this instance, so a newer DeskTop that
		// set it in its own onCreate keeps it.
		if (redoUndoManagerCallBack == this) {
			redoUndoManagerCallBack = null;
		}
		super.onDestroy();
	}

	// RedoUndoManager.RedoUndoManagerCallBack: replays strokes through AsyncTaskDrawPoints.

	@Override
	public void draw(RedoUndoContainer c, boolean secondaryBrush, Bitmap baseImageForeground, Bitmap baseImageMiddleground) {
		// A single stroke is wrapped in a list and replayed like several.
		ArrayList<RedoUndoContainer> containers = new ArrayList<RedoUndoContainer>();
		containers.add(c);
		draw(containers, secondaryBrush, baseImageForeground, baseImageMiddleground);
	}

	@Override
	public void draw(ArrayList<RedoUndoContainer> containers, boolean secondaryBrush, Bitmap baseImageForeground, Bitmap baseImageMiddleground) {
		// The flag is set before the task starts; onPointsDrawn clears it.
		drawingPoints = true;
		new AsyncTaskDrawPoints(this, drawView, containers, secondaryBrush, baseImageForeground, baseImageMiddleground).execute();
	}

	@Override
	public void draw(boolean clear, Bitmap baseImageForeground, Bitmap baseImageMiddleground) {
		// Passes an empty stroke list, with clear in the secondaryBrush argument, so the task gets
		// only the base images.
		draw(new ArrayList<RedoUndoContainer>(), clear, baseImageForeground, baseImageMiddleground);
	}

	@Override
	public void switchLayer(int layer) {
		frameManager.layerChange(layer);
	}

	@Override
	public void switchFrame(int frameIndex) {
		goToFrame(frameIndex);
	}

	@Override
	public void updateRedoUndoState() {
		RedoUndoManager manager = RedoUndoManager.getInstance();
		actionBar.redoUndoState(manager.canRedo(), manager.canUndo());
	}

	@Override
	public boolean pointsDrawn() {
		// True when no replay is running.
		return !drawingPoints;
	}

	@Override
	public Context getContext() {
		return this;
	}

	// AsyncTaskDrawPoints.PointsDrawnCallBack

	@Override
	public void onPointsDrawn() {
		drawingPoints = false;
		drawView.invalidate();
		updateRedoUndoState();
	}

	/** The layer that is not edited: under the DrawView for the foreground, over it for the midground. */
	@Override
	public void setMidGroundView(Bitmap bitmap) {
		boolean editingForeground = Model.getInstance().currentLayindex == 0;
		belowLayerView.setImageBitmap(editingForeground ? bitmap : null);
		aboveLayerView.setImageBitmap(editingForeground ? null : bitmap);
	}

	@Override
	public OpacitySetView getOpacityView() {
		return (OpacitySetView) findViewById(R.id.desktop_opacitysetview_layout);
	}

	private class ActionbarCallBackImpl implements DeskTopActionBarLayout.ActionbarCallBack {
		@Override
		public void intentToProject() {
			goToProjectManager();
		}

		@Override
		public void undo() {
			// The player is stopped first so undo and redo act on the frame shown for editing.
			try {
				stopPlayer();
				RedoUndoManager.getInstance().undo();
			} catch (BitmapTooBigForMemoryException e) {
				e.setShowToastToUser(true);
				e.logException();
			}
			updateRedoUndoState();
		}

		@Override
		public void redo() {
			try {
				stopPlayer();
				RedoUndoManager.getInstance().redo();
			} catch (BitmapTooBigForMemoryException e) {
				e.setShowToastToUser(true);
				e.logException();
			}
			updateRedoUndoState();
		}

		@Override
		public void editButton() {
			stopPlayer();
		}

		@Override
		public void saveCurrentAd() {
			stopPlayer();
			// Setting the flag forces a write even when nothing was drawn since the frame was
			// shown.
			DrawBrush.getInstance().shouldSave = true;
			saveProject();
		}
	}

	private class ActionBarEditCallBackImpl extends DeskTopPopupWindowShow.ActionBarEditCallBack {
		@Override
		public void addFrame() {
			DeskTop.this.addFrame();
		}

		@Override
		public void deleteFrame() {
			KMAD ad = currentAD();
			// The last remaining frame is cleared instead of deleted, so the project keeps at
			// least one frame.
			if (ad.getFramesSize() <= 1) {
				clearContent();
				return;
			}
			// The index is read before the delete and handed to RedoUndoManager after it.
			int index = ad.getCurrentIndex();
			ad.deleteFrame(ad.CurrentFrame());
			RedoUndoManager.getInstance().frameDeleted(index);
			showFrame();
		}

		@Override
		public void clearContent() {
			currentAD().clearFrameContent();
			drawView.clear();
			showFrame();
		}

		@Override
		public void duplicateFrame() {
			saveCurrentPage();
			KMAD ad = currentAD();
			int index = ad.getCurrentIndex();
			ad.copyFrame(ad.CurrentFrame());
			RedoUndoManager.getInstance().frameAddedOrDuplicated(index);
			// After the copy the desk moves to index + 1 and shows that frame.
			ad.frameAtIndex(index + 1);
			showFrame();
		}

		@Override
		public void exportVideo() throws BitmapTooBigForMemoryException {
			// The project is saved before export so the video is built from the stored frames.
			saveProject();
			// The desk is its own dialog handler here, so the export's closing dismissDialog
			// starts no upload.
			new SaveToAlbum(DeskTop.this, DeskTop.this).exportVideo();
		}

		/** Removes the project background if there is one, else lets the user pick an image. */
		@Override
		public void addBackground() {
			KMAD ad = currentAD();
			// A non-empty background name means a background is set, so the button removes it.
			if (ad.getBackgroundName().length() > 0) {
				ad.removeBackground();
				ad.setBackgroundOpen(0);
				backgroundView.setImageBitmap(null);
				return;
			}
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			try {
				startActivityForResult(pick, PICK_BACKGROUND);
			} catch (ActivityNotFoundException e) {
				Cofig.showToast(R.string.open_failed, Toast.LENGTH_SHORT);
			}
		}

		/** The help pages; the guided tour of the desk is for its first run. */
		@Override
		public void showHelp() {
			startActivity(new Intent(DeskTop.this, com.briribex.android.animationdesk.HowTo.HowToManager.class));
		}

		@Override
		public void openAnizone() {
			// Saved first so the upload packs the latest drawing.
			saveProject();
			new AnizoneUpload(DeskTop.this, currentAD().getProjectName(), null).start();
		}

		@Override
		public void uploadForContest() {
			saveProject();
			// The contest tag comes from RemoteDataManager's contest data.
			new AnizoneUpload(DeskTop.this, currentAD().getProjectName(),
					RemoteDataManager.getInstance().getContestMeta().getAnizoneUploadSpecialTag()).start();
		}
	}

	private class FrameManagerCallBackImpl extends FrameManager.FrameManagerCallBack {
		@Override
		public void saveCurrentPage() {
			DeskTop.this.saveCurrentPage();
		}

		@Override
		public void movePageEnd(int oldFrameId, int pageIndex) {
			showFrame();
		}

		@Override
		public void scrollEnded(int currentPage, boolean isSavePage) {
			if (isSavePage) {
				DeskTop.this.saveCurrentPage();
			}
			// With isSavePage false, clearing the flag means goToFrame writes nothing, so the
			// page's unsaved strokes are not kept.
			DrawBrush.getInstance().shouldSave = false;
			goToFrame(currentPage);
		}

		@Override
		public void forgroundSelected(int pageIndex) {
			// Choosing the layer already being edited does nothing.
			if (pageIndex == Model.getInstance().currentLayindex) {
				return;
			}
			// The edited layer is saved before the switch, then showFrame loads the newly chosen
			// layer into the DrawView.
			DeskTop.this.saveCurrentPage();
			Model.getInstance().currentLayindex = pageIndex;
			showFrame();
		}

		@Override
		public void showAdmob() {
			Ads.showInterstitial(DeskTop.this);
		}
	}
}

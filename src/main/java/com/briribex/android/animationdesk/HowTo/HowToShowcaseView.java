/*
 * Runs a guided tour over an activity with the ShowcaseView library: a dimmed overlay that circles
 * one target view and shows a title, a text and Next/Skip buttons. Tours come from two sources.
 * ShowcaseViewBuilder queues pages that Next pops one by one, and otherwise a fixed sequence is
 * picked from the activity's type (DeskTop, ProjectManager, CloudProjectActivity), each walking
 * its own state enum one step per Next click. The overlay widgets are built once in
 * initShowCaseView, and later steps only swap text, circle size and target. startOnFirstRun stores
 * a preference flag so a keyed tour opens once.
 */
package com.briribex.android.animationdesk.HowTo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.cloud.CloudProjectActivity;
import com.briribex.android.animationdesk.desktop.DeskTop;
import com.briribex.android.animationdesk.model.ScreenSize;
import com.briribex.android.animationdesk.projectmanager.ProjectManager;

import java.util.ArrayList;

/**
 * Either start or build must run before any click reaches onClick, because the overlay, text views
 * and buttons used by every step are created only in initShowCaseView.
 */
public class HowToShowcaseView implements OnShowcaseEventListener, View.OnClickListener {

	/**
	 * Collects pages in call order; each next call appends one and returns the builder for
	 * chaining.
	 */
	public static class ShowcaseViewBuilder {
		private HowToShowcaseView _Instance;

		private Activity activity;
		private ArrayList<BuilderStack> tempStacks = new ArrayList<BuilderStack>();

		public ShowcaseViewBuilder(Activity activity) {
			this.activity = activity;
		}

		/**
		 * Pages added here get a scale multiplier of 1.0, so the circle keeps the base size read
		 * from resources.
		 */
		public ShowcaseViewBuilder next(String pageTitle, String pageContent,
				int targetViewId) {
			tempStacks.add(new BuilderStack(pageTitle, pageContent,
					targetViewId));
			return this;
		}

		/**
		 * The multiplier is applied on top of the base scale, so 0.5 with a base of 1.5 gives a
		 * circle scale of 0.75.
		 */
		public ShowcaseViewBuilder next(String pageTitle, String pageContent,
				int targetViewId, float scaleMultiplier) {
			tempStacks.add(new BuilderStack(pageTitle, pageContent,
					targetViewId, scaleMultiplier));
			return this;
		}

		/**
		 * Each call makes a new tour and shows its first page at once. The pages are copied into a
		 * new list, so later next calls on this builder do not change a tour already built.
		 */
		public HowToShowcaseView build() {
			_Instance = new HowToShowcaseView(activity);

			_Instance.builderStacks = new ArrayList<BuilderStack>(tempStacks);
			_Instance.showBuildStacks();
			return _Instance;
		}

		/**
		 * One tour page: the texts, the view id to circle, and a multiplier for the circle size.
		 */
		protected class BuilderStack {
			protected String pageTitle;
			protected String pageContent;
			protected float scaleMultiplier;
			protected int targetViewId;

			protected BuilderStack(String pageTitle, String pageContent,
					int targetViewId) {
				initBuildStack(pageTitle, pageContent, targetViewId, 1.0f);
			}

			protected BuilderStack(String pageTitle, String pageContent,
					int targetViewId, float scaleMultiplier) {
				initBuildStack(pageTitle, pageContent, targetViewId,
						scaleMultiplier);
			}

			private void initBuildStack(String pageTitle, String pageContent,
					int targetViewId, float scaleMultiplier) {
				this.pageTitle = pageTitle;
				this.pageContent = pageContent;
				this.targetViewId = targetViewId;
				this.scaleMultiplier = scaleMultiplier;
			}
		}
	}

	/**
	 * Stays null for screen tours, which is why onClick checks it for null before popping pages.
	 */
	private ArrayList<ShowcaseViewBuilder.BuilderStack> builderStacks = null;

	/**
	 * StateDeskTop please follow enum order
	 * 
	 */
	private enum StateDeskTop {
		/**
		 * Constant order is the step order; END is never displayed, and reaching it hides the
		 * overlay without advancing, so the state never becomes null.
		 */
		PROJECT_NAME, ACTION_BAR, SHARE_MENU_BUTTON, ERASER, BRUSHES, BRUSH_SIZE, BRUSH_OPACITY, PAINT_CANS, COLOR_PICKER, ADD_FRAME, PROJECT_MANAGER, FRAME_SCROLLER, CONTROL_BUTTONS, ONION_SKIN, FRAME_PANEL, FRAME_PANEL_DETAIL, END;
		/**
		 * For example, PROJECT_NAME (ordinal 0) yields ACTION_BAR, while END (ordinal 16, the last
		 * of 17) yields null.
		 */
		public StateDeskTop getNext() {
			return this.ordinal() < StateDeskTop.values().length - 1 ? StateDeskTop
					.values()[this.ordinal() + 1] : null;
		}
	};

	/**
	 * StateProjectManager please follow enum order
	 * 
	 */
	private enum StateProjectManager {
		/**
		 * Steps of the project manager tour in display order; END only hides the overlay.
		 */
		PROJECT_THUMBNAIL, PROJECT_NAME, ACTION_BAR, END;
		public StateProjectManager getNext() {
			return this.ordinal() < StateProjectManager.values().length - 1 ? StateProjectManager
					.values()[this.ordinal() + 1] : null;
		}
	};

	/**
	 * StateCloud please follow enum order
	 * 
	 */
	private enum StateCloud {
		/**
		 * Steps of the cloud tour in display order; END only hides the overlay.
		 */
		BACK_BUTTON, LOG_OUT, DELETE, REFRESH, MORE_SPACE, END;
		public StateCloud getNext() {
			return this.ordinal() < StateCloud.values().length - 1 ? StateCloud
					.values()[this.ordinal() + 1] : null;
		}
	};

	/**
	 * The next step each screen tour will show; only the one matching the activity's type is ever
	 * advanced.
	 */
	private StateDeskTop stateDeskTop;
	private StateProjectManager stateProjectManager;
	private StateCloud stateCloud;

	private ShowcaseView sv;
	private Button nextButton, skipButton;
	private LinearLayout buttonWrapper;
	private TextView titleView, textView;
	private ViewTarget target;
	private Activity activity;
	private Resources resources;

	/**
	 * Base circle scale from resources; every step multiplies it by its own factor.
	 */
	private float scale;

	/**
	 * Keeps the builder path from creating a second overlay when later pages are shown.
	 */
	private boolean isInitialed = false;

	/**
	 * Starts the screen's tour once, on its first run (firstRunKey from HowToConstants), after the
	 * targets are laid out.
	 */
	public static void startOnFirstRun(final Activity activity, String firstRunKey, final int title, final int text) {
		// A missing key reads as true, so the tour runs until the key has been stored as false.
		SharedPreferences prefs = activity.getSharedPreferences(HowToConstants.HOW_TO_PREFS, Context.MODE_PRIVATE);
		if (prefs.getBoolean(firstRunKey, true)) {
			// The flag is stored before the tour is posted, so a tour that is skipped or
			// interrupted does not open again.
			prefs.edit().putBoolean(firstRunKey, false).apply();
			activity.getWindow().getDecorView().post(new Runnable() {
				@Override
				public void run() {
					new HowToShowcaseView(activity).start(title, text);
				}
			});
		}
	}

	/**
	 * Only records the activity and resets each tour to its first step; nothing is shown until
	 * start or the builder runs.
	 */
	public HowToShowcaseView(Activity activity) {
		this.activity = activity;
		resources = activity.getResources();
		stateDeskTop = StateDeskTop.PROJECT_NAME;
		stateProjectManager = StateProjectManager.PROJECT_THUMBNAIL;
		stateCloud = StateCloud.BACK_BUTTON;
	}

	/**
	 * Removes the front page and shows it; with an empty list nothing happens.
	 */
	private void showBuildStacks() {
		if (!builderStacks.isEmpty()) {
			ShowcaseViewBuilder.BuilderStack buildStack = builderStacks.get(0);
			builderStacks.remove(0);

			// The first page creates the overlay with its texts; later pages reuse the existing
			// text views.
			if (!isInitialed) {
				initShowCaseView(buildStack.pageTitle, buildStack.pageContent);
				isInitialed = true;
			} else {
				titleView.setText(buildStack.pageTitle);
				textView.setText(buildStack.pageContent);

			}

			// On the last page Next is removed and Skip is relabelled as the end button, whose
			// handler hides the overlay. The parent check stops Skip from being added twice, since
			// adding a view that already has a parent throws. With three pages, Skip is hidden on
			// pages one and two and returns as End on page three.
			if (builderStacks.isEmpty()) {
				skipButton.setText(activity
						.getString(R.string.showcase_button_end));

				buttonWrapper.removeView(nextButton);
				if (skipButton.getParent() != buttonWrapper)
					buttonWrapper.addView(skipButton);
			} else {
				// While pages remain, only Next is shown.
				buttonWrapper.removeView(skipButton);
			}
			// For example, a base of 1.5 and a page multiplier of 0.5 give a circle scale of 0.75.
			setScaleMultiplier(scale * buildStack.scaleMultiplier);
			this.target = new ViewTarget(buildStack.targetViewId, activity);
			sv.setShowcase(target, false);
		}
	}

	/**
	 * Opens the overlay with the given string resources but moves no tour state; the first Next
	 * click sends onClick to the screen's own tour.
	 */
	public void start(int title, int text) {
		
		initShowCaseView(activity.getResources().getString(title),
				activity.getResources().getString(text));
	}

	/**
	 * Lays out the text column and button column at fixed fractions of the screen size.
	 */
	private void initShowCaseView(String firstPageTitle, String firstPageContent) {
		ScreenSize screenSize = ScreenSize.shareScreenSize();
		TypedValue typedValue = new TypedValue();
		// The value is read as a raw float rather than as a dimension turned into pixels.
		resources.getValue(R.dimen.showcaseView_circle, typedValue, true);

		this.scale = typedValue.getFloat();

		titleView = new TextView(activity);
		textView = new TextView(activity);

		titleView.setTextAppearance(activity,
				android.R.style.TextAppearance_Large);
		textView.setTextAppearance(activity,
				android.R.style.TextAppearance_Medium);

		// getDimension already returns pixels, so the size is set in pixel units to avoid scaling
		// it a second time.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(
				R.dimen.showcaseView_title));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(
				R.dimen.showcaseView_text));
		textView.setTextColor(activity.getResources().getColor(
				R.color.sv_textColor));
		titleView.setTextColor(activity.getResources().getColor(
				R.color.sv_titleColor));
		titleView.setText(firstPageTitle);
		textView.setText(firstPageContent);
		sv = new ShowcaseView.Builder(activity, true)
				.setStyle(R.style.ShowcaseTheme).setShowcaseEventListener(this)
				.build();
		// Hides the library's own button so that only the buttons added below are shown.
		sv.hideButton();

		LinearLayout textWrapper = new LinearLayout(activity);
		textWrapper.addView(titleView);
		textWrapper.addView(textView);
		RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		// The text box keeps 20% of the screen width on each side and starts 20% down; on a 1000
		// by 2000 screen that means 200 px side margins and a 400 px top margin.
		textLayoutParams.setMargins((int) (screenSize.screenwidth * 0.2),
				(int) (screenSize.screenheight * 0.2),
				(int) (screenSize.screenwidth * 0.2),
				(int) (screenSize.screenheight * 0.2));
		textWrapper.setLayoutParams(textLayoutParams);
		textWrapper.setOrientation(LinearLayout.VERTICAL);
		sv.addView(textWrapper);

		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		// Leaves 1% of the screen height below each button to separate the stacked buttons.
		buttonLayoutParams.setMargins(0, 0, 0,
				(int) (screenSize.screenheight * 0.01));

		// Inflated with no parent, so the layout params are set by hand below.
		nextButton = (Button) View.inflate(activity, R.layout.showcase_button,
				null);
		nextButton.getBackground().setColorFilter(Color.parseColor("#33B5E5"),
				PorterDuff.Mode.MULTIPLY);
		nextButton.setText(R.string.showcase_button_next);
		nextButton.setLayoutParams(buttonLayoutParams);
		// Next clicks go to this class's onClick, which decides what the next step is.
		nextButton.setOnClickListener(this);

		skipButton = (Button) View.inflate(activity, R.layout.showcase_button,
				null);
		skipButton.getBackground().setColorFilter(Color.parseColor("#33B5E5"),
				PorterDuff.Mode.MULTIPLY);
		skipButton.setText(R.string.showcase_button_skip);
		skipButton.setLayoutParams(buttonLayoutParams);
		// Skip hides the overlay at any step; the builder path also uses it as the final End
		// button.
		skipButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (sv != null)
					sv.hide();
			}
		});

		buttonWrapper = new LinearLayout(activity, null,
				R.style.ShowcaseButton);
		buttonWrapper.addView(nextButton);
		buttonWrapper.addView(skipButton);
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		// The buttons start 60% of the screen height down, below the text box.
		buttonParams.setMargins((int) (screenSize.screenwidth * 0.2),
				(int) (screenSize.screenheight * 0.6),
				(int) (screenSize.screenwidth * 0.2), 0);
		buttonWrapper.setLayoutParams(buttonParams);
		buttonWrapper.setOrientation(LinearLayout.VERTICAL);
		sv.addView(buttonWrapper);
	}

	/**
	 * After this, a click reaches the first branch of onClick, which does nothing because sv is
	 * null.
	 */
	public void stop() {
		sv.hide();
		sv = null;
		activity = null;
		resources = null;
	}

	/**
	 * The overlay's show and hide events need no handling here.
	 */
	@Override
	public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
	}

	@Override
	public void onShowcaseViewHide(ShowcaseView showcaseView) {
	}

	@Override
	public void onShowcaseViewShow(ShowcaseView showcaseView) {
	}

	/**
	 * Branch order sets priority: a cleared activity only hides the overlay, queued builder pages
	 * come before any screen tour, and an activity of another type ignores the click.
	 */
	@Override
	public void onClick(View v) {
		if (activity == null) {
			if (sv != null)
				sv.hide();
		} else if (builderStacks != null && !builderStacks.isEmpty()) {
			showBuildStacks();
		} else if (activity instanceof DeskTop) {
			showDeskTopHowTo();
		} else if (activity instanceof ProjectManager) {
			showProjectManagerHowTo();
		} else if (activity instanceof CloudProjectActivity) {
			showCloudHowTo();
		}
	}

	/**
	 * Shows the current cloud step and then advances. MORE_SPACE is the last step shown, so it
	 * turns Next into End and removes Skip; the click after it reaches END and hides the overlay.
	 * Every cloud step keeps a target scale of 1.
	 */
	private void showCloudHowTo() {
		String targetName = null;
		float targetScale = 1;
		boolean isStop = false;

		String title = null;
		String content = null;

		switch (stateCloud) {
		case BACK_BUTTON:
			targetName = HowToConstants.CLOUD_BACK_BUTTON;
			title = activity
					.getString(R.string.cloud_showcase_back_button_title);
			content = activity
					.getString(R.string.cloud_showcase_back_button_text);
			break;
		case LOG_OUT:
			targetName = HowToConstants.CLOUD_LOG_OUT;
			title = activity.getString(R.string.cloud_showcase_log_out_title);
			content = activity.getString(R.string.cloud_showcase_log_out_text);
			break;
		case DELETE:
			targetName = HowToConstants.CLOUD_DELETE;
			title = activity.getString(R.string.cloud_showcase_delete_title);
			content = activity.getString(R.string.cloud_showcase_delete_text);
			break;
		case REFRESH:
			targetName = HowToConstants.CLOUD_REFRESH;
			title = activity.getString(R.string.cloud_showcase_refresh_title);
			content = activity.getString(R.string.cloud_showcase_refresh_text);
			break;
		case MORE_SPACE:
			targetName = HowToConstants.CLOUD_MORE_SPACE;
			title = activity
					.getString(R.string.cloud_showcase_more_space_title);
			content = activity
					.getString(R.string.cloud_showcase_more_space_text);
			nextButton.setText(activity
					.getString(R.string.showcase_button_end));
			buttonWrapper.removeView(skipButton);
			break;
		case END:
			isStop = true;
			break;
		default:
			break;
		}

		if (isStop) {
			sv.hide();
		} else {
			setTarget(targetName, title, content, targetScale);
			stateCloud = stateCloud.getNext();
		}
	}

	/**
	 * Same pattern as the cloud tour: three shown steps, with ACTION_BAR as the last step, which
	 * enlarges the circle by 1.2 and turns Next into End.
	 */
	private void showProjectManagerHowTo() {
		String targetName = null;
		float targetScale = 1;
		boolean isStop = false;

		String title = null;
		String content = null;

		switch (stateProjectManager) {
		case PROJECT_THUMBNAIL:
			targetName = HowToConstants.PROJECT_MANAGER_PROJECT_THUMBNAIL;
			title = activity
					.getString(R.string.project_manager_project_thumbnail_title);
			content = activity
					.getString(R.string.project_manager_project_thumbnail_text);

			break;
		case PROJECT_NAME:
			targetName = HowToConstants.PROJECT_MANAGER_PROJECT_NAME;
			title = activity
					.getString(R.string.project_manager_project_title);
			content = activity
					.getString(R.string.project_manager_project_text);
			break;
		case ACTION_BAR:
			targetName = HowToConstants.PROJECT_MANAGER_ACTIONBAR;
			title = activity
					.getString(R.string.project_manager_action_bar_title);
			content = activity
					.getString(R.string.project_manager_action_bar_text);
			targetScale = 1.2f;
			nextButton.setText(activity
					.getString(R.string.showcase_button_end));
			buttonWrapper.removeView(skipButton);
			break;

		case END:
			isStop = true;
			break;
		default:
			break;
		}

		if (isStop) {
			sv.hide();
		} else {
			setTarget(targetName, title, content, targetScale);
			stateProjectManager = stateProjectManager.getNext();
		}
	}

	/**
	 * Sixteen shown steps, each with its own circle factor. Two steps first simulate clicks on
	 * views of the screen, and FRAME_PANEL_DETAIL is the last shown step, turning Next into End.
	 */
	private void showDeskTopHowTo() {
		String targetName = null;
		float targetScale = 1;
		boolean isStop = false;

		String title = null;
		String content = null;

		switch (stateDeskTop) {
		case PROJECT_NAME:
			targetName = HowToConstants.PROJECT_NAME_KEY;
			title = activity.getString(R.string.project_name_title);
			content = activity.getString(R.string.project_name_text);
			break;

		case ACTION_BAR:
			targetName = HowToConstants.ACTION_BAR_KEY;
			title = activity.getString(R.string.action_bar_title);
			content = activity.getString(R.string.action_bar_text);
			targetScale = 1.2f;
			break;

		case SHARE_MENU_BUTTON:
			targetName = HowToConstants.SHARE_MENU_BUTTON_KEY;
			title = activity.getString(R.string.share_menu_title);
			content = activity.getString(R.string.share_menu_text);
			targetScale = 0.3f;
			break;
		case ERASER:
			targetName = HowToConstants.ERASER_KEY;
			title = activity.getString(R.string.eraser_title);
			content = activity.getString(R.string.eraser_text);
			targetScale = 0.9f;
			break;
		case BRUSHES:
			targetName = HowToConstants.BRUSH_KEY;
			title = activity.getString(R.string.brush_title);
			content = activity.getString(R.string.brush_text);
			targetScale = 0.9f;
			break;
		case BRUSH_SIZE:
			targetName = HowToConstants.SIZE_KEY;
			title = activity.getString(R.string.size_title);
			content = activity.getString(R.string.size_text);
			targetScale = 0.7f;
			break;
		case BRUSH_OPACITY:
			targetName = HowToConstants.OPACITY_KEY;
			title = activity.getString(R.string.opacity_title);
			content = activity.getString(R.string.opacity_text);
			targetScale = 0.7f;
			break;
		case PAINT_CANS:
			targetName = HowToConstants.PAINT_CANS_KEY;
			title = activity.getString(R.string.paint_cans_title);
			content = activity.getString(R.string.paint_cans_text);
			targetScale = 1.2f;
			break;
		case COLOR_PICKER:
			// Clicks the paint-can view twice before pointing at the color target; if that view is
			// not found, the step still goes on.
			performClick(R.id.paint_cans_matte07, true);
			targetName = HowToConstants.COLOR_KEY;
			title = activity.getString(R.string.color_title);
			content = activity.getString(R.string.color_text);
			targetScale = 2f;
			break;
		case ADD_FRAME:
			targetName = HowToConstants.ADD_FRAME_KEY;
			title = activity.getString(R.string.add_frame_title);
			content = activity.getString(R.string.add_frame_text);
			break;

		case PROJECT_MANAGER:
			targetName = HowToConstants.PROJECT_MANAGER_KEY;
			title = activity.getString(R.string.project_manager_title);
			content = activity.getString(R.string.project_manager_text);
			break;
		case FRAME_SCROLLER:
			targetName = HowToConstants.FRAME_SCROLLER_KEY;
			title = activity.getString(R.string.frame_scroller_title);
			content = activity.getString(R.string.frame_scroller_text);
			break;
		case CONTROL_BUTTONS:
			targetName = HowToConstants.CONTROL_BUTTONS_KEY;
			title = activity.getString(R.string.control_buttons_title);
			content = activity.getString(R.string.control_buttons_text);
			break;
		case ONION_SKIN:
			targetName = HowToConstants.ONION_SKIN_KEY;
			title = activity.getString(R.string.onion_skin_title);
			content = activity.getString(R.string.onion_skin_text);
			break;
		case FRAME_PANEL:
			targetName = HowToConstants.FRAME_MANAGER_LAYER_DESCRIPTION;
			title = activity.getString(R.string.frame_panel_title);
			content = activity.getString(R.string.frame_panel_text);
			break;
		case FRAME_PANEL_DETAIL:
			// One simulated click on the frame manager view comes before the final step's target
			// is set.
			performClick(R.id.frame_manager_clickView, false);
			targetName = HowToConstants.FRAME_MANAGER_BG;
			title = activity.getString(R.string.position_title);
			content = activity.getString(R.string.position_text);
			nextButton.setText(activity
					.getString(R.string.showcase_button_end));
			buttonWrapper.removeView(skipButton);
			break;

		case END:
			isStop = true;
			break;
		default:
			break;
		}

		if (isStop) {
			sv.hide();
		} else {
			setTarget(targetName, title, content, targetScale);
			stateDeskTop = stateDeskTop.getNext();
		}
	}

	private void setTarget(String targetName, String title, String content,
			float targetScale) {
		// look up the target view id by its resource name; keep the previous target if not found
		int resId = resources.getIdentifier(targetName, "id",
				activity.getPackageName());
		if (resId != 0)
			target = new ViewTarget(resId, activity);

		titleView.setText(title);
		textView.setText(content);
		// For example, the share menu step with a base of 1.5 gives 1.5 times 0.3, a circle scale
		// of 0.45.
		setScaleMultiplier(scale * targetScale);
		sv.setShowcase(target, false);
	}

	/**
	 * The served ShowcaseView keeps setScaleMultiplier private, so it is reached by reflection;
	 * the circle then still takes each step's size.
	 */
	private void setScaleMultiplier(float scaleMultiplier) {
		// Any reflection failure, such as the method not being found, is rethrown unchecked and
		// ends the click that caused it.
		try {
			java.lang.reflect.Method method = ShowcaseView.class.getDeclaredMethod(
					"setScaleMultiplier", float.class);
			method.setAccessible(true);
			method.invoke(sv, scaleMultiplier);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns true whenever the view is found, whatever its click listeners do; callers here
	 * ignore the result.
	 */
	private boolean performClick(int imageResourceId, boolean isDoubleClick) {
		boolean result = false;
		View view = activity.findViewById(imageResourceId);
		if (view != null) {
			view.performClick();
			if (isDoubleClick){
				view.performClick();
			}
			result = true;
		}
		return result;
	}
}

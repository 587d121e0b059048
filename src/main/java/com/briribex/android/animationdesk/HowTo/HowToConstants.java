/*
 * Groups String constants in blocks separated by blank lines; the class holds no state and no
 * methods, so its fields can be read without creating an instance or calling anything first.
 */
package com.briribex.android.animationdesk.HowTo;

public class HowToConstants {

	/**
	 * Every field is a compile-time constant, so Java copies its literal into each class that
	 * reads it, and a changed value only reaches those classes once they are recompiled.
	 */
	public static final String BRUSH_KEY = "brush05";
	public static final String ERASER_KEY = "opacity_eraser";

	/**
	 * Values do not follow field names, as ONION_SKIN_KEY holds desktop_light_switch01, so code
	 * must use the constant rather than build the string from the name.
	 */
	public static final String ONION_SKIN_KEY = "desktop_light_switch01";
	public static final String OPACITY_KEY = "opacity_icon";
	public static final String SIZE_KEY = "size_icon";

	public static final String COLOR_KEY = "desktop_color_selection";
	public static final String PAINT_CANS_KEY = "paint_cans_matte07";

	public static final String ADD_FRAME_KEY = "desktop_page_add";
	public static final String CONTROL_BUTTONS_KEY = "desktiop_startframe_image";
	public static final String FRAME_SCROLLER_KEY = "desktop_rolling";

	public static final String ACTION_BAR_KEY = "redo_desk_image";
	public static final String SHARE_MENU_BUTTON_KEY = "share_desk_image";
	public static final String PROJECT_NAME_KEY = "file_desk_name";

	public static final String PROJECT_MANAGER_KEY = "project_button";

	public static final String DESKTOP_FIRST_RUN = "first_run_desktop";
	
	public static final String CLOUD_FIRST_RUN = "first_run_cloud";
	public static final String CLOUD_BACK_BUTTON = "cloudBackId";
	public static final String CLOUD_LOG_OUT = "exit_id";
	public static final String CLOUD_REFRESH = "refresh_id";
	public static final String CLOUD_DELETE = "delete_id";
	public static final String CLOUD_MORE_SPACE = "getMoreSpaceBlock";

	public static final String PROJECT_MANAGER_ACTIONBAR = "change_level_image";
	public static final String FRAME_MANAGER_LAYER_DESCRIPTION = "frame_manager_layer_description";
	public static final String FRAME_MANAGER_BG = "frame_manager_bg";
	public static final String PROJECT_MANAGER_PROJECT_NAME = "project_name";
	public static final String PROJECT_MANAGER_PROJECT_THUMBNAIL = "project_picimage";
	public static final String PROJECT_MANAGER_FIRST_RUN = "first_run_frame_manager";
	
	public static final String HOW_TO_PREFS = "how_to_prefs";
}

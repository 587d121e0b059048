/*
 * Builds a four-entry project menu (new, delete, duplicate and export) inside a PopupWindow sized
 * by the screen scale. Labels map to menu item IDs in a LinkedHashMap, and a parallel list holds
 * the icons in the same order. getProjectEditPopupWindow builds the window on its first call and
 * passes the list and window to the PopupWindowCallBack, which must be set before then; later
 * calls only dismiss the existing window.
 */
package com.briribex.android.animationdesk.projectmanager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.PopupWindow;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.ScreenSize;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ProjectFilePopupWindowShow {

    private Context context;
    private LinkedHashMap<String, Integer> editLabels;
    private ArrayList<Object> resEditId;
    private ProjectPopupListView editListView;
    public PopupWindowCallBack popupWindowCallBack;

    public PopupWindowCallBack getPopupWindowCallBack() {
        return popupWindowCallBack;
    }

    public void setPopupWindowCallBack(PopupWindowCallBack popupWindowCallBack) {
        this.popupWindowCallBack = popupWindowCallBack;
    }

    public PopupWindow editPopupWindow;

    public ProjectFilePopupWindowShow(final Context context) {
        this.context = context;
        // Insertion order is kept so label i pairs with icon i in resEditId; reordering either
        // collection alone would mismatch icons.
        editLabels = new LinkedHashMap<String, Integer>() {
            {
                put(context.getString(R.string.new_project), R.id.project_manager_menu_new_project);
                put(context.getString(R.string.delete_project), R.id.project_manager_menu_delete_project);
                put(context.getString(R.string.dupliacte_project), R.id.project_manager_menu_dupliacte_project);
                put(context.getString(R.string.export_project), R.id.project_manager_menu_export_project);
            }
        };

        resEditId = new ArrayList<Object>() {
            {
                add(R.drawable.menu_add_frame);
                add(R.drawable.menu_delete_frame);
                add(R.drawable.menu_duplicate_frame);
                add(R.drawable.ic_action_export);
            }
        };
    }

    private void initPeojectEditPopupWindow() {
        editListView = new ProjectPopupListView(context, editLabels, resEditId);

        // The base size of 320 by 324 is multiplied by the screen scale, e.g. scale 1.5 gives 480
        // by 486 pixels; the final true makes the window focusable.
        editPopupWindow = new PopupWindow(editListView, (int) (320.0F * ScreenSize.shareScreenSize().scale),
                (int) (324.0F * ScreenSize.shareScreenSize().scale), true);

        editPopupWindow.setFocusable(true);
        editPopupWindow.setOutsideTouchable(true);
        // A non-null background is set so that outside touches can dismiss the window on older
        // Android releases.
        editPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        editPopupWindow.setAnimationStyle(R.style.AnimationPreview);
        editListView.setDivider(new ColorDrawable(Color.BLACK));
        editListView.setDividerHeight(1);

        editListView.setBackgroundColor(Color.argb(255, 64, 55, 40));

        // The window is not shown here; the callback receives the list and the window and decides
        // how to display them.
        popupWindowCallBack.sendPopupWindowView(editListView, editPopupWindow);

    }

    /**
     * The default implementation does nothing; callers subclass it and override
     * sendPopupWindowView.
     */
    public static class PopupWindowCallBack {

        public void sendPopupWindowView(ProjectPopupListView editListView, PopupWindow editPopupWindow) {
        }
    }

    /**
     * editPopupWindow is only assigned in the init method and never cleared, so after the first
     * build every call just dismisses it.
     */
    public void getProjectEditPopupWindow() {
        if (editPopupWindow != null) {
            editPopupWindow.dismiss();
        } else {
            initPeojectEditPopupWindow();
        }

    }

    public interface CurrentPageChanged {
        public void onPageChanged();
    }
}

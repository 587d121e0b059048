/*
 * Top action bar of the desktop screen. It inflates its layout, positions and sizes its buttons in
 * design units scaled by ScreenSize, and sends every click through one listener class. That class
 * either calls the host's ActionbarCallBack or opens a share or edit popup. Undo and redo start
 * disabled and dimmed, and the host later updates them with redoUndoState. showProjectName pushes
 * a name into the embedded TextNameEditLayout.
 */
package com.briribex.android.animationdesk.desktop;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.Cofig;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.Model;
import com.briribex.android.animationdesk.model.ScreenSize;

public class DeskTopActionBarLayout extends RelativeLayout {

    public ImageView deskEditImageView;
    public ImageView deskShareImageView;
    private ActionbarCallBack actionbarCallBack;
    private View desktopLayout;
    /**
     * Created during field initialisation, which runs before the constructor body but after
     * super(context), so getContext() already has a value.
     */
    public DeskTopPopupWindowShow deskTopPopupWindowShow = new DeskTopPopupWindowShow(getContext());
    private ImageView deskSaveImageView;
    private ImageView deskUndoImageView;
    private ImageView deskRedoImageView;
    private Button deskImageView;
    private Context mContext;
    /**
     * Alpha values on the 0–255 scale of ImageView.setAlpha(int): 255 is opaque, and 127 dims an
     * inactive undo or redo button to about half.
     */
    public final static int REDO_UNDO_ACTIVE = 255;
    public final static int REDO_UNDO_NOT_ACTIVE = 127;
    private TextNameEditLayout textNameEditLayout;

    /**
     * Implemented by the host screen and called from DesktopOnclickListener when a button is
     * clicked.
     */
    public interface ActionbarCallBack {

        public void intentToProject();

        public void undo();

        public void redo();

        public void editButton();

        public void saveCurrentAd();
    }


    public DeskTopActionBarLayout(@NonNull Context context, @NonNull ActionbarCallBack actionbarCallBack) {
        super(context);
        this.actionbarCallBack = actionbarCallBack;
        mContext = context;
        desktopLayout = LayoutInflater.from(context).inflate(R.layout.desktop_actionbar_layout, null, true);
        LayoutParams desktopLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, ScreenSize.shareScreenSize().actionbarHeight);
        // The top margin is half the activity height minus 483 + 82 scaled units. Example:
        // activityheight 1600 and scale 1 give 800 − 565 = 235 px.
        desktopLayoutParams.topMargin = (int) ((ScreenSize.shareScreenSize().activityheight / 2.0f) - 483 * ScreenSize.shareScreenSize().scale - 82 * ScreenSize.shareScreenSize().scale);
        addView(desktopLayout, desktopLayoutParams);
        initView();
        // Must follow initView, because it reads the layout params of the views that initView
        // looks up.
        matchScreenActionBarSize();


        try {
            // Reads the params attached by addView above, so the height passed is ScreenSize's
            // actionbarHeight. A bitmap too large for memory is logged with a low-memory message,
            // and the bar keeps no such background.
            FileUtils.setViewBackgroundFromResource(desktopLayout, R.drawable.desktop_t, desktopLayout.getLayoutParams().width, desktopLayout.getLayoutParams().height);
        } catch (FileUtils.BitmapTooBigForMemoryException e) {
            e.setMessage(getContext().getString(R.string.low_memory_actionbar_background));
            e.logException();
        }

    }

    private void initView() {
        deskImageView = (Button) desktopLayout.findViewById(R.id.desk_top_image);
        deskSaveImageView = (ImageView) desktopLayout.findViewById(R.id.save_desk_image);
        deskUndoImageView = (ImageView) desktopLayout.findViewById(R.id.undo_desk_image);
        deskRedoImageView = (ImageView) desktopLayout.findViewById(R.id.redo_desk_image);
        deskEditImageView = (ImageView) desktopLayout.findViewById(R.id.edit_desk_image);
        deskShareImageView = (ImageView) desktopLayout.findViewById(R.id.share_desk_image);
        textNameEditLayout = (TextNameEditLayout) desktopLayout.findViewById(R.id.file_desk_name_layout);
        // Both history buttons start disabled and dimmed until the host calls redoUndoState.
        deskUndoImageView.setEnabled(false);
        deskUndoImageView.setAlpha(REDO_UNDO_NOT_ACTIVE);

        deskRedoImageView.setEnabled(false);
        deskRedoImageView.setAlpha(REDO_UNDO_NOT_ACTIVE);

        // Each button gets its own listener instance, but all instances share one onClick that
        // tells the buttons apart by comparing the view with these fields.
        deskImageView.setOnClickListener(new DesktopOnclickListener());
        deskUndoImageView.setOnClickListener(new DesktopOnclickListener());
        deskRedoImageView.setOnClickListener(new DesktopOnclickListener());
        deskEditImageView.setOnClickListener(new DesktopOnclickListener());
        deskShareImageView.setOnClickListener(new DesktopOnclickListener());
        deskSaveImageView.setOnClickListener(new DesktopOnclickListener());
    }

    private void matchScreenActionBarSize() {
        LayoutParams paramsButton = (LayoutParams) deskImageView.getLayoutParams();
        // The desktop button measures 195 × 82 design units with zero margins; the icon buttons
        // below are 95 × 82.
        ScreenSize.shareScreenSize().matchSizeWithMargin(paramsButton, 195, 82, 0, 0, 0, 0);
        deskImageView.setText(R.string.Desktop);
        deskImageView.setTextColor(Color.argb(255, 235, 219, 190));
        // setTextSize takes sp, so the scaled pixel size is divided by density. Example: scale 1.5
        // and density 2 give 38 × 1.5 / 2 = 28.5.
        deskImageView.setTextSize((38 * ScreenSize.shareScreenSize().scale) / ScreenSize.shareScreenSize().density);

        LayoutParams paramsShare = (LayoutParams) deskShareImageView.getLayoutParams();
        ScreenSize.shareScreenSize().matchSize(paramsShare, 95, 82);

        LayoutParams paramsEdit = (LayoutParams) deskEditImageView.getLayoutParams();
        ScreenSize.shareScreenSize().matchSize(paramsEdit, 95, 82);

        LayoutParams paramsRedo = (LayoutParams) deskRedoImageView.getLayoutParams();
        ScreenSize.shareScreenSize().matchSize(paramsRedo, 95, 82);

        LayoutParams paramsUndo = (LayoutParams) deskUndoImageView.getLayoutParams();
        ScreenSize.shareScreenSize().matchSize(paramsUndo, 95, 82);

        LayoutParams paramsSave = (LayoutParams) deskSaveImageView.getLayoutParams();
        ScreenSize.shareScreenSize().matchSize(paramsSave, 95, 82);


    }

    class DesktopOnclickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // With no callback, the click is ignored and a report is sent to Crashlytics instead
            // of throwing.
            if (actionbarCallBack == null) {
                Crashlytics.getInstance().core.log("ActionbarCallBack is still null in DeskTopActionBarLayout");
                Crashlytics.getInstance().core.logException(new DeskTopActionBarLayoutNullException());
            }
            else {
                if (v.equals(deskImageView)) {
                    // Sets the shared Model flag before the host navigates, so the flag is already
                    // set when navigation runs.
                    Model.getInstance().isIntentOrCreate = true;
                    actionbarCallBack.intentToProject();
                } else if (v.equals(deskUndoImageView)) {
                    actionbarCallBack.undo();

                } else if (v.equals(deskRedoImageView)) {
                    actionbarCallBack.redo();

                } else if (v.equals(deskShareImageView)) {
                    deskTopPopupWindowShow.getDeskSharePopupWindow();
                    // Anchored top-right, 20 px from the right edge and one scaled bar height (82
                    // units) plus ScreenSize's margin below the top.
                    deskTopPopupWindowShow.shareDeskPopupWindow.showAtLocation(v,
                            Gravity.TOP | Gravity.RIGHT, 20,
                            (int) (82 * ScreenSize.shareScreenSize().scale) + ScreenSize.shareScreenSize().getTopOrButtonMargin());
                } else if (v.equals(deskEditImageView)) {
                    // The host's editButton runs before the edit popup is built and shown.
                    actionbarCallBack.editButton();
                    deskTopPopupWindowShow.getDeskEditPopupWindow();
                    deskTopPopupWindowShow.editDeskPopupWindow.showAtLocation(v,
                            Gravity.TOP | Gravity.RIGHT, 20,
                            (int) (82 * ScreenSize.shareScreenSize().scale) + ScreenSize.shareScreenSize().getTopOrButtonMargin());

                } else if (v.equals(deskSaveImageView)) {
                    // The toast appears before saveCurrentAd runs; the displayed name is refreshed
                    // only after the save call returns.
                    Cofig.showToast(R.string.saving, Toast.LENGTH_SHORT);
                    actionbarCallBack.saveCurrentAd();
                    textNameEditLayout.updateFileName();
                }

            }
        }

        /**
         * Created only to be passed to Crashlytics.logException; it is never thrown.
         */
        private class DeskTopActionBarLayoutNullException extends RuntimeException{}
    }

    /**
     * Sets enabled state and alpha together, so a dimmed button is also unclickable. Example:
     * (true, false) makes redo opaque and active, and undo 127 and disabled.
     */
    public void redoUndoState(boolean ifRedoActive, boolean ifUndoActive) {

        int redoResult = REDO_UNDO_NOT_ACTIVE;
        int undoResult = REDO_UNDO_NOT_ACTIVE;

        if (ifRedoActive) {
            redoResult = REDO_UNDO_ACTIVE;
        }

        if (ifUndoActive) {
            undoResult = REDO_UNDO_ACTIVE;
        }

        deskRedoImageView.setEnabled(ifRedoActive);
        deskUndoImageView.setEnabled(ifUndoActive);
        deskRedoImageView.setAlpha(redoResult);
        deskUndoImageView.setAlpha(undoResult);
    }

    public void showProjectName(String name) {
        // Shows the given name in the embedded name field; the save click later calls
        // updateFileName on the same view.
        textNameEditLayout.setText(name);
    }
}

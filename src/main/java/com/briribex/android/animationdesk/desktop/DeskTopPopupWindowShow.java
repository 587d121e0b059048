/*
 * Builds two menus, share and edit, as PopupWindows over ProjectPopupListView lists. Each tapped
 * row goes to an ActionBarEditCallBack, except two edit rows, which open a web view screen or the
 * UserVoice contact form. The constructor fills label-to-id maps and parallel icon lists, and each
 * window is created lazily by the first call to its get method. Tapped positions are matched
 * against fixed constants, so the entry order in initData must stay in step with those constants.
 * The window dismisses itself after any tap.
 */
package com.briribex.android.animationdesk.desktop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.cloud.RemoteDataManager;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.ScreenSize;
import com.briribex.android.animationdesk.network.SimpleWebViewActivity;
import com.briribex.android.animationdesk.projectmanager.ProjectPopupListView;
import com.uservoice.uservoicesdk.UserVoice;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class DeskTopPopupWindowShow {
    
    /**
     * Stays null until getDeskSharePopupWindow first runs; nothing in this class shows it.
     */
    public PopupWindow shareDeskPopupWindow;
    
    public PopupWindow editDeskPopupWindow;
    
    private Context context;
    
    /**
     * Per-row height and window width in unscaled units; both are multiplied by ScreenSize's scale
     * when a window is built.
     */
    private static final int POPWINDOW_HEIGHT = 81;
    private static final int POPWINDOW_WIDTH = 420;
    
    /**
     * A LinkedHashMap's insertion order gives the row order. Because the keys are labels, two
     * equal labels would collapse into one row and put the icons out of step with the rows.
     */
    private LinkedHashMap<String,Integer> shareDeskText;
    /**
     * Typed as Object so it can carry the getContestIconUrl value next to the drawable ids.
     */
    private ArrayList<Object> resShareDeskId;
    
    private LinkedHashMap<String,Integer> editDeskText;
    private ArrayList<Object> resEditDeskId;
    
    /**
     * Row positions in the share list; the contest row exists only if a contest was running when
     * this object was built.
     */
    private static final int DESK_SHARE_SAVETOALBUM = 0;
    private static final int DESK_SHARE_OPENANIZONE = 1;
    private static final int DESK_SHARE_CONTEST = 2;
    
    /**
     * Row positions in the edit list, in the same order as the puts in initData.
     */
    private static final int DESK_EDIT_ADD = 0;
    private static final int DESK_EDIT_DELETE = 1;
    private static final int DESK_EDIT_CLEAR = 2;
    private static final int DESK_EDIT_DUPLICATE = 3;
    private static final int DESK_EDIT_BACKGROUND = 4;
    private static final int DESK_EDIT_SHOWHELP = 5;
    private static final int DESK_EDIT_MOREAPPS = 6;
    private static final int DESK_EDIT_CONTACT_US = 7;
    
    private ActionBarEditCallBack actionBarEditCallBack;
    
    public ActionBarEditCallBack getActionBarEditCallBack() {
        return actionBarEditCallBack;
    }

    public void setActionBarEditCallBack(ActionBarEditCallBack actionBarEditCallBack) {
        this.actionBarEditCallBack = actionBarEditCallBack;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
    
    public DeskTopPopupWindowShow(Context context){
        
        this.context = context;
        // Labels and the contest check are read once here, so the menus keep the state in effect
        // at construction.
        initData();
    }
    
    private void initData(){
        
        
            // An anonymous subclass whose instance initializer fills the map; the contest entry,
            // when present, becomes the third row.
            shareDeskText = new LinkedHashMap<String, Integer>() {
                    {
                        put(DeskTopPopupWindowShow.this.context.getString(R.string.savetoalbum),R.id.desktop_menu_save_to_album);
                        put(DeskTopPopupWindowShow.this.context.getString(R.string.upload_anizone),R.id.desktop_menu_upload_anizone);
                        // isDuringContest is read only at construction, so if it turns true later
                        // this object's share menu keeps two rows.
                        if (RemoteDataManager.isDuringContest) {
                            put(RemoteDataManager.getInstance().getContestMeta().getContestName(),R.id.desktop_menu_upload_anizone_for_contest);
                        }
                    }
            };
            
            resShareDeskId = new ArrayList<Object>(){
                {
                    add(R.drawable.menu_save);
                    add(R.drawable.menu_anizone);
                    // Uses the same condition as the map, so the icon count keeps pace with the
                    // row count.
                    if (RemoteDataManager.isDuringContest) {
                        add(RemoteDataManager.getInstance().getContestIconUrl());
                    }
                }
            };
        
        
        // Eight rows, in the order DESK_EDIT_ADD through DESK_EDIT_CONTACT_US.
        editDeskText = new LinkedHashMap<String, Integer>() {
        {
            put(context.getString(R.string.add_frame),R.id.desktop_menu_add_frame);
            put(context.getString(R.string.delete_frame),R.id.desktop_menu_delete_frame);
            put(context.getString(R.string.clear_content),R.id.desktop_menu_clear_content);
            put(context.getString(R.string.duplicate_frame),R.id.desktop_menu_duplicate_frame);
            put(context.getString(R.string.Background),R.id.desktop_menu_background);
            put(context.getString(R.string.help),R.id.desktop_menu_help);
            put(context.getString(R.string.more_apps),R.id.desktop_menu_more_apps);
            put(context.getString(R.string.contact_us), R.id.desktop_menu_contact_us);
        }
        };
        
        resEditDeskId = new ArrayList<Object>(){
            {
                add(R.drawable.menu_add_frame);
                add(R.drawable.menu_delete_frame);
                add(R.drawable.menu_clear_frame);
                add(R.drawable.menu_duplicate_frame);
                add(R.drawable.menu_background);
                add(R.drawable.menu_help);
                add(R.drawable.menu_moreapps);
                add(R.drawable.menu_customer_service);
            }
        };
    }

    private void initDeskSharePopupWindow(){
        
        ProjectPopupListView shareListView = new ProjectPopupListView(context, shareDeskText, resShareDeskId);
        
        // Height is rows times 81 units times scale. Three share rows at scale 1.5 give 364.5,
        // truncated to 364 pixels; the width is 420 times 1.5, or 630.
        shareDeskPopupWindow = new PopupWindow(
                shareListView, 
                (int)(ScreenSize.shareScreenSize().scale * POPWINDOW_WIDTH), 
                (int)(resShareDeskId.size() * POPWINDOW_HEIGHT * ScreenSize.shareScreenSize().scale)
                , true);
        shareDeskPopupWindow.setFocusable(true); 
        shareDeskPopupWindow.setOutsideTouchable(true);
        // Giving the window a non-null background, together with outside-touchable, lets a tap
        // elsewhere close the menu on older Android releases.
        shareDeskPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        
        shareDeskPopupWindow.setAnimationStyle(R.style.AnimationPreview);
        
        shareListView.setDivider(new ColorDrawable(Color.BLACK));
        shareListView.setDividerHeight(1);
        shareListView.setBackgroundColor(Color.argb(255, 64, 55, 40));
        
        // position is the row index, matched against the DESK_SHARE constants.
        shareListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                
                switch(position){
                case DESK_SHARE_SAVETOALBUM:
                    // If the export throws for low memory, the exception gets a localized message
                    // and is logged; the menu is still dismissed below.
                    try {
                        // There is no null check on actionBarEditCallBack, so it must be set
                        // before any row is tapped.
                        actionBarEditCallBack.exportVideo();
                    } catch (FileUtils.BitmapTooBigForMemoryException e) {
                        e.setMessage(context.getString(R.string.low_memory_export_video));
                        e.logException();
                    }
                    break;
                case DESK_SHARE_OPENANIZONE:
                    actionBarEditCallBack.openAnizone();
                    break;
                // Position 2 exists only when the contest row was added.
                case DESK_SHARE_CONTEST:
                    actionBarEditCallBack.uploadForContest();
                    break;
                default:
                    break;
                }
                // Runs for every position, including ones no case matches.
                shareDeskPopupWindow.dismiss();
            }
        });
    }
    
    private void initDeskEditPopupWindow(){
        
        ProjectPopupListView editListView = new ProjectPopupListView(context, editDeskText, resEditDeskId);
        editDeskPopupWindow = new PopupWindow(
                editListView, 
                (int)(ScreenSize.shareScreenSize().scale * POPWINDOW_WIDTH), 
                (int)(resEditDeskId.size() * POPWINDOW_HEIGHT * ScreenSize.shareScreenSize().scale)
                , true);
        editDeskPopupWindow.setFocusable(true); 
        editDeskPopupWindow.setOutsideTouchable(true);  
        editDeskPopupWindow.setBackgroundDrawable(new BitmapDrawable()); 
        
        editDeskPopupWindow.setAnimationStyle(R.style.AnimationPreview);
        
        editListView.setDivider(new ColorDrawable(Color.BLACK));
        editListView.setDividerHeight(1);
        editListView.setBackgroundColor(Color.argb(255, 64, 55, 40));
        
        editListView.setId(R.id.desktop_menu_list_view);
        editListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                
                switch(position){
                case DESK_EDIT_ADD:
                    actionBarEditCallBack.addFrame();
                    break;
                case DESK_EDIT_DELETE:
                    actionBarEditCallBack.deleteFrame();
                    break;
                case DESK_EDIT_CLEAR:
                    actionBarEditCallBack.clearContent();
                    break;
                case DESK_EDIT_DUPLICATE:
                    actionBarEditCallBack.duplicateFrame();
                    break;
                case DESK_EDIT_BACKGROUND:
                    actionBarEditCallBack.addBackground();
                    break;
                case DESK_EDIT_SHOWHELP:
                    actionBarEditCallBack.showHelp();
                    break;
                case DESK_EDIT_MOREAPPS:
                    
                    // Starts SimpleWebViewActivity with a page address passed in the
                    // my_url_to_webview extra.
                    Intent intent_moreapps = new Intent(context, SimpleWebViewActivity.class);
                    intent_moreapps.putExtra("my_url_to_webview",
                            "http://www.studio.example/en/creative_cloud_android.html");
                  context.startActivity(intent_moreapps);
                    break;
                case DESK_EDIT_CONTACT_US:
                    
                    // Opens the UserVoice library's contact form.
                    UserVoice.launchContactUs(context);
                    break;
                default:
                    break;
                }
                editDeskPopupWindow.dismiss();
            }
            
        });
    }
    
    /**
     * Returns nothing. The first call builds the window without showing it; each later call
     * dismisses the existing window, which is then reused.
     */
    public void getDeskSharePopupWindow(){
        if(shareDeskPopupWindow != null){
            shareDeskPopupWindow.dismiss();
        }else{
            initDeskSharePopupWindow();
        }
    }
    
    /**
     * Same build-once-then-dismiss behaviour for the edit window.
     */
    public void getDeskEditPopupWindow(){
        if(editDeskPopupWindow != null){
            editDeskPopupWindow.dismiss();
        }else{
            initDeskEditPopupWindow();
        }
    }
    
    /**
     * Every method is empty, so an override is needed only for the actions the owner handles; rows
     * with no override do nothing.
     */
    public static class ActionBarEditCallBack{
        
        public void addFrame(){}
        
        public void deleteFrame(){}
        
        public void clearContent(){}
        
        public void duplicateFrame(){}
        
        public void exportVideo() throws FileUtils.BitmapTooBigForMemoryException{}
        
        public void showHelp(){}
        
        public void addBackground(){}
        
        public void openAnizone(){}

        public void uploadForContest() {
        }
    }
    
}

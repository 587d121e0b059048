package com.briribex.android.animationdesk.model;

/**
 * 手机端需传入一个progressdialog，给数据层展现进度和异常
 */
public interface IProgressDialogHandler {
    /**
     * Shows a progress dialog with the title and message of these string ids; an id below 1 is
     * left out.
     */
    void showDialog(int titleID, int stringID, boolean cancelable);

    void dismissDialog();
}

package com.briribex.android.animationdesk.model;

/**
 * 手机端需传入一个progressdialog，给数据层展现进度和异常
 */
public interface IProgressDialogHandler {
    /**
     * Shows or updates progress as process out of max steps.
     */
    void showDialog(int max, int process, boolean cancelable);

    void dismissDialog();
}

/*
 * Receives a task's result on the main thread; its type varies by task.
 */
package com.briribex.android.animationdesk.cloud.apis;

public interface SimpleFuncInterface {
    //==============================================================================================
    void doAfterTaskFinish(Object responseData);


}

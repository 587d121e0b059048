/*
 * Declares before, background and after hooks; the after hook receives the task result as an
 * Object.
 */
package com.briribex.android.animationdesk.model;

public interface SimpleAsyncCallback {
	
	void TaskInBackground();
	
	void TaskPostExec(Object result);
	
	void TaskPreExec();

}

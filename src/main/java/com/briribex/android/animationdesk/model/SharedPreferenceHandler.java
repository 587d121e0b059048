/*
 * Reads and writes two string settings in one private preferences file through a single instance
 * built when the class loads. That instance calls MyApplication.getContext(), so the application
 * context must exist before first use.
 */
package com.briribex.android.animationdesk.model;

import android.content.SharedPreferences;

import com.briribex.android.animationdesk.desktop.MyApplication;

public class SharedPreferenceHandler {
	private SharedPreferences sharedPreference;
	private SharedPreferences.Editor editor;
	private static String FILE_NAME = "kdan.ad_preferences";
	private static final SharedPreferenceHandler instance = new SharedPreferenceHandler();
	public static final String CURRENTVERSIONNAME = "versionName";
	public static final String LASTOPENAD_TITLE = "lastopenad_title";
	
	public static SharedPreferenceHandler getInstance() {
		return instance;
	}
	
	private SharedPreferenceHandler() {
		// Mode 0 is MODE_PRIVATE. Every setter reuses this one editor.
		sharedPreference = MyApplication.getContext().getSharedPreferences(FILE_NAME, 0);
		editor = sharedPreference.edit();
	}
	
	public String getVersionName(){
		// Returns an empty string when nothing was stored.
		return sharedPreference.getString(CURRENTVERSIONNAME, "");
	}
	
	public void setVersionName(String value){
		editor.putString(CURRENTVERSIONNAME, value);
		// commit writes synchronously, and its success flag is ignored.
		editor.commit();
	}

	public String getLastOpenADTitle(){
		return sharedPreference.getString(LASTOPENAD_TITLE, "");
	}
	
	public void setLastOpenADTitle(String value){
		editor.putString(LASTOPENAD_TITLE, value);
		editor.commit();
	}
}

/*
 * Reads and writes two string settings, the stored version name and the last opened ad title, in a
 * private SharedPreferences file opened once in the constructor. The getters return an empty
 * string when a key is absent. The setters commit right away through one shared editor.
 */
package com.briribex.android.animationdesk.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 
 * 配置注册表
 *
 */
public class SharePreferenceHandler {

	private Context mcontext;

	public static final String CURRENTVERSIONNAME = "versionName";
	
	public static final String LASTOPENAD_TITLE = "lastopenad_title";
	
	private static String FILE_NAME = "kdan.noteledge_preferences";
	
	private SharedPreferences sharedPreference;

	private SharedPreferences.Editor editor;

	public SharePreferenceHandler(Context context) {

		this.mcontext = context;

		sharedPreference = this.mcontext.getSharedPreferences(FILE_NAME,
				Context.MODE_PRIVATE);

		// One editor is created here and reused by both setters, each of which commits straight
		// after its put.
		editor = sharedPreference.edit();
	}

	public String getVersionName(){
		return sharedPreference.getString(
				SharePreferenceHandler.CURRENTVERSIONNAME, "");
		
	}
	
	public void setVersionName(String value){
		editor
				.putString(
						SharePreferenceHandler.CURRENTVERSIONNAME,
						value);
		editor.commit();
	}
	
	public String getLastOpenADTitle(){
		return sharedPreference.getString(LASTOPENAD_TITLE, "");
		
	}
	
	public void setLastOpenADTitle(String value){
		editor
				.putString(
						LASTOPENAD_TITLE,
						value);
		editor.commit();
	}
	
}

package com.briribex.android.animationdesk.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * This model class holds shared playback and editing state.
 * <p>
 * This class is singleton.
 */
public class Model {

	/**
	 * Created lazily in getInstance.
	 */
	private static Model instance = null;

	/** if true, means video is playing */
	public boolean isPlaying = false;

	/** if true, means video loop, else play only once. */
	public boolean isLoop = true;
	/** if true, click on the layers, else edit on the layers */
	public boolean isEditOrClick = false;
	/** if true, the edit mode is default, else local layer */
	public boolean isModeNormal = true;
	/** if true, means thumbnail is single, else gallery */
	public boolean isGridViewOrGallery = true;
	public boolean isOnSkin = false;
	/** if true, means right slide */
	public boolean isSlideOrNot = true;
	/** if true, means come from intent, else from Edit */
	public boolean isIntentOrCreate = false;
	/** current operation layer index*/
	public int currentLayindex = 0;
	/** background image */
	public Bitmap backgroundImage = null;
	public String videoPath;
	public String projectId = null;
	/** image name list, for thumbnail generation */
	public List<String> imageNameList = new ArrayList<String>();
	public ArrayList<CacheImage> cacheImages = new ArrayList<CacheImage>();
	
	private Model() {
	}

	/**
	 * Synchronized so that threads calling at the same time share one instance.
	 */
	public synchronized static Model getInstance() {
		if (instance == null)
			instance = new Model();
		return instance;
	}

	public static void close() {
		// Drops the instance. The next getInstance returns a fresh Model with default fields,
		// while old references keep the old state.
		instance = null;
	}
}

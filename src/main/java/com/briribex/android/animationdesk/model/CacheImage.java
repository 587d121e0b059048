/*
 * Groups a bitmap with a flag saying whether to save it and a name.
 */
package com.briribex.android.animationdesk.model;

import android.graphics.Bitmap;

public class CacheImage {

	public Bitmap cacheImage;
	public boolean save;
	public String cachename;

	public CacheImage(Bitmap rawimage, boolean saveornot, String cachesign) {

		cacheImage = rawimage;
		save = saveornot;
		cachename = cachesign;
	}
}

/*
 * Runnable that replaces the file at a path with a bitmap, then drops in-memory image state in
 * Model according to the image type it was given.
 */
package com.briribex.android.animationdesk.model;

import android.graphics.Bitmap;

import java.io.File;

public class WriteImageToFileRunnable implements Runnable{

	Bitmap tempMap;
	String savePath;
	int imageType;
	public WriteImageToFileRunnable(Bitmap bitmap,String path,int imageType){
		this.tempMap = bitmap;
		this.savePath = path;
		this.imageType = imageType;
	}
	
	@Override
	public void run() {
		File targetFile = new File(savePath);
		// Any existing file is removed first, so the write starts with nothing at the path.
		if(targetFile.exists()){
			FileUtils.delFile(targetFile);
		}
		boolean written = FileUtils.WriteImage2File(new File(savePath), tempMap);	
		// After a good write, type 1 clears Model's cacheImages; type 2 drops backgroundImage. Any
		// other type only writes the file.
		if(imageType == 1 && written){
			Model.getInstance().cacheImages.clear();
		}
		else if(imageType == 2){
			if(Model.getInstance().backgroundImage != null)
				Model.getInstance().backgroundImage = null;
		}
		System.out.println("WriteImageToFileRunnable.end...:" + imageType);
		
	}

}

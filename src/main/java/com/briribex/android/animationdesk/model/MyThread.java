package com.briribex.android.animationdesk.model;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a bitmap to savePath as PNG; once it is written, releases memory by imageType: 1 trims
 * cached images, 2 drops the model background image.
 */
public class MyThread implements Runnable {
	String savePath;
	Bitmap tempMap;
	int imageType;
	public MyThread(Bitmap bitmap,String path,int type){
		tempMap=bitmap;
		savePath=path;
		imageType=type;
	}

	@Override
	public void run() {
		if(!WriteImage2File(new File(savePath),tempMap)){
			return;
		}
		if(imageType==1){
			for (int i = 0; i < Model.getInstance().cacheImages.size()-1; i++) {
				Bitmap tempImage=Model.getInstance().cacheImages.get(i).cacheImage;
				tempImage.recycle();
				System.gc();
				{
					Model.getInstance().cacheImages.remove(i--);
				}
			}
		}else if(imageType==2){
			if(Model.getInstance().backgroundImage!=null){
				Model.getInstance().backgroundImage=null;
			}
			
		} else {
			if(!tempMap.isRecycled()){
				tempMap.recycle();
				tempMap=null;
				System.gc();
				
			}
		}
		

	}
	/**
	 * Open and write failures are printed and give false, so run keeps the images in memory. A
	 * null image still leaves an empty file.
	 */
	public boolean WriteImage2File(File file, Bitmap image) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (fos == null) {
			return false;
		} else {
			boolean written = true;
			try {
				if (image != null) {
					// PNG is lossless, so the quality value 90 has no effect.
					written = image.compress(Bitmap.CompressFormat.PNG, 90, fos);
					
					Log.v("jdoe", "图片保存成功");
				}
				fos.flush();
			} catch (FileNotFoundException e) {
				written = false;
				e.printStackTrace();
			} catch (IOException e) {
				written = false;
				e.printStackTrace();
			} finally {
				try {
					fos.close();
				} catch (IOException e) {
					written = false;
					e.printStackTrace();
				}
			}
			return written;
		}
	}
}

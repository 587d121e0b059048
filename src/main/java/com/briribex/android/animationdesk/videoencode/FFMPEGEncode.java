/*
 * Renders each animation frame onto a background and feeds the pixels to a native FFmpeg library
 * that writes an MP4. The constructor sizes a reusable bitmap and canvas and a static RGBA buffer.
 * ffmpegEncode passes the output path and parameters to native code, then loops. It repeats each
 * picture for several encoded frames and lets the native return codes decide when to advance and
 * stop. drawImage composes one picture by layering the background and the frame's image onto the
 * shared canvas.
 */
package com.briribex.android.animationdesk.videoencode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.os.Environment;
import android.util.Log;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.desktop.MyApplication;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.KMAD;
import com.briribex.android.animationdesk.model.KMADStore;

import java.io.File;

public class FFMPEGEncode {
	private static final String SAVE_PATH=Environment.getExternalStorageDirectory()+"/vedio/";

	private Bitmap mBitmap;
	private Canvas mCanvas;
	/**
	 * Static, like width and height, so constructing another encoder replaces the values every
	 * instance uses.
	 */
	private static int[] pixels;
	public  String savePath;

	private static int width = 640;
	private static int height = 480;
	private int speed = 6;

	static {
		System.loadLibrary("ffmpegutils");
	}
	private static native int encodeVideos(float width, float height, int speed,int number);
	private static native void jstringTostring(String jstr);
	private static native int addImage(int[] pixels);
	private static native void endEncode();
	
	public FFMPEGEncode(int Mwidth, int Mheight,int Mspeed) throws FileUtils.BitmapTooBigForMemoryException{
		width=Mwidth;
		height=Mheight;
		// Four ints per pixel, one each for red, green, blue and alpha; 1024×768 gives 3,145,728
		// entries.
		pixels=new int[width*height * 4];
		speed=Mspeed;
		mBitmap = FileUtils.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
	}
	
	public boolean ffmpegEncode() {
		File dirFile = new File(SAVE_PATH); 
		if (!dirFile.exists()) { 
			// mkdir creates only this last folder level.
			dirFile.mkdir(); 
		} 
		savePath=SAVE_PATH+"video.mp4";
		File outPutFile = new File(savePath); 
		int imgCount=KMADStore.getKMADStore().getCurrentAD().getFramesSize();// 图片数量
		
		// The output path must reach native code before encodeVideos sets up the encoder.
		jstringTostring(savePath);
		// A return value of 1 means setup succeeded; any other value ends with false.
		if (encodeVideos(width, height, speed,imgCount) == 1) {
			int frame=0;
			// Sets how many encoded frames show each picture: speed 6 gives 4, speed 8 gives 3.
			int count = 24 / speed;
			while (true) {
				// 每张图片重复 count 帧，只在新图片开始时重新取像素
				if (frame % count==0) {
					// With count 4, frames 0–3 use picture 0 and frames 4–7 use picture 1.
					int num = frame / count;
					Bitmap image=drawImage(width, height, num);
					
					int i, j, p,c = 0;
					for (i = 0; i < height; i++) {
						for (j = 0; j < width; j++) {
							p = image.getPixel(j, i);
							// Pixels are packed row by row, one RGBA group per pixel.
							pixels[c * 4] = Color.red(p);
							pixels[c * 4 + 1] = Color.green(p);
							pixels[c * 4 + 2] = Color.blue(p);
							pixels[c * 4 + 3] =Color.alpha(p);
							c++;
						}
					}
				}
				
				// A return of 0 ends encoding and 2 moves to the next frame. Any other value
				// resubmits the same pixels without advancing.
				int ret=addImage(pixels);
				if(ret==0){
					Log.e("编码", "完成");
					break;
				}else if(ret==2){
					frame++;
				}
			}
			endEncode();
		}else{
			Log.e("编码", "创建失败");
			return false;
		}
		return true;
	}
	
	Bitmap drawImage(int width, int height, int num) {
		// Clears the previous picture, because the same bitmap is reused for every frame.
		mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		KMAD kmad = KMADStore.getKMADStore().getCurrentAD();

		// show background
		Bitmap bitmap=null;
		try {
			bitmap = kmad.getBackgroundBitmap(true);
		} catch (FileUtils.BitmapTooBigForMemoryException  e) {
			e.setMessage(MyApplication.getContext().getString(R.string.low_memory_background_image));
			e.setShowToastToUser(true);
			e.logException();
		}
		// Falls back to the default drawable when no background loaded or the background is
		// switched off.
		if(bitmap==null || kmad.getBackgroundOpen() == 0) {
			// 设置默认背景图
			try {
				bitmap = FileUtils.getBitmapFromResource(R.drawable.desktop_c, mCanvas.getWidth(), mCanvas.getHeight());
			} catch (FileUtils.BitmapTooBigForMemoryException e) {
				e.setMessage(MyApplication.getContext().getString(R.string.low_memory_standard_background_image));
				e.logException();
			}
		}
		if (bitmap != null) {
			Matrix matrix = new Matrix();
			float scaleW = (float) width / bitmap.getWidth();
			float scaleH = (float) height / bitmap.getHeight();
			// Scales width and height separately, stretching the background to fill the whole
			// output.
			matrix.setScale(scaleW, scaleH);
			mCanvas.drawBitmap(bitmap, matrix, null);
		}
		bitmap=null;
		// Past the last frame only the background is drawn.
		if (num < kmad.getFramesSize()) {
			try {
				bitmap = kmad.getFrame(num).getRawImageFromReflayer();
			} catch (FileUtils.BitmapTooBigForMemoryException e) {
				e.setMessage(MyApplication.getContext().getString(R.string.low_memory_raw_image_video));
				e.logException();
			}
		}
		if (bitmap != null) {
			Matrix matrix = new Matrix();
			float scaleW = (float) width / bitmap.getWidth();
			float scaleH = (float) height / bitmap.getHeight();
			matrix.setScale(scaleW, scaleH);
			mCanvas.drawBitmap(bitmap, matrix, null);
		}
		// Returns the shared bitmap, which the next call overwrites.
		return mBitmap;
	}
}

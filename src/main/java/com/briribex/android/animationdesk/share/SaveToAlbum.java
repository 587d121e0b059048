/*
 * Encodes the current animation to an MP4 off the main thread, then copies it into the camera
 * folder and reports the outcome. exportVideo shows a progress dialog through the callback, builds
 * the encoder and the handler, and starts a worker thread. That worker runs the encoder and posts
 * "true" or "false" under the key "export" to the handler. The handler then copies the file,
 * triggers a media scan, dismisses the progress dialog and shows a result dialog unless
 * hideResultOnSuccess suppresses it. The encoder, handler and flag are fields shared between the
 * starting call, the worker and the handler.
 */
package com.briribex.android.animationdesk.share;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.Cofig;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.IProgressDialogHandler;
import com.briribex.android.animationdesk.model.KMADStore;
import com.briribex.android.animationdesk.model.Model;
import com.briribex.android.animationdesk.videoencode.FFMPEGEncode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class SaveToAlbum {
	private Context context;
	private MyHandler myHandler;
	private int mSpeed;
	private FFMPEGEncode encode;
	private final IProgressDialogHandler callBack;
	/**
	 * Stays at its last set value; the no-argument exportVideo never resets it.
	 */
	private boolean hideResultOnSuccess=false;

	public SaveToAlbum(Context context,IProgressDialogHandler callBack) {
		this.context=context;
		this.callBack = callBack;
	}

    /**
     * 视频输出
     * @throws FileUtils.BitmapTooBigForMemoryException
     */
	public void exportVideo() throws FileUtils.BitmapTooBigForMemoryException{
		callBack.showDialog(-1, R.string.encoding, false);
		// The frame speed feeds the encoder, which repeats each picture 24 / speed times.
		mSpeed=KMADStore.getKMADStore().getCurrentAD().getFrameSpeed();
		encode=new FFMPEGEncode(1024, 768, mSpeed);
		// Must be assigned before the thread starts, because the worker sends to it. The
		// no-argument Handler binds to the calling thread's Looper, so handleMessage runs there.
		myHandler=new MyHandler();
		MyThread task=new MyThread();
		new Thread(task).start();
	}
	
    /**
     * 导出视频
     * @param hideResultOnSuccess 为true时导出成功后不弹出结果对话框
     */
    public void exportVideo(boolean hideResultOnSuccess) throws FileUtils.BitmapTooBigForMemoryException{
    	// Set before encoding starts, since the handler reads it when the result arrives.
    	this.hideResultOnSuccess=hideResultOnSuccess;
    	exportVideo();
    }
	
	class MyThread implements Runnable{
		@Override
		public void run() {
			// Blocks this worker thread for the whole encode.
			boolean result=encode.ffmpegEncode();
			String str;
			if(result){
				str="true";
			}else{
				str="false";
			}
			Message msg=new Message();
			Bundle data=new Bundle();
			data.putString("export", str);
			msg.setData(data);
			myHandler.sendMessage(msg);//发送Message
		}
	}
	class MyHandler extends Handler {	
		public MyHandler() {
		}	
		public MyHandler(Looper L) {
			super(L);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);	
			Bundle data=msg.getData();
			String str=data.getString("export");
			String meg;
			if("true".equals(str)){
				// Only a successful encode reaches the copy step, which also sets the model's
				// video path.
				meg=exportVideoToAlbum();
				// With hideResultOnSuccess set, no message is shown when the video reached the album.
				if(hideResultOnSuccess&&!context.getString(R.string.export_faile).equals(meg)){
					callBack.dismissDialog();
					return;
				}
			}else{
				meg=context.getString(R.string.encode_failed);
			}
			// The progress dialog is dismissed on every path before a result is shown.
			callBack.dismissDialog();
			showDialog(meg);
		}	
	}
	
	/** 
	  * 复制单个文件 
	  * @param fromFile String 原文件路径
	  * @param toFile String 复制后路径
	  * @return boolean 
	 */
	public boolean CopySdcardFile(String fromFile, String toFile) { 

	    InputStream fosfrom = null;
	    OutputStream fosto = null;
	    boolean f=false;
	    Uri data = null;
	    // Any exception, such as a missing source or an unwritable target, leaves f false after
	    // printing the stack trace.
	    try {

	        fosfrom = new FileInputStream(fromFile);
	        fosto = new FileOutputStream(toFile);
	        byte bt[] = new byte[1024];
	        int c;
	        // Copies in 1 KB chunks until read returns -1 at end of stream.
	        while ((c = fosfrom.read(bt)) > 0) {
	            fosto.write(bt, 0, c); //将内容写到新文件当中
	        }
	        fosto.flush();
	        data = Uri.fromFile(new File(toFile));
			// Asks the media scanner to index the new file so it appears in the gallery.
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,data )); 

	        f=true;
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    } finally {
	        try{
	            if (fosfrom != null) {
	                fosfrom.close();
	            }
	            if (fosto != null) {
	                fosto.close();
	            }
	        }catch (IOException ex) {
	        }
	    }
	    
	    return f;
	}
	
	private String exportVideoToAlbum(){
		// The pattern yields twelve digits plus ".mp4", so exports made within the same second
		// share one name.
		String strSaveName = Cofig.stringFromDate(new Date(), "yyMMddHHmmss") + ".mp4";
		String tempPath=Environment.getExternalStorageDirectory()+"/DCIM/Camera";
		
		// Recorded before the copy, so it is set even when the copy fails.
		Model.getInstance().videoPath=tempPath+"/"+strSaveName;
		
		File destDir = new File(tempPath);
		// mkdirs creates any missing parent folders as well.
		if (!destDir.exists())
			destDir.mkdirs();
		// The source is the encoder's fixed output file, which each encode overwrites.
		return this.CopySdcardFile(encode.savePath, tempPath + "/" + strSaveName)?
						context.getString(R.string.export_succeed)+tempPath+context.getString(R.string.successfull):
				        context.getString(R.string.export_faile);
	}
	
	private void showDialog(String mess) {
    	Dialog alertDialog = new AlertDialog.Builder(context).
                setMessage(mess).
                setNegativeButton(context.getString(R.string.project_confirm), new DialogInterface.OnClickListener() {
                    @Override
                	public void onClick(DialogInterface dialog, int which) {
                    	dialog.dismiss();
                    }
                }).
                create();
        alertDialog.show();

    }
}

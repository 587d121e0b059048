/*
 * Plays the current animation's frames on a transparent SurfaceView placed above the window. When
 * the surface is created, a worker thread starts and loops while Model's isPlaying flag is set.
 * Each pass sleeps according to the frame speed, locks the canvas, clears it and draws the frame
 * at count, stretched to fill the canvas. Progress and the end of playback are posted back to the
 * UI thread through FramePlayerCallBack. Destroying the surface clears the flag, waits for the
 * thread and recycles the last bitmap.
 */
package com.briribex.android.animationdesk.desktop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.KMAD;
import com.briribex.android.animationdesk.model.KMADStore;
import com.briribex.android.animationdesk.model.Model;

public class FramePlayer extends SurfaceView implements
        SurfaceHolder.Callback, Runnable {
    
    /**
     * Shared by the UI thread and the drawing thread; run synchronizes on it around each draw.
     */
    SurfaceHolder surfaceHolder=this.getHolder();

    Bitmap bitmap;
    
    /**
     * Replaced in surfaceCreated, so the player picks up the current animation each time its
     * surface comes back.
     */
    KMAD kmad;
    
    /**
     * Index of the next frame to draw; reset to 0 when the surface is created and when looping
     * wraps around.
     */
    int count;
    
    public Thread thread;

    public FramePlayer(Context context) {
        super(context);
        surfaceHolder.addCallback(this);
        // The translucent format, with z-order on top, lets the cleared transparent pixels show
        // what lies beneath.
        surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        kmad = KMADStore.getKMADStore().getCurrentAD();
        this.setFocusable(true);
        this.setZOrderOnTop(true);
    }
    
    public FramePlayerCallBack framePlayerCallBack;
    
    public void setFramePlayerCallBack(FramePlayerCallBack framePlayerCallBack) {
        this.framePlayerCallBack = framePlayerCallBack;
    }

    
    int loopCount;
    
    @Override
    public void run() {

        loopCount = 0;
        
        while(Model.getInstance().isPlaying){
            try {
                
                // Delay per pass in ms. Speeds 24 and 12 share 30 ms, but 24 also advances two
                // frames per pass; any other speed skips the sleep.
                switch(kmad.getFrameSpeed()){
                
                case 24:
                    Thread.sleep(30);
                    break;
                case 12:
                    Thread.sleep(30);
                   break; 
                case 6:
                   Thread.sleep(60);
                   break;
                case 3:
                   Thread.sleep(220);
                   break;
                default:
                    break;
                }
                
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
            synchronized (surfaceHolder) {
                loopCount++;
                Draw();
            }
        }
    }
    
    public void Draw() {
        Canvas canvas = surfaceHolder.lockCanvas();
        
        if(kmad!=null){
            if(surfaceHolder!=null){
                if(canvas!=null){
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    // With 10 frames at speed 24, count runs 0, 2, 4, 6, 8 and then 10, which
                    // falls to the loop or stop branch; 9 frames also stop after 8.
                    if(count < kmad.getFramesSize()){
                        drawAndUpdateFrame(canvas);
                    }else if(Model.getInstance().isLoop){
                        count = 0;
                        drawAndUpdateFrame(canvas);
                    }else {
                        post(new Runnable() {
                            @Override
                            public void run() {
    
                                if (framePlayerCallBack != null) {
                                    framePlayerCallBack.stopPlayer();
                                }
                            }
                        });
                    }
                    surfaceHolder.unlockCanvasAndPost(canvas);
                    
                }
                
            }
        }
        
    }
    
    private void drawAndUpdateFrame(Canvas canvas){
        
        // draw
        
        try {
            // If this throws, bitmap keeps the previous frame, which is drawn again.
            bitmap=kmad.getFrame(count).getFramePlayImage();
        } catch (FileUtils.BitmapTooBigForMemoryException e) {
            e.setMessage(getContext().getString(R.string.low_memory_frame_player));
            e.logException();
        }
    
        if(bitmap!=null){

            Matrix matrix=new Matrix();

            // Scales each axis separately: a 1024x768 frame on a 512x400 canvas scales by 0.5 and
            // about 0.52.
            matrix.postScale((float)canvas.getWidth()/bitmap.getWidth(),(float)canvas.getHeight()/bitmap.getHeight());

            canvas.drawBitmap(bitmap,matrix,null);
        
        }
    
        
        if(kmad.getFrameSpeed()>12){
            count+=2;
        }else{
            count++;
        }
        

        
        // The runnable reads count when it runs on the UI thread, so the number it reports may be
        // later than this pass.
        post(new Runnable() {
            @Override
            public void run() {
                
                if (framePlayerCallBack != null) {
                    framePlayerCallBack.refreshFrameNum(count);
                }
            }
        });
        
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("devlog", "surfaceCreated**************");
        
        kmad = KMADStore.getKMADStore().getCurrentAD();
        
        Log.d("devlog", "*********"+kmad.getFramesSize());
        
        count = 0;
        
        Model.getInstance().isPlaying = true;
        // A new thread starts on every surface creation; the previous one was joined in
        // surfaceDestroyed.
        thread=new Thread(this);
        thread.start();

        
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
      // Clearing the flag ends the run loop. join then waits for the current pass, up to a 220 ms
      // sleep plus one draw, so the bitmap is recycled only once the thread no longer draws it.
      Model.getInstance().isPlaying = false;
      
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(bitmap!=null){
            bitmap.recycle();
            bitmap=null;
            System.gc();
        }
    }

    /**
     * Both methods are empty; override them to receive playback events.
     */
    public static class FramePlayerCallBack{
        
        public void stopPlayer(){}

        public void refreshFrameNum(int frameNum){}
    }
}

/*
 * Composes a share image. The two-argument constructor allocates a 1024x768 ARGB_8888 bitmap
 * through FileUtils, then draws the frame bitmap and the doodle bitmap over it at the origin. A
 * null input is skipped. The result is returned by getPlayImage and scaled to a 75x56 icon by
 * getIconImage.
 */
package com.briribex.android.animationdesk.desktop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.briribex.android.animationdesk.model.FileUtils;

public class GenerateShareView extends View {

    private final static String TAG = GenerateShareView.class.getSimpleName();

    private Bitmap shareBitmap;

    private void setShareBitmap() throws FileUtils.BitmapTooBigForMemoryException {
        shareBitmap = FileUtils.createBitmap(
                1024,
                768, Bitmap.Config.ARGB_8888);
    }

    /**
     * Leaves shareBitmap null, so both getters work on null for a view built this way.
     */
    public GenerateShareView(Context context) {
        super(context);
    }

    public GenerateShareView(Context context, Bitmap frameBitmap,
            Bitmap doodleBitmap) throws FileUtils.BitmapTooBigForMemoryException {
        super(context);

        setShareBitmap();
        
        Canvas mcanvas = new Canvas(shareBitmap);
        
        if (frameBitmap != null) {
            mcanvas.drawBitmap(frameBitmap, 0, 0, null);
        }
        if (doodleBitmap != null) {
            mcanvas.drawBitmap(doodleBitmap, 0, 0, null);
        }

    }


    public Bitmap getPlayImage() {
        return shareBitmap;
    }

    public Bitmap getIconImage() throws FileUtils.BitmapTooBigForMemoryException {
        return FileUtils.scaleBitmap(shareBitmap,
                75,
                56);
    }

}

/*
 * Rebuilds the drawing bitmap by replaying recorded redo/undo strokes off the UI thread.
 * doInBackground makes a fresh 1024x768 bitmap and calls drawBackground, which may draw a
 * reference layer and picks the bitmap for the middle view. It adds the current image when undo is
 * false, replays each container's strokes or bucket fill through the DrawView, and installs the
 * result. onPostExecute then tells the callback the points are drawn and hands it the chosen
 * middle-view bitmap.
 */
package com.briribex.android.animationdesk.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.desktop.MyApplication;
import com.briribex.android.animationdesk.drawview.DrawView;
import com.briribex.android.animationdesk.drawview.OpacitySetView;

import java.util.ArrayList;

/**
 * A class for drawing redo/undo-points without blocking the UI thread.
 */
public class AsyncTaskDrawPoints extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = AsyncTaskDrawPoints.class.getSimpleName();

	private PointsDrawnCallBack callBack;
	private final DrawView drawView;
	private final ArrayList<RedoUndoContainer> containers;
	private final boolean undo;
	private final Bitmap foregroundImage;
	private final Bitmap middlegroundImage;
	private Bitmap midGroundViewBitmap = null;

	/**
	 * Creates a new <code>AsyncTaskDrawPoints</code> object.
	 */
	public AsyncTaskDrawPoints(@NonNull PointsDrawnCallBack callBack,
			@NonNull DrawView drawView,
			@NonNull ArrayList<RedoUndoContainer> containers, boolean undo,
			Bitmap foregroundImage, Bitmap middlegroundImage) {
		super();
		this.callBack = callBack;
		this.drawView = drawView;
		this.containers = containers;
		this.undo = undo;
		this.foregroundImage = foregroundImage;
		this.middlegroundImage = middlegroundImage;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		final Bitmap bitmap;
		try {
			// If the allocation fails, the exception is logged with a low-memory message and false
			// is returned, but onPostExecute still runs both callbacks.
			bitmap = FileUtils.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
		} catch (FileUtils.BitmapTooBigForMemoryException e) {
			e.setMessage(MyApplication.getContext().getString(
					R.string.low_memory_draw_points));
			e.logException();
			return false;
		}
		Canvas canvas = new Canvas(bitmap);

		// The background goes on first so that the replayed strokes paint over it.
		drawBackground(canvas);

		// When undo is false the current image is kept as the base and the containers are drawn
		// over it; when undoing, only the background and the containers are drawn.
		if (undo == false) {
			Bitmap image = drawView.getDrawImage();
			canvas.drawBitmap(image, new Matrix(), null);
		}

		// Replaying switches the shared brush type for each container, so the original type is
		// saved here and restored after the loop.
		int oldBrushType = DrawBrush.getInstance().getBrushType();

		for (RedoUndoContainer container : containers) {
			drawView.changeConfig(container.getBrushType(),
					container.getDrawPaint(), container.getEraserPaint());
			// Bucket fills work on the bitmap itself, using the tolerance, point and colours
			// recorded in that container.
			if (container.getBrushType() == DrawBrush.PAINT_BUCKET) {
				DrawBrush.getInstance().setPaintBucketTolerance(
						container.getPaintBucketSensitivity());
				drawView.colorFill(container.getColorBucketPoint().x,
						container.getColorBucketPoint().y, bitmap,
						container.getTargetColor(),
						container.getReplacementColor());
			} else {
				for (Matrix point : container.getPoints()) {
					if (point != null) {
						drawView.drawPoint(point, canvas);
					}
				}
			}
		}

		drawView.setDrawBitmap(bitmap);
		DrawBrush.getInstance().shouldSave = true;
		DrawBrush.getInstance().setBrushType(oldBrushType,
				callBack.getOpacityView());
		return true;
	}

	private void drawBackground(final Canvas canvas) {
		KMAD ad = KMADStore.getKMADStore().getCurrentAD();
		KMADFrame cf = ad.CurrentFrame();

		Matrix m = new Matrix();
		// With layer 0, undo draws the foreground only if the frame has a reference layer. With
		// layer 1 it needs more than one. For any other index nothing is drawn and the middle-view
		// bitmap stays null.
		if (Model.getInstance().currentLayindex == 0) {
			if (undo == true) {
				if (cf.getRefLayers().size() > 0) {
					if (foregroundImage != null) {
						canvas.drawBitmap(foregroundImage, m, null);
					}
				}
			}
			midGroundViewBitmap = middlegroundImage;
		} else if (Model.getInstance().currentLayindex == 1) {
			if (undo == true) {
				if (cf.getRefLayers().size() > 1) {
					if (middlegroundImage != null) {
						canvas.drawBitmap(middlegroundImage, m, null);
					}
				}
			}
			if (cf.getRefLayers().size() > 0) {
				midGroundViewBitmap = foregroundImage;
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		DrawBrush.getInstance().shouldSave = true;
		callBack.onPointsDrawn();
		callBack.setMidGroundView(midGroundViewBitmap);
	}

	public interface PointsDrawnCallBack {
		void onPointsDrawn();

		void setMidGroundView(Bitmap bitmap);

		OpacitySetView getOpacityView();
	}
}

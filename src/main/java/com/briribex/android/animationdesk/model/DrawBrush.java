/*
 * Keeps the app-wide drawing tool settings in one shared instance that getInstance creates lazily.
 * Brush type numbers 0 to 7 serve both as the Brushs indexes and as positions in brushset, whose
 * map for each brush holds its own "size" and "opacity". setBrushType picks which map the size and
 * opacity getters and setters touch, and penType keeps the last type that was not ERASE. The
 * instance also holds the colour palette, the paint-bucket tolerance and a few flags.
 */
package com.briribex.android.animationdesk.model;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.briribex.android.animationdesk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DrawBrush {



	/**
	 * Each constant's index equals the int constant of the same brush below (PAINT_BUCKET is 6,
	 * ERASE is 7), so an int type can be mapped back with getBurshByIndex.
	 */
	public enum Brushs {
		BoldWaterColorBrush(0, R.drawable.brush01, R.drawable.brushimage1), PenBrush(
				1, R.drawable.brush02, R.drawable.brushimage2), PencilBrush(2,
				R.drawable.brush03, R.drawable.brushimage3), CrayonBrush(3,
				R.drawable.brush04, R.drawable.brushimage4), CalligraphyBrush(
				4, R.drawable.brush05, R.drawable.brushimage5), ThinWaterColorBrush(
				5, R.drawable.brush06, R.drawable.brushimage6), Paint_Bucket(
				6, R.drawable.filltool02, R.drawable.brusherase), EarseBrush(7,
				R.drawable.eraser, R.drawable.brusherase);

		private int brushPenId = -1;
		private int brushDrawId = -1;
		private int index = -1;

		private Brushs(int index, int brushPenId, int brushDrawId) {
			this.index = index;
			this.brushPenId = brushPenId;
			this.brushDrawId = brushDrawId;
		}

		/**
		 * values() returns a new array on every call, so it is cached once for the lookup loop.
		 */
		private static final Brushs[] values = Brushs.values();

		/**
		 * Linear search by index; an index outside 0 to 7 returns null.
		 */
		public static Brushs getBurshByIndex(int index) {
			for (Brushs e : values) {
				if (index == e.getIndex()) {
					return e;
				}
			}
			return null;
		}

		public int getIndex() {
			return index;
		}

		public int getBrushPenId() {
			return brushPenId;
		}

		public int getBrushDrawId() {
			return brushDrawId;
		}
	}

	private static DrawBrush instance = null;
	public static final int PAINT_BUCKET_SENSITIVITY = 20;
	public final static int BoldWaterColorBrush = 0;
	public final static int PenBrush = 1;
	public final static int PencilBrush = 2;
	public final static int CrayonBrush = 3;
	public final static int CalligraphyBrush = 4;
	public final static int ThinWaterColorBrush = 5;
	public final static int PAINT_BUCKET = 6;
	public final static int ERASE = 7;
	public final static int STATE_DELETE = 0;
	public final static int STATE_COPY = 1;
	public final static int STATE_EXPORT = 2;

	public int OpacityAlpha = 127;
	public int BrushAlpha = 255;
	public boolean shouldSave = false;
	public int multiSelectorState = STATE_DELETE;
	/**
	 * Four entries, each starting at PAINT_BUCKET_SENSITIVITY.
	 */
	private int[] paintBucketTolerance = {PAINT_BUCKET_SENSITIVITY,
			PAINT_BUCKET_SENSITIVITY, PAINT_BUCKET_SENSITIVITY,
			PAINT_BUCKET_SENSITIVITY};
	public Bitmap bitmap = null;
	public boolean isSelectPen = true;
	public boolean isDraw = false;
	public int[] brushColors = null;
	public int selectMode = 0;

	/**
	 * 黏帖
	 */
	public boolean isPasteImage;// 是否是贴图

	private int brushType = PencilBrush;
	public int penType = PencilBrush;


	public ArrayList<Map<String, Object>> brushset;

	/**
	 * Private, so the only instance comes from getInstance.
	 */
	private DrawBrush() {
		brushset = new ArrayList<Map<String, Object>>();

		// Eight maps, one per brush type 0 to 7, so brushset.get(type) works for every Brushs
		// index; for example, index 5 starts at size 72, and every brush starts at opacity 100.
		for (int i = 0; i < 8; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			if (i == 0) {
				map.put("size", 80);
			} else if (i == 1) {
				map.put("size", 20);
			} else if (i == 2) {
				map.put("size", 25);
			} else if (i == 3) {
				map.put("size", 25);
			} else if (i == 4) {
				map.put("size", 50);
			} else if (i == 5) {
				map.put("size", 72);
			} else if (i == 6) {
				map.put("size", 20);
			} else if (i == 7) {
				map.put("size", 50);
			}
			map.put("opacity", 100);
			brushset.add(map);
		}

		// Seven opaque palette colours, all with alpha 255.
		brushColors = new int[]{Color.argb(255, 0, 0, 0),
				Color.argb(255, 255, 255, 255),
				Color.argb(255, 128, 128, 128),
				Color.argb(255, 229, 114, 4),
				Color.argb(255, 79, 224, 29),
				Color.argb(255, 0, 102, 255),
				Color.argb(255, 228, 19, 19)};
	}

	public static synchronized DrawBrush getInstance() {
		if (instance == null) {
			instance = new DrawBrush();
		}
		return instance;
	}

	/**
	 * @return the paintBucketTolerance
	 */
	public int[] getPaintBucketTolerance() {
		// Returns the stored array itself, so changes a caller makes to it change the shared
		// tolerance.
		return paintBucketTolerance;
	}

	/**
	 * @param paintBucketTollarence
	 *            the paintBucketTolerance to set
	 */
	public void setPaintBucketTolerance(int[] paintBucketTollarence) {
		this.paintBucketTolerance = paintBucketTollarence;
	}

	public void setBrushSize(int size) {
		// Writes into the map of the current brushType only; other brushes keep their own sizes.
		brushset.get(brushType).put("size", size);
	}

	public void setBrushOpacity(int alpha) {
		brushset.get(brushType).put("opacity", alpha);
	}

	/**
	 * The type must be 0 to 7, since the size and opacity calls use it as a brushset index. For
	 * example, picking ERASE after PencilBrush leaves penType at 2.
	 */
	public void setBrushType(final int type, final View view) {
		brushType = type;
		if (type!= ERASE){
			penType = type;
		}
			if (view != null){
				// Posts to the main looper so the view can be changed from any thread. The
				// runnable reads the brush type when it runs, not the one passed in, so the latest
				// call decides. Only PAINT_BUCKET hides the view.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (DrawBrush.getInstance().getBrushType() == PAINT_BUCKET){
							view.setVisibility(View.INVISIBLE);
						}
						else {
							view.setVisibility(View.VISIBLE);
						}
					}
				});
			}
	}

	public void setIsSelectPen(boolean isSelectPen) {
		this.isSelectPen = isSelectPen;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public int getBrushSize() {
		// The stored value is an autoboxed int, so the cast unboxes it.
		return (Integer) brushset.get(brushType).get("size");
	}

	public void setIsDraw(boolean isdraw) {
		isDraw = isdraw;
	}

	public int getBrushOpacity() {
		return (Integer) brushset.get(brushType).get("opacity");
	}

	public int getBrushType() {
		return brushType;
	}

	public int getPenType() {
		return penType;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public boolean getIsSelectPen() {
		return isSelectPen;
	}

	public boolean getIsDraw() {
		return isDraw;
	}
}

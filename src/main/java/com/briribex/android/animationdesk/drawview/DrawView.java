/*
 * DrawView turns finger strokes into stamped brush-bitmap dabs on an off-screen 1024x768 bitmap,
 * which onDraw paints scaled onto the view. ACTION_DOWN sets up the paint and the GenCurvePoints
 * generator for the chosen brush and opens a RedoUndoContainer. Each move feeds a point to draw(),
 * which stamps every generated vertex and records its matrix. ACTION_UP hands the container to
 * RedoUndoManager. Two-finger input is routed to ScaleViewCallBack: pinches through
 * ScaleGestureDetector, steady drags as translation, two quick two-finger taps as recover. Both
 * callbacks are called without null checks, so they must be set before touches arrive.
 */
package com.briribex.android.animationdesk.drawview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.DrawBrush;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.FloodFillThread;
import com.briribex.android.animationdesk.model.Model;
import com.briribex.android.animationdesk.model.RedoUndoContainer;
import com.briribex.android.animationdesk.model.RedoUndoManager;
import com.briribex.android.animationdesk.model.ScreenSize;

import java.util.ArrayList;

public class DrawView extends View
{
	/**
	 * Touch coordinates are divided by this to reach bitmap coordinates, and onDraw multiplies by
	 * it, so both directions must use the same value.
	 */
	private float mScaleRate = 1.0f;//縮放比例
	//__手勢__
	private final static int DRAW = 1;
	private final static int MOVE = 2;
	/**
	 * Time of the first two-finger tap and the tap count, used to detect two two-finger taps
	 * within 600 ms.
	 */
	private long firstClick;
	private int count;
	/**
	 * Last screen positions of pointers 0 and 1; each two-finger move compares against them.
	 */
	private float x0, y0;
	private float x1, y1;
	/**
	 * DRAW is set on ACTION_DOWN and MOVE when a second finger lands. After a two-finger gesture
	 * the remaining finger does not draw until the next ACTION_DOWN.
	 */
	private int MODE = 0;
	//__手勢__
	private ScaleGestureDetector mScaleGestureDetector = null;
	
	private Canvas drawCanvas;
	private Paint drawPaint;
	private Paint eraserPaint;
	
	private GenCurvePoints genCurve;
	private Bitmap drawBitmap;
	private Bitmap brushBitmap;
	private ScaleViewCallBack scaleViewCallBack;
	private EnabledCallBack enabledCallBack;
	/**
	 * Holds one stroke's data from ACTION_DOWN to ACTION_UP, and is null between strokes.
	 */
	RedoUndoContainer container = null;
	private DrawBrush brushData;


	/**
	 * drawCanvas must be rebuilt here, or strokes would still go into the old bitmap.
	 */
	public void setDrawBitmap(Bitmap bitmap){
		this.drawBitmap = bitmap;
		drawCanvas = new Canvas(drawBitmap);
	}

	/**
	 * The methods are empty defaults; callers override only what they need.
	 */
	public static class ScaleViewCallBack
	{
		public void scaleCallBack(float startDis, float disDis){}
		public void tanslateCallBack(float Dis0[], float Dis1[]){}

		public void recoverCallback() {}
	}

	public void setScaleViewCallBack(ScaleViewCallBack callBack)
	{
		scaleViewCallBack=callBack;
	}

	public static class EnabledCallBack
	{
		public void redoUndoCallBack() {}
	}

	public void setEnabledCallBack(EnabledCallBack callBack)
	{
		enabledCallBack=callBack;
	}

	/**
	 * Throws if the 1024x768 ARGB bitmap or the initial pen brush cannot be allocated.
	 */
	public DrawView(Context context) throws FileUtils.BitmapTooBigForMemoryException {
		super(context);
		genCurve = new GenCurvePoints();
		brushData = DrawBrush.getInstance();

		initDrawPaint();
		initEraser();

		drawBitmap = FileUtils.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
		drawCanvas = new Canvas(drawBitmap);

		brushBitmap = FileUtils.getBitmapFromResource(DrawBrush.Brushs.PenBrush.getBrushDrawId(), 64, 64);

		mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
	}

	public class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			float startDis = detector.getPreviousSpan();
			float disDis = detector.getCurrentSpan();
			// Returning false stops the detector from updating its previous span. startDis
			// therefore stays the span from the start of the gesture, while disDis is the current
			// span.
			scaleViewCallBack.scaleCallBack(startDis, disDis);
			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			// Returning true accepts the gesture, so onScale calls follow.
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector)
		{
		}
	}


	/**
	 * 畫筆初始化
	 */
	private void initDrawPaint(){
		drawPaint = new Paint();
		drawPaint.setStyle(Paint.Style.STROKE);// 畫筆的風格
		drawPaint.setXfermode(null);
		
		drawPaint.setAntiAlias(true);
		// SRC_ATOP tints only the brush bitmap's opaque pixels, so the brush image acts as a shape
		// mask filled with the colour.
		drawPaint.setColorFilter(
				new PorterDuffColorFilter(
						Color.BLACK,
						PorterDuff.Mode.SRC_ATOP));			//選擇顯示的筆刷顏色
	}

	/**
	 * 橡皮擦初始化
	 */
	private void initEraser(){

		eraserPaint = new Paint();
		// DST_OUT removes destination pixels wherever the stamped brush is opaque, so eraser dabs
		// clear the drawing in the brush's shape.
		eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		eraserPaint.setColor(Color.BLACK);

	}


	@Override
	public boolean onTouchEvent(@NonNull MotionEvent event) {
		// Masking drops the pointer-index bits, so ACTION_POINTER_DOWN matches for any added
		// finger.
		switch(event.getAction() & MotionEvent.ACTION_MASK){
			case MotionEvent.ACTION_DOWN:{
				MODE=DRAW;
				DrawBrush.getInstance().shouldSave = true;

				if (brushBitmap != null){
					// Dropping the old brush lets the current brush load below; if that load
					// fails, draw() retries it.
					brushBitmap = null;
				}
				int brushIndex = brushData.getBrushType();
				int brushColor = brushData.brushColors[ColorSelectView.index];
				float opacity = brushData.getBrushOpacity();
				// Opacity is scaled by 2.55, so 100 gives alpha 255 and 50 gives 127 after
				// truncation.
				int alpha = (int)(opacity * 2.55f);

				//油漆桶：點擊點在圖內時填色
				if (brushIndex == DrawBrush.PAINT_BUCKET
						&& Math.round(event.getX()) < drawBitmap.getWidth()
						&& Math.round(event.getY()) < drawBitmap.getHeight()){
					// The old colour is read before the fill overwrites it, and both colours are
					// recorded so the fill can be replayed.
					int oldColor = drawBitmap.getPixel(Math.round(event.getX()), Math.round(event.getY()));
					int newColor = brushData.brushColors[ColorSelectView.index];

					colorFill(event.getX(), event.getY(), drawBitmap, oldColor, newColor);

					invalidate();

					container = new RedoUndoContainer(new Paint(drawPaint),brushColor,new Paint(eraserPaint),
							brushData.getBrushType(),6, brushData.getBrushType() == DrawBrush.ERASE);
					container.addPaintBucketPoint(event.getX(), event.getY(), oldColor, newColor, DrawBrush.getInstance().getPaintBucketTolerance());
					// break skips the stroke setup, and since container is set, ACTION_UP still
					// saves this fill.
					break;
				}

				Paint touchPaint;

				// Only the paint chosen for this brush gets the colour and alpha; the other paint
				// is left unchanged.
				if(brushIndex!= DrawBrush.ERASE) {
					drawPaint.setColorFilter(new PorterDuffColorFilter(brushColor, PorterDuff.Mode.SRC_ATOP));
					drawPaint.setAlpha(alpha);

					touchPaint = drawPaint;

				} else {
					eraserPaint.setAlpha(alpha);
					touchPaint = eraserPaint;
				}

				DrawBrush.Brushs selectedBrush = DrawBrush.Brushs.getBurshByIndex(brushIndex);

				if(selectedBrush != null){
					try {
						brushBitmap = FileUtils.getBitmapFromResource(selectedBrush.getBrushDrawId(), 64,64);
					} catch (FileUtils.BitmapTooBigForMemoryException e) {
						e.setMessage(getContext().getString(R.string.low_memory_brush));
						e.setShowToastToUser(true);

						e.logException();
					}
				}

				//筆刷尺寸(ScreenSize.shareScreenSize().scale:修正尺寸)
				float size = brushData.getBrushSize() * ScreenSize.shareScreenSize().scale;
				genCurve.setMaxSize(size);

				genCurve.setMinSize(size / 6.0f);
				genCurve.setDensityFactor(0.2f);    //筆觸和筆觸間的間隔
				genCurve.setIsFaster2Narrower(true);//設定是否快慢時，急速移動變細或變粗
				genCurve.setSpeedSenseFactor(0.5f); //速度聽感

				//判斷數字號碼代表的是哪一支筆刷，依筆刷調整筆觸間隔、透明度、大小程度
				if (brushData.getBrushType() == DrawBrush.BoldWaterColorBrush)
				{
					genCurve.setMinSize(size / 4.0f);
					// At alpha 255, bold watercolour dabs use 85, calligraphy uses 127 and thin
					// watercolour 63.
					touchPaint.setAlpha((int) (alpha / 3.0f));
					genCurve.setDensityFactor(0.05f);
				} else if (brushData.getBrushType() == DrawBrush.PenBrush)
				{
					genCurve.setDensityFactor(0.02f);
					genCurve.setSpeedSenseFactor(0.2f);
					genCurve.setMaxSize(size / 2.0f);
				} else if (brushData.getBrushType() == DrawBrush.PencilBrush)
				{
					genCurve.setMaxSize(0.6f * size);
					genCurve.setSpeedSenseFactor(0.3f);
					genCurve.setDensityFactor(0.4f);
				} else if (brushData.getBrushType() == DrawBrush.CrayonBrush)
				{
					genCurve.setDensityFactor((float) (0.4));
				} else if (brushData.getBrushType() == DrawBrush.CalligraphyBrush)
				{
					touchPaint.setAlpha((int) (alpha / 2.0f));
				} else if (brushData.getBrushType() == DrawBrush.ThinWaterColorBrush)
				{
					touchPaint.setAlpha((int) (alpha / 4.0f));
					genCurve.setDensityFactor(0.05f);
					genCurve.setSpeedSenseFactor(0.3f);
					genCurve.setIsFaster2Narrower(false);
				} else if(brushData.getBrushType() == DrawBrush.ERASE){
					genCurve.setDensityFactor(0.05f);
				}

				genCurve.setIsConstSize(false);
				// Starts a new curve at the touch point in bitmap coordinates, so the first move
				// links from here.
				genCurve.newBeginningWithPoint(event.getX() / mScaleRate, event.getY() / mScaleRate);

				// Falls back to 1 when no brush enum matches the type.
				int brushDrawId = 1;
				selectedBrush = DrawBrush.Brushs.getBurshByIndex(brushData.getBrushType());

				if(selectedBrush != null){
					brushDrawId = selectedBrush.getBrushDrawId();
				}

				// An open container is reused, so a stroke whose ACTION_UP never arrived keeps
				// collecting into it.
				if(container == null) {
					container = new RedoUndoContainer(new Paint(drawPaint), brushColor, new Paint(eraserPaint),
							brushData.getBrushType(), brushDrawId, brushData.getBrushType() == DrawBrush.ERASE);
				}
				break;
			}
			case MotionEvent.ACTION_UP:{

				Model.getInstance().isSlideOrNot = true;

				if(brushData.getBrushType() != DrawBrush.PAINT_BUCKET){

					// The lift point is stamped only for a one-finger stroke that stayed in DRAW
					// mode.
					if(event.getPointerCount() == 1 && MODE==DRAW){
						draw(event.getX() / mScaleRate, event.getY() / mScaleRate, container);
					}
				}

				if(container != null) {
					// After handing over the stroke the field is cleared, so the next ACTION_DOWN
					// opens a fresh container.
					RedoUndoManager.getInstance().shouldSavePath(container);

					container = null;
				}

				enabledCallBack.redoUndoCallBack();
				break;
			}
			case MotionEvent.ACTION_POINTER_DOWN:{
				if(event.getPointerCount()==2)
				{
					MODE=MOVE;
					x0 = getRawX(event, 0);
					y0 = getRawY(event, 0);
					x1 = getRawX(event, 1);
					y1 = getRawY(event, 1);

					count++;

					// A second tap within 600 ms calls recoverCallback and resets the count. For
					// example, taps at 1000 and 1400 ms recover, but a tap at 1700 ms restarts
					// counting from that time.
					if(count==1)
					{
						firstClick=System.currentTimeMillis();
					}
					else if(count==2)
					{
						long secondClick=System.currentTimeMillis();
						if (secondClick - firstClick > 600)
						{
							firstClick=secondClick;
							count=1;
							break;
						}
						if (secondClick - firstClick <= 600)
						{
							scaleViewCallBack.recoverCallback();
							count = 0;
							firstClick = 0;
						}
					}
				}
				break;
			}
			case MotionEvent.ACTION_MOVE:{
				if(brushData.getBrushType() != DrawBrush.PAINT_BUCKET){
					if(event.getPointerCount() == 1 && MODE==DRAW){
						draw(event.getX() / mScaleRate, event.getY() / mScaleRate, container);

						invalidate();
					}

					else if(event.getPointerCount() == 2){
						float oldPoints[] = new float[4];
						oldPoints[0] = x0; oldPoints[1] = y0; oldPoints[2] = x1; oldPoints[3] = y1;
						float newPoints[] = new float[4];
						newPoints[0] = getRawX(event, 0); newPoints[1] = getRawY(event, 0); newPoints[2] = getRawX(event, 1); newPoints[3] = getRawY(event, 1);

						// A pan is reported only if the distance between the fingers changed by at
						// most 1 pixel. For example, a span going from 200 to 200.8 pans, but 200
						// to 205 is left to the scale detector.
						if(Math.abs(pointsLength(newPoints) - pointsLength(oldPoints)) <= 1)
						{
							scaleViewCallBack.tanslateCallBack(oldPoints, newPoints);
						}

						// The stored positions are refreshed on every move, so each comparison is
						// against the previous event.
						x0 = getRawX(event, 0); y0 = getRawY(event, 0);
						x1 = getRawX(event,1); y1 = getRawY(event, 1);
					}
				}
				break;
			}
		}

		boolean retVal = false;
		try {
			// Every event also reaches the scale detector, whose result becomes this method's
			// return value. An index exception from the detector is logged and false is returned.
			retVal = mScaleGestureDetector.onTouchEvent(event);
		} catch (ArrayIndexOutOfBoundsException exception){
			Crashlytics crashlytics = Crashlytics.getInstance();
			crashlytics.core.logException(exception);
		}

		return retVal;
	}

	/**
	 * 油漆桶
	 * @param x x
	 * @param y y
	 */
	public void colorFill(float x, float y, Bitmap bitmap, int targetColor, int newColor) {
		// run() is called directly, so the fill finishes on the calling thread before invalidate
		// is called.
		FloodFillThread floodFillThread =
				new FloodFillThread(bitmap, new Point(Math.round(x), Math.round(y)), targetColor, newColor);

		floodFillThread.run();
	}


	private float pointsLength(float[] ptsBuf)          //兩點距離公式
	{
		double leng = 0.0;
		// Euclidean distance between (ptsBuf[0], ptsBuf[1]) and (ptsBuf[2], ptsBuf[3]); for
		// example, 3 and 4 apart gives 5.
		leng = Math.sqrt(Math.pow(ptsBuf[0]-ptsBuf[2], 2)+Math.pow(ptsBuf[1]-ptsBuf[3], 2));
		return (float) leng;
	}


	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);

		canvas.save();
		// The canvas is scaled about the origin, and restore keeps the scale from leaking into
		// later drawing.
		canvas.scale(mScaleRate, mScaleRate, 0, 0);
		canvas.drawBitmap(drawBitmap, 0, 0, null);
		canvas.restore();
	}

	/**
	 * 將取得的觸碰點轉換成圖片筆觸並畫在drawView上
	 * @param x
	 * @param y
	 */
	public void draw(float x, float y, RedoUndoContainer redoUndoContainer){

		ArrayList<GenCurvePoints.PointF> vertexArrayPtr = new ArrayList<GenCurvePoints.PointF>();
		ArrayList<Float> sizeArrayPtr =new ArrayList<Float>();
		// Fills two parallel lists, one vertex and one dab size per index, for the stretch up to
		// this point.
		genCurve.genWithNewPointAndvertexArrayPtrAndsizeArrayPtr(x, y, vertexArrayPtr, sizeArrayPtr);

		for(int k = 0;k < vertexArrayPtr.size() ; k++){

			if(brushBitmap == null) {
				DrawBrush.Brushs selectedBrush = DrawBrush.Brushs.getBurshByIndex(brushData.getBrushType());

				if(selectedBrush != null){
					try {
						brushBitmap = FileUtils.getBitmapFromResource(selectedBrush.getBrushDrawId(), 64,64);
					} catch (FileUtils.BitmapTooBigForMemoryException e) {
						e.setMessage(getContext().getString(R.string.low_memory_brush));
						e.setShowToastToUser(true);
						e.logException();
					}
				}
			}

			if(brushBitmap != null) {
				int sprayed_angle = (int) (Math.random() * 360.0f);         //隨機產生角度
				// Each dab is rotated about the brush centre at random, except bold watercolour,
				// then scaled and centred on the vertex. For example, a 64-pixel brush with size
				// 32 at (100,100) scales by 0.5 and translates to (84,84).
				Matrix mMatrix = new Matrix();

				if (brushData.getBrushType() != DrawBrush.BoldWaterColorBrush) {
					mMatrix.setRotate(sprayed_angle, brushBitmap.getWidth() / 2, brushBitmap.getHeight() / 2);
				}

				float bitmap_size = sizeArrayPtr.get(k);
				GenCurvePoints.PointF pt = vertexArrayPtr.get(k);
				mMatrix.postScale((bitmap_size / brushBitmap.getWidth()), (bitmap_size / brushBitmap.getHeight())); //縮放
				mMatrix.postTranslate((pt.x - bitmap_size / 2), (pt.y - bitmap_size / 2));                          //座標位置

				// The matrix is recorded before drawing so drawPoint can replay the same dab
				// later.
				redoUndoContainer.addPoint(mMatrix);

				// Paint bucket and eraser types stamp with eraserPaint; all other brushes use
				// drawPaint.
				if (brushData.getBrushType() != DrawBrush.PAINT_BUCKET && brushData.getBrushType() != DrawBrush.ERASE) {
					drawCanvas.drawBitmap(brushBitmap, mMatrix, drawPaint);
				} else {
					drawCanvas.drawBitmap(brushBitmap, mMatrix, eraserPaint);
				}

				invalidate();
			}
		}
	}

	/**
	 * Replays a recorded matrix onto any canvas using the brush bitmap and paints current at
	 * replay time; it draws nothing while no brush is loaded.
	 */
	public void drawPoint(@NonNull Matrix matrix, @NonNull Canvas canvas){

		if(brushBitmap != null) {
			if (brushData.getBrushType() != DrawBrush.PAINT_BUCKET && brushData.getBrushType() != DrawBrush.ERASE) {
				canvas.drawBitmap(brushBitmap, matrix, drawPaint);
			} else {
				canvas.drawBitmap(brushBitmap, matrix, eraserPaint);
			}
		}
	}

	/**
	 * 更改筆刷的設定
	 * @param id
	 */
	public void changeConfig(int id, Paint drawPaint, Paint eraserPaint){
		// Casts the context to Activity, so this view must live in an Activity whose layout holds
		// that opacity view.
		brushData.setBrushType(id, ((Activity) getContext()).findViewById(R.id.desktop_opacitysetview_layout));

		if(id == DrawBrush.ERASE){
			// Only the paint matching the new brush is replaced, as a copy of the one passed in.
			this.eraserPaint = new Paint(eraserPaint);
		} else {
			this.drawPaint = new Paint(drawPaint);

		}

		DrawBrush.Brushs selectedBrush = DrawBrush.Brushs.getBurshByIndex(id);

		if(selectedBrush != null){
			try {
				brushBitmap = FileUtils.getBitmapFromResource(selectedBrush.getBrushDrawId(), 64,64);
			} catch (FileUtils.BitmapTooBigForMemoryException e) {
				e.setMessage(getContext().getString(R.string.low_memory_brush));
				e.setShowToastToUser(true);

				e.logException();
			}
		}
	}

	/**
	 * 原bitmap上畫圖
	 * @param bitmap
	 */
	public void drawImage(Bitmap bitmap){


		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		// Stretches the image to 1024x768 over the existing content; for example, 512x384 is
		// scaled by 2. It does not call invalidate.
		matrix.setScale(1024f/bitmap.getWidth(), 768f/height);
		drawCanvas.drawBitmap(bitmap, matrix, null);
	}

	public Bitmap getDrawImage(){
		return drawBitmap;
	}

	public void clear(){
		// CLEAR mode makes every pixel transparent.
		drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		invalidate();
	}

	/**
	 * getRawX covers only pointer 0, so other pointers add pointer 0's screen-to-view offset to
	 * their local X. For example, raw 150 and local 50 give an offset of 100, so a pointer at
	 * local 300 maps to 400. A negative index returns Float.MIN_VALUE, the smallest positive
	 * float.
	 */
	private static float getRawX(MotionEvent event, int index){

		float rawX = Float.MIN_VALUE;

		if(index < 0){
			rawX = Float.MIN_VALUE;
		} else if(index == 0){
			rawX = event.getRawX();
		} else {
			float w = event.getRawX() - event.getX();
			rawX = w + event.getX(index);
		}

		return rawX;
	}

	/**
	 * Same offset method as getRawX, applied to the Y axis.
	 */
	private static float getRawY(MotionEvent event, int index){

		float rawY = Float.MIN_VALUE;

		if(index < 0){
			rawY = Float.MIN_VALUE;
		} else if(index == 0){
			rawY = event.getRawY();
		} else {
			float h = event.getRawY() - event.getY();
			rawY = h + event.getY(index);
		}

		return rawY;
	}
}

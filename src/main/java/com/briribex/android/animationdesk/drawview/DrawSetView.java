/*
 * Keeps brush size, opacity and pen choice in step between the DrawBrush singleton and three touch
 * controls. Vertical drags on the size and opacity controls change the value by one per 3 px,
 * clamp it, store it in DrawBrush and report down, move and up to drawCallBack so a host can show
 * previews. A drag on the brush image cycles pens 1 to 7 each time it passes BRUSH_MOVE_THRESHOLD
 * pixels, and a click on the eraser image switches DrawBrush to ERASE. The three drag listeners
 * share movey, drawCallBack must be set before any touch arrives, and the hosting Context must be
 * a DeskTop.
 */
package com.briribex.android.animationdesk.drawview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.desktop.DeskTop;
import com.briribex.android.animationdesk.model.DrawBrush;
import com.briribex.android.animationdesk.model.FileUtils;

public class DrawSetView extends RelativeLayout {
	private View desktopDrawSetViewlayout;
	private DrawAttriSet drawAttriSet;
	private SizeSetView sizeSetView;
	private OpacitySetView opacitySetView;
	public ColorSelectView colorSelectView;
	/**
	 * Size range enforced while dragging: 4 to 100 inclusive.
	 */
	private int maxSize = 100, minSize = 4;
	private int size, currentPen, opacity;
	/**
	 * Touch Y that steps are counted from, shared by all three drag listeners. Each resets it on DOWN.
	 */
	private float movey;
	private Context context;

	/**
	 * Pixels of vertical drag needed to step to the next or previous pen.
	 */
	public static final float BRUSH_MOVE_THRESHOLD = 30.0f;
	public static final int COLOR_OPACITY_MOVE_THRESHOLD = 3;

	public drawSetCallBack drawCallBack;

	public drawSetCallBack getDrawCallBack() {
		return drawCallBack;
	}

	public void setDrawCallBack(drawSetCallBack drawCallBack) {
		this.drawCallBack = drawCallBack;
	}

	public DrawSetView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		size = DrawBrush.getInstance().getBrushSize();
		// pens are numbered from 1 here, brush types from 0
		currentPen = DrawBrush.getInstance().getPenType() + 1;
		opacity = DrawBrush.getInstance().getBrushOpacity();
		desktopDrawSetViewlayout = LayoutInflater.from(context).inflate(
				R.layout.desktop_drawsetview_layout, null, true);
		addView(desktopDrawSetViewlayout);
		// Must run before the listeners below are attached, since they are set on the views it
		// looks up.
		initView();
		sizeSetView.setSize(size);
		sizeSetView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// the paint bucket (type 6) shows its tolerance (0..255) on the size scale instead
					if (DrawBrush.getInstance().getBrushType() == DrawBrush.PAINT_BUCKET) {
						// Maps the first tolerance channel from 0..255 onto 0..100: 255 gives 100,
						// 128 gives 50.2, rounded to 50.
						size = (int) Math.round(DrawBrush.getInstance().getPaintBucketTolerance()[0] / 2.55);
					} else {
						size = DrawBrush.getInstance().getBrushSize();
					}
					movey = event.getY();
					// getDrawCallBack() is used unchecked, so a touch before setDrawCallBack
					// throws a NullPointerException.
					getDrawCallBack().sizeSetTouchDown(size);
					sizeSetView.setSize(size);
					Log.d("-----------------------", "down");
					break;
				case MotionEvent.ACTION_MOVE:

					float sizeMovey = event.getY();
					// Each 3 px of drag changes the size by 1, and dragging upward increases it: y
					// going from 100 to 91 adds 3. movey advances only by the whole steps taken, so
					// slow moves add up.
					size -= (int) ((sizeMovey - movey) / 3);
					if (size > maxSize) {
						size = maxSize;
					} else if (size < minSize) {
						size = minSize;
					}
					sizeSetView.setSize(size);
					getDrawCallBack().sizeSetTouchMove(size);
					// The value is stored as the brush size whatever the brush type, paint bucket
					// included.
					DrawBrush.getInstance().setBrushSize(size);
					// Example: movey 100 and y 95 give (int)(-5 / 3) = -1, so size rises by 1 and
					// movey becomes 97, keeping the leftover 2 px for the next event.
					movey += (int) ((sizeMovey - movey) / 3) * 3;
					Log.d("-----------------------", "move");
					break;
				case MotionEvent.ACTION_UP:
					Log.d("-----------------------", "up");
					if (DrawBrush.getInstance().getBrushType() == DrawBrush.PAINT_BUCKET) {
						// Converts the size scale back to 0..255 and writes it to all four
						// channels, for example 50 gives round(127.5) = 128.
						int arrayNumber = (int) Math
								.round(((double) size / 100) * 255);
						DrawBrush.getInstance().setPaintBucketTolerance(
								new int[] { arrayNumber, arrayNumber,
										arrayNumber, arrayNumber });
					}
					invalidate();
					getDrawCallBack().sizeSetTouchUp();
					break;
				default:
					break;
				}
				return true;
			}

		});
		opacitySetView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Restarts from the stored opacity on each touch, so changes made elsewhere
					// are picked up.
					opacity = DrawBrush.getInstance().getBrushOpacity();
					movey = event.getY();
					opacitySetView.setOpacity(opacity);
					getDrawCallBack().opacitySetTouchDown(opacity);
					break;
				case MotionEvent.ACTION_MOVE:
					float opacityMovey = event.getY();
					opacity -= (int) ((opacityMovey - movey) / 3);

					// Opacity is kept within 1..100; it never reaches 0 through this control.
					if (opacity > 100) {
						opacity = 100;
					} else if (opacity < 1) {
						opacity = 1;
					}
					movey += (int) ((opacityMovey - movey) / 3) * 3;
					DrawBrush.getInstance().setBrushOpacity(opacity);
					opacitySetView.setOpacity(opacity);
					getDrawCallBack().opacitySetTouchMove(opacity);
					break;
				case MotionEvent.ACTION_UP:
					getDrawCallBack().opacitySetTouchUp();
					break;
				default:
					break;
				}
				return true;
			}
		});
		drawAttriSet.brushImageView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Runs for every event on the brush image, moves included, before the action is
				// checked.
				drawCallBack.colorSelectAStop(false);

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					((DeskTop) context).increaseBrushClickCounter();
					movey = event.getY();
					// Full alpha on the brush image and 127 on the eraser image mark the brush as
					// active; the eraser click sets the reverse.
					DrawBrush.getInstance().BrushAlpha = 255;
					DrawBrush.getInstance().OpacityAlpha = (int) (255 * 0.5f);
					drawAttriSet.opacityEraserImageView
							.setAlpha(DrawBrush.getInstance().OpacityAlpha);
					drawAttriSet.brushImageView
							.setAlpha(DrawBrush.getInstance().BrushAlpha);
					DrawBrush.getInstance().setBrushType(currentPen - 1,
							opacitySetView);
					getDrawCallBack().selectPenTouchDown(currentPen);

					try {
						drawAttriSet.touchSelectPen();
					} catch (FileUtils.BitmapTooBigForMemoryException ex) {
						ex.setMessage(getContext().getString(R.string.low_memory_pen_select));
						ex.setShowToastToUser(true);
						ex.logException();
					}

					break;
				case MotionEvent.ACTION_MOVE:
					float motionMovey = event.getY();
					// One event steps at most one pen and movey jumps to the current Y, so a 70 px
					// jump in a single event still moves only one pen; 7 wraps to 1.
					if (motionMovey - movey > BRUSH_MOVE_THRESHOLD) {
						currentPen++;
						if (currentPen > 7) {
							currentPen = 1;
						}
						movey = motionMovey;
						// The new pen is reported through selectPenTouchDown, not
						// selectPenTouchMove.
						getDrawCallBack().selectPenTouchDown(currentPen);
						DrawBrush.getInstance().setBrushType(currentPen - 1,
								opacitySetView);
						try {
							drawAttriSet.touchSelectPen();
						} catch (FileUtils.BitmapTooBigForMemoryException ex) {
							ex.setMessage(getContext().getString(R.string.low_memory_pen_select));
							ex.setShowToastToUser(true);
							ex.logException();
						}

						// Size and opacity are read again from DrawBrush after the type change so
						// both controls show the values DrawBrush now holds.
						sizeSetView.sizeText.setText(""
								+ DrawBrush.getInstance().getBrushSize());
						sizeSetView
								.setSize(DrawBrush.getInstance().getBrushSize());
						opacitySetView.setOpacity(DrawBrush.getInstance()
								.getBrushOpacity());
					} else if (movey - motionMovey > BRUSH_MOVE_THRESHOLD) {
						// Dragging upward steps backward, and 1 wraps to 7.
						currentPen--;
						if (currentPen < 1) {
							currentPen = 7;
						}
						movey = motionMovey;
						getDrawCallBack().selectPenTouchDown(currentPen);
						DrawBrush.getInstance().setBrushType(currentPen - 1,
								opacitySetView);
						try {
							drawAttriSet.touchSelectPen();
						} catch (FileUtils.BitmapTooBigForMemoryException ex) {
							ex.setMessage(getContext().getString(R.string.low_memory_pen_select));
							ex.setShowToastToUser(true);
							ex.logException();
						}

						sizeSetView.sizeText.setText(""
								+ DrawBrush.getInstance().getBrushSize());
						sizeSetView
								.setSize(DrawBrush.getInstance().getBrushSize());
						opacitySetView.setOpacity(DrawBrush.getInstance()
								.getBrushOpacity());
					}
					break;
				case MotionEvent.ACTION_UP:
					// The pen image and both controls are refreshed once more on release, after
					// the host hides its preview.
					getDrawCallBack().selectPenTouchUp();
					try {
						drawAttriSet.touchSelectPen();
					} catch (FileUtils.BitmapTooBigForMemoryException ex) {
						ex.setMessage(getContext().getString(R.string.low_memory_pen_select));
						ex.setShowToastToUser(true);
						ex.logException();
					}

					sizeSetView.sizeText.setText(""
							+ DrawBrush.getInstance().getBrushSize());
					sizeSetView.setSize(DrawBrush.getInstance().getBrushSize());
					opacitySetView.setOpacity(DrawBrush.getInstance()
							.getBrushOpacity());
					break;
				default:
					break;
				}
				return true;
			}
		});
		drawAttriSet.opacityEraserImageView
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The flag passed here is true; the brush image sends false on every
						// event.
						drawCallBack.colorSelectAStop(true);
						// currentPen is left unchanged, so the next touch on the brush image
						// restores the last selected pen.
						DrawBrush.getInstance().setBrushType(
								DrawBrush.ERASE, opacitySetView);
						DrawBrush.getInstance().BrushAlpha = (int) (255 * 0.5f);
						DrawBrush.getInstance().OpacityAlpha = 255;
						drawAttriSet.brushImageView
								.setAlpha(DrawBrush.getInstance().BrushAlpha);
						drawAttriSet.opacityEraserImageView
								.setAlpha(DrawBrush.getInstance().OpacityAlpha);
						sizeSetView
								.setSize(DrawBrush.getInstance().getBrushSize());
					}
				});
	}

	private void initView() {
		drawAttriSet = (DrawAttriSet) desktopDrawSetViewlayout
				.findViewById(R.id.desktop_drawattriset_layout);
		sizeSetView = (SizeSetView) desktopDrawSetViewlayout
				.findViewById(R.id.desktop_sizesetview_layout);
		opacitySetView = (OpacitySetView) desktopDrawSetViewlayout
				.findViewById(R.id.desktop_opacitysetview_layout);
		colorSelectView = (ColorSelectView) desktopDrawSetViewlayout
				.findViewById(R.id.desktop_colorselectview_layout);

	}

	/**
	 * Callback base class with empty methods; DrawSetView calls them from its listeners and a host
	 * overrides the ones it needs.
	 */
	public static class drawSetCallBack {
		public void sizeSetTouchDown(int size) {
		}

		public void sizeSetTouchMove(int size) {
		}

		public void sizeSetTouchUp() {
		}

		public void opacitySetTouchDown(int opacity) {
		}

		public void opacitySetTouchMove(int opacity) {
		}

		public void opacitySetTouchUp() {
		}

		public void selectPenTouchDown(int currentPenType) {
		}

		public void selectPenTouchMove(int currentPenType) {
		}

		public void selectPenTouchUp() {
		}

		public void colorSelectAStop(boolean flag) {

		}
	}
}

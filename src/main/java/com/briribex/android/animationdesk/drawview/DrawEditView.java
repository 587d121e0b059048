/*
 * Inflates the drawing-controls panel and hosts three preview overlays, for size, opacity and
 * brush image, that stay hidden until a drag starts on the matching control of the inner
 * DrawSetView. The constructor gives that DrawSetView a drawSetCallBack: a touch-down shows its
 * overlay with the current value, a move updates it, and a touch-up hides it again.
 * Color-selection stop requests are passed on to changeCallBack, which starts null and so must be
 * set before the first brush touch or eraser click. Overlay sizes are scaled once through the
 * shared ScreenSize.
 */
package com.briribex.android.animationdesk.drawview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.ScreenSize;

public class DrawEditView extends RelativeLayout {
	private View desktopDrawEditView;
	private BrushSelectView brushSelectView;
	private SizeChangeView sizeChangeView;
	private OpacityChangeView opacityChangeView;
	public DrawSetView drawSetView;

	public DrawStateChange getChangeCallBack() {
		return changeCallBack;
	}

	public void setChangeCallBack(DrawStateChange changeCallBack) {
		this.changeCallBack = changeCallBack;
	}

	/**
	 * Receives colorSelectStop from the inner callback; it is dereferenced without a null check.
	 */
	public DrawStateChange changeCallBack;

	public DrawEditView(Context context) {
		super(context);
		// With a null root the inflated view is returned unattached, so it is added to this layout
		// explicitly on the next line.
		desktopDrawEditView = LayoutInflater.from(context).inflate(
				R.layout.desktop_draweditview_layout, null, true);
		addView(desktopDrawEditView);
		drawSetView = (DrawSetView) desktopDrawEditView
				.findViewById(R.id.desktop_drawsetview_layout);
		
		brushSelectView = (BrushSelectView) desktopDrawEditView
				.findViewById(R.id.desktop_brushselect_layout);
		// Each overlay starts hidden and is shown only while its control is being dragged.
		brushSelectView.setVisibility(View.INVISIBLE);
		
		sizeChangeView = (SizeChangeView) desktopDrawEditView
				.findViewById(R.id.desktop_sizechange_layout);
		sizeChangeView.setVisibility(View.INVISIBLE);
		opacityChangeView = (OpacityChangeView) desktopDrawEditView
				.findViewById(R.id.desktop_opacitychange_layout);
		opacityChangeView.setVisibility(View.INVISIBLE);
		// Must run after the three lookups above, because it reads their layout params.
		matchScreenSizeDrawEditViewLayout();

		DrawSetView.drawSetCallBack drawSetcallback = new DrawSetView.drawSetCallBack() {

			@Override
			public void sizeSetTouchDown(int size) {
				sizeChangeView.setVisibility(View.VISIBLE);
				sizeChangeView.setSize(size);
			}

			@Override
			public void sizeSetTouchMove(int size) {
				sizeChangeView.setSize(size);
			}

			@Override
			public void sizeSetTouchUp() {
				sizeChangeView.setVisibility(View.INVISIBLE);
			}

			@Override
			public void opacitySetTouchDown(int opacity) {
				opacityChangeView.setVisibility(View.VISIBLE);
				opacityChangeView.setOpacity(opacity);
			}

			@Override
			public void opacitySetTouchMove(int opacity) {
				opacityChangeView.setOpacity(opacity);
			}

			@Override
			public void opacitySetTouchUp() {
				opacityChangeView.setVisibility(View.INVISIBLE);
			}

			@Override
			public void selectPenTouchDown(int currentPenType) {
				brushSelectView.setVisibility(View.VISIBLE);
				brushSelectView.brushId(currentPenType);
				// A bitmap too big for memory is logged and shown to the user as a toast instead
				// of propagating, so the touch handling goes on.
				try {
					brushSelectView.setBrushImage();
				} catch (FileUtils.BitmapTooBigForMemoryException ex) {
					ex.setMessage(getContext().getString(R.string.low_memory_brush_image));
					ex.setShowToastToUser(true);
					ex.logException();
				}
			}

			@Override
			public void selectPenTouchMove(int currentPenType) {
				brushSelectView.brushId(currentPenType);
				try {
					brushSelectView.setBrushImage();
				} catch (FileUtils.BitmapTooBigForMemoryException ex) {
					ex.setMessage(getContext().getString(R.string.low_memory_brush_image));
					ex.setShowToastToUser(true);
					ex.logException();
				}
			}

			@Override
			public void selectPenTouchUp() {
				brushSelectView.setVisibility(View.INVISIBLE);
			}
			@Override
			public void colorSelectAStop(boolean flag) {
				changeCallBack.colorSelectStop(flag);
			}
		};

		drawSetView.setDrawCallBack(drawSetcallback);
	}

	/**
	 * The casts assume each overlay's parent in the inflated layout is a RelativeLayout; otherwise
	 * they throw ClassCastException.
	 */
	private void matchScreenSizeDrawEditViewLayout() {
		RelativeLayout.LayoutParams paramsSizeChangeViewLayout = (RelativeLayout.LayoutParams) sizeChangeView
				.getLayoutParams();
		ScreenSize.shareScreenSize().matchSize(paramsSizeChangeViewLayout, 100,
				100);

		RelativeLayout.LayoutParams paramsOpacityChangeViewLayout = (RelativeLayout.LayoutParams) opacityChangeView
				.getLayoutParams();
		ScreenSize.shareScreenSize().matchSize(paramsOpacityChangeViewLayout,
				64, 64);

		RelativeLayout.LayoutParams paramsBrushChangeViewLayout = (RelativeLayout.LayoutParams) brushSelectView
				.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(
				paramsBrushChangeViewLayout, 380, 700, 0, 82, 300, 0);
	}

	/**
	 * No-op base class, so a host overrides only the notifications it needs.
	 */
	public static class DrawStateChange {
		public void colorSelectStop(boolean flag) {

		}
	}
}

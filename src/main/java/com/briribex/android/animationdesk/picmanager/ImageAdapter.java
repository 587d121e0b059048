/*
 * Shows the frames of the project currently open in KMADStore as a row of thumbnail cells. getView
 * loads each frame's icon and then takes one of two paths. When isSelect is set, it does a narrow
 * refresh of the selected outline and one picture. Otherwise it redraws the whole cell: outline,
 * layer-selector overlays, picture and frame number. createItem sizes every view from the
 * ScreenSize scale and wires the two half-width overlays to callback.layerChange with 0 or 1.
 * Callers set the public index and flag fields and then call notifyDataSetChanged; exchange
 * reorders frames in the model the same way.
 */
package com.briribex.android.animationdesk.picmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.FileUtils.BitmapTooBigForMemoryException;
import com.briribex.android.animationdesk.model.KMAD;
import com.briribex.android.animationdesk.model.KMADStore;
import com.briribex.android.animationdesk.model.Model;
import com.briribex.android.animationdesk.model.ScreenSize;

/**
 * Grid adapter over the frames of the current project. It lists frames only while isStripOpen is
 * true, and each cell is built once in createItem and reused through its ViewHolder tag.
 */
public class ImageAdapter extends BaseAdapter {

    /**
     * Position drawn with the selected outline; getView compares every position against it on both
     * paths.
     */
    public int selectIndex = 0;
    /**
     * Position whose picture is reloaded on the narrow path; on the full path it is not read.
     */
    public int reFreshIndex = 0;
    /**
     * One-shot flag: the first getView call after it is set takes the narrow path and clears it,
     * so every later cell takes the full path.
     */
    public boolean isSelect = false;

    /**
     * Gates getCount and getItem, so a closed strip reports no frames without touching the model.
     */
    public boolean isStripOpen = false;

    /** 接口回调接口变量 */
    public adapterCallback callback;


    /**
     * 适配器回调接口
     */
    public static class adapterCallback
    {
        /**
         * No-op by default; callers subclass and override it. The overlays in createItem pass 0
         * for the left half and 1 for the right half.
         */
        public void layerChange(int index) {

        }

    }

    /**
     * Used to inflate cells and to wrap icons in BitmapDrawables with this context's resources.
     */
    private Context mContext;

	public ImageAdapter(Context c) {
        mContext = c;
    }

    /**
     * Returns 0 while isStripOpen is false, so the view shows no frames at all.
     */
    public int getCount() {
        return isStripOpen ? KMADStore.getKMADStore().getCurrentAD().getFramesSize() : 0;
    }

    /**
     * Returns null while closed, matching the zero count from getCount.
     */
    public Object getItem(int position) {
        return isStripOpen ? KMADStore.getKMADStore().getCurrentAD().getFrame(position) : null;
    }

    /**
     * The id is the position, so a frame gets a new id whenever exchange moves it.
     */
    public long getItemId(int position) {
        return position;

    }
    
    public void displayCurrentPage(){
    	
    }

    public void exchange(int startPosition, int endPosition) {
        // The model is changed first so that the views rebuilt by notifyDataSetChanged read the
        // new order.
        KMADStore.getKMADStore().getCurrentAD().moveFrame(startPosition,endPosition);
        this.notifyDataSetChanged();
    }
    
    /**
     * Caches a cell's views so getView skips findViewById on reuse; bg is only sized in createItem
     * and never touched afterwards.
     */
    class ViewHolder{
    	private ImageView bg;
    	private ImageView pic;
    	private TextView text;
    	private ImageView ft;
    	private ImageView forView;
    	private ImageView selectView;
    	private ImageView midView;
    	
    }
    
    public View getView(final int position, View convertView, ViewGroup parent) {
		Bitmap icon = null;

		final ViewHolder holder;

		// A new cell is inflated and sized once; a recycled cell gets back the holder stored by
		// setTag in createItem.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = createItem(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		KMAD ad = KMADStore.getKMADStore().getCurrentAD();
		// icon stays null when the frame has no icon or it is too large. The picture is then
		// cleared, so a recycled cell does not keep the image it had before.
		try {
            icon = ad.getFrame(position).getFrameIcon();
        } catch (BitmapTooBigForMemoryException e) {
            e.logException();
        }
		
		// The narrow path changes only the outline of selectIndex and the picture of reFreshIndex;
		// the frame number and overlays of the cell are left as they were.
		if(isSelect) {
			if(position == selectIndex){
				try {
					holder.ft.setImageBitmap(FileUtils.getBitmapFromResource(
							R.drawable.frame_thumbnail02, holder.ft
									.getLayoutParams().width,
							holder.ft.getLayoutParams().height));
				} catch (BitmapTooBigForMemoryException e) {
					e.logException();
				}
			}
			if(position == reFreshIndex) {
				holder.pic.setImageDrawable(icon != null ? new BitmapDrawable(mContext.getResources(), icon) : null);
			}
			isSelect = false;
		}

		else {
			// The full path sets every part of the cell, so a recycled view never shows another
			// position's state.
			if (position == selectIndex) {
				try {
					holder.ft.setImageBitmap(FileUtils.getBitmapFromResource(
							R.drawable.frame_thumbnail02, holder.ft
									.getLayoutParams().width,
							holder.ft.getLayoutParams().height));
				} catch (BitmapTooBigForMemoryException e) {
					e.logException();
				}
				holder.selectView.setVisibility(View.VISIBLE);
				holder.forView.setVisibility(View.VISIBLE);
				holder.midView.setVisibility(View.VISIBLE);
				// currentLayindex 0 picks frame_selected01, and any other value picks
				// frame_selected02: the same drawables the left and right overlays set when
				// tapped.
				if(Model.getInstance().currentLayindex == 0){
					try {
						holder.selectView.setImageBitmap(FileUtils.getBitmapFromResource(
								R.drawable.frame_selected01, holder.selectView
										.getLayoutParams().width,
								holder.selectView.getLayoutParams().height));
					} catch (BitmapTooBigForMemoryException e) {
						e.logException();
					}
				}
				else{
					try {
						holder.selectView.setImageBitmap(FileUtils.getBitmapFromResource(
								R.drawable.frame_selected02, holder.selectView
										.getLayoutParams().width,
								holder.selectView.getLayoutParams().height));
					} catch (BitmapTooBigForMemoryException e) {
						e.logException();
					}
				}
			} else {
				try {
					holder.ft.setImageBitmap(FileUtils.getBitmapFromResource(
							R.drawable.frame_thumbnail01, holder.ft
									.getLayoutParams().width,
							holder.ft.getLayoutParams().height));
				} catch (BitmapTooBigForMemoryException e) {
					e.logException();
				}
				holder.selectView.setVisibility(View.INVISIBLE);
				holder.forView.setVisibility(View.INVISIBLE);
				holder.midView.setVisibility(View.INVISIBLE);
			}
			holder.pic.setImageDrawable(icon != null ? new BitmapDrawable(mContext.getResources(), icon) : null);
			// Shows the number stored on the frame, not the position, so the label follows the
			// frame when frames are reordered.
			holder.text.setText(String.valueOf(ad.getFrame(position).getFrameNum()));
		}
		return convertView;
	}
    
    
    private View createItem(ViewHolder holder){
    	
    	// Each size below is a base size times this scale; with scale 1.5 the outline is
    	// (int)(174*1.5)=261 by (int)(134*1.5)=201.
    	float scale = ScreenSize.shareScreenSize().scale;

		View convertView = View.inflate(mContext,R.layout.imageitem, null);
		
		//背景框
		holder.ft = (ImageView)convertView.findViewById(R.id.gallery_foot);
		LayoutParams ftParams = holder.ft.getLayoutParams();
		ftParams.width = (int)(174 * scale);
		ftParams.height = (int)(134 * scale);
		
		holder.bg = (ImageView) convertView.findViewById(R.id.gallery_background);
		LayoutParams bgParams = holder.bg.getLayoutParams();
		// Background and picture are 154 by 105 and offset 10 from the left and top. That puts
		// them inside the 174 by 134 outline: 10+154=164 and 10+105=115.
		bgParams.width = (int)(154 * scale);
		bgParams.height = (int)(105 * scale);
		((MarginLayoutParams) bgParams).setMargins((int) (10 * scale), (int) (10 * scale), 0, 0);

		// 照片
		holder.pic = (ImageView) convertView.findViewById(R.id.gallery_image);
		LayoutParams picParams = holder.pic.getLayoutParams();
		picParams.width = (int)(154 * scale);
		picParams.height = (int)(105 * scale);
		((MarginLayoutParams) picParams).setMargins((int) (10 * scale), (int) (10 * scale), 0, 0);
		

		//	 数字标记
		holder.text = (TextView)convertView.findViewById(R.id.gallery_text);
		// setTextSize takes scaled pixels, so dividing by density gives about 25*scale pixels at
		// the default font scale.
		holder.text.setTextSize(25 * scale / ScreenSize.shareScreenSize().density);
		LayoutParams textParams = holder.text.getLayoutParams();
		((MarginLayoutParams) textParams).setMargins(0, (int) (10 * scale), 0, 0);
		
		// 	图层选择器
		holder.selectView = (ImageView) convertView.findViewById(R.id.gallery_select);
		LayoutParams selectParams = holder.selectView.getLayoutParams();
		// The selector covers the same 174 by 134 area as the outline so it overlays it exactly.
		selectParams.width = (int)(174 * scale);
		selectParams.height = (int)(134 * scale);
		
		// 图层按钮1
		holder.forView = (ImageView) convertView.findViewById(R.id.gallery_for);
		LayoutParams forParams = holder.forView.getLayoutParams();
		// forView covers the left half (87 of 174) with no offset.
		forParams.width = (int)(87 * scale);
		forParams.height = (int)(134 * scale);
		((MarginLayoutParams) forParams).setMargins(0, 0, 0, 0);
		// The listener uses the holder and params of this cell. It swaps the selector image at
		// once, without waiting for a rebind, then reports layer 0.
		holder.forView.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				try {
					holder.selectView.setImageBitmap(FileUtils.getBitmapFromResource(
							R.drawable.frame_selected01, selectParams.width,
							selectParams.height));
				} catch (BitmapTooBigForMemoryException e) {
					e.logException();
				}
				// callback is called without a check, so it must be assigned before any overlay
				// can be tapped.
				callback.layerChange(0);
			}
		});

		// 图层按钮2
		holder.midView = (ImageView) convertView.findViewById(R.id.gallery_mid);
		LayoutParams midParams = holder.midView.getLayoutParams();
		// midView covers the right half: same 87 width, shifted by a left margin of 87.
		midParams.width = (int)(87 * scale);
		midParams.height = (int)(134 * scale);
		((MarginLayoutParams) midParams).setMargins((int)(87 * scale), 0, 0, 0);
		holder.midView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				try {
					holder.selectView.setImageBitmap(FileUtils.getBitmapFromResource(
							R.drawable.frame_selected02, selectParams.width,
							selectParams.height));
				} catch (BitmapTooBigForMemoryException e) {
					e.logException();
				}
				callback.layerChange(1);
			}
		});
		
		// getView needs this tag to recover the holder when the view comes back as convertView.
		convertView.setTag(holder);
		
		return convertView;
    }
        
}

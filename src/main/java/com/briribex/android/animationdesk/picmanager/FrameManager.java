/*
 * A bottom strip that slides between collapsed (80 scaled pixels showing) and open (all 216) by
 * changing its top margin. Tapping the centre area toggles it. Opening builds a new Gallery of
 * frames, and closing removes it. Long-pressing a frame and dragging moves a snapshot under the
 * finger; on release the distance becomes a new position, the adapter swaps the frames and the
 * move is recorded for undo. adjustSize must run once the view has margin layout params, and
 * frameCallBack must be set before opening or touching the strip, since both are used unchecked.
 */
package com.briribex.android.animationdesk.picmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.desktop.DeskTop;
import com.briribex.android.animationdesk.desktop.MyApplication;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.KMAD;
import com.briribex.android.animationdesk.model.KMADStore;
import com.briribex.android.animationdesk.model.Model;
import com.briribex.android.animationdesk.model.RedoUndoManager;
import com.briribex.android.animationdesk.model.ScreenSize;

public class FrameManager extends ViewGroup {
	/**
	 * True while the gallery is shown; displayCurrentPage does nothing when it is false.
	 */
	private boolean isOpen = false;
	/**
	 * Touch-down x inside the gallery, used as the start point of a drag distance.
	 */
	private float offsetX;
	/**
	 * Gallery position of the long-pressed item. Together with endPosition it gives the swap
	 * passed to the adapter and to undo.
	 */
	private int selectPosition;
	private View selectItem;
	private int itemWidth;
	private ImageView preImageView;
	private int itemHeight;
	public FrameManagerCallBack frameCallBack;
	private boolean isMoveItem = false;
	private boolean isRefreshUI = false;
	private Gallery gallery;
	private DeskTop context;
	private int endPosition;
	private int selectItemIndex = 0;
	/**
	 * Bounds of the drag snapshot, set in beginDrag and used by onLayout to place it.
	 */
	private RectF mFrame = new RectF();
	private TextView textView;
	private int currentIndex;
	/**
	 * Activity height copied in adjustSize. Before that call it is zero, and the margins computed
	 * from it would be negative.
	 */
	private float screenHeight;
	
	/**
	 * Hooks with empty bodies, so a caller overrides only the events it needs.
	 */
	public static class FrameManagerCallBack{
		public void saveCurrentPage(){
			
		}
		
		public void movePageEnd(int oldFrameId,int pageIndex){
			
		}
		
		public void scrollEnded(int currentPage,boolean isSavePage){
			
		}
		
		public void forgroundSelected(int pageIndex){
			
		}
		
		public void showAdmob(){
			
		}
	}
	
	/**
	 * These values are fixed when the class initializes, so ScreenSize must already be set up, and
	 * later changes are not seen. At width 1280 and scale 0.667 the click area is 240 wide,
	 * spanning x 520 to 760 and y 7 to 53.
	 */
	private static final float scale = ScreenSize.shareScreenSize().scale;
	private static final int RAW_CLICK_VIEW_WIDTH = 360;
	private static final int SCALED_CLICK_VIEW_WIDTH = Math.round(RAW_CLICK_VIEW_WIDTH * scale);
	private static final int CLICK_VIEW_LEFT_POS = Math.round(ScreenSize.shareScreenSize().screenwidth / 2 - SCALED_CLICK_VIEW_WIDTH / 2);
	private static final int CLICK_VIEW_RIGHT_POS = Math.round(ScreenSize.shareScreenSize().screenwidth / 2 + SCALED_CLICK_VIEW_WIDTH / 2);
	private static final int CLICK_VIEW_TOP_POS = Math.round(10 * scale);
	private static final int CLICK_VIEW_BOTTOM_POS = Math.round(80 * scale);
	
	
	/**
	 * Builds the background, click area and layer label; the gallery is added only when the strip
	 * opens.
	 */
	public FrameManager(DeskTop context) {
		super(context);
		this.context = context;
		initOtherComponent(context);
	}
	
	/**
	 * Opens only; calling it while the strip is open does nothing.
	 */
	public void openFrameManager()
	{
		if(!isOpen)
			switchFrameManager();
	}
	
	private void initOtherComponent(Context context)
	{
		ImageView frameManagerBG = new ImageView(context);
		try {
			// On low memory the error is logged and the background stays empty. The view is still
			// added, so layout is unchanged.
			Bitmap bm = FileUtils.getBitmapFromResource(R.drawable.frame_manager_bg, Math.round(ScreenSize.shareScreenSize().screenwidth), 0);
			frameManagerBG.setImageBitmap(bm);
		} catch (FileUtils.BitmapTooBigForMemoryException e) {
			e.setMessage("Can't load the frame manager background because of low memory.");
			e.logException();
		}
		frameManagerBG.setId(R.id.frame_manager_bg);
		addView(frameManagerBG);
		
		View clickView = new View(context);
		clickView.setId(R.id.frame_manager_clickView);
		clickView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				switchFrameManager();
			}
			
		});
		addView(clickView);
		
		textView = new TextView(context);
		// Layer index 0 shows the Foreground label; any other value shows Midground.
		if(Model.getInstance().currentLayindex == 0)
		{
			textView.setText(R.string.Foreground);
		}
		else
			textView.setText(R.string.Midground);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		// setTextSize takes scaled pixels, so dividing by density gives about 30 * scale screen
		// pixels at a font scale of 1.
		textView.setTextSize(30 * scale / ScreenSize.shareScreenSize().density);
		textView.setTextColor(Color.argb(255, 235, 219, 190));
		textView.setId(R.id.frame_manager_layer_description);
		addView(textView);
	}
	
	public void adjustSize()
	{
		// At activity height 800 and scale 0.667 the strip is 144 tall with top margin 746, so its
		// top 54 pixels show. The params are changed in place, without setLayoutParams.
		screenHeight = ScreenSize.shareScreenSize().activityheight;
		LayoutParams params = getLayoutParams();
		params.width = Math.round(ScreenSize.shareScreenSize().screenwidth);
		params.height = (int) (216 * scale);
		MarginLayoutParams mParams = (MarginLayoutParams) params; 
		mParams.setMargins(0, (int) (screenHeight - 80 * scale), 0, 0);
	}
	
	public void addGallery(Context context)
	{
		// A new Gallery and ImageAdapter are built on every opening.
		gallery = new Gallery(context);
		gallery.setSpacing((int)(8 * scale));
		ImageAdapter adapter = new ImageAdapter(context);
		// Layer picks made in the adapter are routed to layerChange.
		ImageAdapter.adapterCallback mCallback = new ImageAdapter.adapterCallback(){
			public void layerChange(int selectIndex) {
				FrameManager.this.layerChange(selectIndex);
			}
		};
		adapter.callback = mCallback;
		gallery.setAdapter(adapter);
		gallery.setId(R.id.frame_manager_gallery);
		// Selection callbacks wait until a fling settles.
		gallery.setCallbackDuringFling(false);
		addView(gallery);
		
		gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The current page is saved before any drag starts.
				frameCallBack.saveCurrentPage();
				
				if(view != null)
				{
					isMoveItem = true;
					itemWidth = view.getWidth();
					itemHeight = view.getHeight();
					selectPosition = position;
					selectItem = view;
					view.setAlpha(0.3f);
					// Dropping and re-enabling the cache makes getDrawingCache render a new
					// snapshot of the item.
					view.destroyDrawingCache();
					view.setDrawingCacheEnabled(true);
	
					Bitmap bm;
					try {
						bm = FileUtils.copyBitmap(view.getDrawingCache());
						beginDrag(bm, view);
					} catch (FileUtils.BitmapTooBigForMemoryException e) {
						isMoveItem = false;
						view.setAlpha(1.0f);
						e.logException();
					}
				}
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
			
		});
		
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ImageAdapter adapter = (ImageAdapter) gallery.getAdapter();
				adapter.selectIndex = position;
				// Frame numbers are 1-based, so the current frame's adapter index is one less.
				adapter.reFreshIndex = KMADStore.getKMADStore().getCurrentAD().CurrentFrame().getFrameNum() - 1;
				adapter.isSelect = true;
				adapter.notifyDataSetChanged();
				
				frameCallBack.scrollEnded(position, true);
				
			}
			
		});
		
		gallery.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) 
				{
				case MotionEvent.ACTION_DOWN:
					offsetX = event.getX();
					break;
				case MotionEvent.ACTION_UP:
					isRefreshUI = true;
					if(isMoveItem)
					{
						// Whole slots moved; a slot is the item plus the Gallery spacing (8 * scale):
						// moveDist 300, itemWidth 150, scale 0.667 gives w = 155 and 1 slot.
						float moveDist = event.getX() - offsetX;
						int w = (int) (itemWidth + 8 * scale);
						endPosition = selectPosition + (int)(moveDist / w);
						// The target is clamped to the list. From position 1, a move of -400 with
						// a slot of 155 gives -1, which becomes 0; a target past the end becomes
						// the last index.
						if(endPosition < 0)
							endPosition = 0;
						else if(endPosition > gallery.getCount() - 1)
							endPosition = gallery.getCount() - 1;
						endDrag();
						isMoveItem = false;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (isMoveItem)
					{
						// The snapshot is centred on the finger, and its top is kept between 0 and
						// 50 pixels above the strip's bottom.
						int y = (int) (event.getY() - itemHeight / 2);
						if(y < 0)
							y = 0;
						else if(y > getHeight() - 50)
							y = getHeight() - 50;
						drag((int)(event.getX() - itemWidth / 2), y);
					}
					break;
				}
				// Returning false leaves the Gallery to handle scrolling, clicks and long presses
				// as usual.
				return false;
			}		
		});
	}
	
	
	/**
	 * The callback is told first. Indices 0 and 1 then update the label and Model.currentLayindex;
	 * other values change nothing else.
	 */
	public void layerChange(int selectIndex) {
		frameCallBack.forgroundSelected(selectIndex);
		if (selectIndex == 0) {
			textView.setText(R.string.Foreground);
			Model.getInstance().currentLayindex = 0;
		}

		else if (selectIndex == 1) {
			textView.setText(R.string.Midground);
			Model.getInstance().currentLayindex = 1;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Every child is made visible and placed by its id. A child with any other id is measured
		// but not positioned.
		int count = getChildCount();
		for(int i = 0; i < count; i++)
		{
			View child = getChildAt(i);
			child.setVisibility(VISIBLE);
			child.measure(r - l, b - t);
			if(child.getId() == R.id.frame_manager_bg)
			{
				child.layout(0, 0, Math.round(ScreenSize.shareScreenSize().screenwidth), Math.round(216 * scale));
			}
			else if(child.getId() == R.id.frame_manager_clickView)
			{
				child.layout(CLICK_VIEW_LEFT_POS, CLICK_VIEW_TOP_POS, CLICK_VIEW_RIGHT_POS ,CLICK_VIEW_BOTTOM_POS);
			}
			else if(child.getId() == R.id.frame_manager_layer_description)
			{
				// The label is centred horizontally inside the click area, 35 scaled pixels down,
				// at its measured size.
				child.layout(CLICK_VIEW_LEFT_POS + (SCALED_CLICK_VIEW_WIDTH - child.getMeasuredWidth()) / 2, Math.round(35 * scale), CLICK_VIEW_RIGHT_POS - (SCALED_CLICK_VIEW_WIDTH - child.getMeasuredWidth())/2, (int) (35 * scale + child.getMeasuredHeight()));
			}
			else if(child.getId() == R.id.frame_manager_gallery)
			{
				// The gallery fills the width from 85 to 216 scaled pixels, below the label.
				child.layout(0, Math.round(85 * scale), Math.round(ScreenSize.shareScreenSize().screenwidth), Math.round(216 * scale));
			}
			else if(child.getId() == R.id.frame_manager_preImageView)
			{
				child.layout(Math.round(mFrame.left), Math.round(mFrame.top), Math.round(mFrame.right), Math.round(mFrame.bottom));
			}
		}
	}
	
	/**
	 * Ignored while closed, when the gallery may be null or detached.
	 */
	public void displayCurrentPage(int modiPage,int currentPage,boolean isReFresh){
		if(isOpen)
		{
			ImageAdapter adapter = (ImageAdapter)gallery.getAdapter();
			adapter.selectIndex = currentPage;
			adapter.reFreshIndex = modiPage;
			adapter.isSelect = isReFresh;
			gallery.setSelection(currentPage);
			reFreshList();
		}
	}
	
	/**
	 * 打开或关闭PageManager
	 */
	private void switchFrameManager()
	{
		isRefreshUI = false;
		isOpen = !isOpen;
		LayoutParams params = getLayoutParams();
		MarginLayoutParams mParams = (MarginLayoutParams) params; 
		// Open shows all 216 scaled pixels; closed shows only the top 80.
		mParams.setMargins(0, (int) (screenHeight - (isOpen ? 216 : 80) * scale), 0, 0);
		if(isOpen)
		{
			// Counts openings. When the SKU needs ads, an ad is requested on the 5th, 10th, 20th
			// and 40th opening.
			context.clickPicManagerNum++;
			Log.v("frameDebug","context.clickPicManagerNum==="+context.clickPicManagerNum);
			Log.v("frameDebug","打开picmanager和广告"+(context.clickPicManagerNum == 5 || context.clickPicManagerNum == 10 ? true : false));
			if(MyApplication.isTheSkuNeedLoadAd() && (context.clickPicManagerNum == 5
					|| context.clickPicManagerNum == 10 || context.clickPicManagerNum == 20 || context.clickPicManagerNum == 40)){
				frameCallBack.showAdmob();
			}
			addGallery(getContext());
			ImageAdapter _adapter = (ImageAdapter)gallery.getAdapter();
			_adapter.isStripOpen = isOpen;
			// Saves the page before the gallery is shown, then selects the current frame, turning
			// its 1-based number into an index.
			frameCallBack.saveCurrentPage();
			int pageIndex = KMADStore.getKMADStore().getCurrentAD().CurrentFrame().getFrameNum();
			pageIndex--;

			ImageAdapter adapter = (ImageAdapter)gallery.getAdapter();
			adapter.selectIndex = pageIndex;
			gallery.setSelection(pageIndex);
			reFreshList();
		}else{
			// Closing drops the gallery view; the next opening makes a new one.
			removeView(gallery);
		}
		// Reapplies the changed params so the new margin takes effect.
		setLayoutParams(params);
	}
	
	/**
	 * 关闭PageManager
	 */
	public void closeFrameManager()
	{
		// Unlike switchFrameManager, this always ends closed, and it works whether or not a
		// gallery was ever built.
		isRefreshUI = false;
		isOpen = false;
		if(gallery != null)
		{
			ImageAdapter _adapter = (ImageAdapter)gallery.getAdapter();
			_adapter.isStripOpen = isOpen;
			removeView(gallery);
		}
		LayoutParams params = getLayoutParams();
		MarginLayoutParams mParams = (MarginLayoutParams) params; 
		mParams.setMargins(0, (int) (screenHeight - 80 * scale), 0, 0);
		setLayoutParams(params);
	}
	
	/**
	 * 长按拖动PageItem
	 * @param bitmap
	 * @param itemView
	 */
	private void beginDrag(Bitmap bitmap, View itemView) {
		/*防止上一次拖动的itemView没有被删去*/
		if(preImageView != null)
			removeView(preImageView);
		
		// The snapshot frame is the item's bounds widened by 20 scaled pixels on each side, with
		// its top moved down 70 scaled pixels and its height increased by 20.
		mFrame.left = itemView.getLeft() - 20 * scale;
		mFrame.top = itemView.getTop() + 70 * scale;
		mFrame.right = itemView.getWidth() + 40 * scale + mFrame.left ;
		mFrame.bottom = itemView.getHeight() + 20 * scale + mFrame.top ;
		
		preImageView = new ImageView(getContext());
		preImageView.setImageDrawable(new BitmapDrawable(getResources(),bitmap));
		preImageView.setId(R.id.frame_manager_preImageView);
		// Added last and brought to the front so it draws over the gallery; onLayout places it at
		// mFrame.
		addView(preImageView);
		bringChildToFront(preImageView);
	}

	private void drag(int x, int y) {
		// Moves the snapshot directly to the new spot, keeping its size.
		preImageView.layout(x, y, x + preImageView.getWidth(), y + preImageView.getHeight());
	}

	/**
	 * 更改Timeline中页面的顺序
	 */
	private void endDrag() {
		// After the swap, the model's current frame is reselected. Only a real move is recorded
		// for undo and reported through movePageEnd.
		removeView(preImageView);
		KMAD ad = KMADStore.getKMADStore().getCurrentAD();
		ImageAdapter adapter = (ImageAdapter)(this.gallery.getAdapter());
		adapter.exchange(selectPosition, endPosition);
		selectItem.setAlpha(1.0f);
		int pageIndex = ad.CurrentFrame().getFrameNum();
		pageIndex--;
		adapter.reFreshIndex = pageIndex;
		adapter.selectIndex = pageIndex;
		
		gallery.setSelection(pageIndex);
		if(selectPosition != endPosition)
		{
			RedoUndoManager.getInstance().positionChanged(selectPosition, endPosition);
			frameCallBack.movePageEnd(selectPosition,endPosition);
		}
	}

	/**
	 * 刷新Timeline
	 */
	private void reFreshList() {
		// Asks the Gallery to rebind its items after callers have set the adapter's index fields.
		ImageAdapter adapter = (ImageAdapter)(this.gallery.getAdapter());
		adapter.notifyDataSetChanged();	
	}
}

/*
 * Builds gallery item views for the project manager screen, one per project held in the shared
 * KMADStore singleton. getView reuses or creates a ProjectViewHolder, starts a
 * ProjectAsyncTaskGallery for the position, draws a paper background, and fills in name, frame
 * count, date and description. The texts are shown only for the position equal to the hosting
 * ProjectManager's selectNum. Clicking the name or description opens a ProjectDialog for that
 * project. The context must be a ProjectManager, since it is cast to one.
 */
package com.briribex.android.animationdesk.projectmanager;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.Cofig;
import com.briribex.android.animationdesk.model.FileUtils;
import com.briribex.android.animationdesk.model.KMADStore;
import com.briribex.android.animationdesk.model.Model;

public class ProjectGalleryAdapter extends BaseAdapter{

	public boolean flag;
	private Context context;
	/**
	 * Holds the holder of the view most recently built by getView; setTextsVisible and
	 * setTextsInvisible act on this field, so they are only meaningful right after getView assigns
	 * it.
	 */
	private ProjectViewHolder holder;
	
	public ProjectGalleryAdapter(Context context) {
		
		this.context=context;
		
	}

	@Override
	public int getCount() {
		return KMADStore.getKMADStore().getADSize();
	}

	@Override
	public Object getItem(int position) {
		return KMADStore.getKMADStore().getAD(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids shift when projects are added or removed.
		return position;
	}
	
	private void setTextsVisible(){
		holder.projectName.setVisibility(View.VISIBLE);
		holder.projectFrame.setVisibility(View.VISIBLE);
		holder.projectDate.setVisibility(View.VISIBLE);
		holder.projectDetail.setVisibility(View.VISIBLE);
	}
	
	private void setTextsInvisible(){
		holder.projectName.setVisibility(View.INVISIBLE);
		holder.projectFrame.setVisibility(View.INVISIBLE);
		holder.projectDate.setVisibility(View.INVISIBLE);
		holder.projectDetail.setVisibility(View.INVISIBLE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null){
			holder = new ProjectViewHolder(context);
			convertView=holder.createGallerAdapterItem(holder);
		}else {
			// A recycled view is expected to carry its ProjectViewHolder as its tag.
			holder = (ProjectViewHolder) convertView.getTag();
		}
		
		Log.d("-------tag-------", Model.getInstance().isSlideOrNot+"");
		
		new ProjectAsyncTaskGallery(context,holder,position).execute();
		
		try {
			holder.projectBg.setImageBitmap(
					FileUtils.getBitmapFromResource(R.drawable.paper_pm, holder.projectBg.getLayoutParams().width,holder.projectBg.getLayoutParams().height));
		} catch (FileUtils.BitmapTooBigForMemoryException e) {
			// On failure the background keeps whatever bitmap it already had, which for a recycled
			// view is the previous item's.
			e.logException();
		}
		
		holder.projectName.setText(KMADStore.getKMADStore().getTitle(position));
		// For example, 12 frames displays as "12Frame", with no space.
		holder.projectFrame.setText(KMADStore.getKMADStore().getAD(position).getFramesSize()+"Frame");
		String strDate = Cofig.stringFromDate(KMADStore.getKMADStore().getAD(position).getCreateDate(), "yyyy/MM/dd");
		holder.projectDate.setText(strDate);
		holder.projectDetail.setText(KMADStore.getKMADStore().getAD(position).getDescription());
		
		// INVISIBLE rather than GONE keeps every item's layout the same size whether or not it is
		// selected.
		if(position == ((ProjectManager) context).selectNum){
			 setTextsVisible();
		}else{
			 setTextsInvisible();
		}
		// Listeners are rebound on every call so that a recycled view opens the dialog for its
		// current position, not an old one.
		updateMsgForClick(holder,position);
		
		return convertView;
}
	
	/**
	 * <p>
	 * 針對點擊專案後停留在點擊的專案處，如果再次點選 專案名稱跟描述呼叫ＡlertDialog更改專案名稱描述
	 * 
	 * @param holder
	 * @param index
	 */
	
	private void updateMsgForClick(ProjectViewHolder holder,final int index){
			
		final ProjectManager pm=(ProjectManager) context ;
		holder.projectName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pm.currentAlert = new ProjectDialog(context).setProjectMsgDialog(KMADStore.getKMADStore().getAD(index),ProjectGalleryAdapter.this);
			}
		});
		holder.projectDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pm.currentAlert = new ProjectDialog(context).setProjectMsgDialog(KMADStore.getKMADStore().getAD(index),ProjectGalleryAdapter.this);
			}
		});
	}
}

/*
 * Behaves as a standard Gallery, except each scroll first logs the distances and clears the shared
 * Model.isSlideOrNot flag before the default scroll handling runs.
 */
package com.briribex.android.animationdesk.projectmanager;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.briribex.android.animationdesk.model.Model;

public class ProjectGallery extends Gallery 
{
	private Context context;
	
	public ProjectGallery(Context context) 
	{
		super(context);
		this.context = context;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) 
	{
		//在move的时候更改模式方便检测
		Log.d("move", "------------------------------"+distanceX+"::"+distanceY);
		Model.getInstance().isSlideOrNot=false;
		return super.onScroll(e1, e2, distanceX, distanceY);
	}
	
}

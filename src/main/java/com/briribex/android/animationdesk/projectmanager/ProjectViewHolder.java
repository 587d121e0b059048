/*
 * Builds the item views for the project grid and the gallery. Each method inflates a layout,
 * stores its child views in the public fields of the holder it is given, sizes each view from
 * fixed base dimensions through ScreenSize, and colours and scales its text. The holder is set as
 * the view's tag so an adapter can fetch it back. Only the grid item fills projectFt, cloudStatus
 * and projectEditBtn, so a holder filled by the gallery method leaves them as they were before.
 */
package com.briribex.android.animationdesk.projectmanager;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.ScreenSize;

public class ProjectViewHolder
{
	public ImageView projectBg;
	public ImageView projectPic;
	public ImageView projectFt;

	public TextView projectName;
	public TextView projectFrame;
	public TextView projectDate;
	public TextView projectDetail;
	public ImageView cloudStatus;
	public Button projectEditBtn;

	/**
	 * Used only to inflate the item layouts.
	 */
	private Context context;

	public ProjectViewHolder(Context context)
	{
		this.context = context;
	}

	/**
	 * The holder passed in is the one filled and tagged; it need not be this instance.
	 */
	public View createAdapterItem(ProjectViewHolder holder)
	{
		View convertView = View.inflate(context, R.layout.project_gridview_item, null);

		holder.projectBg = (ImageView) convertView.findViewById(R.id.project_thumbnail01);
		RelativeLayout.LayoutParams paramsBg = (RelativeLayout.LayoutParams) holder.projectBg.getLayoutParams();
		ScreenSize.shareScreenSize().matchSize(paramsBg, 283, 218);

		holder.projectPic = (ImageView) convertView.findViewById(R.id.project_picimage);
		RelativeLayout.LayoutParams paramsPic = (RelativeLayout.LayoutParams) holder.projectPic.getLayoutParams();
		ScreenSize.shareScreenSize().matchSize(paramsPic, 261, 202);

		holder.projectFt = (ImageView) convertView.findViewById(R.id.project_footimage);
		RelativeLayout.LayoutParams paramsFt = (RelativeLayout.LayoutParams) holder.projectFt.getLayoutParams();
		ScreenSize.shareScreenSize().matchSize(paramsFt, 283, 218);

		holder.projectName = (TextView) convertView.findViewById(R.id.project_name);
		RelativeLayout.LayoutParams paramsName = (RelativeLayout.LayoutParams) holder.projectName.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(paramsName, 318, 40, 8, 14, 0, 0);

		holder.projectFrame = (TextView) convertView.findViewById(R.id.project_size);
		RelativeLayout.LayoutParams paramsFrame = (RelativeLayout.LayoutParams) holder.projectFrame.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(paramsFrame, 118, 30, 8, 0, 0, 0);

		holder.projectDate = (TextView) convertView.findViewById(R.id.project_date);
		RelativeLayout.LayoutParams paramsDate = (RelativeLayout.LayoutParams) holder.projectDate.getLayoutParams();
		ScreenSize.shareScreenSize().matchSize(paramsDate, 148, 30);
		// This overrides whatever matchSize set for the date view's size, truncated to whole
		// pixels: scale 0.75 gives 111 by 22.
		paramsDate.width = (int) (148 * ScreenSize.shareScreenSize().scale);
		paramsDate.height = (int) (30 * ScreenSize.shareScreenSize().scale);

		holder.projectDetail = (TextView) convertView.findViewById(R.id.project_detail);
		RelativeLayout.LayoutParams paramsDetail = (RelativeLayout.LayoutParams) holder.projectDetail.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(paramsDetail, 318, 126, 8, 0, 0, 0);

		holder.cloudStatus = (ImageView) convertView.findViewById(R.id.cloud_status);
		RelativeLayout.LayoutParams cloudStatusParams = (RelativeLayout.LayoutParams) holder.cloudStatus.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(cloudStatusParams, 88, 88, 8, 130, 0, 0);

		// INVISIBLE, unlike GONE, keeps the icon's space in the layout, so the other views stay
		// where they are whichever way ProjectManager.status is set.
		if (ProjectManager.status)
		{
			holder.cloudStatus.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.cloudStatus.setVisibility(View.INVISIBLE);
		}

		// The edit button is only looked up here; it gets no size, colour or text style.
		holder.projectEditBtn = (Button) convertView.findViewById(R.id.project_editdone);

		// 初始化文字样式
		holder.projectName.setTextColor(Color.argb(0xff, 0xeb, 0xdb, 0xbe));
		// All four text views use the same opaque colour, 0xffebdbbe.
		holder.projectFrame.setTextColor(Color.argb(0xff, 0xeb, 0xdb, 0xbe));
		holder.projectDate.setTextColor(Color.argb(0xff, 0xeb, 0xdb, 0xbe));
		holder.projectDetail.setTextColor(Color.argb(0xff, 0xeb, 0xdb, 0xbe));

		// Dividing by density turns the scaled pixel size into the sp that setTextSize expects:
		// scale 1 at density 2 gives 15 sp, about 30 pixels at the default font scale.
		holder.projectName.setTextSize((30 * ScreenSize.shareScreenSize().scale / ScreenSize.shareScreenSize().density));
		holder.projectFrame.setTextSize((25 * ScreenSize.shareScreenSize().scale / ScreenSize.shareScreenSize().density));
		holder.projectDate.setTextSize((25 * ScreenSize.shareScreenSize().scale / ScreenSize.shareScreenSize().density));
		holder.projectDetail.setTextSize((25 * ScreenSize.shareScreenSize().scale / ScreenSize.shareScreenSize().density));

		// 给convertView设置一个tag值
		convertView.setTag(holder);
		// Returned with the holder already in its tag.
		return convertView;
	}

	/**
	 * Gallery counterpart of createAdapterItem, with much larger base sizes (a 1156x900 background
	 * and a 1024x767 picture). It has no footer image, cloud icon or edit button.
	 */
	public View createGallerAdapterItem(ProjectViewHolder holder)
	{
		View convertView = View.inflate(context, R.layout.project_gallery_item, null);

		holder.projectBg = (ImageView) convertView.findViewById(R.id.project_gallery_image);
		RelativeLayout.LayoutParams paramsBg = (RelativeLayout.LayoutParams) holder.projectBg.getLayoutParams();
		// The negative margin values are passed through to ScreenSize as they stand.
		ScreenSize.shareScreenSize().matchSizeWithMargin(paramsBg, 1156, 900, -30, -50, 0, 0);

		holder.projectPic = (ImageView) convertView.findViewById(R.id.project_gallery_pic);
		RelativeLayout.LayoutParams paramsPic = (RelativeLayout.LayoutParams) holder.projectPic.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(paramsPic, 1024, 767, 37, 18, 0, 0);

		holder.projectName = (TextView) convertView.findViewById(R.id.project_gallery_name);
		RelativeLayout.LayoutParams paramsName = (RelativeLayout.LayoutParams) holder.projectName.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(paramsName, 318, 80, 460, 0, 0, 0);

		holder.projectFrame = (TextView) convertView.findViewById(R.id.project_gallery_size);
		RelativeLayout.LayoutParams paramsFrame = (RelativeLayout.LayoutParams) holder.projectFrame.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(paramsFrame, 118, 30, 979, 30, 0, 0);

		holder.projectDate = (TextView) convertView.findViewById(R.id.project_gallery_date);
		RelativeLayout.LayoutParams paramsDate = (RelativeLayout.LayoutParams) holder.projectDate.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(paramsDate, 148, 30, 37, 30, 0, 0);

		holder.projectDetail = (TextView) convertView.findViewById(R.id.project_gallery_detail);
		RelativeLayout.LayoutParams paramsDetail = (RelativeLayout.LayoutParams) holder.projectDetail.getLayoutParams();
		ScreenSize.shareScreenSize().matchSizeWithMargin(paramsDetail, 318, 126, 460, -50, 0, 0);

		// 初始化文字样式
		holder.projectName.setTextColor(Color.argb(0xff, 0xeb, 0xdb, 0xbe));
		holder.projectFrame.setTextColor(Color.argb(0xff, 0xeb, 0xdb, 0xbe));
		holder.projectDate.setTextColor(Color.argb(0xff, 0xeb, 0xdb, 0xbe));
		holder.projectDetail.setTextColor(Color.argb(0xff, 0xeb, 0xdb, 0xbe));

		// The name text is bigger here than in the grid item, 40 rather than 30 before scaling,
		// while the other three texts stay at 25.
		holder.projectName.setTextSize((40 * ScreenSize.shareScreenSize().scale / ScreenSize.shareScreenSize().density));
		holder.projectFrame.setTextSize((25 * ScreenSize.shareScreenSize().scale / ScreenSize.shareScreenSize().density));
		holder.projectDate.setTextSize((25 * ScreenSize.shareScreenSize().scale / ScreenSize.shareScreenSize().density));
		holder.projectDetail.setTextSize((25 * ScreenSize.shareScreenSize().scale / ScreenSize.shareScreenSize().density));

		// 给convertView设置一个tag值
		convertView.setTag(holder);
		return convertView;
	}
}

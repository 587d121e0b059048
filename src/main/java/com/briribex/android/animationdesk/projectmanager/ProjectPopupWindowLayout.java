/*
 * Builds a popup entry view by inflating project_popup_layout into this RelativeLayout, setting
 * its label and sizing its text and margins from a scale factor. Only the four-argument
 * constructor sets up the child views and the image source. The image is not loaded there but
 * later, in setLayoutParams: a String image source is loaded as a URL with a placeholder, and an
 * Integer is loaded as a resource id.
 */
package com.briribex.android.animationdesk.projectmanager;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briribex.android.animationdesk.R;
import com.briribex.android.animationdesk.model.ScreenSize;
import com.squareup.picasso.Picasso;

public class ProjectPopupWindowLayout extends RelativeLayout
{
	private ImageView imageView = null;

	private Object imageId;
	private Context context;

	public ProjectPopupWindowLayout(Context context)
	{
		super(context);
	}

	public ProjectPopupWindowLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ProjectPopupWindowLayout(Context context, final String label, Object imageId, float scale)
	{
		super(context);

		initProjectPopupWindowLayout(context, label, imageId, scale);
	}

	private void initProjectPopupWindowLayout(Context context, final String label, Object imageId, float scale)
	{
		this.imageId = imageId;
		this.context = context;

		// The casts below to RelativeLayout.LayoutParams hold only if both child views sit
		// directly inside a RelativeLayout in this XML layout.
		View view = LayoutInflater.from(context).inflate(R.layout.project_popup_layout, null);

		imageView = (ImageView) view.findViewById(R.id.project_edit_imageview);

		TextView textView = (TextView) view.findViewById(R.id.project_edit_textview);
		textView.setText(label);
		this.addView(view);

		// setTextSize(float) takes sp, so dividing by density turns the pixel target into sp;
		// scale 1.5 at density 2 gives 21.
		textView.setTextSize(28 * scale / ScreenSize.shareScreenSize().density);
		textView.setTextColor(Color.WHITE);

		LayoutParams paramsText = (LayoutParams) textView.getLayoutParams();
		// Margins are truncated to whole pixels: scale 1.5 gives a left margin of 10 and a top
		// margin of 31.
		paramsText.setMargins((int) (7 * scale), (int) (21 * scale), 0, 0);

		LayoutParams paramsView = (LayoutParams) imageView.getLayoutParams();
		paramsView.setMargins(0, (int) (7 * scale), 0, 0);
	}

	/**
	 * The icon load runs each time layout params are set, so imageView and context must already be
	 * assigned by the four-argument constructor.
	 */
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params)
	{
		super.setLayoutParams(params);

		if (imageId instanceof String)
		{
			String iconUrl = (String) imageId;

			Picasso.with(context).load(iconUrl).placeholder(R.drawable.menu_anizone).into(imageView);
		}
		else if (imageId instanceof Integer)
		{
			Picasso.with(context).load((Integer) imageId).into(imageView);
		}
	}
}

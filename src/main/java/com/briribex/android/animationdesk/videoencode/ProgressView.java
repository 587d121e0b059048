/*
 * Constructing this view shows a progress dialog titled from string resources and makes the view a
 * black overlay at 0.4 alpha.
 */
package com.briribex.android.animationdesk.videoencode;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.briribex.android.animationdesk.R;

public class ProgressView extends View {
	/**
	 * Holds the dialog the constructor opened.
	 */
	public ProgressDialog dialog;
	
	public ProgressView(Context context) {
		super(context);
		
		setBackgroundColor(Color.BLACK);
		dialog = ProgressDialog.show(context, context.getString(R.string.encoder), context.getString(R.string.encoding));
		setAlpha(0.4f);
		
	}

}

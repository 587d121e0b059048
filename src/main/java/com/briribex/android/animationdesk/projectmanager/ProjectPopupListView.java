package com.briribex.android.animationdesk.projectmanager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.briribex.android.animationdesk.model.ScreenSize;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A popup menu list: one row per label, in the map's order, with the icon at the same index (a
 * drawable id or an image URL). Each row view is built once, carries the map value as its id, and
 * is what getItemAtPosition returns, so callers can restyle a row.
 */
public class ProjectPopupListView extends ListView {

	private static final int ROW_HEIGHT = 81;

	public ProjectPopupListView(Context context, LinkedHashMap<String, Integer> labels, ArrayList<Object> icons) {
		super(context);
		float scale = ScreenSize.shareScreenSize().scale;
		final ArrayList<View> rows = new ArrayList<View>();
		int i = 0;
		for (Map.Entry<String, Integer> entry : labels.entrySet()) {
			ProjectPopupWindowLayout row = new ProjectPopupWindowLayout(context, entry.getKey(),
					i < icons.size() ? icons.get(i) : null, scale);
			row.setId(entry.getValue());
			row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					(int) (ROW_HEIGHT * scale)));
			rows.add(row);
			i++;
		}
		setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return rows.size();
			}

			@Override
			public Object getItem(int position) {
				return rows.get(position);
			}

			@Override
			public long getItemId(int position) {
				return rows.get(position).getId();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return rows.get(position);
			}
		});
	}
}

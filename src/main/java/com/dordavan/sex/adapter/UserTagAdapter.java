/*
 * Supplies tag labels to a CustomAdapter-based view, one row per TagInfo showing its name.
 * getTagValue combines all the tag ids into a single bit value.
 */
package com.dordavan.sex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.custom.vg.list.CustomAdapter;
import com.dordavan.sex.R;
import com.dordavan.sex.db.TagInfo;

import java.util.ArrayList;
import java.util.List;

public class UserTagAdapter extends CustomAdapter {

	Context ctx;
	private LayoutInflater inflater;

	private List<TagInfo> tagList;

	public UserTagAdapter(Context context) {
		super();
		this.ctx = context;
		tagList = new ArrayList<TagInfo>();

		inflater = LayoutInflater.from(ctx);
	}

	/**
	 * A null list is ignored, so the previous tags stay.
	 */
	public void setTagList(List<TagInfo> tagList) {
		if (tagList != null) {
			this.tagList = tagList;
		}
	}

	@Override
	public int getCount() {
		return tagList != null ? tagList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * ORs every tag id together as bit flags: ids 1 and 4 give 5, and an empty list gives 0.
	 */
	public long getTagValue() {
		long v = 0;
		for (TagInfo t : tagList) {
			v |= t.id;
		}

		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TagViewHolder viewHolder = null;

		if (convertView != null) {
			viewHolder = (TagViewHolder) convertView.getTag();
		}

		TagInfo t = tagList.get(position);

		// A row without a recycled holder inflates the tag template and keeps the new holder in
		// its tag for reuse.
		if (viewHolder == null) {
			viewHolder = new TagViewHolder();

			viewHolder.view = inflater.inflate(R.layout.template_info_tag,
					null);
			viewHolder.view.setTag(viewHolder);
		}

		viewHolder.tagInfo = t;

		TextView tag_name = (TextView) viewHolder.view
				.findViewById(R.id.tag_name);

		tag_name.setText(t.name);

		return viewHolder.view;
	}

	public static class TagViewHolder {
		public View view;
		public TagInfo tagInfo;
	}

}

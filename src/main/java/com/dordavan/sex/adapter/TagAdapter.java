/*
 * Lists tags for a single choice, using the same row layout and holder scheme as the multi-select
 * tag adapter. check marks each tag whose id matches and clears all the others, so at most one is
 * checked unless several tags share that id. getCheckedId then returns the first checked tag, or
 * null.
 */
package com.dordavan.sex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordavan.sex.R;
import com.dordavan.sex.db.TagInfo;

import java.util.ArrayList;
import java.util.List;

public class TagAdapter extends BaseAdapter {
	private List<TagInfo> tagList;
	Context ctx;
	LayoutInflater inflater;
	
	public TagAdapter(Context ctx) {
		super();
		this.ctx = ctx;
		tagList = new ArrayList<TagInfo>();
		inflater = LayoutInflater.from(ctx);
	}
	
	/**
	 * A null list is ignored and the previous one stays; the stored list is the caller's object,
	 * with no change notified.
	 */
	public void setTagList(List<TagInfo> tagList){
		if(tagList!=null){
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
	public static class TagViewHolder{
		public View view;
		public TagInfo tagInfo;
	}
	/**
	 * Checking id 3 among tags 1, 3 and 5 leaves only 3 checked, whatever was checked before; an
	 * id with no match clears every tag.
	 */
	public void check(int id){
		for(TagInfo t : tagList){
			if(t.id==id){
				t.isCheck=true;
			}else{
				t.isCheck=false;
			}
		}
		notifyDataSetChanged();
	}
	
	public TagInfo getCheckedId(){
		for(TagInfo t : tagList){
			if(t.isCheck){
				return t;
			}
		}
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Any view that carries a tag is treated as a TagViewHolder and reused as it is.
		Object tag = convertView != null?convertView.getTag():null;
		TagViewHolder viewHolder = null;
		TagInfo t = tagList.get(position);
		if(tag!=null){
			viewHolder = (TagViewHolder)tag;
		}else{
			viewHolder = new TagViewHolder();
			viewHolder.view = inflater.inflate(R.layout.template_tag, null);
			viewHolder.view.setTag(viewHolder);
		}
		viewHolder.tagInfo=t;
		RelativeLayout  r_layout = (RelativeLayout)viewHolder.view.findViewById(R.id.tagInfo);
		ImageView icon_check = (ImageView)viewHolder.view.findViewById(R.id.icon_check);
		TextView tag_name = (TextView)viewHolder.view.findViewById(R.id.tag_name);
		tag_name.setText(t.name);
		// Background and check mark are set in both branches, so recycled rows show the current
		// tag's state.
		if(t.isCheck){
			r_layout.setBackgroundResource(R.color.colorNewsTemplateSelect);
			icon_check.setVisibility(View.VISIBLE);
		}else{
			r_layout.setBackgroundResource(R.color.colorNewsTemplate);
			icon_check.setVisibility(View.GONE);
		}
		return viewHolder.view;
	}
}

/*
 * Lists tags for multiple choice. Each row shows the tag's name, and a set isCheck flag adds a
 * check mark and a highlight background. check flips the flag on every tag with the given id and
 * redraws the list; getCheckedTags collects all checked tags in list order. Selection state lives
 * on the TagInfo objects themselves, and setTagList keeps the caller's list object.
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

public class TagAbilityAdapter extends BaseAdapter {
	private List<TagInfo> tagList;
	Context ctx;
	LayoutInflater inflater;
	
	public TagAbilityAdapter(Context ctx) {
		super();
		this.ctx = ctx;
		tagList = new ArrayList<TagInfo>();
		inflater = LayoutInflater.from(ctx);
	}
	
	/**
	 * A null list is ignored and the previous list stays; no change is notified here.
	 */
	public void setTagList(List<TagInfo> tagList){
		if(tagList!=null){
			this.tagList = tagList;
		}
	}
	public List<TagInfo> getCheckedTags(){
		List<TagInfo> tList = new ArrayList<TagInfo>();
		for(TagInfo t : tagList){
			if(t.isCheck){
				tList.add(t);
			}
		}
		return tList;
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
	 * Toggles rather than sets, so calling it twice with the same id restores the tag; other tags
	 * keep their state.
	 */
	public void check(int id){
		for(TagInfo t : tagList){
			if(t.id==id){
				t.isCheck = !t.isCheck;
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Returns only the first checked tag in list order, or null if none is checked.
	 */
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
		// Any view that carries a tag is treated as a TagViewHolder and reused.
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
		// Both branches reset background and check mark, so a recycled row never keeps another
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

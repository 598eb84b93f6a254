/*
 * Feeds a ListView with posts and advertisement entries kept together in one List<Object>, in
 * display order. Callers add a page of posts to the top or bottom through addPostList, which can
 * also append one ad after the page. getView checks each entry's runtime type and hands it to one
 * of two builders, which inflate either the post row or the ad row. A recycled row is reused only
 * when the holder in its tag last showed the same kind of data. Every clickable view reports to
 * the one listener passed in, and its tag (a Profile, a Post or a Bundle) tells the listener what
 * was tapped.
 */
package com.dordavan.sex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.R;
import com.dordavan.sex.drawable.URLDrawable;
import com.dordavan.sex.drawable.URLImageView;
import com.dordavan.sex.protocol.PbServiceMsgNew;
import com.dordavan.sex.utils.DataUtil;
import com.dordavan.sex.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class NewsAdapter extends BaseAdapter {
	private static String TAG = NewsAdapter.class.getSimpleName();
	BaseApplication app;
	Context ctx;
	LayoutInflater inflater;
	/**
	 * Holds Post and ADInfo objects mixed together; getView, getPost and getPostList tell them
	 * apart with instanceof.
	 */
	private List<Object> mDataList;//存放列表数据
	Drawable loadingDrawable;
	Drawable failDrawable;
	Drawable failedFaceDrawable;
	Drawable defaultManFaceDrawable;
	Drawable defaultWoManFaceDrawable;
	/**
	 * One handler for every clickable view in both row kinds; it reads what was tapped from the
	 * view's tag.
	 */
	OnClickListener clickListener;
	
	public NewsAdapter(Context ctx,BaseApplication app,OnClickListener clickListener) {
		super();
		this.app=app;
		this.ctx = ctx;
		inflater = LayoutInflater.from(this.ctx);
		this.mDataList = new ArrayList<Object>();
		//图片加载中的占位图
		loadingDrawable = this.ctx.getResources().getDrawable(R.drawable.url_image_loading);
		//图片加载失败时的占位图
		failDrawable = this.ctx.getResources().getDrawable(R.drawable.url_image_failed);
		failedFaceDrawable = this.ctx.getResources().getDrawable(R.drawable.face_default);
		// The man or woman default face is chosen by the poster's sex and serves as both the
		// loading image and the failure image for that avatar.
		defaultManFaceDrawable = this.ctx.getResources().getDrawable(R.drawable.face_def_man);
		defaultWoManFaceDrawable = this.ctx.getResources().getDrawable(R.drawable.face_def_woman);
   	  	this.clickListener=clickListener;
	}
	/**
	 * 清除列表数据
	 */
	public void clearPostList(){
		// Swaps in a fresh empty list and notifies, so the ListView redraws with zero rows.
		mDataList=new ArrayList<Object>();
		notifyDataSetChanged();
	}
	/**
	 * 添加post列表
	 * @param list
	 * @param addTop
	 * @param ad广告
	 */
	public void addPostList(List<PbServiceMsgNew.Post> list,boolean addTop,PbServiceMsgNew.ADInfo ad){
		// A null page is ignored entirely, including its ad, and no change is notified.
		if(list!=null){
			if(addTop){
				int len = list.size();
				// Inserting at index 0 from the last element backwards keeps the page's own order
				// at the top: page [A,B] over existing [C] first gives [B,C], then [A,B,C].
				for (int i = len-1; i > -1; i--) {
					mDataList.add(0, list.get(i));
				}
			}else{
				mDataList.addAll(list);
			}
			// The ad always goes at the very end of the whole list, even when the page itself was
			// put at the top.
			if(ad!=null){
				mDataList.add(ad);
			}
			notifyDataSetChanged();
		}
	}
	/**
	 * 获取第一条或者最后一条数据,广告数据忽略
	 * @param isFirst
	 * @return
	 */
	public PbServiceMsgNew.Post getPost(boolean isFirst){
		if(mDataList!=null){
			// Both scans skip ADInfo entries, so the first or last real post is returned; the
			// result is null when the list holds no Post.
			if(isFirst){
				for (int i = 0; i < mDataList.size(); i++) {
					if(mDataList.get(i) instanceof PbServiceMsgNew.Post){
						return (PbServiceMsgNew.Post)mDataList.get(i);
					}
				}
				return null;
			}else{
				for (int i = mDataList.size()-1; i >=0; i--) {
					if(mDataList.get(i) instanceof PbServiceMsgNew.Post){
						return (PbServiceMsgNew.Post)mDataList.get(i);
					}
				}
			}
		}
		return null;
	}
	/**
	 * 获取list
	 * @return
	 */
	public List<PbServiceMsgNew.Post> getPostList(){
		// Builds a new list on each call, filtered down to posts in display order, so adding to or
		// removing from it leaves the adapter unchanged.
		List<PbServiceMsgNew.Post> list = new ArrayList<PbServiceMsgNew.Post>();
		for (int i = 0; i < mDataList.size(); i++) {
			if(mDataList.get(i) instanceof PbServiceMsgNew.Post){
				list.add((PbServiceMsgNew.Post)mDataList.get(i));
			}
		}
		return list;
	}
	@Override
	public int getCount() {
		// Ads count as rows here, so positions index the mixed list directly.
		return this.mDataList != null ? this.mDataList.size() : 0;
	}
	
	@Override
	public Object getItem(int position) {
		return position;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Dispatches by runtime type to the matching overload of getView.
		Object item = mDataList.get(position);
		 if (item instanceof PbServiceMsgNew.Post) {// 正常数据
			 return getView((PbServiceMsgNew.Post) item, convertView, parent);
		 }else if(item instanceof PbServiceMsgNew.ADInfo){
			 return getView((PbServiceMsgNew.ADInfo)item, convertView, parent);
		 }
		return null;
	}
	
	/**
	 * 初始化广告
	 * @param ad
	 * @param convertView
	 * @param parent
	 * @return
	 */
	public View getView(PbServiceMsgNew.ADInfo ad,View convertView, ViewGroup parent){
		NewsViewHolder viewHolder = null;
		if (convertView != null) {
			viewHolder = (NewsViewHolder) convertView.getTag();
		}
		// A recycled view is reused only if its holder last showed an ad; a post row, or a view
		// with no holder, leads to a fresh inflate of the ad layout.
		if (viewHolder == null || !(viewHolder.data instanceof PbServiceMsgNew.ADInfo)) {
			viewHolder = new NewsViewHolder();
			viewHolder.view = inflater.inflate(R.layout.news_advertisement, null);
			viewHolder.view.setTag(viewHolder);
		}
		viewHolder.data = ad;
		TextView ad_title = (TextView) viewHolder.view.findViewById(R.id.ad_title);
		URLImageView ad_image = (URLImageView) viewHolder.view.findViewById(R.id.ad_image);
		TextView ad_install_number = (TextView)viewHolder.view.findViewById(R.id.ad_install_number);
		TextView ad_install_btn = (TextView)viewHolder.view.findViewById(R.id.ad_install_btn);
		ad_title.setText(ad.getAdTitle());
		ad_install_number.setText("已经有"+ad.getDownCount()+"人参与");
		ad_install_btn.setOnClickListener(clickListener);
		// The install button carries the ad's url and id in a Bundle tag, which the shared click
		// listener reads.
		Bundle bundle = new Bundle();
		bundle.putString("url",ad.getAdUrl());
		bundle.putLong("id",ad.getAdId());
		ad_install_btn.setTag(bundle);
		String imgUrl = ad.getAdPic();
		// A missing or empty picture URL shows the failure image at once instead of starting a
		// load.
		if (imgUrl != null && !TextUtils.isEmpty(imgUrl)) {
			Drawable drawable = URLDrawable.getDrawable(imgUrl,loadingDrawable, failDrawable);
			ad_image.setImageDrawable(drawable);
		}else{
			ad_image.setImageDrawable(failDrawable);
		}
		return viewHolder.view;
	}
	/**
	 * Binds one post row: avatar, text, praise and reply counters, chat button, author name, sex
	 * and VIP icons, and an optional cover picture.
	 */
	public View getView(PbServiceMsgNew.Post p, View convertView, ViewGroup parent) {
		NewsViewHolder viewHolder = null;
		if (convertView != null) {
			viewHolder = (NewsViewHolder) convertView.getTag();
		}
		PbServiceMsgNew.Profile profie= p.getProfile();
		// An ad row, or a view without a holder, is never reused for a post; a new post layout is
		// inflated instead.
		if (viewHolder == null || !(viewHolder.data instanceof PbServiceMsgNew.Post)) {
			viewHolder = new NewsViewHolder();
			viewHolder.view = inflater.inflate(R.layout.template_news, null);
			viewHolder.view.setTag(viewHolder);
		}
		
		viewHolder.data = p;
		URLImageView cover = (URLImageView) viewHolder.view.findViewById(R.id.cover);
		TextView content = (TextView) viewHolder.view.findViewById(R.id.content);
		TextView sendTime = (TextView)viewHolder.view.findViewById(R.id.sendTime);
		TextView nickName =(TextView) viewHolder.view.findViewById(R.id.nickName);
		ImageView sexIcon = (ImageView)viewHolder.view.findViewById(R.id.sexicon);
		ImageView vipIcon = (ImageView)viewHolder.view.findViewById(R.id.vipicon);
		URLImageView face = (URLImageView)viewHolder.view.findViewById(R.id.face);
		TextView receiveBtn = (TextView)viewHolder.view.findViewById(R.id.action_chat);
		TextView reply_count = (TextView)viewHolder.view.findViewById(R.id.reply_count);
		TextView love_count = (TextView)viewHolder.view.findViewById(R.id.love_count);
		Drawable drawable = profie.getSex()==AppConstants.SEX.MAN?defaultManFaceDrawable:defaultWoManFaceDrawable;
		String imgUrl = profie.getIcon();
		if (imgUrl != null && !TextUtils.isEmpty(imgUrl)) {
			Drawable dr = URLDrawable.getDrawable(imgUrl,drawable, drawable);
			face.setImageDrawable(dr);
		}else{
			face.setImageDrawable(drawable);
		}
		// The face carries the Profile as its tag, so a tap on the avatar tells the listener whose
		// profile it is.
		face.setTag(profie);
		face.setOnClickListener(this.clickListener);
		content.setText(p.getContent());
		love_count.setText(StringUtil.getCountStr(p.getPraise()));
		// Both counters carry the whole Post as their tag, for the listener to act on that post.
		love_count.setTag(p);
		love_count.setOnClickListener(this.clickListener);
		reply_count.setText(StringUtil.getCountStr(p.getReplyCount()));
		reply_count.setTag(p);
		reply_count.setOnClickListener(this.clickListener);
		if(profie.getAccount().equals(this.app.getAccount())){//当前发布人是自己,则无法进行聊天
			// GONE must be set explicitly, because a recycled row may have shown the button for
			// another author's post.
			receiveBtn.setVisibility(View.GONE);
		}else{
			receiveBtn.setTag(profie);
			receiveBtn.setOnClickListener(this.clickListener);
			receiveBtn.setVisibility(View.VISIBLE);
		}
		
		sendTime.setText(DataUtil.parseTimeToDate(p.getPostTime()));
		String name = profie.getNickName();
		// Falls back to the post's account when the profile's nickname is null or empty.
		if(TextUtils.isEmpty(name)){
			name = p.getAccount();
		}
		nickName.setText(name);
		Drawable bg = ctx.getResources().getDrawable(profie.getSex()==AppConstants.SEX.MAN?R.drawable.man_icon:R.drawable.woman_icon);
		sexIcon.setImageDrawable(bg);
		
		// Any userType above zero shows the VIP icon; both branches are needed so that recycled
		// rows don't keep a stale icon.
		if(profie.getUserType()>0){
			vipIcon.setVisibility(View.VISIBLE);
		}else{
			vipIcon.setVisibility(View.GONE);
		}
		
		String picContent = p.getPicContent();
		// Posts without a picture hide the cover, which also hides any picture left on a recycled
		// row.
		if (picContent != null && !TextUtils.isEmpty(picContent)) {
			cover.setVisibility(View.VISIBLE);
			URLDrawable coverDrawable = URLDrawable.getDrawable(picContent,loadingDrawable, failDrawable);
			// getDrawable may return null, so the translucent black click-filter colour is applied
			// only to a real drawable.
			if(coverDrawable!=null){
				coverDrawable.setClickFliterColor(Color.parseColor("#30000000"));
			}
			cover.setImageDrawable(coverDrawable);
		}else{
			cover.setVisibility(View.GONE);
		}
		return viewHolder.view;
	}
	/**
	 * Set as each row view's tag; data records whether the row last showed a Post or an ADInfo,
	 * and that decides reuse.
	 */
	public static class NewsViewHolder {
		public Object data;
		public View view;
	}
}

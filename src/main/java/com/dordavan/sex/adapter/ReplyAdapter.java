/*
 * Shows the replies to one post as rows, each naming the author and, for a nested reply, the
 * person being answered. Callers fill a typed list through addReplyList or AddReply. Neither
 * method notifies the ListView, so the caller must call notifyDataSetChanged. getView inflates a
 * row once, caches its child views in a ReplyViewHolder stored as the row's tag, and calls
 * setViewContent to rebind them at every position. The author's face and the reply button share
 * one click listener, and each carries the Reply as its tag.
 */
package com.dordavan.sex.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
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

import java.util.ArrayList;
import java.util.List;

public class ReplyAdapter extends BaseAdapter {
	private static String TAG = ReplyAdapter.class.getSimpleName();
	Context ctx;
	/**
	 * Reply rows in display order; getReply and getLastReply read its ends.
	 */
	List<PbServiceMsgNew.Reply> replyList;
	BaseApplication app;
	Drawable failedFaceDrawable;
	Drawable defaultManFaceDrawable;
	Drawable defaultWoManFaceDrawable;
	OnClickListener clickListener;
	public ReplyAdapter(BaseApplication app,Context ctx,OnClickListener click) {
		super();
		this.app=app;
		this.ctx = ctx;
		replyList = new ArrayList<PbServiceMsgNew.Reply>();
		failedFaceDrawable = this.ctx.getResources().getDrawable(R.drawable.face_default);
		defaultManFaceDrawable = this.ctx.getResources().getDrawable(R.drawable.face_def_man);
		defaultWoManFaceDrawable = this.ctx.getResources().getDrawable(R.drawable.face_def_woman);
		this.clickListener=click;
	}
	/**
	 * 获取第一条或者最后一条数据
	 * @param isFirst
	 * @return
	 */
	public PbServiceMsgNew.Reply getReply(boolean isFirst){
		// Gives the head or tail element, or null when the list is empty.
		if(replyList!=null&&replyList.size()>0){
			if(isFirst){
				return replyList.get(0);
			}else{
				return replyList.get(replyList.size()-1);
			}
		}
		return null;
	}
	/**
	 * 添加数据
	 * @param list
	 * @param addTop
	 */
	public void addReplyList(List<PbServiceMsgNew.Reply> list,boolean addTop){
		if(list!=null){
			if(addTop){
				int len = list.size();
				// Walks the page backwards, inserting each reply at index 0, so [A,B] placed over
				// [C] ends as [A,B,C] with the page's order kept.
				for (int i = len-1; i > -1; i--) {
					replyList.add(0, list.get(i));
				}
			}else{
				replyList.addAll(list);
			}
		}
	}
	/**
	 * 添加一条reply
	 * @param reply
	 */
	public void AddReply(PbServiceMsgNew.Reply reply){
		// A null reply is ignored; any other reply is appended after the current last row.
		if(reply!=null){
			replyList.add(reply);
		}
	}
	public PbServiceMsgNew.Reply getLastReply(){
		if(replyList!=null&&replyList.size()>0){
			return replyList.get(replyList.size()-1);
		}
		return null;
	}
	
	@Override
	public int getCount() {
		return replyList.size();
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
	 * Caches a row's child views so that findViewById runs only when the row is first inflated.
	 */
	public static class ReplyViewHolder{
		PbServiceMsgNew.Reply reply;
		TextView content;
		TextView sendTime;
		TextView title;
		ImageView sexIcon;
		ImageView vipIcon;
		URLImageView face;
		TextView receiveBtn;
	}
	
	private void setViewContent(ReplyViewHolder viewHolder , PbServiceMsgNew.Reply p){
		PbServiceMsgNew.Profile profie= p.getProfile();
		PbServiceMsgNew.Profile profie_to= p.getToProfile();
		// These two comparisons decide whether author and addressee are labelled 我 ("me") and
		// whether the reply button is shown.
		boolean isSendMyself = app.getAccount().equals(profie.getAccount());
		boolean isToMyself = app.getAccount().equals(profie_to.getAccount());
		Drawable drawable = profie.getSex()==AppConstants.SEX.MAN?defaultManFaceDrawable:defaultWoManFaceDrawable;
		String imgUrl = profie.getIcon();
		if (imgUrl != null && !TextUtils.isEmpty(imgUrl)) {
			Drawable dr = URLDrawable.getDrawable(imgUrl,drawable,drawable);
			viewHolder.face.setImageDrawable(dr);
		}else{
			viewHolder.face.setImageDrawable(drawable);
		}
		
		viewHolder.content.setText(p.getContent());
		
		viewHolder.sendTime.setText(DataUtil.parseTimeToMinute(p.getReplyTime()));
		String ms = "";
		String mt = "";
		if(isSendMyself){
			ms = "我";
		}else{
			// A null or empty nickname falls back to the account, for both author and addressee.
			if(TextUtils.isEmpty(profie.getNickName())){
				ms = profie.getAccount();
			}else{
				ms = profie.getNickName();
			}
		}
		if(isToMyself){
			mt = "我";
		}else{
			if(TextUtils.isEmpty(profie_to.getNickName())){
				mt = profie_to.getAccount();
			}else{
				mt = profie_to.getNickName();
			}
		}
		String str="";
		// Only the author's name is shown when the target name is empty, when someone replies to
		// their own reply, or when mainReplyId is zero or below. Otherwise author "ann" answering
		// account "bob" with mainReplyId 5 gives "ann  回复  bob".
		if(TextUtils.isEmpty(mt)||(profie.getAccount().equals(profie_to.getAccount()))||p.getMainReplyId()<=0){
			str = ms;
		}else{
			str = ms+"  回复  "+mt;
		}
		viewHolder.title.setText(str);
		Drawable bg = ctx.getResources().getDrawable(profie.getSex()==AppConstants.SEX.MAN?R.drawable.man_icon:R.drawable.woman_icon);
		viewHolder.sexIcon.setImageDrawable(bg);
		
		if(profie.getUserType()>0){
			viewHolder.vipIcon.setVisibility(View.VISIBLE);
		}else{
			viewHolder.vipIcon.setVisibility(View.GONE);
		}
		// One's own replies hide the reply button; setting GONE explicitly stops a recycled row
		// from keeping another row's visible button.
		if(!isSendMyself){
			viewHolder.receiveBtn.setVisibility(View.VISIBLE);
			viewHolder.receiveBtn.setOnClickListener(this.clickListener);
			viewHolder.receiveBtn.setTag(p);
		}else{
			viewHolder.receiveBtn.setVisibility(View.GONE);
		}
		viewHolder.face.setOnClickListener(this.clickListener);
		viewHolder.face.setTag(p);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ReplyViewHolder viewHolder = null;
		PbServiceMsgNew.Reply p = replyList.get(position);
		// A new row is inflated and its views are looked up only when there is no view to recycle;
		// otherwise the cached holder from the tag is reused.
		if(convertView==null){
			viewHolder = new ReplyViewHolder();
			convertView = LayoutInflater.from(ctx).inflate(R.layout.template_news_detail, null);
			viewHolder.content = (TextView)convertView.findViewById(R.id.content);
			viewHolder.sendTime = (TextView)convertView.findViewById(R.id.sendTime);
			viewHolder.title = (TextView)convertView.findViewById(R.id.title);
			viewHolder.sexIcon = (ImageView)convertView.findViewById(R.id.sexicon);
			viewHolder.vipIcon = (ImageView)convertView.findViewById(R.id.vipicon);
			viewHolder.face = (URLImageView)convertView.findViewById(R.id.face);
			viewHolder.receiveBtn = (TextView)convertView.findViewById(R.id.reciveBt);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ReplyViewHolder)convertView.getTag();
		}
		setViewContent(viewHolder, p);
		return convertView;
	}
}

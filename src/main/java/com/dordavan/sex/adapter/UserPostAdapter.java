/*
 * Feeds a user's posts into rows showing the text, a month/day badge, the reply and praise counts
 * and an optional cover picture. addPostList adds posts in batches, either before the current
 * posts or after them. getPost returns the first or the last post. Rows reuse the NewsViewHolder
 * and the news template layout.
 */
package com.dordavan.sex.adapter;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.R;
import com.dordavan.sex.adapter.NewsAdapter.NewsViewHolder;
import com.dordavan.sex.business.handler.ConfigHanlder;
import com.dordavan.sex.drawable.URLDrawable;
import com.dordavan.sex.drawable.URLImageView;
import com.dordavan.sex.protocol.PbServiceMsgNew.Post;
import com.dordavan.sex.utils.DataUtil;
import com.dordavan.sex.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class UserPostAdapter extends BaseAdapter {

	private List<Post> postList;

	LayoutInflater inflater;

	BaseApplication app;

	ConfigHanlder configHanlder;

	Drawable loadingDrawable;
	Drawable failDrawable;
	Drawable defaultFaceDrawable;

	public UserPostAdapter(BaseApplication app) {
		super();
		this.app = app;
		this.configHanlder = (ConfigHanlder) app
				.getBusinessHandler(AppConstants.HANDLER_CONF);

		postList = new ArrayList<Post>();

		// These placeholders are passed to every cover URLDrawable in getView.
		loadingDrawable = app.getResources().getDrawable(
				R.drawable.url_image_loading);
		failDrawable = app.getResources().getDrawable(
				R.drawable.url_image_failed);

		defaultFaceDrawable = app.getResources().getDrawable(
				R.drawable.face_default);

		inflater = LayoutInflater.from(app.getApplicationContext());

	}

	/**
	 * A null list is ignored. With addTop, the batch is walked backwards and each item is inserted
	 * at index 0, so the batch keeps its own order: existing [C] plus [A, B] gives [B, C], then
	 * [A, B, C]. Otherwise the batch is appended.
	 */
	public void addPostList(List<Post> list, boolean addTop) {
		if (list != null) {
			if (addTop) {
				int len = list.size();
				for (int i = len - 1; i > -1; i--) {
					postList.add(0, list.get(i));
				}
			} else {
				postList.addAll(list);
			}
		}
	}

	/**
	 * Returns the first post when isFirst is true and the last one otherwise, or null when the
	 * list is empty.
	 */
	public Post getPost(boolean isFirst) {

		return postList != null && postList.size() > 0 ? (isFirst ? postList
				.get(0) : postList.get(postList.size() - 1)) : null;
	}

	/**
	 * Returns the live list, so changes the caller makes to it change what the adapter shows.
	 */
	public List<Post> getPostList() {
		return postList;
	}

	@Override
	public int getCount() {
		return postList != null ? postList.size() : 0;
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
		NewsViewHolder viewHolder = null;

		if (convertView != null) {
			viewHolder = (NewsViewHolder) convertView.getTag();
		}

		Post p = postList.get(position);

		if (viewHolder == null) {
			viewHolder = new NewsViewHolder();

			viewHolder.view = inflater.inflate(R.layout.template_info_news,
					null);
			viewHolder.view.setTag(viewHolder);
		}

		viewHolder.data = p;

		URLImageView cover = (URLImageView) viewHolder.view
				.findViewById(R.id.cover);
		TextView content = (TextView) viewHolder.view
				.findViewById(R.id.content);
		TextView sendTimeDate = (TextView) viewHolder.view
				.findViewById(R.id.sendTimeDate);
		TextView sendTimeMonth = (TextView) viewHolder.view
				.findViewById(R.id.sendTimeMonth);
		TextView pinglun = (TextView) viewHolder.view
				.findViewById(R.id.pinglun);
		TextView love = (TextView) viewHolder.view.findViewById(R.id.love);

		content.setText(p.getContent());

		// The display time is split on '-'. The first part is the month, shown with a month
		// suffix, and the second part is the day.
		String timeStr = DataUtil.parseShowTime(p.getPostTime());

		if (timeStr != null) {
			String d[] = timeStr.split("-");
			sendTimeMonth.setText(d[0] + "月");
			sendTimeDate.setText(d[1]);
		}

		pinglun.setText(StringUtil.getCountStr(p.getReplyCount()));
		love.setText(StringUtil.getCountStr(p.getPraise()));

		// The cover is hidden when the post has no picture URL; otherwise it loads with the
		// loading and failure placeholders.
		if (!TextUtils.isEmpty(p.getPicContent())) {
			cover.setVisibility(View.VISIBLE);

			URLDrawable drawable = URLDrawable.getDrawable(p.getPicContent(),
					loadingDrawable, failDrawable);
			cover.setImageDrawable(drawable);
		} else {
			cover.setVisibility(View.GONE);
		}

		return viewHolder.view;
	}

}

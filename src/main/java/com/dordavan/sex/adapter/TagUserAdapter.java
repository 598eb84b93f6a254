/*
 * Supplies list rows for interaction users, each showing a face image, a display name and a VIP
 * marker. setUserList swaps the backing list, and the list view then calls getCount and getView.
 * Each row reuses a recycled view through the holder kept in its tag. Faces load from the profile
 * icon URL, with a sex-based default face as the fallback.
 */
package com.dordavan.sex.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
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
import com.dordavan.sex.protocol.PbServiceMsgNew.InteractionUser;
import com.dordavan.sex.protocol.PbServiceMsgNew.Profile;

import java.util.ArrayList;
import java.util.List;

public class TagUserAdapter extends BaseAdapter {

	List<InteractionUser> userList;
	Context ctx;
	LayoutInflater inflater;

	Drawable failedFaceDrawable;
	Drawable defaultManFaceDrawable;
	Drawable defaultWoManFaceDrawable;
	BaseApplication app;

	/**
	 * Resolves the default faces and the inflater once from the application context, so getView
	 * does no resource lookups per row.
	 */
	public TagUserAdapter(BaseApplication _app) {
		app = _app;
		ctx = app.getApplicationContext();
		userList = new ArrayList<PbServiceMsgNew.InteractionUser>();

		failedFaceDrawable = ctx.getResources()
				.getDrawable(R.drawable.face_default);

		defaultManFaceDrawable = ctx.getResources().getDrawable(
				R.drawable.face_def_man);
		defaultWoManFaceDrawable = ctx.getResources().getDrawable(
				R.drawable.face_def_woman);

		inflater = LayoutInflater.from(ctx);

	}

	/**
	 * The given list is stored, not copied, and this method does not ask the view to redraw.
	 */
	public void setUserList(List<InteractionUser> userList) {
		this.userList = userList;
	}

	@Override
	public int getCount() {
		return userList.size();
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
		UserViewHolder viewHolder = null;
		// A recycled row carries its holder as its tag; a null convertView or a missing tag leads
		// to a fresh inflate below.
		if (convertView != null) {
			viewHolder = (UserViewHolder) convertView.getTag();
		}

		InteractionUser userInfo = userList.get(position);

		if (viewHolder == null) {
			viewHolder = new UserViewHolder();

			viewHolder.view = inflater.inflate(R.layout.template_user, null);
			viewHolder.view.setTag(viewHolder);
		}

		viewHolder.userInfo = userInfo;

		URLImageView face = (URLImageView) viewHolder.view
				.findViewById(R.id.face);
		TextView nickName = (TextView) viewHolder.view
				.findViewById(R.id.nickName);
		ImageView vipIcon = (ImageView) viewHolder.view
				.findViewById(R.id.vip_icon);

		Profile p = userInfo.getProfile();

		String faceUrl = p != null ? p.getIcon() : null;
		// Falls back to the account name when the nickname is empty.
		String nick = p != null && !TextUtils.isEmpty(p.getNickName()) ? p
				.getNickName() : p.getAccount();

		// Any sex value other than MAN gets the woman default.
		Drawable defaultFaceDrawable = p.getSex() == AppConstants.SEX.MAN ? defaultManFaceDrawable
				: defaultWoManFaceDrawable;
		// URLDrawable shows the default face both while loading and on failure; a null or empty
		// URL uses the default directly.
		Drawable faceDrawable = faceUrl != null
				&& !TextUtils.isEmpty(faceUrl) ? URLDrawable.getDrawable(
				faceUrl, defaultFaceDrawable, defaultFaceDrawable)
				: defaultFaceDrawable;
		face.setImageDrawable(faceDrawable);

		nickName.setText(nick);

		// Any positive user type shows the VIP icon; GONE frees its space for 0 or below.
		if (p.getUserType() > 0) {
			vipIcon.setVisibility(View.VISIBLE);
		} else {
			vipIcon.setVisibility(View.GONE);
		}

		return viewHolder.view;
	}

	public static class UserViewHolder {
		public View view;
		public InteractionUser userInfo;
	}

}

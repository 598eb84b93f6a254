/*
 * Shows a ProfileList of users, one row each with an avatar, a display name and a VIP icon. The
 * list is set as a whole through setProfileList and read by index in getView; with no list, the
 * count is zero. Avatar placeholders depend on the profile's sex. They are loaded once in the
 * constructor and shared by all rows.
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

public class NearbyAdapter extends BaseAdapter
{


    BaseApplication app;
    Context context ;

    //默认的表情图标(全局成员，只生成一个避免在循环中创建对象)
    Drawable  defaultManFaceDrawable;
    Drawable  defaultWoManFaceDrawable;

    Drawable  failedFaceDrawable;
    LayoutInflater inflater;
    /**
     * Stays null until setProfileList runs, and getCount treats null as an empty list.
     */
    PbServiceMsgNew.ProfileList profileList = null;

    public NearbyAdapter(BaseApplication baseApp){
        app = baseApp ;
        context  = app.getApplicationContext();
        inflater = LayoutInflater.from(context);
        failedFaceDrawable = context.getResources().getDrawable(R.drawable.face_default);
        defaultManFaceDrawable = context.getResources().getDrawable(R.drawable.face_def_man);
        defaultWoManFaceDrawable = context.getResources().getDrawable(R.drawable.face_def_woman);
    }

    /**
     * Replaces the whole list without notifying the view, so the caller must call
     * notifyDataSetChanged.
     */
    public void setProfileList(PbServiceMsgNew.ProfileList p){
        profileList = p;
    }

    @Override
    public int getCount()
    {
        return profileList != null? profileList.getProfileCount():0;
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the position; the Profile is on the row's NearbyViewHolder.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        NearbyViewHolder viewHolder = null;
        Object tag = convertView!=null?convertView.getTag():null;
        PbServiceMsgNew.Profile profile = profileList.getProfile(position);
        if (tag != null) {
            viewHolder = (NearbyViewHolder) tag;
        } else {
            viewHolder = new NearbyViewHolder();
            viewHolder.view = inflater.inflate(R.layout.template_user,null);
            viewHolder.view.setTag(viewHolder);
        }

        viewHolder.profile = profile;

        URLImageView face = (URLImageView) viewHolder.view.findViewById(R.id.face);

        TextView nickName = (TextView) viewHolder.view.findViewById(R.id.nickName);

        ImageView vipIcon = (ImageView) viewHolder.view.findViewById(R.id.vip_icon);

        Drawable faceDrawable = null;

        String faceUrl =  (profile!=null?profile.getIcon():null);

        // The display name is the nickname, or the account when the nickname is empty.
        String nick = (profile != null && !TextUtils.isEmpty(profile.getNickName()))? profile.getNickName():profile.getAccount();

        // AppConstants.SEX.MAN picks the male placeholder, and every other value gets the female
        // one.
        Drawable defaultFaceDrawable = (profile.getSex() == AppConstants.SEX.MAN)?defaultManFaceDrawable:defaultWoManFaceDrawable;

        // When an icon url exists, the placeholder serves as both the loading and the failure
        // image; otherwise it is shown directly.
        if(faceUrl!=null && !TextUtils.isEmpty(faceUrl)){
            faceDrawable = URLDrawable.getDrawable(faceUrl,defaultFaceDrawable,defaultFaceDrawable);
        }else{
            faceDrawable = defaultFaceDrawable;
        }

        face.setImageDrawable(faceDrawable);
        nickName.setText(nick);

        // A userType above 0 shows the VIP icon. Both branches set visibility, so a recycled row
        // never keeps the previous user's icon.
        if(profile.getUserType()>0){
            vipIcon.setVisibility(View.VISIBLE);
        }
        else{
            vipIcon.setVisibility(View.GONE);
        }

        return viewHolder.view;
    }

    /**
     * Stored as the row's tag, and profile is reassigned on every bind.
     */
    public static class NearbyViewHolder {

        public PbServiceMsgNew.Profile profile;
        public View view ;
    }


}

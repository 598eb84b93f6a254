/*
 * Shows one row per message, with the other party's avatar, name and VIP badge, a preview of the
 * content, the time and an unread red dot. Which party is shown depends on whether the current
 * account sent the message. The list can be replaced as a whole through setMsgTabList. The red-dot
 * state comes from RedDotManager, which is fetched from the application at construction.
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
import com.dordavan.sex.db.MessageEntity;
import com.dordavan.sex.drawable.URLDrawable;
import com.dordavan.sex.drawable.URLImageView;
import com.dordavan.sex.manager.RedDotManager;
import com.dordavan.sex.utils.DataUtil;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

public class MsgAdapter extends BaseAdapter {

    Context ctx;
    BaseApplication app;
    LayoutInflater inflater;
    RedDotManager  redDotManager;
    Drawable faceDefaultDrawable = null; //加载图片失败的情况
    LinkedList<MessageEntity> msgList;


    /**
     * Stores the caller's list object itself and does not call notifyDataSetChanged, so the caller
     * has to refresh the view afterwards.
     */
    public void setMsgTabList(LinkedList<MessageEntity> msgList) {
        this.msgList = msgList;
    }

    public MsgAdapter(Context context, BaseApplication _app) {
        ctx = context;
        msgList = new LinkedList<MessageEntity>();
        faceDefaultDrawable = ctx.getResources().getDrawable(R.drawable.face_default);
        app = _app;
        redDotManager = (RedDotManager)app.getManager(AppConstants.MANAGER_REDDOT);
        inflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return msgList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the MessageEntity; the message is on the row's
        // MsgTabViewHolder.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MsgTabViewHolder viewHolder = null;
        Object tag =  convertView!=null? convertView.getTag():null;

        MessageEntity msgEntity = msgList.get(position);

        if (tag != null) {
            viewHolder = (MsgAdapter.MsgTabViewHolder) tag;
        } else {
            //重新创建
            viewHolder = new MsgAdapter.MsgTabViewHolder();
            viewHolder.view = inflater.inflate(R.layout.template_msg,null);
            viewHolder.view.setTag(viewHolder);
        }

        viewHolder.msgEntity = msgEntity;

        URLImageView face = (URLImageView) viewHolder.view.findViewById(R.id.face);
        TextView nickName = (TextView) viewHolder.view.findViewById(R.id.nickName);
        TextView content = (TextView) viewHolder.view.findViewById(R.id.content);
        TextView time = (TextView) viewHolder.view.findViewById(R.id.time);

        ImageView redDot = (ImageView)viewHolder.view.findViewById(R.id.reddot);
        Drawable faceDrawable = null;
        String nick = null;
        String faceUrl = null;
        // A message counts as sent when its sender account equals the logged-in account. The row
        // then shows the recipient; otherwise it shows the sender.
        boolean isSend = msgEntity.send_account.equals(app.getAccount());
        if(isSend){
            nick = msgEntity.to_nickname;
            faceUrl = msgEntity.to_icon;
            // An empty nickname falls back to the account, so a recipient with no nickname appears
            // under to_account.
            if(nick == null || TextUtils.isEmpty(nick)){
                nick = msgEntity.to_account;
            }

        }else{
            nick = msgEntity.send_nickname;
            faceUrl = msgEntity.send_icon;
            if(nick == null || TextUtils.isEmpty(nick)){
                nick = msgEntity.send_account;
            }
        }

        // With no icon url, the default face is shown directly. With one, URLDrawable gets the
        // default face as both its loading and its failure image.
        if(faceUrl!=null && !TextUtils.isEmpty(faceUrl)) {
            faceDrawable = URLDrawable.getDrawable(faceUrl,faceDefaultDrawable,faceDefaultDrawable);
        }else{
            faceDrawable = faceDefaultDrawable;
        }

        face.setImageDrawable(faceDrawable);
        nickName.setText(nick);

        // The badge is the shown party's. It is cleared in the else branch so recycled rows do
        // not keep it.
        if((isSend ? msgEntity.to_viptype : msgEntity.send_viptype)>0){
            nickName.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.vip,0);
        }
        else{
            nickName.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0); //清除所有的画图
        }



        // The preview text depends on msgType; see getMsgTypeStr.
        String msg =  getMsgTypeStr(msgEntity.msgType,msgEntity);

        content.setText(msg);
        time.setText(DataUtil.parseTime(msgEntity.msg_time));

        // The red dot key is "message_" plus the shown party's account.
        if(redDotManager.hasRedDot("message_"+(isSend ? msgEntity.to_account : msgEntity.send_account))){
            redDot.setVisibility(View.VISIBLE);
        }else{
            redDot.setVisibility(View.GONE);
        }

        return viewHolder.view;
    }


    /**
     * Text messages are decoded from msgData as UTF-8. Image, PTT, reply and praise messages get
     * fixed bracketed labels. Any other type leaves res at its initial value, so the row shows no
     * preview text.
     */
    private String getMsgTypeStr(int msgType, MessageEntity message){

        String res = "";
        switch (msgType){

            case AppConstants.MESSAGE_TYPE_TEXT:{
                //文字消息的切换编码
                try {
                    res = new String(message.msgData,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    res = "[文字消息]";
                    e.printStackTrace();
                }
            }
                break;
            case AppConstants.MESSAGE_TYPE_IMAGE:{
                res = "[图片]";
            }

                break;
            case AppConstants.MESSAGE_TYPE_PTT:{
                res = "[语音消息]";
            }
                break;

            case AppConstants.MESSAGE_TYPE_REPLY:{
                res = "[回复消息]";
            }
                break;

            case AppConstants.MESSAGE_TYPE_PRAISE:{
                res ="[点赞消息]";

            }
                break;
            default:
                break;
        }

        return res;
    }

    /**
     * Stored as the row's tag. msgEntity is reassigned on each bind, so it refers to the message
     * currently shown.
     */
    public static class MsgTabViewHolder {

        public MessageEntity msgEntity;
        public View view ;
    }


}

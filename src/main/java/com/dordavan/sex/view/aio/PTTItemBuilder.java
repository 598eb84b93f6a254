/*
 * Builds voice (PTT) message rows. Once per row, createContentView makes a RelativeLayout holding
 * an icon view and a duration label. On each bind it arranges them: for sent messages the label
 * comes first with the icon to its right, and for received ones the icon comes first.
 * handleContentView then shows the failure icon, sets the duration text and picks a right-facing
 * or left-facing voice icon from msgStatus and isPlaying. Finally it calls the base version to
 * reset layout params and set the bubble background.
 */
package com.dordavan.sex.view.aio;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.R;
import com.dordavan.sex.db.MessageEntity;
import com.dordavan.sex.db.PTTMessage;

public class PTTItemBuilder extends BaseChatItemBuilder {

    class Holder extends BaseChatItemBuilder.ViewHolder {
           private RelativeLayout body;

           private ImageView animView;

           private TextView textView;
       }

    /**
     * Holds the same Context as the inherited mContext; only the outer RelativeLayout is built
     * from it.
     */
    Context context;

    public PTTItemBuilder(BaseApplication app, Context context) {
        super(app, context);
        this.context = context;
    }

    @Override
    protected ViewHolder newHolder() {
        return new Holder();
    }

    @Override
    protected View createContentView(MessageEntity message, ViewHolder viewHolder, View view, BaseChatItemLayout chatLayout, View.OnClickListener clickListener) {
        View convertView = view;
        Holder holder = (Holder) viewHolder;

        if(convertView == null){
            RelativeLayout rl = new RelativeLayout(context);
            ImageView animView = new ImageView(mContext);
            // 10 dp of horizontal padding is shared by the icon and the label, with none
            // vertically.
            int paddingPx = (int)(10 * BaseApplication.DENSITY);
            animView.setPadding(paddingPx,0, paddingPx, 0);

            TextView text = new TextView(mContext);
            text.setTextColor(mContext.getResources().getColorStateList(R.color.color_hei));
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // A 70 dp minimum width keeps short durations from making a very narrow bubble.
            text.setMinWidth((int) (70 * BaseApplication.DENSITY));
            text.setPadding(paddingPx,0, paddingPx, 0);
            rl.addView(animView);
            rl.addView(text);
            convertView = rl;
            holder.body = rl;
            holder.animView = animView;
            holder.textView = text;
            // These ids are the anchors for the RIGHT_OF rules set below.
            holder.textView.setId(R.id.ptt_textview);
            holder.animView.setId(R.id.ptt_animview);

        }

        // Rules are added to the same params on every bind. The sender branch anchors the icon to
        // the label, and the receiver branch anchors the label to the icon.
        if(isSender(message)){

            holder.textView.setGravity(Gravity.LEFT);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.animView.getLayoutParams();
            lp.addRule(RelativeLayout.RIGHT_OF, R.id.ptt_textview);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);


            lp = (RelativeLayout.LayoutParams) holder.textView.getLayoutParams();
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.addRule(RelativeLayout.RIGHT_OF, -1);
        }else{
            holder.textView.setGravity(Gravity.RIGHT);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.textView.getLayoutParams();
            lp.addRule(RelativeLayout.RIGHT_OF, R.id.ptt_animview);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);


            lp = (RelativeLayout.LayoutParams) holder.animView.getLayoutParams();
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.addRule(RelativeLayout.RIGHT_OF, -1);
        }

        return convertView;
    }

    @Override
    protected void handleContentView(MessageEntity message, Context context, BaseChatItemLayout chatLayout, ViewHolder viewHolder, int position, int count) {

        Holder holder = (Holder) viewHolder;
        PTTMessage pttMessage = (PTTMessage) message;
        // Uses the failure icon created by BaseChatItemLayout.init and shows it only for
        // MESSAGE_STATUS_FAIL.
        ImageView failedIcon = (ImageView)chatLayout.findViewById(R.id.chat_item_failed);
        if(pttMessage.msgStatus == MessageEntity.MESSAGE_STATUS_FAIL){
            failedIcon.setVisibility(View.VISIBLE);
        }else{
            failedIcon.setVisibility(View.GONE);
        }
        // The duration is followed by a right double quotation mark, so a duration of 12 shows as
        // 12”.
        holder.textView.setText(pttMessage.duration + "\u201d");

        // Sent messages use the right-facing resources and received messages the left-facing ones;
        // otherwise the two branches are the same.
        if(isSender(message)){
            // While the message is in progress, the animation resource is set but not started
            // here.
            if(pttMessage.msgStatus == MessageEntity.MESSAGE_STATUS_ING){
                holder.animView.setImageResource(R.anim.audio_playing_right);

            }else if(pttMessage.msgStatus == MessageEntity.MESSAGE_STATUS_COMPLETE){
                // When the message is complete and playing, the resource is cast to
                // AnimationDrawable and started, so it must be an animation drawable. A complete
                // but idle message, the default status and any other status show the static
                // voice_anim_4 image.
                if(pttMessage.isPlaying) {
                    holder.animView.setImageResource(R.anim.audio_playing_right);
                    AnimationDrawable ad = (AnimationDrawable) holder.animView.getDrawable();
                    ad.start();
                }else{
                    holder.animView.setImageResource(R.drawable.voice_anim_4);
                }
            }else if(pttMessage.msgStatus == MessageEntity.MESSAGE_STATUS_DEFAULT){
                holder.animView.setImageResource(R.drawable.voice_anim_4);
            }else{
                holder.animView.setImageResource(R.drawable.voice_anim_4);
            }

        }else{
            if(pttMessage.msgStatus == MessageEntity.MESSAGE_STATUS_ING){
                holder.animView.setImageResource(R.anim.audio_playing_left);

            }else if(pttMessage.msgStatus == MessageEntity.MESSAGE_STATUS_COMPLETE){
                if(pttMessage.isPlaying) {
                    holder.animView.setImageResource(R.anim.audio_playing_left);
                    AnimationDrawable ad = (AnimationDrawable) holder.animView.getDrawable();
                    ad.start();
                }else{
                    holder.animView.setImageResource(R.drawable.voice_anim_left_4);
                }
            }else if(pttMessage.msgStatus == MessageEntity.MESSAGE_STATUS_DEFAULT){
                holder.animView.setImageResource(R.drawable.voice_anim_left_4);
            }else{
                holder.animView.setImageResource(R.drawable.voice_anim_left_4);
            }
        }
        // Called last so the base class replaces the content params and sets the sender or
        // receiver bubble before the layout positions it.
        super.handleContentView(message, context, chatLayout, viewHolder,  position, count);
    }
}

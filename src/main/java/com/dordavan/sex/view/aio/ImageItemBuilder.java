/*
 * Builds image message rows. Once per row it creates a padded RelativeLayout holding a
 * URLImageView. On each bind it loads the message's picUrl into that view and shows or hides the
 * row's failure icon. The inherited handleContentView then sets the bubble background.
 */
package com.dordavan.sex.view.aio;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.R;
import com.dordavan.sex.db.ImageMessage;
import com.dordavan.sex.db.MessageEntity;
import com.dordavan.sex.drawable.URLDrawable;
import com.dordavan.sex.drawable.URLImageView;

public class ImageItemBuilder  extends BaseChatItemBuilder {

    class Holder extends BaseChatItemBuilder.ViewHolder {
        private ImageView mImageView;
    }

    public ImageItemBuilder(BaseApplication app, Context context) {
        super(app, context);
    }

    @Override
    protected ViewHolder newHolder() {
        return new Holder();
    }

    @Override
    protected View createContentView(MessageEntity message, ViewHolder viewHolder, View content, BaseChatItemLayout layout, View.OnClickListener clickListener) {
        // The cast holds because newHolder returns Holder; a row built by another builder fails
        // here.
        final Holder holder= (Holder)viewHolder;

        View convertView = content;
        if (convertView == null) {
            RelativeLayout rl = new RelativeLayout(mContext);
            URLImageView img = new URLImageView(mContext);
            // Keeps the aspect ratio within 150x200 dp.
            img.setAdjustViewBounds(true);
            // At density 2 these limits are 300 x 400 px, and the 8 dp padding is 16 px.
            img.setMaxWidth((int) (150 * BaseApplication.DENSITY));
            img.setMaxHeight((int) (200 * BaseApplication.DENSITY));
            rl.addView(img);
            int paddingPx = (int) (8 * BaseApplication.DENSITY);
            rl.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            convertView = rl;
            holder.mImageView = img;
        }

        // The message must be an ImageMessage, or this cast throws.
        ImageMessage imgageMessage = (ImageMessage) message;
        Drawable drawable = URLDrawable.getDrawable(imgageMessage.picUrl, null, null);
        holder.mImageView.setImageDrawable(drawable);

        // Relies on BaseChatItemLayout.init having created the icon with this id.
        ImageView failedIcon = (ImageView)layout.findViewById(R.id.chat_item_failed);
        if(message.msgStatus == MessageEntity.MESSAGE_STATUS_FAIL){
            failedIcon.setVisibility(View.VISIBLE);
        }else{
            failedIcon.setVisibility(View.GONE);
        }

        return convertView;
    }
}

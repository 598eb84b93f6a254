/*
 * Chooses the row builder for a message by its msgType. Each builder is created on first use and
 * kept for later calls on this factory.
 */
package com.dordavan.sex.view.aio;

import android.content.Context;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.db.MessageEntity;

public class ItemBuilderFactory {

    ReplyItemBuilder replyItemBuilder;

    PTTItemBuilder pttItemBuilder;

    ImageItemBuilder imageItemBuilder;

    TextItemBuilder textItemBuilder;

    private Context mContext;

    private BaseApplication app;

    public ItemBuilderFactory(Context context, BaseApplication app) {
        this.mContext = context;
        this.app = app;
    }


    public int getMessageType(MessageEntity msg){
        return msg.msgType;
    }


    /**
     * Never returns null, because each case, including the default, assigns a builder.
     */
    public IFChatItemBuilder findItemBuilder(MessageEntity msg) {
        BaseChatItemBuilder itemBuilder = null;
        // One builder per type is created lazily and reused.
        switch (msg.msgType) {

            case AppConstants.MESSAGE_TYPE_TEXT:
                itemBuilder = textItemBuilder != null ? textItemBuilder : (textItemBuilder = new TextItemBuilder(app,mContext));
                break;
            case AppConstants.MESSAGE_TYPE_IMAGE:
                itemBuilder = imageItemBuilder != null ? imageItemBuilder : (imageItemBuilder = new ImageItemBuilder(app,mContext));
                break;
            case AppConstants.MESSAGE_TYPE_PTT:
                itemBuilder = pttItemBuilder != null ? pttItemBuilder : (pttItemBuilder = new PTTItemBuilder(app,mContext));
                break;
            // Reply and praise messages share one ReplyItemBuilder.
            case AppConstants.MESSAGE_TYPE_REPLY:
            case AppConstants.MESSAGE_TYPE_PRAISE:
                itemBuilder = replyItemBuilder != null ? replyItemBuilder : (replyItemBuilder = new ReplyItemBuilder(app,mContext));
                break;
            // Unknown types get a text builder that is newly made on every call rather than stored
            // in textItemBuilder.
            default:
                itemBuilder = new TextItemBuilder(app,mContext);
                break;
        }

        return itemBuilder;
    }


}

package com.dordavan.sex.view.aio;

import android.content.Context;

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


    /**
     * Returns msgType unchanged.
     */
    public int getMessageType(MessageEntity msg){
        return msg.msgType;
    }


    public IFChatItemBuilder findItemBuilder(MessageEntity msg) {
        BaseChatItemBuilder itemBuilder = null;
        // One builder per type is created lazily and reused. Types 3 and 5 share the reply
        // builder.
        switch (msg.msgType) {

            case 0:
                itemBuilder = textItemBuilder != null ? textItemBuilder : (textItemBuilder = new TextItemBuilder(app,mContext));
                break;
            case 1:
                itemBuilder = imageItemBuilder != null ? imageItemBuilder : (imageItemBuilder = new ImageItemBuilder(app,mContext));
                break;
            case 2:
                itemBuilder = pttItemBuilder != null ? pttItemBuilder : (pttItemBuilder = new PTTItemBuilder(app,mContext));
                break;
            case 3:
            case 5:
                itemBuilder = replyItemBuilder != null ? replyItemBuilder : (replyItemBuilder = new ReplyItemBuilder(app,mContext));
                break;
            default:
                // Unknown types get a new, uncached TextItemBuilder on each call.
                itemBuilder = new TextItemBuilder(app,mContext);
                break;
        }

        return itemBuilder;
    }


}

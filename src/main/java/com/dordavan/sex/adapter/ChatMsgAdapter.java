/*
 * Keeps chat messages in an in-memory list and draws each one through a builder picked by
 * ItemBuilderFactory, which also decides the row's view type. Messages come in one at a time or in
 * batches placed at the top or bottom, and each add redraws the list. getTopMsgId and getMsg let
 * callers read back the first entry's id or look up a message by msgId.
 */
package com.dordavan.sex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.db.MessageEntity;
import com.dordavan.sex.view.aio.IFChatItemBuilder;
import com.dordavan.sex.view.aio.ItemBuilderFactory;

import java.util.ArrayList;
import java.util.List;

public class ChatMsgAdapter extends BaseAdapter
{

    BaseApplication      app;
    Context            context;
    private List<MessageEntity> list;


    /**
     * getItemViewType and getView both use this factory, one to classify rows and the other to
     * find their builders.
     */
    public ItemBuilderFactory mfactory;

    private View.OnClickListener clickListener;
    public ChatMsgAdapter(Context context, BaseApplication app, View.OnClickListener clickListener)
    {
        this.context = context;
        this.app = app;
        list = new ArrayList<MessageEntity>();
        mfactory = new ItemBuilderFactory(context, app);
        this.clickListener = clickListener;

    }

    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public Object getItem(int position)
    {
        // A position past the end returns null instead of throwing.
        return position < list.size() ? list.get(position) : null;
    }

    @Override
    public long getItemId(int id)
    {
        return id;
    }


    public void addMsg(MessageEntity msgEntity)
    {
        list.add(msgEntity);
        this.notifyDataSetChanged();
    }


    public MessageEntity getMsg(long msgId){

        // An id below 1 is never searched and returns null at once.
        if(msgId >= 1){
        for(MessageEntity entity: list){
            if(entity.msgId == msgId){
                return entity;
            }
        }
        }
        return null;
    }


    /**
     * Both branches reverse the batch order. With addTop, each of [a,b,c] goes to index 0, giving
     * [c,b,a,...old]. Otherwise they are appended from the end, giving [...old,c,b,a]. A null or
     * empty batch changes nothing and skips the redraw.
     */
    public void addMsg(List<MessageEntity> _list, boolean addTop)
    {
        if (_list != null && _list.size() > 0)
        {
            int len = 0;
            if (addTop)
            {
                len = _list.size();
                for (int i = 0; i < len; i++)
                {
                    list.add(0, _list.get(i));
                }
            } else
            {
                len = _list.size();
                for (int i = len - 1; i > -1; i--)
                {
                    list.add(_list.get(i));
                }
            }

            this.notifyDataSetChanged();
        }
    }

    public long getTopMsgId()
    {
        // Returns 0 for an empty list, -1 when the first slot holds null, and otherwise that
        // entry's getId().
        long msgId = 0;
        if (list.size() > 0)
        {
            synchronized (list)
            {
                MessageEntity m = list.get(0);
                if (m != null)
                {
                    msgId = m.getId();
                } else
                {
                    msgId = -1L;
                }
            }
        } else
        {
            msgId = 0L;
        }
        return msgId;

    }

    @Override
    public int getItemViewType(int position)
    {
        // parse() runs before the factory classifies the message, so the type comes from parsed
        // fields. ListView needs the result to fall below getViewTypeCount.
        MessageEntity message = list.get(position);
        if(message!=null)
            message.parse();
        return mfactory.getMessageType(message);
    }

    @Override
    public int getViewTypeCount()
    {
        return AppConstants.MESSAGE_TYPE_COUNT;
    }


    public View getView(int position, View convertView, ViewGroup parent)
    {
        MessageEntity message = list.get(position);
        IFChatItemBuilder builder = mfactory.findItemBuilder(message);
        // The builder gets the position, the total count and the shared click listener, and
        // decides itself whether to reuse convertView.
        return builder.getView(position,list.size(),message,convertView,parent,clickListener);
    }




}

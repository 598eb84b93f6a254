/*
 * Lists Post entries, each with its content, a cover image when picture content exists, the post
 * date and a review-status label. Batches are added at the top or bottom without a redraw, so
 * callers must call notifyDataSetChanged themselves. getPost reads the first or last post, and
 * getPostList exposes the backing list.
 */
package com.dordavan.sex.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordavan.sex.R;
import com.dordavan.sex.drawable.URLDrawable;
import com.dordavan.sex.drawable.URLImageView;
import com.dordavan.sex.protocol.PbServiceMsgNew;
import com.dordavan.sex.utils.DataUtil;

import java.util.ArrayList;
import java.util.List;

public class MyNewsAdapter extends BaseAdapter {

    Context ctx;

    //获取图片相关
    Drawable loadingDrawable; //加载中的Drawable

    private List<PbServiceMsgNew.Post> postList;

    Drawable failDrawable;  //加载失败的Drawable
    LayoutInflater inflater;
    public MyNewsAdapter(Context context){
        ctx = context ;
        postList = new ArrayList<PbServiceMsgNew.Post>();
        loadingDrawable = ctx.getResources().getDrawable(R.drawable.url_image_loading);
        failDrawable = ctx.getResources().getDrawable(R.drawable.url_image_failed);
        inflater = LayoutInflater.from(ctx);

    }

    //添加Post
    public void addPostList(List<PbServiceMsgNew.Post> list,boolean addTop){
        // With addTop, the batch is inserted at index 0 from its last element to its first, so its
        // order is kept: [a,b,c] on [x] gives [a,b,c,x]. Otherwise it is appended. A null list is
        // ignored, and no redraw is requested here.
        if(list != null){
            if(addTop){
                int len = list.size();
                for(int i = len-1;i>-1;i--){
                    postList.add(0,list.get(i));
                }
            }else{
                postList.addAll(list);
            }
        }

    }

    /**
     * ascend true returns the first post and false the last; both return null when there are no
     * posts.
     */
    public  PbServiceMsgNew.Post getPost(boolean ascend){
        PbServiceMsgNew.Post p = null;
        if(postList !=null && postList.size()>0){
            p = ascend?postList.get(0):postList.get(postList.size()-1);
        }
        return p;
    }


    /**
     * Returns the live list, so changes made through it reach the adapter directly.
     */
    public List<PbServiceMsgNew.Post> getPostList(){
        return postList;
    }

    @Override
    public int getCount() {
        return postList != null?postList.size():0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the Post.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Uses NewsAdapter's holder type, whose data field holds the bound Post.
        NewsAdapter.NewsViewHolder viewHolder = null;
        Object tag = null;//获取ViewHolder
        tag = convertView!= null?convertView.getTag():null;
        PbServiceMsgNew.Post  p = postList.get(position);
        if (tag != null) {
            viewHolder = (NewsAdapter.NewsViewHolder) tag;
        } else {
            //重新创建
            viewHolder = new NewsAdapter.NewsViewHolder();
            viewHolder.view = inflater.inflate(R.layout.template_my_news,null);
            viewHolder.view.setTag(viewHolder);
        }

        viewHolder.data = p;

        URLImageView cover = (URLImageView) viewHolder.view.findViewById(R.id.cover);

        TextView content = (TextView) viewHolder.view.findViewById(R.id.content);

        TextView sendTime = (TextView) viewHolder.view.findViewById(R.id.sendTime);
        TextView status = (TextView) viewHolder.view.findViewById(R.id.status);


        content.setText(p.getContent());

        sendTime.setText(DataUtil.parseTimeToDate(p.getPostTime()));

        // Visibility is set on every bind, so a recycled row with no picture content cannot keep
        // an old cover on screen.
        if(!TextUtils.isEmpty(p.getPicContent())){
            cover.setVisibility(View.VISIBLE);
            URLDrawable drawable =  URLDrawable.getDrawable(p.getPicContent(),loadingDrawable,failDrawable);
            cover.setImageDrawable(drawable);
        }else{
            cover.setVisibility(View.GONE);
        }

        int p_status  = p.getPostStatus();
        status.setText(getStatus(p_status));

        return viewHolder.view;
    }


    /**
     * Maps the review status: 0 is under review, 1 is approved and 2 is rejected. Any other value
     * shows the same under-review text as 0.
     */
    private String getStatus(int status){
        String status_str ;
        switch (status){
            case 0: {
                status_str = "审核中";
            }

                break;
            case 1:{
                status_str = "审核通过";
            }

                break;
            case 2:{
                status_str = "审核不通过";
            }

                break;
            default:
                status_str = "审核中";
        }

        return status_str;
    }
}

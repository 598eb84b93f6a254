/*
 * Shows one column's feed of posts and ads in a pull-to-refresh list and routes taps to the
 * detail, profile, chat, reply, login and ad screens. In onActivityCreated it reads the column
 * from the arguments, wires the listeners, and fills the adapter from the post handler's
 * per-column cache, or requests the first page when that cache is empty. A refresh asks for posts
 * newer than the first item and reaching the bottom asks for posts older than the last. Both
 * replies come back through notifyUI, which reads flag_new and flag_old to decide where the rows
 * go. The adapter's rows are written back to the cache when the column changes and in onDestroy.
 */
package com.dordavan.sex.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.BaseSlidingActivity;
import com.dordavan.sex.BusinessObserver;
import com.dordavan.sex.R;
import com.dordavan.sex.activity.ChatActivity;
import com.dordavan.sex.activity.LoginActivity;
import com.dordavan.sex.activity.NewsAddActivity;
import com.dordavan.sex.activity.NewsDetailActivity;
import com.dordavan.sex.activity.NewsReciveActivity;
import com.dordavan.sex.activity.ProfileActivity;
import com.dordavan.sex.adapter.NewsAdapter;
import com.dordavan.sex.adapter.NewsAdapter.NewsViewHolder;
import com.dordavan.sex.business.handler.CommHanlder;
import com.dordavan.sex.business.handler.PostHanlder;
import com.dordavan.sex.business.handler.ResultInfo;
import com.dordavan.sex.protocol.PbServiceMsgNew.ADInfo;
import com.dordavan.sex.protocol.PbServiceMsgNew.Post;
import com.dordavan.sex.protocol.PbServiceMsgNew.PostList;
import com.dordavan.sex.protocol.PbServiceMsgNew.PostReq;
import com.dordavan.sex.protocol.PbServiceMsgNew.Profile;
import com.dordavan.sex.protocol.PbServiceMsgNew.ReportADReq;
import com.dordavan.sex.view.FooterMoreView;
import com.dordavan.sex.view.LoadingDialog;
import com.dordavan.sex.view.MyListView;
import com.dordavan.sex.view.MyListView.OnBottomListener;
import com.dordavan.sex.view.MyListView.OnRefreshListener;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;

/**
 * 主页面Fragment
 * 
 */
public class IndexFragment extends Fragment implements OnItemClickListener,
        OnClickListener, OnRefreshListener, OnBottomListener, BusinessObserver {

    private static String TAG = IndexFragment.class.getSimpleName();

    MyListView listview;
    ImageView addNews;
    ImageView jumpTop;
    NewsAdapter adapter;
    PostHanlder postHandler;
    BaseApplication app;
    /**
     * Set by getPost and cleared in notifyUI when a "getpost" reply arrives; after any getPost
     * call at most one of the pair is true.
     */
    private boolean flag_new = false;
    private boolean flag_old = false;
    /**
     * Sent as the post type of every request and used as the key into the post handler's cache; it
     * stays 0 when there are no arguments or no "columnId" key.
     */
    private int columnId = 0;
    /**
     * Used as the header text and as the page name for TCAgent; resetListData only changes the
     * header, so this field keeps the name passed to onPageStart.
     */
    String columnName = "广场";

    BaseSlidingActivity slidActivity;
    FooterMoreView moreView;
    private TextView showMenu;
    private SharedPreferences sp;
    Dialog loadingDialog;
    RelativeLayout firstLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Only looks up views here; listeners and data are set in onActivityCreated, once the
        // hosting activity is available.
        View mView = inflater.inflate(R.layout.fragment_index, null);
        showMenu = (TextView) mView.findViewById(R.id.showMenu);
        listview = (MyListView) mView.findViewById(R.id.newsList);
        addNews = (ImageView) mView.findViewById(R.id.addNews);
        jumpTop = (ImageView) mView.findViewById(R.id.jumpTop);
        firstLayout = (RelativeLayout) mView.findViewById(R.id.firstLayout);

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null){
            columnName = bundle.getString("columnName");
            if(columnName == null || TextUtils.isEmpty(columnName)){
                columnName = "广场";
            }
            columnId = bundle.getInt("columnId",0);
        }
        // The host must be a BaseSlidingActivity or this cast throws; the application, dialog and
        // menu all come through it.
        slidActivity = (BaseSlidingActivity) getActivity();
        app = slidActivity.getBaseApplication();

        loadingDialog = new LoadingDialog(slidActivity, R.style.CommmDialog);
        postHandler = (PostHanlder) app
                .getBusinessHandler(AppConstants.HANDLER_POST);

        showMenu.setOnClickListener(this);
        addNews.setOnClickListener(this);

        // The adapter gets actionListener so that taps on controls inside a row reach this
        // fragment rather than onItemClick.
        adapter = new NewsAdapter(slidActivity.getApplicationContext(), app, actionListener);
        moreView = new FooterMoreView(slidActivity);
        moreView.initView(R.id.more_view);
        listview.addFooterView(moreView);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(this);
        listview.setOnRefreshListener(this);
        listview.setOnBottomListener(this);

        jumpTop.setOnClickListener(this);

        // A cache hit shows rows at once and sends no request, so the header text is set here
        // because resetListData is skipped.
        List<Post> list = postHandler.getPostCache(columnId);

        if (list != null && list.size() > 0) {
            showMenu.setText(columnName);
            adapter.addPostList(list, false, null);
        } else {
            // Called with the current column id, so it first stores the still-empty adapter list
            // under that id and then loads.
            resetListData(columnName, columnId);
        }
        
        sp = app.getApplicationContext().getSharedPreferences("dordavan", Context.MODE_PRIVATE);
        // The guide overlay is shown once; the flag is committed at once, so it will not show
        // again even if the user never touches it.
        if(!sp.getBoolean("isShowFirst", false)){
        	firstLayout.setVisibility(View.VISIBLE);
        	firstLayout.setOnTouchListener(onTouchListener);
        	SharedPreferences.Editor ed = sp.edit();
        	ed.putBoolean("isShowFirst", true);
        	ed.commit();
        }
        
        TCAgent.onPageStart(app.getApplicationContext(), columnName);
    }
    
    /**
     * 重置列表
     * @param columnName
     * @param columnId
     */
    public void resetListData(String columnName,int columnId){
    	// Dismissed below on a cache hit, otherwise in notifyUI when the "getpost" reply arrives.
    	loadingDialog.show();
    	
    	// Saves the old column's rows under the old id before the id is replaced and the adapter
    	// cleared, so switching back restores them from the cache. Example: moving from column 0
    	// to 3 caches column 0's rows, then shows column 3's cache or requests it.
    	postHandler.setPostCache(this.columnId, adapter.getPostList());
    	this.columnId = columnId;
    	showMenu.setText(columnName);
		adapter.clearPostList();
        List<Post> list = postHandler.getPostCache(this.columnId);
        if(list != null && list.size() > 0){
        	adapter.addPostList(list, false, null);
        	loadingDialog.dismiss();
        }else{
        	// A firstId of 0 makes getPost leave out the direction and anchor, asking for the
        	// first page; ACTION_GET_OLD sets flag_old so notifyUI adds the reply as older rows.
        	getPost(PostHanlder.ACTION_GET_OLD, 0, columnId);
        }
		
    }
    
    OnTouchListener onTouchListener = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Hides the guide on the first touch; returning false does not consume the event.
			v.setVisibility(View.GONE);
			return false;
		}
	};

    private long currPostId = -1;

    /**
     * The ad install button works without login, and every other control sends a logged-out user
     * to LoginActivity. Each control's tag carries its data: a Bundle with "id" and "url" for the
     * ad button, a Profile for face and chat, and a Post for the like and reply counts.
     */
    private View.OnClickListener actionListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

        	if(view.getId() == R.id.ad_install_btn){
        		Bundle bundle = (Bundle) view.getTag();
        		CommHanlder commHandler = (CommHanlder) app.getBusinessHandler(AppConstants.HANDLER_COMM);
        		ReportADReq.Builder reqBuilder = ReportADReq.newBuilder();
        		reqBuilder.setAdId(bundle.getLong("id"));
        		reqBuilder.setRptType(3);
        		reqBuilder.setChid("");
        		commHandler.reportAd(reqBuilder);
        		
        		String url = bundle.getString("url");
        		Uri uri = Uri.parse(url);
        		Intent downloadIntent = new Intent(Intent.ACTION_VIEW, uri);
        		startActivity(downloadIntent);
        	}else{
        		if (!app.isLogin()) {
        			Intent it = new Intent();
        			it.setClass(slidActivity, LoginActivity.class);
        			startActivity(it);
        		} else {

        			switch (view.getId()) {
        			case R.id.face:
        				Profile toProfile = (Profile) view.getTag();
        				Intent intent = new Intent(slidActivity, ProfileActivity.class);
        				intent.putExtra("toProfile", toProfile);
        				startActivity(intent);
        				break;
        			case R.id.love_count:
        				Post post = (Post) view.getTag();
        				if (post != null) {
        					currPostId = post.getPostId();
        					// The result arrives in notifyUI as "praisepost", which only shows a
        					// toast; the row is not updated here.
        					postHandler.praisePost(currPostId, IndexFragment.this);
        				}
        				break;
        			case R.id.reply_count:
        				Post p = (Post) view.getTag();
        				Intent it = new Intent(slidActivity, NewsReciveActivity.class);
        				it.putExtra("post", p);
        				startActivity(it);
        				break;
        			case R.id.action_chat:
        				Profile profile = (Profile) view.getTag();
        				if (profile != null) {
        					Intent chatIntent = new Intent();
        					chatIntent.setClass(slidActivity, ChatActivity.class);
        					chatIntent.putExtra("toProfile", profile);
        					startActivity(chatIntent);
        				}
        				break;
        			default:
        				break;
        			}
        		}
        	}
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {

    	// A row view with no tag gets the error toast instead of a crash; otherwise the tag must
    	// be a NewsViewHolder.
    	NewsViewHolder vh = null;
        Object tag = view.getTag();
        if(tag != null){
        	vh = (NewsViewHolder) tag;
        }else{
        	vh = null;
        }

        if (vh == null) {
            Toast.makeText(app.getApplicationContext(), "信息错误，请稍后重试!", Toast.LENGTH_SHORT).show();
        } else {
        	// A Post opens its detail by id, an ADInfo opens its URL, and any other data does
        	// nothing.
        	if(vh.data instanceof Post){
        		Post post = (Post) vh.data;
        		long postId = post == null ? -1 : post.getPostId();
        		if (postId == -1) {
        			Toast.makeText(app.getApplicationContext(), "帖子信息错误，请稍后重试!", Toast.LENGTH_SHORT).show();
        		} else {
        			Intent intent = new Intent();
        			intent.putExtra("postId", postId);
        			intent.setClass(slidActivity, NewsDetailActivity.class);
        			startActivity(intent);
        		}
        	}else if(vh.data instanceof ADInfo){
        		ADInfo ad = (ADInfo) vh.data;
        		// Logs the click under event "POST" with a label built from the ad id, so ad 42
        		// gives "AD.CLICK.42".
        		TCAgent.onEvent(app.getApplicationContext(), "POST", "AD.CLICK." + ad.getAdId());
        		String url = ad.getAdUrl();
        		Uri uri = Uri.parse(url);
        		Intent downloadIntent = new Intent(Intent.ACTION_VIEW, uri);
        		startActivity(downloadIntent);
        	}
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.showMenu:
            slidActivity.showMenu();
            break;
        case R.id.addNews:
            Intent intent = new Intent();
            intent.setClass(slidActivity, NewsAddActivity.class);
            startActivity(intent);
            break;
        case R.id.jumpTop:
            // Jumps to the first position only when the list reports any items.
            if (listview.getCount() > 0) {
                listview.setSelection(0);
            }
            break;
        }
    }

    private void getPost(int direction, long firstId, int columnId) {
        // Only direction 1 sets flag_new and only 2 sets flag_old. notifyUI uses them to choose
        // which end of the list the reply goes to, so onRefresh and onBottom send no request
        // while the other direction waits for its reply. Any other value leaves both false, so
        // the reply only closes the loading dialog.
        flag_new = direction == PostHanlder.ACTION_GET_NEW;
        flag_old = direction == PostHanlder.ACTION_GET_OLD;

        // postType is the column id and num is PAGE_SIZE. The direction and anchor are set only
        // when firstId is above 0. Example: reaching the bottom with last post id 500 sends
        // ACTION_GET_OLD with firstId 500, while 0 sends neither.
        PostReq.Builder postReq = PostReq.newBuilder();
        postReq.setPostType(columnId);
        postReq.setNum(PostHanlder.PAGE_SIZE);
        if (firstId > 0) {
            postReq.setDirection(direction);
            postReq.setFirstId(firstId);
        }
        // The fragment is the observer, so the reply comes back to notifyUI with cmd "getpost".
        postHandler.getPostList(postReq.build(), this);
    }

    @Override
    public void onRefresh() {
        // The post from getPost(true) is the anchor for newer posts. With an empty list, or while
        // older posts are loading, no request is made and the refresh ends at once.
        Post p = adapter.getPost(true);
        if (p != null && !flag_old) {
            getPost(PostHanlder.ACTION_GET_NEW, p.getPostId(), columnId);
        } else {
            listview.onRefreshComplete();
        }

    }

    @Override
    public void onBottom() {
        if (flag_new) {
            // The refresh's reply ends this bottom state too, so the next scroll loads.
            return;
        }
        Post p = adapter.getPost(false);
        // The footer shows its loading state before the request; the flag_old branch of notifyUI
        // calls onFinish.
        moreView.onLoading();
        if (p != null) {
            getPost(PostHanlder.ACTION_GET_OLD, p.getPostId(), columnId);
        } else {
            // An empty adapter has no anchor, so this asks for the first page.
            getPost(PostHanlder.ACTION_GET_OLD, 0, columnId);
        }

    }

    @Override
    public void notifyUI(String cmd, boolean isSuccess, Object data) {
        ResultInfo result = null;
        if ("getpost".equals(cmd)) {
        	// Closes the dialog for every "getpost" reply, success or failure, including ones that
        	// reach neither branch below.
        	loadingDialog.dismiss();
            List<Post> postList = null;
            List<ADInfo> adList = null;
            if (isSuccess) {
            	// On success data is a PostList; on failure the flag_new branch treats it as a
            	// ResultInfo.
            	PostList pl = (PostList) data;
                postList = pl.getPostInfoList();
                adList = pl.getAdInfoList();
            }

            if (flag_new) {
                if (isSuccess) {
                    // The true argument marks newer posts from a refresh; older pages and cached
                    // lists pass false.
                    adapter.addPostList(postList, true, null);
                } else {

                    result = (ResultInfo) data;
                    switch (result.ret) {
                    // E_DB_NO_DATA means the server has nothing newer than the anchor, shown as a
                    // notice and not as an error.
                    case AppConstants.E_DB_NO_DATA:
                        Toast.makeText(slidActivity, "暂无新的帖子", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(slidActivity, "拉取失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }

                // Ends both the refresh and any bottom state, since onBottom returned early while
                // this request was open.
                flag_new = false;
                listview.onRefreshComplete();
                listview.onBottomComplete();

            } else if (flag_old) {

                if (isSuccess) {
                	// Only the first ad of the reply is passed in with the older page.
                	if(adList != null && adList.size() > 0){
                		adapter.addPostList(postList, false, adList.get(0));
                	}else{
                		adapter.addPostList(postList, false, null);
                	}
                }

                // A failed older-page request shows no toast; the flag and footer are reset so the
                // next scroll to the bottom can try again.
                flag_old = false;
                listview.onBottomComplete();
                moreView.onFinish();
            }

        } else if ("praisepost".equals(cmd)) {
            if (isSuccess) {
                Toast.makeText(app.getApplicationContext(), "点赞成功!", Toast.LENGTH_SHORT).show();
            } else {
                // With no data, result stays null and the generic failure toast is shown.
                if (data != null) {
                    result = (ResultInfo) data;
                } 
                // E_IS_PRAISE means the user already liked this post.
                if (result != null && result.ret == AppConstants.E_IS_PRAISE) {
                    Toast.makeText(app.getApplicationContext(), "不能重复点赞!", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(app.getApplicationContext(), "点赞失败,请稍后重试！",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
    	// Ends the page with the same name passed to onPageStart, because columnName is never
    	// reassigned after onActivityCreated.
    	TCAgent.onPageEnd(app.getApplicationContext(), columnName);
    	// Stores the current column's rows so a later instance of this fragment can show them from
    	// the cache without a request.
    	postHandler.setPostCache(columnId, adapter.getPostList());
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}

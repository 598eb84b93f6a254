/*
 * Lists the current user's own posts in a pull-to-refresh list with a loading footer, paging
 * through the post handler. The first page loads on creation behind a loading dialog. Pulling down
 * asks for posts newer than the newest one shown; reaching the bottom asks for posts older than
 * the oldest one shown. Each request is answered asynchronously through notifyUI with the command
 * "getmypost". notifyUI merges the page into the adapter and ends the list's refresh or bottom
 * state, or shows a toast when the server reports no more data.
 */
package com.dordavan.sex.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.BaseSlidingActivity;
import com.dordavan.sex.BusinessObserver;
import com.dordavan.sex.R;
import com.dordavan.sex.activity.NewsDetailActivity;
import com.dordavan.sex.adapter.MyNewsAdapter;
import com.dordavan.sex.adapter.NewsAdapter;
import com.dordavan.sex.business.handler.PostHanlder;
import com.dordavan.sex.business.handler.ResultInfo;
import com.dordavan.sex.protocol.PbServiceMsgNew;
import com.dordavan.sex.view.FooterMoreView;
import com.dordavan.sex.view.LoadingDialog;
import com.dordavan.sex.view.MyListView;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;

public class MyNewsFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, MyListView.OnRefreshListener, MyListView.OnBottomListener, BusinessObserver{
	
	private static String TAG = MyNewsFragment.class.getSimpleName();
	
	BaseSlidingActivity slidActivity;
	BaseApplication app;
	MyNewsAdapter adapter;
	MyListView listview;
	FooterMoreView moreView;
	PostHanlder postHandler;
	Dialog loadingDialog;
	TextView back;
	
	/**
	 * Overwritten by every request. notifyUI routes a response by the direction of the most recent
	 * request, so onRefresh and onBottom send no request while the other direction waits.
	 */
	int action_type = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.fragment_my_news, null);
		back = (TextView) mView.findViewById(R.id.back);
		listview = (MyListView)mView.findViewById(R.id.newsList);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		slidActivity = (BaseSlidingActivity)getActivity();
		app = slidActivity.getBaseApplication();
		loadingDialog = new LoadingDialog(slidActivity, R.style.CommmDialog);
		
		back.setOnClickListener(this);
		
		adapter = new MyNewsAdapter(slidActivity);
		moreView = new FooterMoreView(slidActivity);
    	moreView.initView(R.id.more_view);
    	listview.addFooterView(moreView);
    	 
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
		
		// The footer cannot be clicked; older pages load only through onBottom.
		moreView.setOnClickListener(null);
    	moreView.setEnabled(false);
		
		listview.setOnRefreshListener(this);
		listview.setOnBottomListener(this);
		// The dialog stays up until the first reply, since notifyUI dismisses it on every
		// "getmypost" response.
		loadingDialog.show();
		getMyPost(0,0);
	}
	
	/**
	 * Sends one request for up to PAGE_SIZE posts of the current account, with this fragment as
	 * the reply observer. The handler is fetched on first use only.
	 */
	private void getMyPost(int direction,long firstId){
		action_type = direction;
		if (postHandler == null){
			postHandler = (PostHanlder)app.getBusinessHandler(AppConstants.HANDLER_POST);
		}
		PbServiceMsgNew.PostReq.Builder postReq = PbServiceMsgNew.PostReq.newBuilder();
		postReq.setNum(PostHanlder.PAGE_SIZE);
		postReq.setAccount(app.getAccount());
		// With firstId 0 no direction or anchor is sent, so the request asks for the first page.
		// onBottom relies on this when the list is empty.
		if (firstId > 0){
			postReq.setDirection(direction);
			postReq.setFirstId(firstId);
		}
		postHandler.getMyPostList(postReq.build(), this);
	}

	@Override
	public void onRefresh() {
		// The true flag selects the anchor post for a newer-posts request.
		PbServiceMsgNew.Post p = adapter.getPost(true);
		if (p != null && !listview.isBottomLoading()){
			getMyPost(PostHanlder.ACTION_GET_NEW,p.getPostId());
		}else{
			// With an empty list there is no anchor post, and while older posts load the reply
			// would be taken for this one, so the refresh stops without a request.
			listview.onRefreshComplete();
		}
	}

	@Override
	public void onBottom() {
		if (listview.isRefreshing()){
			// The refresh's reply ends this bottom state too, so the next scroll loads.
			return;
		}
		// The false flag selects the anchor post for an older-posts request. With no posts shown,
		// the first page is requested again.
		PbServiceMsgNew.Post p = adapter.getPost(false);
		if (p != null){
			// The footer shows loading until notifyUI calls moreView.onFinish.
			moreView.onLoading();
			getMyPost(PostHanlder.ACTION_GET_OLD,p.getPostId());
		}else{
			getMyPost(0,0);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A row with no tag, or a holder with no data, opens nothing.
		NewsAdapter.NewsViewHolder viewHolder = (NewsAdapter.NewsViewHolder)view.getTag();
		
		if (viewHolder != null && viewHolder.data != null){
			PbServiceMsgNew.Post post = (PbServiceMsgNew.Post)viewHolder.data;
			long postId = post.getPostId();
			String postAccount = post.getAccount();
			
			Intent intent = new Intent();
			intent.putExtra("postId", postId);
			intent.putExtra("postAccount", postAccount);
			intent.setClass(slidActivity, NewsDetailActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			slidActivity.showMenu();
			break;
		}
		
	}

	@Override
	public void notifyUI(String cmd, boolean isSuccess, Object data) {
		if ("getmypost".equals(cmd)){
			loadingDialog.dismiss();
			// On success, data is the page of posts. On failure, it is a ResultInfo whose ret code
			// picks the toast.
			@SuppressWarnings("unchecked")
			List<PbServiceMsgNew.Post> postList = null;
			if (isSuccess){
				postList = (List<PbServiceMsgNew.Post>)data;
			}
			// Routed by action_type, the direction of the latest request rather than of this
			// reply.
			if (action_type == PostHanlder.ACTION_GET_NEW){
				if (isSuccess){
					adapter.addPostList(postList, true);
				}else{
					ResultInfo resultInfo = (ResultInfo)data;
					switch(resultInfo.ret){
					case AppConstants.E_DB_NO_DATA:
						Toast.makeText(slidActivity, "已经到顶了", Toast.LENGTH_SHORT).show();
						break;
					default:
						Toast.makeText(slidActivity, "拉取失败，请稍后重试", Toast.LENGTH_SHORT).show();
						break;
					}
				}
				adapter.notifyDataSetChanged();
				// Both states are ended, because a bottom trigger that came during a refresh was
				// dropped without a request.
				listview.onRefreshComplete();
				listview.onBottomComplete();
			}else{
				if (isSuccess){
					adapter.addPostList(postList, false);
				}else{
					ResultInfo resultInfo = (ResultInfo)data;
					switch(resultInfo.ret){
					case AppConstants.E_DB_NO_DATA:
						// For an older or first-page request, no data means the end was reached,
						// or, with an empty adapter, that the user has no posts yet. Other errors
						// show nothing here.
						Toast.makeText(slidActivity, adapter.getCount() > 0 ? "已经到底":"您还没有发布过帖子！", Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
				}
				adapter.notifyDataSetChanged();
				listview.onBottomComplete();
				// Returns the footer from the loading look that onBottom set.
				moreView.onFinish();
			}
		}
		
	}
	
	@Override
	public void onStart() {
		TCAgent.onPageStart(app.getApplicationContext(), TAG);
		super.onStart();
	}
	
	@Override
	public void onStop() {
		TCAgent.onPageEnd(app.getApplicationContext(), TAG);
		super.onStop();
	}
}

/*
 * Shows the current account's conversation list, one row per chat partner, read from the message
 * manager. Each incoming chat message is stored in the manager's tab list, and then the whole list
 * is reloaded into the adapter; onResume reloads it too. Tapping a row clears that partner's red
 * dot and opens the chat screen with a profile built from the stored message.
 */
package com.dordavan.sex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.BaseSlidingActivity;
import com.dordavan.sex.R;
import com.dordavan.sex.activity.ChatActivity;
import com.dordavan.sex.adapter.MsgAdapter;
import com.dordavan.sex.business.handler.MessageHanlder;
import com.dordavan.sex.business.observer.ChatMsgObserver;
import com.dordavan.sex.db.MessageEntity;
import com.dordavan.sex.manager.MessageManager;
import com.dordavan.sex.manager.RedDotManager;
import com.dordavan.sex.protocol.PbServiceMsgNew;
import com.tendcloud.tenddata.TCAgent;

import java.util.LinkedList;

public class MsgTabFragment extends Fragment implements AdapterView.OnItemClickListener, ChatMsgObserver{
	
	private static String TAG = MsgTabFragment.class.getSimpleName();

	public static final int ACTION_ADD_MSGLIST = 1;
	
	ListView listview;
	private TextView showMenu;
	MsgAdapter adapter;
	BaseSlidingActivity slidActivity;
	BaseApplication app;
	MessageHanlder messageHandler;
	
	MessageManager msgManager;
	RedDotManager redDotManager;
	
	/**
	 * Set only once the adapter and manager exist, so onResume's reload runs only after
	 * onActivityCreated has prepared them.
	 */
	boolean isCreated = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.fragment_msg, null);
		showMenu = (TextView) mView.findViewById(R.id.showMenu);
		listview = (ListView)mView.findViewById(R.id.msgList);
		
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		slidActivity = (BaseSlidingActivity)getActivity();
		app = slidActivity.getBaseApplication();
		msgManager = (MessageManager)app.getManager(AppConstants.MANAGER_MESSAGE);
		redDotManager = (RedDotManager)app.getManager(AppConstants.MANAGER_REDDOT);
		adapter = new MsgAdapter(app.getApplicationContext(),app);
		
		showMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the sliding menu of whichever BaseSlidingActivity hosts the fragment at
				// click time.
				BaseSlidingActivity activity = (BaseSlidingActivity)(MsgTabFragment.this.getActivity());
				activity.showMenu();
			}
		});
		
		listview.setAdapter(adapter);
		
		listview.setOnItemClickListener(this);
		
		isCreated = true;
		initTab();
		
		// Registered here and removed in onDestroy. Between the two, every message arrives through
		// onReceiveMsg.
		messageHandler= (MessageHanlder)app.getBusinessHandler(AppConstants.HANDLER_MESSAGE);
		messageHandler.addMsgObserver(this);
	}
	
	private void initTab(){
		// A null tab list leaves the adapter's current rows untouched.
		LinkedList<MessageEntity> _msgTabList = msgManager.getMsgTab(app.getAccount());
		if (_msgTabList != null){
			adapter.setMsgTabList(_msgTabList);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Relies on MsgAdapter setting a MsgTabViewHolder as each row's tag. The dot key is
		// "message_" plus the shown party's account, for example "message_abc".
		MsgAdapter.MsgTabViewHolder viewHolder = (MsgAdapter.MsgTabViewHolder)view.getTag();
		MessageEntity msgEntity = viewHolder.msgEntity;
		PbServiceMsgNew.Profile toProfile = getProfile(msgEntity);
		redDotManager.clearDot("message_" + toProfile.getAccount());
		
		Intent intent = new Intent();
		intent.putExtra("toProfile", toProfile);
		intent.setClass(slidActivity, ChatActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Picks the other party of the conversation. Example: if the current account is "abc" and the
	 * message went from "abc" to "xyz", the to_ fields give the profile of "xyz"; a message from
	 * "xyz" to "abc" gives the send_ fields of "xyz". The current account must be non-null, since
	 * equals is called on it.
	 */
	private PbServiceMsgNew.Profile getProfile(MessageEntity msgEntity){
		PbServiceMsgNew.Profile.Builder profile = PbServiceMsgNew.Profile.newBuilder();
		if (app.getAccount().equals(msgEntity.send_account)){
			profile.setAccount(msgEntity.to_account);
			profile.setIcon(msgEntity.to_icon);
			profile.setNickName(msgEntity.to_nickname);
			profile.setSex(msgEntity.to_sex);
			profile.setUserType(msgEntity.to_viptype);
		}else{
			profile.setAccount(msgEntity.send_account);
			profile.setIcon(msgEntity.send_icon);
			profile.setNickName(msgEntity.send_nickname);
			profile.setSex(msgEntity.send_sex);
			profile.setUserType(msgEntity.send_viptype);
		}
		return profile.build();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (isCreated){
			initTab();
		}
	}
	
	@Override
	public void onReceiveMsg(MessageEntity msgEntity) {
		// Stores the message first and then reloads, so the list read back from the manager
		// already holds this message's tab.
		msgManager.addMsgTab(msgEntity);
		initTab();
	}
	
	@Override
	public void onStart() {
		// Starts analytics page timing under this class's simple name; onStop ends it.
		TCAgent.onPageStart(app.getApplicationContext(), TAG);
		super.onStart();
	}
	
	@Override
	public void onStop() {
		TCAgent.onPageEnd(app.getApplicationContext(), TAG);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		messageHandler.removeMsgObserver(this);
		super.onDestroy();
	}
}

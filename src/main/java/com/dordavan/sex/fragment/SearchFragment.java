/*
 * Lets the user pick one search tag and start a search with it. Tags come from ConfigHanlder into
 * a TagAdapter, and a row tap marks that tag through adapter.check. The search button reads the
 * marked tag back with getCheckedId and opens SearchingActivity with the tag's id under
 * "actionType". If no tag is marked, the button only shows a toast. The menu button opens the
 * sliding menu, and onStart and onStop report the page to TCAgent.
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
import android.widget.Toast;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.BaseSlidingActivity;
import com.dordavan.sex.R;
import com.dordavan.sex.activity.SearchingActivity;
import com.dordavan.sex.adapter.TagAdapter;
import com.dordavan.sex.business.handler.ConfigHanlder;
import com.dordavan.sex.db.TagInfo;
import com.tendcloud.tenddata.TCAgent;

/**
 * Search tags from the "goudamudi" configuration. One tag is picked, then the search opens
 * SearchingActivity with that tag's id as the action type.
 */
public class SearchFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Page name reported to TCAgent.
	 */
	private static String TAG = SearchFragment.class.getSimpleName();

	BaseSlidingActivity slidActivity;
	BaseApplication app;
	TextView showMenu;
	TextView search;
	ListView listview;
	TagAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.fragment_search, null);
		showMenu = (TextView) mView.findViewById(R.id.showMenu);
		search = (TextView) mView.findViewById(R.id.search);
		listview = (ListView) mView.findViewById(R.id.tagList);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		slidActivity = (BaseSlidingActivity) getActivity();
		app = slidActivity.getBaseApplication();
		ConfigHanlder confHandler = (ConfigHanlder) app.getBusinessHandler(AppConstants.HANDLER_CONF);

		adapter = new TagAdapter(slidActivity);
		// Tags are read once, synchronously; the list does not change while this view lives.
		adapter.setTagList(confHandler.getTags());
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);

		showMenu.setOnClickListener(this);
		search.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TagAdapter.TagViewHolder viewHolder = (TagAdapter.TagViewHolder) view.getTag();
		// Marking is by tag id, not list position; the adapter keeps the choice so the search
		// button can read it later.
		adapter.check(viewHolder.tagInfo.id);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.showMenu:
			slidActivity.showMenu();
			break;
		case R.id.search:
			TagInfo tag = adapter.getCheckedId();
			// Nothing is started without a marked tag; break leaves the switch right after the
			// toast.
			if (tag == null) {
				Toast.makeText(slidActivity, "请先选择一个话题", Toast.LENGTH_SHORT).show();
				break;
			}
			Intent intent = new Intent();
			// The search receives the tag's id, not its position or its name.
			intent.putExtra("actionType", tag.id);
			intent.setClass(slidActivity, SearchingActivity.class);
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onStart() {
		// Every start is paired with one end under the same TAG, in onStop.
		TCAgent.onPageStart(app.getApplicationContext(), TAG);
		super.onStart();
	}

	@Override
	public void onStop() {
		TCAgent.onPageEnd(app.getApplicationContext(), TAG);
		super.onStop();
	}
}

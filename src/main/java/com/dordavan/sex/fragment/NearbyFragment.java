/*
 * Shows nearby users in a grid and opens a profile when one is tapped. onActivityCreated sets up
 * the grid and asks NearbyHandler for the list, passing this fragment as observer. The answer
 * comes back through notifyUI as "getnearprofile", which closes the loading dialog and then fills
 * the adapter or shows a failure toast. The menu button opens the sliding menu, and onStart and
 * onStop report the page's start and end to TCAgent.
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
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.BaseSlidingActivity;
import com.dordavan.sex.BusinessObserver;
import com.dordavan.sex.R;
import com.dordavan.sex.activity.ProfileActivity;
import com.dordavan.sex.adapter.NearbyAdapter;
import com.dordavan.sex.business.handler.NearbyHandler;
import com.dordavan.sex.protocol.PbServiceMsgNew;
import com.dordavan.sex.view.LoadingDialog;
import com.tendcloud.tenddata.TCAgent;

/**
 * Nearby users from "getnearprofile" in a grid; a tap opens the user's profile.
 */
public class NearbyFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, BusinessObserver {

	/**
	 * Page name reported to TCAgent.
	 */
	private static String TAG = NearbyFragment.class.getSimpleName();

	BaseSlidingActivity slidActivity;
	BaseApplication app;
	TextView showMenu;
	GridView gridView;
	NearbyAdapter adapter;
	Dialog loadingDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are only looked up here; listeners and data wait for onActivityCreated, when the
		// host activity is available.
		View mView = inflater.inflate(R.layout.fragment_nearby, null);
		showMenu = (TextView) mView.findViewById(R.id.showMenu);
		gridView = (GridView) mView.findViewById(R.id.gridView);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		slidActivity = (BaseSlidingActivity) getActivity();
		app = slidActivity.getBaseApplication();
		loadingDialog = new LoadingDialog(slidActivity, R.style.CommmDialog);

		showMenu.setOnClickListener(this);

		// About 80dp per column, as in SearchingActivity.
		gridView.setNumColumns(BaseApplication.WIDTH / (int) (80 * BaseApplication.DENSITY));
		adapter = new NearbyAdapter(app);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);

		// Shown before the request so that notifyUI has a dialog to dismiss on both success and
		// failure.
		loadingDialog.show();
		NearbyHandler nearbyHandler = (NearbyHandler) app.getBusinessHandler(AppConstants.HANDLER_NEARBY);
		nearbyHandler.getNearProfile(this);
	}

	@Override
	public void notifyUI(String cmd, boolean isSuccess, Object data) {
		// Answers to other cmds are ignored.
		if ("getnearprofile".equals(cmd)) {
			loadingDialog.dismiss();
			if (isSuccess) {
				// data is cast to ProfileList only on success; notifyDataSetChanged then redraws
				// the grid from the adapter's new list.
				adapter.setProfileList((PbServiceMsgNew.ProfileList) data);
				adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(slidActivity, "拉取失败，请稍后重试", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped cell's holder carries the profile it shows; a cell without a holder or
		// profile does nothing.
		NearbyAdapter.NearbyViewHolder viewHolder = (NearbyAdapter.NearbyViewHolder) view.getTag();
		if (viewHolder != null && viewHolder.profile != null) {
			Intent intent = new Intent();
			// The profile goes to ProfileActivity inside the Intent, under the "toProfile" key.
			intent.putExtra("toProfile", viewHolder.profile);
			intent.setClass(slidActivity, ProfileActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.showMenu:
			slidActivity.showMenu();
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

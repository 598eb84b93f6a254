/*
 * Lists the configured columns in the right-hand sliding menu and switches the content to a column
 * when one is tapped. On creation the adapter is filled from ConfigHanlder and column 0 is marked.
 * A tap marks the tapped column and builds an IndexFragment with that column's name and id. It
 * then sets the host's left-menu selection to position 0, swaps the content and closes the menu.
 */
package com.dordavan.sex.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.R;
import com.dordavan.sex.activity.IndexActivity;
import com.dordavan.sex.adapter.ColumnRightAdapter;
import com.dordavan.sex.business.handler.ConfigHanlder;
import com.dordavan.sex.db.ColumnInfo;

/**
 * Right (secondary) menu: the columns. Picking one shows its posts in a new IndexFragment,
 * highlights it and closes the menu.
 */
public class RightFragment extends Fragment implements AdapterView.OnItemClickListener {

	IndexActivity slidActivity;
	BaseApplication app;
	ListView listview;
	ColumnRightAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.fragment_right, null);
		listview = (ListView) mView.findViewById(R.id.columnList);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host is always IndexActivity, which owns the left menu's highlight.
		slidActivity = (IndexActivity) getActivity();
		app = slidActivity.getBaseApplication();
		ConfigHanlder confHandler = (ConfigHanlder) app.getBusinessHandler(AppConstants.HANDLER_CONF);

		adapter = new ColumnRightAdapter(app);
		// Columns are read once, synchronously, from ConfigHanlder; the list is not refreshed
		// while this view lives.
		adapter.addColumns(confHandler.getColumns());
		// The home feed starts on column 0.
		adapter.chooseColumn(0);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ColumnRightAdapter.ViewHolder viewHolder = (ColumnRightAdapter.ViewHolder) view.getTag();
		// ColumnRightAdapter's holder carries the ColumnInfo, so the tapped position itself is not
		// used.
		ColumnInfo column = viewHolder.columnInfo;
		adapter.chooseColumn(column.columnId);

		// IndexFragment reads these arguments in onActivityCreated.
		Bundle bundle = new Bundle();
		bundle.putString("columnName", column.columnName);
		bundle.putInt("columnId", column.columnId);
		IndexFragment indexFragment = new IndexFragment();
		indexFragment.setArguments(bundle);

		// The left menu's home entry is marked first, then the new fragment replaces the content,
		// and only then is the content slid into view.
		slidActivity.checkedPosition(0);
		slidActivity.replaceContentView(indexFragment);
		slidActivity.showContent();
	}
}

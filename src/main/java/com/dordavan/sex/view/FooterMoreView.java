/*
 * A list footer with three looks: a loading image alone, nothing, or a message with a clickable
 * action text. The constructors inflate nothing, so initView must run before onLoading, onFinish
 * or update, which switch the visibility of the three child views.
 */
package com.dordavan.sex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordavan.sex.R;

public class FooterMoreView extends LinearLayout {

    View root;
    ImageView loading;
    TextView noticeView;
    TextView actionView;

    public FooterMoreView(Context context) {
	super(context);
    }

    public FooterMoreView(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    /**
     * 初始化view
     */
    public void initView(int id) {
	// Until this runs, loading, noticeView and actionView are null. Calling it again adds a second
	// inflated copy and rebinds the fields to that copy.
	root = LayoutInflater.from(getContext()).inflate(
		R.layout.list_foot, null);
	loading = (ImageView) root.findViewById(R.id.loading);
	noticeView = (TextView) root.findViewById(R.id.noticeView);
	actionView = (TextView) root.findViewById(R.id.actionView);
	// The caller picks the id, so the footer can be found with findViewById or told apart in click
	// handling.
	setId(id);// 设置显示id
	android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
		android.view.ViewGroup.LayoutParams.MATCH_PARENT,
		android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	addView(root, params);
    }

    /**
     * 执行加载
     */
    public void onLoading() {
	loading.setVisibility(View.VISIBLE);
	noticeView.setVisibility(View.GONE);
	actionView.setVisibility(View.GONE);
    }

    /**
     * 完成加载
     */
    public void onFinish() {
	// Hides all three children, so the footer keeps only its own padding and takes up no visible
	// content.
	loading.setVisibility(View.GONE);
	noticeView.setVisibility(View.GONE);
	actionView.setVisibility(View.GONE);
    }

    /**
     * 更新状态
     * 
     * @param content
     * @param actionStr
     * @param onActionClick
     */
    public void update(String content, String actionStr,
	    OnClickListener onActionClick) {
	loading.setVisibility(View.GONE);
	noticeView.setText(content);
	noticeView.setVisibility(View.VISIBLE);
	actionView.setText(actionStr);
	actionView.setVisibility(View.VISIBLE);
	// Each call replaces the earlier listener; passing null leaves the action text shown but not
	// clickable.
	actionView.setOnClickListener(onActionClick);
    }
}

/*
 * A dialog that, on creation, shows a layout holding a WebView and loads the bundled asset
 * notice.html into it; setTitle only passes the title on.
 */
package com.dordavan.sex.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import com.dordavan.sex.R;

public class FirstDialog extends Dialog {

    WebView noticeWebView;

    public FirstDialog(Context context) {
	super(context);
    }

    public FirstDialog(Context context, int theme) {
	super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.dialog_rule);
	noticeWebView = (WebView) findViewById(R.id.noticeWebView);

	// The page comes from the app's assets folder, so no network is needed.
	noticeWebView.loadUrl("file:///android_asset/notice.html");
    }

    @Override
    public void setTitle(CharSequence title) {
	super.setTitle(title);
    }
}

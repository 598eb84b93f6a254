/*
 * Transparent host activity that shows one dialog, chosen by the intent action, and turns the
 * user's choice into an activity result. ACTION_REPLY collects text and returns it as the
 * "content" extra. ACTION_UPDATE_PIC returns result code 12 with a "type" extra. ACTION_RULE only
 * shows a dialog that closes when its layout is tapped. All three dialogs share cancellistener, so
 * cancelling the dialog finishes the activity; each result is set before cancel so it is in place
 * at finish.
 */
package com.dordavan.sex.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dordavan.sex.BaseActivity;
import com.dordavan.sex.R;
import com.dordavan.sex.view.CommDialog;
import com.dordavan.sex.view.ProductRuleDialog;
import com.dordavan.sex.view.ReplyDialog;

public class NotifyActivity extends BaseActivity {

	public static final String ACTION_UPDATE_PIC = "ACTION_UPDATE_PIC";
	public static final String ACTION_REPLY = "ACTION_REPLY";
	public static final String ACTION_RULE = "ACTION_RULE";
	
	public static final String BROADCAST_EXIT_ACTION = "app_exit_action";
	
	private Dialog dialog = null;

	EditText input = null;

	/**
	 * Whitespace-only input is rejected because the check trims, but the untrimmed text is what
	 * gets returned.
	 */
	private View.OnClickListener replyListener = new View.OnClickListener() {
		public void onClick(View v) {
			String content = input.getText().toString();
			if (TextUtils.isEmpty(content.trim())) {
				Toast.makeText(app.getApplicationContext(), "内容不能为空！",
						Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent();
				intent.putExtra("content", content);
				// The result code echoes the caller's "type" extra, or -100 if it is absent;
				// NewsDetailActivity passes the same code as its request code.
				setResult(getIntent().getIntExtra("type", -100), intent);
				dialog.cancel();
			}
		}
	};

	private View.OnClickListener closeListener = new View.OnClickListener() {
		public void onClick(View v) {
			dialog.cancel();
		}
	};

	/**
	 * Finishing here ends the transparent activity once the dialog goes away.
	 */
	private DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			NotifyActivity.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_transparent);
		String action = this.getIntent().getAction();
		if (NotifyActivity.ACTION_UPDATE_PIC.equals(action)) {
			dialog = new CommDialog(NotifyActivity.this, R.style.CommmDialog);
			dialog.show();
			dialog.setOnCancelListener(cancellistener);
			dialog.setTitle("上传照片");

			Button bt1 = (Button) dialog.findViewById(R.id.dialog_button_1);
			Button bt2 = (Button) dialog.findViewById(R.id.dialog_button_2);
			bt1.setText("相册");
			bt2.setText("拍照");
			bt1.setOnClickListener(upPicListener);
			bt2.setOnClickListener(upPicListener);
		} else if (NotifyActivity.ACTION_RULE.equals(action)) {
			dialog = new ProductRuleDialog(NotifyActivity.this,R.style.CommmDialog);
			dialog.show();
			dialog.setOnCancelListener(cancellistener);
			RelativeLayout ruleLayout = (RelativeLayout) dialog.findViewById(R.id.ruleLayout);
			ruleLayout.setOnClickListener(closeListener);
		} else if (NotifyActivity.ACTION_REPLY.equals(action)) {
			dialog = new ReplyDialog(NotifyActivity.this, R.style.CommmDialog);
			dialog.show();
			dialog.setOnCancelListener(cancellistener);
			input = (EditText) dialog.findViewById(R.id.input);
			TextView submit = (TextView) dialog.findViewById(R.id.submit);
			submit.setOnClickListener(replyListener);
			// Stretches the reply box to the full screen width, pins it to the bottom and keeps
			// the soft keyboard shown.
			WindowManager windowManager = this.getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			Window dialogWindow = dialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			lp.width = display.getWidth();
			dialogWindow.setGravity(Gravity.BOTTOM);
			dialogWindow.setAttributes(lp);
			dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	/**
	 * Button 1 returns type 1 and button 2 returns type 2, both with result code 12.
	 */
	private View.OnClickListener upPicListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.dialog_button_1:
				intent.putExtra("type", 1);
				NotifyActivity.this.setResult(12, intent);
				dialog.cancel();
				break;
			case R.id.dialog_button_2:
				intent.putExtra("type", 2);
				NotifyActivity.this.setResult(12, intent);
				dialog.cancel();
				break;
			default:
				break;
			}
		}
	};
}

/*
 * Standalone comment screen: the user types text for the post passed as the Serializable "post"
 * extra, and the text is sent as a top-level Reply through PostHanlder. A logged-out user is sent
 * to login with this screen's intent instead. notifyUI restores the submit button when the "reply"
 * answer arrives; on success it returns RESULT_OK and closes the screen.
 */
package com.dordavan.sex.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseActivity;
import com.dordavan.sex.BusinessObserver;
import com.dordavan.sex.R;
import com.dordavan.sex.business.handler.PostHanlder;
import com.dordavan.sex.business.handler.ResultInfo;
import com.dordavan.sex.protocol.PbServiceMsgNew;
import com.tendcloud.tenddata.TCAgent;

public class NewsReciveActivity extends BaseActivity implements
		View.OnClickListener, BusinessObserver {

	TextView back,submit;
	EditText input;
	PbServiceMsgNew.Post post;
	PostHanlder postHander;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!app.isLogin()) {
			login(getIntent());
		} else {
			post = (PbServiceMsgNew.Post) getIntent().getSerializableExtra(
					"post");
			if (post == null) {
				Toast.makeText(app.getApplicationContext(), "帖子信息错误!",
						Toast.LENGTH_SHORT).show();
				this.finish();
			}
			setContentView(R.layout.news_recive);
			input = (EditText) this.findViewById(R.id.input);
			back = (TextView) this.findViewById(R.id.back);
			submit = (TextView) this.findViewById(R.id.submit);
			back.setOnClickListener(this);
			submit.setOnClickListener(this);

			postHander = (PostHanlder) app
					.getBusinessHandler(AppConstants.HANDLER_POST);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.submit:
			String content = this.input.getText().toString();
			if (TextUtils.isEmpty(content)) {
				Toast.makeText(app.getApplicationContext(), "评论内容不能为空！",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// The button shows progress text and stays disabled until notifyUI handles the answer,
			// so one tap sends one request.
			submit.setText("提交中,请稍后...");
			submit.setEnabled(false);
			PbServiceMsgNew.Reply.Builder req = PbServiceMsgNew.Reply.newBuilder();
			req.setAccount(app.getAccount());
			req.setToAccount(post.getAccount());
			req.setPostId(post.getPostId());
			req.setContent(content);
			postHander.replyPost(req.build(), this);
			TCAgent.onEvent(app.getApplicationContext(), "POST", "POST.PINGLUN");
			break;
		default:
			break;
		}
	}

	@Override
	public void notifyUI(String type, boolean success, Object data) {
		if ("reply".equals(type)) {
			submit.setText("提交");
			submit.setEnabled(true);
			if (success) {
				this.setResult(RESULT_OK);
				Toast.makeText(app.getApplicationContext(), "评论成功！",
						Toast.LENGTH_SHORT).show();
				finish();
			} else {
				// A failure shows the server's desc when a ResultInfo came back; otherwise a fixed
				// message is shown.
				ResultInfo result = data != null ? (ResultInfo) data : null;
				Toast.makeText(app.getApplicationContext(),
						result != null ? result.desc : "评论失败，请稍后重试！",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	protected void onResume() {
		TCAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		TCAgent.onPause(this);
		super.onPause();
	}
}

/*
 * Lets a logged-in user report another account, with a picked photo as evidence. onCreate sends a
 * logged-out user to login and closes unless the Intent carries an actionType of at least 0, an
 * account and a desc. The upload button starts a photo pick that writes into a temp file;
 * onActivityResult compresses that file into bitmap and previews it. The report button needs that
 * bitmap, builds a ReportReq and passes it with the bitmap to CommHanlder, and notifyUI handles
 * the "report" reply by showing a toast and finishing.
 */
package com.dordavan.sex.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseActivity;
import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.BusinessObserver;
import com.dordavan.sex.R;
import com.dordavan.sex.business.handler.CommHanlder;
import com.dordavan.sex.business.handler.PostHanlder;
import com.dordavan.sex.protocol.PbServiceMsgNew;
import com.dordavan.sex.utils.ImageUtil;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;

/**
 * 举报用户.
 */
public class ReportUserActivity extends BaseActivity implements
		View.OnClickListener,BusinessObserver {

	public static final String TAG = ReportUserActivity.class.getSimpleName();

	TextView back;
	TextView reportBtn;
	TextView uploadPicBtn;
	CommHanlder commHanlder;
	ImageView previewPic;
	
	/**
	 * Made when the activity is constructed; photoUri points the picker's output at this file.
	 */
	File uploadFile = ImageUtil.getCaptureTempFile();
	Uri photoUri = Uri.fromFile(uploadFile);
	/**
	 * Set once a report is sent; onDestroy deletes the temp file only while it is still false.
	 */
	boolean isSending=false;
	/**
	 * Stays null until a pick succeeds and compresses; the report button refuses to send while it
	 * is null.
	 */
	Bitmap bitmap=null;
	private int actionType;
	private String reportDesc;
	private String reportUser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!app.isLogin()){
			login(getIntent());
			return;
		}
		Intent it=getIntent();
		// -1 stands for a missing extra, so the check below closes the screen.
		actionType=it.getIntExtra("actionType",-1);
		reportUser=it.getStringExtra("account");
		reportDesc=it.getStringExtra("desc");
		if(actionType < 0 || reportUser == null || reportDesc==null){
			finish();
			return;
		}
		setContentView(R.layout.page_report_user);
		back = (TextView) findViewById(R.id.back);
		reportBtn = (TextView) findViewById(R.id.reportBtn);
		uploadPicBtn=(TextView)findViewById(R.id.reportUploadBtn);
		previewPic=(ImageView)findViewById(R.id.previewPic);
		back.setOnClickListener(this);
		reportBtn.setOnClickListener(this);
		uploadPicBtn.setOnClickListener(this);
		commHanlder=(CommHanlder)app.getBusinessHandler(AppConstants.HANDLER_COMM);
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.reportBtn:
			if(bitmap==null){
				Toast.makeText(app.getApplicationContext(), "请先选择照片凭证！", Toast.LENGTH_SHORT).show();
				break;
			}
			isSending=true;
			// The button stays disabled and relabeled until notifyUI resets it.
			reportBtn.setText("提交中...");
			reportBtn.setEnabled(false);
			PbServiceMsgNew.ReportReq.Builder reportReq= PbServiceMsgNew.ReportReq.newBuilder();
			reportReq.setAccount(this.reportUser);
			reportReq.setReportType(this.actionType);
			reportReq.setDesc(this.reportDesc);
			commHanlder.reportUser(reportReq,bitmap,this);
			break;
		case R.id.reportUploadBtn:
		    Intent intent=ImageUtil.getPhotoPickIntent(this.photoUri,false,-1,-1,-1,-1);
		    startActivityForResult(intent,AppConstants.REQUEST_NOTIFY_CODE_PIC);
			break;
		}
	}

	@Override
	public void notifyUI(String cmd,boolean isSuccess,Object data) {
		if("report".equals(cmd)){
			reportBtn.setText("举报");
			reportBtn.setEnabled(true);
			// On failure data is cast to String and used as the toast text; the screen closes in
			// both cases.
			Toast.makeText(app.getApplicationContext(), isSuccess?"举报成功！":(String)data, Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(AppConstants.REQUEST_NOTIFY_CODE_PIC==requestCode){
			// Unless the pick was cancelled, the temp file is taken as the picked photo. It is
			// compressed to the density-scaled PostHanlder bounds and size, then deleted so only
			// the bitmap remains.
			if(RESULT_OK==resultCode && this.uploadFile!=null && this.uploadFile.exists()){
				bitmap=ImageUtil.zipImage(uploadFile.getAbsolutePath(), PostHanlder.MAX_WIDTH*BaseApplication.DENSITY, PostHanlder.MAX_HEIGHT*BaseApplication.DENSITY, PostHanlder.MAX_SIZE_KB);
				this.uploadFile.delete();
				// The preview changes only when compression returned a bitmap.
				if(bitmap!=null){
					previewPic.setImageBitmap(bitmap);
				}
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
	
	@Override
	protected void onDestroy() {

		// Clears a leftover temp file when the screen closes without a report having been sent.
		if(!isSending && this.uploadFile!=null && this.uploadFile.exists()){
			this.uploadFile.delete();
		}
		super.onDestroy();
	}
}

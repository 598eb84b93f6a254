/*
 * Collects the text of a new post and an optional picture, then hands both to NewsAddNextActivity.
 * onCreate sends users who are not logged in to login, and otherwise wires the views and opens
 * NewsAddNoticeActivity until the "post_notice" flag is stored. The picture flow runs through
 * onActivityResult: a chooser returns a type, which starts either a gallery pick with crop or a
 * camera shot followed by a crop. The cropped file's path is kept in picturePath. The text watcher
 * rejects any edit that goes over the length limit by restoring the previous text, and onDestroy
 * deletes the picture unless it was handed on.
 */
package com.dordavan.sex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseActivity;
import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.R;
import com.dordavan.sex.business.handler.PostHanlder;
import com.dordavan.sex.utils.ImageUtil;
import com.dordavan.sex.utils.StringUtil;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;

/**发表帖子
 */
public class NewsAddActivity extends  BaseActivity implements View.OnClickListener {

	private static String TAG=NewsAddActivity.class.getSimpleName();
	ImageView addPic;

	TextView back;
	EditText input;
	TextView inputWatcher;
	TextView next;

	/**
	 * Absolute path of the cropped, recompressed picture; it stays null until a crop succeeds and
	 * is passed on as the "picturePath" extra.
	 */
	String picturePath = null;
	
	/**
	 * Set just before the hand-off so that onDestroy leaves the picture file for the next page.
	 */
	boolean isSending =false;//是否在发送中
	
	private SharedPreferences sp; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		sp=app.getApplicationContext().getSharedPreferences("dordavan", Context.MODE_PRIVATE); 
		
		// Returning here skips setContentView, so every view field of this instance stays null.
		if (!app.isLogin()) {
			this.login(getIntent());
			return;
		}
		
		setContentView(R.layout.page_news_add);

		back = (TextView) findViewById(R.id.back);

		

		input = (EditText) findViewById(R.id.input);

		
		next = (TextView) findViewById(R.id.next);
	
		addPic = (ImageView) findViewById(R.id.addPic);

		inputWatcher = (TextView) findViewById(R.id.inputWatcher);
		back.setOnClickListener(this);
		next.setOnClickListener(this);
		addPic.setOnClickListener(this);
	
		input.addTextChangedListener(twather);
		
		//点到新闻接入页面
		if(!sp.getBoolean("post_notice", false)){
			// The preference defaults to false, so the notice opens on each visit until
			// NewsAddNoticeActivity stores true.
			Intent it=new Intent();
		    it.setClass(this, NewsAddNoticeActivity.class);
		    startActivity(it);
		}
	}
	
	/**图片源*/
	private static final int ACTION_UPDATE_PIC = 12;

	/**裁剪图片*/
	private static final int COMMON_CROP = 10;

	/**拍照*/
	private static final int CAPTURE_CODE = 11;

	/**
	 * 点击事件处理
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.next:
			// Only emptiness is checked here; the length limit is enforced while typing by the
			// watcher.
			String content = input.getText().toString();
			if (TextUtils.isEmpty(content)) {
				Toast toast = Toast.makeText(
						app.getApplicationContext(), "帖子内容不能为空!",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				Intent it = new Intent(this, NewsAddNextActivity.class);
				it.putExtra("content", content);
				// May be null when no picture was chosen; the next page then builds no bitmap and
				// posts text only.
				it.putExtra("picturePath", picturePath);
				startActivity(it);
				isSending=true;
				finish();

			}
			break;

		case R.id.addPic:
			Intent chooseAction = new Intent();
			// The action is a plain string, not a system action; onActivityResult reads the "type"
			// extra that NotifyActivity returns.
			chooseAction.setAction("ACTION_UPDATE_PIC");
			chooseAction.setClass(this, NotifyActivity.class);
			this.startActivityForResult(chooseAction, ACTION_UPDATE_PIC);
			break;
		}
	}
	
	/**发表帖子输入字数处理*/
	String beforeText = "";

	/**
	 * Keeps the measured length within AppConstants.NEWS_MAX_LEN; beforeText holds the whole text
	 * as it stood just before each edit.
	 */
	TextWatcher twather = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			int len = StringUtil.length(s.toString());

			if (len > AppConstants.NEWS_MAX_LEN) {
				Toast toast = Toast.makeText(
						app.getApplicationContext(), "帖子内容长度不能超过140个汉字!",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				// Puts back the text as it was before this edit, wherever the edit was. The replace
				// fires this watcher again, and the old text then passes the check and updates the
				// counter.
				s.replace(0, s.length(), beforeText);

			} else {
				// The measured length is halved with integer division for display, so a length of
				// 11 shows as 5 over NEWS_MAX_LEN_H.
				inputWatcher.setText(len / 2 + "/"
						+ AppConstants.NEWS_MAX_LEN_H);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Runs before every change, including the rollback made in afterTextChanged.
			beforeText = s.toString();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};


	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The same temp file is the target for the gallery pick, the camera shot and the crop, so
		// after a COMMON_CROP that was not cancelled an existing file is taken as the result.
		File f = ImageUtil.getCaptureTempFile();
		Uri photoUri = Uri.fromFile(f);
		// Both URIs name the same file, so the camera writes to the file the crop then reads from
		// and writes back to.
		Uri cameraUri = Uri.fromFile(f);
		if (ACTION_UPDATE_PIC == requestCode) {
			if (data != null) {
				// A missing extra gives 0, which, like any value other than 1 or 2, starts
				// nothing; null data is ignored as well.
				int type = data.getIntExtra("type", 0);
				if (type == 1) {
					Intent intent = ImageUtil.getPhotoPickIntent(
							photoUri, false, -1, -1, -1, -1);
					startActivityForResult(intent, COMMON_CROP);
				} else if (type == 2) {
					Intent takePictureIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							cameraUri);
					startActivityForResult(takePictureIntent, CAPTURE_CODE);
				}
			}
		} else if (COMMON_CROP == requestCode && RESULT_OK == resultCode) {
			if (f != null && f.exists()) {
				picturePath = f.getAbsolutePath();
				
				// Shrinks the picture to bounds scaled by screen density and to a size limit, then
				// overwrites the same file so the next page reads the smaller version. If zipImage
				// returns null, picturePath is still set but the preview keeps its old image.
				Bitmap bitmap = ImageUtil.zipImage(picturePath,
						PostHanlder.MAX_WIDTH * BaseApplication.DENSITY,
						PostHanlder.MAX_HEIGHT * BaseApplication.DENSITY,
						PostHanlder.MAX_SIZE_KB);
				if (bitmap != null) {
					ImageUtil.saveJPEG(bitmap, picturePath);
					addPic.setImageBitmap(bitmap);
				}
			}

		} else if (CAPTURE_CODE==requestCode && RESULT_OK == resultCode) {

			try {
				// Crops the camera file into itself; the result comes back as COMMON_CROP and is
				// handled by the branch above.
				Intent intent = ImageUtil.getCropImageIntent(cameraUri,
						photoUri);
				startActivityForResult(intent, COMMON_CROP);
			} catch (Exception e) {
				Log.e(TAG, "onActivityResult Exception", e);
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
    	// Leaving without handing off, for example by the back button, removes the picture; after
    	// a hand-off NewsAddNextActivity deletes it instead.
    	if (!isSending&&picturePath !=null) {
    		File f = new File(picturePath);
    		if (f.exists()) {
    			f.delete();
    		}
    	}
		super.onDestroy();
	}
}

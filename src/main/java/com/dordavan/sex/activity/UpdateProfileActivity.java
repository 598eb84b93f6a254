/*
 * Lets a signed-in user edit nickname, avatar, location and tags, then submits them through the
 * login handler and waits for the result. onCreate fills the views from the cached account
 * profile, or hands off to login when there is no session. onClick drives the city dialog, the
 * checks before submit and the launches of the other screens. onActivityResult chains the avatar
 * requests: a source choice from NotifyActivity leads to a gallery pick or a camera shot, a camera
 * shot leads to a crop, and the crop result is shrunk, rounded and written back into the capture
 * temp file whose path goes out on submit. Tags move between screens as one long made by OR-ing
 * tag ids, and notifyUI ends the wait on "improveprofile".
 */
package com.dordavan.sex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseActivity;
import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.BusinessObserver;
import com.dordavan.sex.R;
import com.dordavan.sex.business.handler.ConfigHanlder;
import com.dordavan.sex.business.handler.LoginHanlder;
import com.dordavan.sex.business.handler.ResultInfo;
import com.dordavan.sex.city.CityPicker;
import com.dordavan.sex.db.TagInfo;
import com.dordavan.sex.drawable.URLDrawable;
import com.dordavan.sex.drawable.URLImageView;
import com.dordavan.sex.protocol.PbServiceMsgNew;
import com.dordavan.sex.utils.ImageUtil;
import com.dordavan.sex.view.CityChooseDialog;
import com.dordavan.sex.view.LoadingDialog;
import com.dordavan.sex.view.MyViewGroup;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UpdateProfileActivity extends BaseActivity implements View.OnClickListener,BusinessObserver{
	private static String TAG = UpdateProfileActivity.class.getSimpleName();
	/**
	 * City chooser, built once in onCreate and shown again each time the location label is tapped.
	 */
	private Dialog dialog = null;
	private Button cityChooseBtn;
	TextView back,submit,sexView,cityshow;
	ImageView abilityAddBtn;
	URLImageView face;
	EditText nickNameInput;
	EditText province,city,district;
	/**
	 * Absolute path of the processed avatar file; it stays null until a crop succeeds and is
	 * passed as it is to improveProfile.
	 */
	String picturePath;
	/**
	 * Set only when the city dialog is shown, so it is null until the location label has been
	 * tapped once.
	 */
	CityPicker cityPicket;
	LoginHanlder loginHandler;
	ConfigHanlder confHandler;
	PbServiceMsgNew.Profile profile;
	 public static final int REG_SUCC = 100;
	    public static final int REG_FAIL = -4;
	    public static final int REG_INFO_ERROR = -3;
	    public static final int CHECK_FAIL = -2;
	    public static final int INIT_FAIL = -1;
	    
	    Dialog loadingDialog;
	    //用户属性
	    List<TagInfo> userTags;
	    MyViewGroup myViewGroup;
	    /**
	     * Request code for the tag screen, whose result carries the chosen tags as a bit mask
	     * under "userTag".
	     */
	    public static final int REQUEST_CODE_CHOOSE_TAG = 100;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a session the layout is never set and none of the view fields is initialised.
		if (!app.isLogin()) {
			login(getIntent());
		} else {
			setContentView(R.layout.page_account_info);

			back=(TextView) findViewById(R.id.back);
			nickNameInput=(EditText) findViewById(R.id.input_nickname);
	    	//光标移到末尾
	    	CharSequence text = nickNameInput.getText();
	    	if (text instanceof Spannable) {
	    	Spannable spanText = (Spannable) text;
	    	Selection.setSelection(spanText, text.length());
	    	}
			submit=(TextView) findViewById(R.id.submit);
			face=(URLImageView) findViewById(R.id.changeface);
			sexView=(TextView) findViewById(R.id.sex);
			cityshow=(TextView) findViewById(R.id.cityshow);
			province=(EditText) findViewById(R.id.province);
			city=(EditText) findViewById(R.id.city);
			district=(EditText) findViewById(R.id.district);
			abilityAddBtn = (ImageView) findViewById(R.id.ability_add);
			myViewGroup  = (MyViewGroup) findViewById(R.id.myViewGroup);
			back.setOnClickListener(this);
			abilityAddBtn.setOnClickListener(this);
			submit.setOnClickListener(this);
			loginHandler = (LoginHanlder) app.getBusinessHandler(AppConstants.HANDLER_LOGIN);
			confHandler = (ConfigHanlder) app.getBusinessHandler(AppConstants.HANDLER_CONF);
			profile=app.getAccountInfo();
			nickNameInput.setText(profile.getNickName());
			face.setOnClickListener(this);
			// The default face drawable is passed twice, as the image shown while loading and the
			// one shown on failure.
			if(profile.getIcon()!=null && !TextUtils.isEmpty(profile.getIcon())){
				Drawable d = getResources().getDrawable(R.drawable.face_default);
				face.setImageDrawable(URLDrawable.getDrawable(profile.getIcon(), d, d));
			}
			sexView.setText((profile.getSex()==AppConstants.SEX.WOMAN)?"女":"男");
			 // If all three parts are blank the joined string is just spaces and trims to empty,
			 // so the label shows the unknown text and the edit fields stay empty. Otherwise each
			 // part goes into its own field.
			 String cityShowStr = profile.getProvince()+" "+profile.getCity()+" "+profile.getDistrict();
		        if(cityShowStr.trim().length()<1){
		        	cityShowStr = "未知";
		        }else{
		        	province.setText(profile.getProvince());
		        	city.setText(profile.getCity());
		        	district.setText(profile.getDistrict());
		        }
		        cityshow.setText(cityShowStr);
		        cityshow.setOnClickListener(this);
			dialog = new CityChooseDialog(this, R.style.CommmDialog);
			// Turns the stored tag mask into tag entries and shows one inflated label for each
			// entry.
			userTags = getUserTags(profile.getTag());
			changeTagView(userTags);
			loadingDialog = new LoadingDialog(this, R.style.CommmDialog);
		}
	}
	private void changeTagView(List<TagInfo> tags){
		 LayoutInflater inflater = LayoutInflater.from(UpdateProfileActivity.this);
		 // Clearing first lets later calls, after a tag change, replace the labels instead of
		 // adding to them.
		 myViewGroup.removeAllViews();
		 for(TagInfo t:userTags){
			 View v = inflater.inflate(R.layout.template_info_tag, null);
			 TextView tv = (TextView)v.findViewById(R.id.tag_name);
			 tv.setText(t.name);
			 myViewGroup.addView(v);
		 }
	}
	 /**
	  * Tag ids act as bit flags; a tag is kept only when all of its bits are set in t. A t of
	  * zero or below gives an empty list.
	  */
	 private List<TagInfo> getUserTags(long t){
	    	List<TagInfo> userTags = new ArrayList<TagInfo>();
	    	List<TagInfo> tags = confHandler.getUserTags();
	    	if(t>0){
	    		if(tags.size()>0){
		    		for(TagInfo tag:tags){
		    			if((tag.id & t) == tag.id){
		    				userTags.add(tag);
		    				continue;
		    			}
		    		}
	    		}
	    	}
	    	
	    	return userTags;
	    }
	 /**
	  * ORs every id into one mask, and an empty list gives 0. For example ids 1, 4 and 8 give 13,
	  * and getUserTags(13) keeps those three again, along with any other configured tag whose bits
	  * all lie inside 13.
	  */
	 public long getTagValue(List<TagInfo> tagList){
			long v = 0;
			for(TagInfo t:tagList){
				v = v |t.id;
			}
			return v;
		}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.cityChooseBtn:
			// The picker's current choice fills the three fields and the label.
			if(cityPicket!=null){
				  String p = cityPicket.getProvince();
			        String c = cityPicket.getCity();
			        String d = cityPicket.getDistrict();
			       province.setText(p);
			     	city.setText(c);
			        district.setText(d);
			    	cityshow.setText(p+" "+c+" "+d);
			        dialog.dismiss();
			}
		  
		 
			break;
		case R.id.submit:
			String nickName=nickNameInput.getText().toString();
			// The three checks run in order, and the first one that fails shows a toast and stops
			// before anything is sent. A nickname of more than 10 characters is rejected.
			if(TextUtils.isEmpty(nickName)){
				Toast.makeText(this, "昵称不能为空!", Toast.LENGTH_SHORT).show();
				return;
			}
			if(nickName.length()>10){
				Toast.makeText(this, "昵称不能超过5个汉字!", Toast.LENGTH_SHORT).show();
				return;
			}
			// Submit is blocked only when all three location parts are blank; one non-blank part
			// is enough.
			if((province.getText().toString().trim().length()<1)&&(city.getText().toString().trim().length()<1)&&(district.getText().toString().trim().length()<1)){
				Toast.makeText(this, "您还没有选择城市！", Toast.LENGTH_SHORT).show();
				return;
			}
			long userTag=getTagValue(userTags);
			// Submit stays disabled and the loading dialog stays up until notifyUI gets
			// "improveprofile", so a second request can't start in the meantime.
			submit.setEnabled(false);
			loadingDialog.show();
			loginHandler.improveProfile(nickName, picturePath, province.getText().toString(), city.getText().toString(), district.getText().toString(), userTag, this);
			break;
			
		case R.id.back:

			finish();
			break;
			
		case R.id.changeface:
			// NotifyActivity chooses the image source and replies with an int extra "type", which
			// onActivityResult reads.
			Intent chooseAction = new Intent();
			chooseAction.setAction("ACTION_UPDATE_PIC");
			chooseAction.setClass(this, NotifyActivity.class);
			startActivityForResult(chooseAction, AppConstants.REQUEST_NOTIFY_CODE_PIC_UPLOAD_TYPE);
			break;
		
		case R.id.cityshow:

			
			dialog.show();
			dialog.setTitle("城市选择");
			// The picker and button are looked up on every show. The button's listener sends its
			// click back into this same onClick.
			cityPicket = (CityPicker) dialog.findViewById(R.id.citypicker);
			cityChooseBtn = (Button)dialog.findViewById(R.id.cityChooseBtn);
			cityChooseBtn.setOnClickListener(this);
			break;
		case R.id.ability_add:
			Intent chooseTagsIntent = new Intent();
			// The current selection goes out as a mask so the tag screen can check those entries
			// in advance.
			chooseTagsIntent.putExtra("userTag", getTagValue(userTags));
			chooseTagsIntent.setClass(this, UpdateUserTagActivity.class);
			startActivityForResult(chooseTagsIntent, REQUEST_CODE_CHOOSE_TAG);
			break;
		default:
			break;
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
		
	        
	    	// The tag screen returns resultCode 1 with data only from its submit button, so
	    	// backing out of it keeps the current tags.
	    	if(REQUEST_CODE_CHOOSE_TAG == requestCode && resultCode == 1&& null != data){
	    		long t = data.getLongExtra("userTag", 0);
	    		userTags = getUserTags(t);
	    		changeTagView(userTags);
	    	}else{
	    		
	    		
	    		// Both URIs name the same temp file, so the camera output, the crop input and the
	    		// crop output all share one file.
	    		File f = ImageUtil.getCaptureTempFile();
	    		Uri photoUri = Uri.fromFile(f);
	    		Uri cameraUri = Uri.fromFile(f);
	    		Intent intent = null;
	    		if(AppConstants.REQUEST_NOTIFY_CODE_PIC_UPLOAD_TYPE == requestCode){
	    			if(null != data){
	    			// Type 1 starts a gallery pick and type 2 a camera capture into the temp file.
	    			// Any other value, including a missing extra read as 0, starts nothing.
	    			int type = data.getIntExtra("type", 0);
	    			
	    			  if (type == 1) {
	    				    intent = ImageUtil.getPhotoPickIntent(photoUri, true, 1, 1, 250, 250);
	    				    startActivityForResult(intent, AppConstants.REQUEST_NOTIFY_CODE_PIC);
	    				   
	    				}
	    				else if(type == 2){
	    					intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    					intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
	    					startActivityForResult(intent, AppConstants.REQUEST_NOTIFY_CODE_CAMERA);
	    				}
	    			}
	    		}else if(AppConstants.REQUEST_NOTIFY_CODE_PIC == requestCode )
	    		{
	    			
	    			
	    			// A cancelled pick or crop leaves the temp file as it was, so it is not taken.
	    			if (RESULT_OK == resultCode && f != null && f.exists()) {
	    				// As a worked case, with DENSITY 2 the image is shrunk toward 260 by 260
	    				// and rounded with radius 130.
	    				picturePath = f.getAbsolutePath();
	    				// 调整图片质量
	    				Bitmap bitmap = ImageUtil.zipImage(picturePath,
	    						130 * BaseApplication.DENSITY,
	    						130 * BaseApplication.DENSITY, 20);
	    				
	    				 // The radius is half the side, so the square becomes a circle.
	    				 float wh = 130 * BaseApplication.DENSITY;
	    				 bitmap = ImageUtil.getRoundedCornerBitmap(bitmap, wh/2, (int)wh, (int)wh);
	    				
	    				 // The rounded bitmap overwrites the temp file, so picturePath names the
	    				 // processed image that is passed on submit.
	    				 ImageUtil.savePNG(bitmap, f);

	    				face.setImageBitmap(bitmap);
	    			}
	    		
	    			
	    		}	
	    		else if(AppConstants.REQUEST_NOTIFY_CODE_CAMERA == requestCode && RESULT_OK == resultCode){
	    			try{
	    				
	    				 // The camera shot goes to a crop whose result comes back under the pick
	    				 // code and takes the branch above. An exception while building or
	    				 // starting it is only logged, and the avatar stays as it was.
	    				 intent = ImageUtil.getCropImageIntent(cameraUri, photoUri, true, 1, 1, 250, 250);
	    				 startActivityForResult(intent, AppConstants.REQUEST_NOTIFY_CODE_PIC); 
	    				

	    			}catch (Exception e) {
	    				Log.e(TAG, "onActivityResult Exception",  e );
	    			}
	    		}
	    	}
	    

	    }
	@Override
	public void notifyUI(String cmd, boolean isSuccess, Object data) {
		// Only "improveprofile" is handled here; any other command is ignored.
		if ("improveprofile".equals(cmd)) {
			
			loadingDialog.dismiss();
			submit.setEnabled(true);
			if(!isSuccess){
				// On failure the data is cast to ResultInfo and its ret code is shown. On success
				// a toast is shown and the screen closes.
				ResultInfo resultInfo = (ResultInfo)data;
				Toast toast = Toast.makeText(app.getApplicationContext(),
						"修改失败，errorCode=" + resultInfo.ret,
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}else{
				Toast t = Toast.makeText(app.getApplicationContext(),"修改成功！",
						Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				finish();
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
		// The capture temp file is deleted when the screen is destroyed, so a later visit doesn't
		// start with an old image in it.
		File f = ImageUtil.getCaptureTempFile();
		if(f.exists()){
			f.delete();
		}
		super.onDestroy();
	}
	

}

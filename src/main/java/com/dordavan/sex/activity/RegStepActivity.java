/*
 * Runs a four-page registration wizard in a ViewFlipper that collects a nickname, a sex, a
 * province/city/district and ability tags, then submits them through LoginHanlder. onCreate reads
 * account and skey from the launch Intent and inflates the four pages through getRegStepView,
 * which stores each page's widgets in fields. Each Next click goes to doNext, which checks the
 * shown page, saves its value in a field and flips forward; on the last page it merges the checked
 * tags and posts the registration with this activity as observer. notifyUI handles the
 * "postregister" reply, shows a toast and finishes on success and on failure alike.
 */
package com.dordavan.sex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseActivity;
import com.dordavan.sex.BusinessObserver;
import com.dordavan.sex.R;
import com.dordavan.sex.adapter.TagAbilityAdapter;
import com.dordavan.sex.business.handler.ConfigHanlder;
import com.dordavan.sex.business.handler.LoginHanlder;
import com.dordavan.sex.business.handler.ResultInfo;
import com.dordavan.sex.city.CityPicker;
import com.dordavan.sex.db.TagInfo;
import com.dordavan.sex.view.LoadingDialog;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;

public class RegStepActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener,BusinessObserver {
	String nickName = "";
	/**
	 * Starts as MAN, so the sex page passes its check even when neither row is tapped.
	 */
	int sex = AppConstants.SEX.MAN;
	String province = "";
	String city = "";
	String district = "";
	/**
	 * account and skey come only from the launch Intent and are passed unchanged to postRegister.
	 */
	String account;
	String skey;
	TextView back;
	TextView nextBtn;
	LayoutInflater inflater;
	ViewFlipper viewFlipper;
	InputMethodManager inputMethodManager;
	CityPicker cityPicker;
	View chooseCityView;
	View chooseSexView;
	ListView userTagListView;
	TagAbilityAdapter tagAdapter;
	ConfigHanlder confhandler;
	LoginHanlder loginHandler;
	Dialog loadingDialog;
	Animation leftInAnimation,leftOutAnimation,rightInAnimation,rightOutAnimation;
	/**
	 * Set in onDestroy; notifyUI tests it so that a reply arriving after destruction leaves the
	 * dialog and views alone.
	 */
	boolean isFinish = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent it=getIntent();
		account=it.getStringExtra("account");
		skey=it.getStringExtra("skey");
		if(account==null || skey==null){
			Toast.makeText(app.getApplicationContext(), "注册失败,您的注册信息有误,请重新注册！", Toast.LENGTH_SHORT).show();
			// finish() only schedules the close, so the rest of onCreate still runs and builds the
			// layout.
			finish();
		}
		setContentView(R.layout.page_reg_step);
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The handlers are fetched before the pages are inflated because getRegStepView calls
		// confhandler.getUserTags() for step 4.
		confhandler=(ConfigHanlder)app.getBusinessHandler(AppConstants.HANDLER_CONF);
		loginHandler=(LoginHanlder)app.getBusinessHandler(AppConstants.HANDLER_LOGIN);
		loadingDialog = new LoadingDialog(this, R.style.CommmDialog);
		// 标题栏
		back = (TextView) findViewById(R.id.back);
		nextBtn = (TextView)findViewById(R.id.next);
		back.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
		// 初始化模式视图
		inflater = LayoutInflater.from(this);
		viewFlipper = (ViewFlipper) findViewById(R.id.regViewFlipper);
		// The order of addView fixes child indices 0 to 3, and doNext's switch on
		// getDisplayedChild depends on that order.
		viewFlipper.addView(getRegStepView(R.layout.page_reg_step1));
		viewFlipper.addView(getRegStepView(R.layout.page_reg_step2));
		viewFlipper.addView(getRegStepView(R.layout.page_reg_step3));
		viewFlipper.addView(getRegStepView(R.layout.page_reg_step4));
		leftInAnimation=AnimationUtils.loadAnimation(this, R.anim.left_in);
		leftOutAnimation=AnimationUtils.loadAnimation(this, R.anim.left_out);
		rightInAnimation=AnimationUtils.loadAnimation(this, R.anim.right_in);
		rightOutAnimation=AnimationUtils.loadAnimation(this, R.anim.right_out);
	}
	
	/**
	 * Inflates a page with no parent; steps 2 to 4 also keep their widgets in fields, while step
	 * 1's EditText is looked up later from the current view.
	 */
	private View getRegStepView(int viewId){
		View v=inflater.inflate(viewId, null);
		switch(viewId){
		case R.layout.page_reg_step2:
			chooseSexView=v;
			initSexChooseView();
			break;
		case R.layout.page_reg_step3:
			chooseCityView=v;
			cityPicker=(CityPicker)chooseCityView.findViewById(R.id.citypicker);
			// Seeds the location with the picker's initial values; doNext reads them again when
			// leaving this page.
			province=cityPicker.getProvince();
			city=cityPicker.getCity();
			district=cityPicker.getDistrict();
			break;
		case R.layout.page_reg_step4:
			List<TagInfo> tagList= confhandler.getUserTags();
			tagAdapter=new TagAbilityAdapter(app);
			tagAdapter.setTagList(tagList);
			userTagListView=(ListView)v.findViewById(R.id.tagList);
			userTagListView.setAdapter(tagAdapter);
			// Row taps come back to onItemClick, which marks tags on this same adapter.
			userTagListView.setOnItemClickListener(this);
			break;
		}
		return v;
	}
	
	private void initSexChooseView(){
		RelativeLayout checkMan=(RelativeLayout)chooseSexView.findViewById(R.id.checkMan);
		checkMan.setOnClickListener(this);
		RelativeLayout checkWoman=(RelativeLayout)chooseSexView.findViewById(R.id.checkWoman);
		checkWoman.setOnClickListener(this);
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The holder is the adapter's tag on the row view; its tag id goes to check, and doNext
		// later reads getCheckedTags from the same adapter.
		TagAbilityAdapter.TagViewHolder viewHolder=(TagAbilityAdapter.TagViewHolder)view.getTag();
		if (viewHolder != null && viewHolder.tagInfo != null) {
			tagAdapter.check(viewHolder.tagInfo.id);
		}	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.next:
			doNext();
			break;
		// The rows are looked up again from chooseSexView on each tap, and the two rows swap the
		// two background colors.
		case R.id.checkMan:
			sex=AppConstants.SEX.MAN;
			RelativeLayout checkedMan=(RelativeLayout)chooseSexView.findViewById(R.id.checkMan);
			RelativeLayout uncheckedWoman=(RelativeLayout)chooseSexView.findViewById(R.id.checkWoman);
			checkedMan.setBackgroundColor(Color.parseColor("#46A5CE"));
			uncheckedWoman.setBackgroundColor(Color.parseColor("#333333"));
			break;
		case R.id.checkWoman:
			sex=AppConstants.SEX.WOMAN;
			RelativeLayout uncheckedMan=(RelativeLayout)chooseSexView.findViewById(R.id.checkMan);
			RelativeLayout checkedWoman=(RelativeLayout)chooseSexView.findViewById(R.id.checkWoman);
			uncheckedMan.setBackgroundColor(Color.parseColor("#333333"));
			checkedWoman.setBackgroundColor(Color.parseColor("#46A5CE"));
			break;
		}
	}
	
	/**
	 * Returns true only when the page advanced; a failed check or the final submit returns false,
	 * and onClick ignores the value.
	 */
	private boolean doNext(){
		int curr=viewFlipper.getDisplayedChild();
		int count=viewFlipper.getChildCount();
		View currView=viewFlipper.getCurrentView();
		// The button label becomes this prefix plus the page number and count, e.g. leaving page 0
		// gives showPage 2 and count 4, so "下一步 2/4".
		String showText="下一步 ";
		int showPage=1;
		switch (curr) {
		case 0:
			EditText editText = (EditText) currView.findViewById(R.id.input_nickname);
			String nick = editText.getText().toString();
			// The trimmed nickname must be 2 to 6 characters, e.g. " ab " trims to "ab" (length 2)
			// and passes, and the trimmed text is what gets stored.
			if (nick.trim().length() < 2 || nick.trim().length() > 6) {
				Toast.makeText(currView.getContext(), "昵称长度不正确，请重新输入！", Toast.LENGTH_SHORT).show();
				return false;
			}
			nickName=nick.trim();
			showPage=2;
			// Hides the keyboard used by the nickname field before the page flips.
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
			break;
		case 1:
			if(sex!=AppConstants.SEX.MAN && sex!=AppConstants.SEX.WOMAN){
				Toast.makeText(app.getApplicationContext(), "请选择性别！", Toast.LENGTH_SHORT).show();
				return false;
			}
			
			showPage=3;
			break;
		case 2:
			showPage=4;
			// Leaving page index 2 shows the last page, so the label turns into the submit text,
			// giving "提交 4/4".
			showText="提交 ";
			// The picker is read again because the user may have changed it after inflation; each
			// part needs at least one non-space character.
			province=cityPicker.getProvince();
			city=cityPicker.getCity();
			district=cityPicker.getDistrict();
			if(province.trim().length()<1 || city.trim().length()<1 || district.trim().length()<1){
				Toast.makeText(app.getApplicationContext(), "城市选择不正确！", Toast.LENGTH_SHORT).show();
				return false;
			}
			break;
		case 3:
			List<TagInfo> tagList=tagAdapter.getCheckedTags();
			if(tagList.size()<1){
				Toast.makeText(app.getApplicationContext(), "请选择您的能力标签！", Toast.LENGTH_SHORT).show();
				return false;
			}
			// Fields from earlier pages are checked again before sending; on failure the wizard
			// closes instead of returning to a page.
			if(nickName.length()<2 || sex==0 || province.trim().length()<1 || city.trim().length()<1 || district.trim().length()<1){
				Toast.makeText(app.getApplicationContext(), "注册失败,您的注册信息不全,请重新注册！", Toast.LENGTH_SHORT).show();
				finish();
				return false;
			}
			loadingDialog.show();
			// The dialog and the disabled button stay until notifyUI, so a second tap cannot send
			// the registration twice.
			nextBtn.setEnabled(false);
			long ability=0;
			// Tag ids are merged as bit flags, so each id has to be a distinct bit.
			for(TagInfo tag : tagList){
				ability |= tag.id;
			}
			loginHandler.postRegister(account, skey, nickName, sex,ability, province, city, district, this);
			// No flip happens here; the outcome arrives later through notifyUI.
			return false;
		}
		showText=showText+showPage+"/"+count;
		// Forward moves always use the left-in and left-out pair.
		viewFlipper.setInAnimation(leftInAnimation);
	    viewFlipper.setOutAnimation(leftOutAnimation);
		viewFlipper.showNext();
		nextBtn.setText(showText);
		return true;
	}

	@Override
	public void notifyUI(String cmd, boolean isSuccess, Object data) {
		if(!isFinish&&"postregister".equals(cmd)){
			loadingDialog.dismiss();
			nextBtn.setEnabled(true);
			if(!isSuccess){
				// On failure data is cast to ResultInfo; E_USER_IS_EXIST gets its own message and
				// any other code is shown in the text.
				ResultInfo resultInfo=(ResultInfo)data;
				Toast t=null;
				if(resultInfo.ret== AppConstants.E_USER_IS_EXIST){
					t=Toast.makeText(app.getApplicationContext(), "该号码已被他人注册！", Toast.LENGTH_SHORT);
				}else{
					t=Toast.makeText(app.getApplicationContext(), "系统繁忙,请稍后重试！error_code="+resultInfo.ret, Toast.LENGTH_SHORT);
				}
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				// The wizard closes on failure as well, so the user starts registration again.
				finish();
			}else{
				Toast t=Toast.makeText(app.getApplicationContext(), "恭喜您,注册成功！", Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		// TCAgent's resume and pause calls are made as a pair around the session.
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
		isFinish = true;
		super.onDestroy();
	}

}

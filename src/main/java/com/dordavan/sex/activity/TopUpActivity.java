/*
 * Takes a prepaid-card payment for a VIP period for the profile passed in the intent. Payment
 * happens in two network steps. First, submit validates the card fields and asks OrderHanlder for
 * an order id, which comes back through notifyUI as "genorder". Then order posts the card and
 * order fields on a network thread, and the reply reaches handleMessage through uiHandler. One
 * loading dialog stays up across both steps and is dismissed on either failure or the final
 * result.
 */
package com.dordavan.sex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dordavan.sex.BaseActivity;
import com.dordavan.sex.BusinessObserver;
import com.dordavan.sex.R;
import com.dordavan.sex.ThreadManager;
import com.dordavan.sex.business.handler.OrderHanlder;
import com.dordavan.sex.protocol.PbServiceMsgNew;
import com.dordavan.sex.utils.HttpUtil;
import com.dordavan.sex.view.ActionSheetDialog;
import com.dordavan.sex.view.LoadingDialog;
import com.dordavan.sex.view.sheet.PayFrpEnum;
import com.dordavan.sex.view.sheet.SheetItem;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * vip充值页面
 * 
 */
public class TopUpActivity extends BaseActivity implements View.OnClickListener,ActionSheetDialog.OnSheetItemClickListener, Handler.Callback, BusinessObserver {
	
	private ActionSheetDialog cardDialog;
	private TextView card_type;
	private List<SheetItem> list;
	
	TextView money;
	EditText number,password,amount;
	Button submit;
	
	Handler uiHandler;
	
	Dialog loadingDialog;
	
	String p2_Order;

    private final int WHAT_ORDER_RESULT=1;
	
	/**
	 *订单数据定义 
	 */
    int month=1;
	/**
	 * onCreate sets p3_Amt, p7_Pdesc and pz_userId, submit fills the three card fields, and the
	 * sheet dialog picks pd_FrpId; the rest keep these initial values.
	 */
	int p3_Amt=0;
	String p4_verifyAmt="true";
	String p5_Pid="openvip";
	String p6_Pcat="vip";
	String p7_Pdesc="";
	
	String pa7_cardAmt="";
	String pa8_cardNo="";
	String pa9_cardPwd="";
	String pd_FrpId="SZX";
	
	String pz_userId="";
	String pz1_userRegTime="2014-01-01 00:00:00";
	
	OrderHanlder orderHanlder;

    PbServiceMsgNew.Profile toProfile;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!app.isLogin()){
			finish();
		}
		Intent it=getIntent();
		month=it.getIntExtra("month", 0);
        toProfile=(PbServiceMsgNew.Profile) it.getSerializableExtra("toProfile");

		// The month extra defaults to 0 when absent, so a missing month is rejected along with a
		// missing profile.
		if(month<1||toProfile==null){
            Toast.makeText(this, "参数错误!", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		uiHandler=new Handler(this);
		
		orderHanlder=(OrderHanlder) app.getBusinessHandler(4);
		// The fee is looked up by month count in OrderHanlder.PAY_FEE_MAP and shown in the money
		// label.
		p3_Amt=OrderHanlder.PAY_FEE_MAP.get(month);
		pz_userId= toProfile.getAccount();
		p7_Pdesc=String.valueOf(month);
		
		setContentView(R.layout.page_pay);
		
		money=(TextView) findViewById(R.id.money);
		card_type=(TextView) findViewById(R.id.card_type);
		card_type.setOnClickListener(this);
		submit=(Button) findViewById(R.id.submit);
		submit.setOnClickListener(this);
		
		number=(EditText) findViewById(R.id.number);
		password=(EditText) findViewById(R.id.password);
		amount=(EditText) findViewById(R.id.amount);
		
		money.setText("服务金额："+p3_Amt);
		
		loadingDialog=new LoadingDialog(this, R.style.CommmDialog);
	}
	
	/**
	 * 
	 * 支付类型选择对话框
	 * 
	 */
	private void showCardChooseDialog(){
		// The list and dialog are built on first use and reused, so the sheet items are added only
		// once.
		if(list==null){
			list=PayFrpEnum.getSelectors();
		}
		if (cardDialog == null) {
			cardDialog = new ActionSheetDialog(this)
			.builder();
			cardDialog.setTitle("请选择操作");
			cardDialog.setCancelable(false);
			cardDialog.setCanceledOnTouchOutside(false);
			cardDialog.addSheetItemList(list,this);
		}
		cardDialog.show();
	}

	/**
	 * 远程提交充值卡支付请求
	 * @param p2_Order
	 */
	private void order(String p2_Order){
		// The anonymous runnable can only read a final local, so the parameter is copied into one.
		final String thisOrder=p2_Order;
		Runnable r=new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("p2_Order",thisOrder));
				params.add(new BasicNameValuePair("p3_Amt",String.valueOf(p3_Amt)));
				params.add(new BasicNameValuePair("p4_verifyAmt",p4_verifyAmt));
				params.add(new BasicNameValuePair("p5_Pid",p5_Pid));
				params.add(new BasicNameValuePair("p6_Pcat",p6_Pcat));
				params.add(new BasicNameValuePair("p7_Pdesc",p7_Pdesc));
                // The profile account is sent under both pa_MP and pz_userId.
                params.add(new BasicNameValuePair("pa_MP",pz_userId));
				params.add(new BasicNameValuePair("pa7_cardAmt",pa7_cardAmt));
				params.add(new BasicNameValuePair("pa8_cardNo",pa8_cardNo));
				params.add(new BasicNameValuePair("pa9_cardPwd",pa9_cardPwd));
				params.add(new BasicNameValuePair("pd_FrpId",pd_FrpId));
				params.add(new BasicNameValuePair("pz_userId",pz_userId));
				params.add(new BasicNameValuePair("pz1_userRegTime",pz1_userRegTime));
				
				String resultStr=HttpUtil.post("https://payment.example/card/", params);
				
				Message msg=new Message();
				msg.what=WHAT_ORDER_RESULT;
				msg.obj=resultStr;
				uiHandler.sendMessage(msg);
			}
		};
		// The post runs off the UI thread; its reply string comes back as WHAT_ORDER_RESULT on
		// uiHandler.
		ThreadManager.executeOnNetWorkThread(r);
	}
	
	@Override
	public void onSheetItemClick(View v) {
		SheetItem sItem=(SheetItem) v.getTag();
		if(sItem!=null){
			this.pd_FrpId=sItem.getId();
			card_type.setText(sItem.getName());
		}else {
			this.pd_FrpId="SZX";
			card_type.setText("神州行");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.card_type:
			showCardChooseDialog();
			break;
		case R.id.submit:
			pa8_cardNo = number.getText().toString();
			pa9_cardPwd = password.getText().toString();
			pa7_cardAmt = amount.getText().toString();
			// All three card fields must be non-empty; no other format check is made before the
			// request.
			if (TextUtils.isEmpty(pa8_cardNo)
					|| TextUtils.isEmpty(pa9_cardPwd)
					|| TextUtils.isEmpty(pa7_cardAmt)) {
				Toast.makeText(this,
						"提交失败，请检查您的充值卡信息是否输入正确！",
						Toast.LENGTH_SHORT).show();
			} else {
				// 发起预支付请求
				loadingDialog.show();
				// The period is passed as month times 31 days, for example 3 months gives 93.
				orderHanlder.genOrderId(OrderHanlder.PAY_FEE_MAP
						.get(month), month * 31,
                        toProfile.getAccount(),
						this);
				// Sends an analytics event labelled with the month count, for example "CLICK.3.3"
				// for 3 months.
				TCAgent.onEvent(app.getApplicationContext(), "VIP_OPEN", "CLICK.3."+month);
			}
			break;
		}
	}
	
	@Override
	public void notifyUI(String cmd,boolean isSuccess, Object data) {
		if("genorder".equals(cmd)){
			if(isSuccess){
				// The order id returned for "genorder" becomes p2_Order in the card post.
				order((String) data);
			}else {
				loadingDialog.dismiss();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		if(loadingDialog!=null&&loadingDialog.isShowing()){
        	loadingDialog.dismiss();
        }
		super.onDestroy();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case WHAT_ORDER_RESULT:
			loadingDialog.dismiss();
			String resultStr=(String) msg.obj;
			// A null reply, or one without the text "success", counts as failure; the page stays
			// open and the reply text is appended to the toast.
			if(resultStr!=null&&resultStr.contains("success")){
				Toast.makeText(this, "提交成功！", Toast.LENGTH_SHORT).show();
				finish();
			}else {
				Toast.makeText(this, "提交失败！"+resultStr, Toast.LENGTH_SHORT).show();				
			}
			break;
		}
		return false;
	}
}

/*
 * Screen where the user picks a VIP package and a pay type, either for themselves or for the
 * profile passed in. onCreate sends a logged-out user to login, labels the packages from
 * OrderHanlder.PAY_FEE_MAP and routes every view to onClick. Month clicks only change the month
 * field and the highlight. Alipay and fast pay run genOrder, then orderHanlder.genOrderId, then
 * notifyUI, which opens the pay URL carrying the order id. The loading dialog stays up between
 * genOrder and notifyUI.
 */
package com.dordavan.sex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseActivity;
import com.dordavan.sex.BusinessObserver;
import com.dordavan.sex.R;
import com.dordavan.sex.business.handler.OrderHanlder;
import com.dordavan.sex.protocol.PbServiceMsgNew;
import com.dordavan.sex.view.LoadingDialog;
import com.tendcloud.tenddata.TCAgent;

/**
 * VIP packages (1, 3 or 12 months) and pay types. Card pay goes on in TopUpActivity; Alipay and
 * fast pay ask for an order id and open the pay page in WebViewActivity. Nothing here marks a
 * payment as done.
 */
public class PayActivity extends BaseActivity implements View.OnClickListener, BusinessObserver {

	TextView back;
	TextView payTarget;
	TextView month1, month3, month12;
	TextView payAlipay, payFastpay, payCard;

	Dialog loadingDialog;
	OrderHanlder orderHanlder;

	/**
	 * The user who gets the VIP; the logged-in user when no "toProfile" extra is given.
	 */
	PbServiceMsgNew.Profile toProfile;

	/**
	 * Selected package, 1, 3 or 12; it is also the key into PAY_FEE_MAP.
	 */
	int month = 1;
	/**
	 * Pay type of the last genOrder call; notifyUI reads it to pick the Alipay or fast pay page
	 * for the order id that comes back.
	 */
	int payType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Not logged in: the screen's intent goes to login and onCreate stops before any view or
		// listener exists.
		if (!app.isLogin()) {
			login(getIntent());
			return;
		}
		toProfile = (PbServiceMsgNew.Profile) getIntent().getSerializableExtra("toProfile");
		if (toProfile == null) {
			toProfile = app.getAccountInfo();
		}

		setContentView(R.layout.page_vip);

		back = (TextView) findViewById(R.id.back);
		payTarget = (TextView) findViewById(R.id.payTarget);
		month1 = (TextView) findViewById(R.id.month1);
		month3 = (TextView) findViewById(R.id.month3);
		month12 = (TextView) findViewById(R.id.month12);
		payAlipay = (TextView) findViewById(R.id.payAlipay);
		payFastpay = (TextView) findViewById(R.id.payFastpay);
		payCard = (TextView) findViewById(R.id.payCard);

		// Falls back to the account name when the nickname is empty or null.
		String nick = TextUtils.isEmpty(toProfile.getNickName()) ? toProfile.getAccount() : toProfile.getNickName();
		payTarget.setText("为 " + nick + " 开通VIP");

		// The same map gives the fee sent in genOrder, so the label and the charge match for each
		// month.
		month1.setText("1个月  " + OrderHanlder.PAY_FEE_MAP.get(1) + "元");
		month3.setText("3个月  " + OrderHanlder.PAY_FEE_MAP.get(3) + "元");
		month12.setText("12个月  " + OrderHanlder.PAY_FEE_MAP.get(12) + "元");

		back.setOnClickListener(this);
		month1.setOnClickListener(this);
		month3.setOnClickListener(this);
		month12.setOnClickListener(this);
		payAlipay.setOnClickListener(this);
		payFastpay.setOnClickListener(this);
		payCard.setOnClickListener(this);

		// Business handler 4 is cast to OrderHanlder; genOrderId reports back to this activity
		// through notifyUI.
		orderHanlder = (OrderHanlder) app.getBusinessHandler(4);
		loadingDialog = new LoadingDialog(this, R.style.CommmDialog);

		// Starts on the 1-month package so month and the highlight agree on first show.
		chooseMonth(1);
	}

	private void chooseMonth(int m) {
		month = m;
		// Highlights only the chosen package; any other m leaves all three grey.
		month1.setBackgroundColor(Color.parseColor(m == 1 ? "#46A5CE" : "#333333"));
		month3.setBackgroundColor(Color.parseColor(m == 3 ? "#46A5CE" : "#333333"));
		month12.setBackgroundColor(Color.parseColor(m == 12 ? "#46A5CE" : "#333333"));
	}

	/**
	 * Alipay and fast pay: the order id comes back through notifyUI("genorder").
	 */
	private void genOrder(int type) {
		payType = type;
		loadingDialog.show();
		// The second argument is month * 31, so 3 months sends 93 with the fee PAY_FEE_MAP.get(3);
		// the order is for toProfile's account, which need not be the logged-in user.
		orderHanlder.genOrderId(OrderHanlder.PAY_FEE_MAP.get(month), month * 31, toProfile.getAccount(), this);
		// Analytics event VIP_OPEN with a label such as "CLICK." + type + ".12" for a 12-month
		// click.
		TCAgent.onEvent(app.getApplicationContext(), "VIP_OPEN", "CLICK." + type + "." + month);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.month1:
			chooseMonth(1);
			break;
		case R.id.month3:
			chooseMonth(3);
			break;
		case R.id.month12:
			chooseMonth(12);
			break;
		case R.id.payAlipay:
			genOrder(OrderHanlder.PAY_TYPE_ALIPAY);
			break;
		case R.id.payFastpay:
			genOrder(OrderHanlder.PAY_TYPE_FASTPAY);
			break;
		case R.id.payCard:
			// Card pay skips genOrder: TopUpActivity gets the month and toProfile and runs its own
			// flow.
			Intent it = new Intent();
			it.putExtra("month", month);
			it.putExtra("toProfile", toProfile);
			it.setClass(this, TopUpActivity.class);
			startActivity(it);
			break;
		}
	}

	@Override
	public void notifyUI(String cmd, boolean isSuccess, Object data) {
		// Only the genorder answer is handled; other commands are ignored.
		if ("genorder".equals(cmd)) {
			loadingDialog.dismiss();
			if (isSuccess) {
				// On success data is the order id string; it is URL-encoded and appended as the
				// orderId query to ALIPAY_ACTION or YEEPAY_ACTION.
				String orderId = (String) data;
				boolean alipay = payType == OrderHanlder.PAY_TYPE_ALIPAY;
				Intent it = new Intent();
				it.putExtra("title", alipay ? "支付宝支付" : "快捷支付");
				it.putExtra("url", (alipay ? AppConstants.ALIPAY_ACTION : AppConstants.YEEPAY_ACTION)
						+ "?orderId=" + Uri.encode(orderId));
				it.setClass(this, WebViewActivity.class);
				startActivity(it);
			} else {
				Toast.makeText(this, "下单失败，请稍后重试", Toast.LENGTH_SHORT).show();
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
		// The dialog may still be open when no order answer has come. loadingDialog is null when
		// onCreate returned early for login, hence the check.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		super.onDestroy();
	}
}

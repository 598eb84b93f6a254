/*
 * Asks the server to create a payment order and passes the resulting order id to the caller's
 * observer. genOrderId sends the account, price and pay days as an OrderInfo body under genorder.
 * onReceive parses the OrderInfo reply and calls notifyUI with its orderId on success, or with a
 * ResultInfo otherwise.
 */
package com.dordavan.sex.business.handler;

import android.util.Log;

import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.BusinessHandler;
import com.dordavan.sex.BusinessObserver;
import com.dordavan.sex.protocol.PbServiceMsgNew;
import com.dordavan.sex.protocol.PbServiceMsgNew.FromServiceMsg;
import com.dordavan.sex.protocol.PbServiceMsgNew.Head;
import com.dordavan.sex.protocol.PbServiceMsgNew.OrderInfo;
import com.dordavan.sex.protocol.PbServiceMsgNew.ToServiceMsg;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.HashMap;
import java.util.Map;

public class OrderHanlder extends BusinessHandler
{
	private static String TAG = OrderHanlder.class.getSimpleName();
	
	public static final String PRODUCT_BODY = "开通会员";
	
	public static final int PAY_TYPE_ALIPAY = 1;
	public static final int PAY_TYPE_FASTPAY = 2;
	public static final int PAY_TYPE_CARDPAY = 3;
	
	public static final int PAY_FAIL = -1;
	
	/**
	 * Filled once, when the class loads, with three fixed key-value pairs.
	 */
	public static final Map<Integer, Integer> PAY_FEE_MAP = new HashMap<Integer, Integer>();
	static{
		PAY_FEE_MAP.put(1, 50);
		PAY_FEE_MAP.put(3, 100);
		PAY_FEE_MAP.put(12, 150);
	}
	
	public OrderHanlder(BaseApplication app)
	{
		super(app);
	}

	@Override
	protected Class<? extends BusinessObserver> observerClass() {
		return BusinessObserver.class;
	}
	
	/**
	 * amount is sent as price and days as payDays; nothing is kept locally, so the order id
	 * reaches the caller only through the observer.
	 */
	public void genOrderId(int amount, int days, String account, final BusinessObserver observer)
	{
		final ToServiceMsg.Builder toServiceMsg = this.createToServiceMsg("genorder", observer);
		OrderInfo.Builder orderInfo = PbServiceMsgNew.OrderInfo.newBuilder();
		orderInfo.setAccount(account);
		orderInfo.setPrice(amount);
		orderInfo.setPayDays(days);
		
		toServiceMsg.setBody(orderInfo.build().toByteString());
		
		this.sendPbReq(toServiceMsg.build());
	}
	
	public static String getSignType() {
		String signType = "sign_type=\"RSA\""; 
		return signType;
	}


	@Override
	public void onReceive(ToServiceMsg req, FromServiceMsg res) 
	{
		
		Head head = res.getHead();
		
		if ("genorder".equals(head.getCmd())) 
		{
			boolean isSucc;
			Object obj = null;
			if(head.getRet() == 0)
				isSucc = true;
			else
				isSucc = false;
			
			if(isSucc)
			{
				try {
					
					// On success obj is the order id itself rather than the OrderInfo; a parse
					// failure turns the reply into a failure with a default ResultInfo.
					OrderInfo orderInfo = PbServiceMsgNew.OrderInfo.parseFrom(res.getBody());
					if(orderInfo != null)
						obj = orderInfo.getOrderId();
					
				} catch (InvalidProtocolBufferException e) {
					isSucc = false;
					obj = new ResultInfo();
					e.printStackTrace();
				}
			}else
				obj = new ResultInfo(head.getRet(), head.getRetMsg());
			Log.i(TAG, "genorder ret=" + head.getRet() + " id=" + obj);
			notifyUI(head.getCmd(), isSucc, obj, true);
		}
	}
}

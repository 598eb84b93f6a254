/*
 * Requests the list of nearby profiles and reports the server's answer to the waiting observer.
 * getNearProfile sends a getnearprofile request with no body. onReceive answers it through
 * notifyUI with a parsed ProfileList on ret 0, or otherwise with a ResultInfo carrying the
 * server's code and text.
 */
package com.dordavan.sex.business.handler;

import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.BusinessHandler;
import com.dordavan.sex.BusinessObserver;
import com.dordavan.sex.protocol.PbServiceMsgNew;
import com.dordavan.sex.protocol.PbServiceMsgNew.FromServiceMsg;
import com.dordavan.sex.protocol.PbServiceMsgNew.Head;
import com.dordavan.sex.protocol.PbServiceMsgNew.ToServiceMsg;
import com.google.protobuf.InvalidProtocolBufferException;

public class NearbyHandler extends BusinessHandler
{
	private static final String TAG = NearbyHandler.class.getSimpleName();
	
	public NearbyHandler(BaseApplication app)
	{
		super(app);
	}
	
	
	@Override
	protected Class<? extends BusinessObserver> observerClass() {
		return BusinessObserver.class;
	}

	
	public void getNearProfile(final BusinessObserver observer)
	{
		final ToServiceMsg.Builder toServiceMsg = this.createToServiceMsg("getnearprofile", observer);
		this.sendPbReq(toServiceMsg.build());
	}


	@Override
	public void onReceive(ToServiceMsg req, FromServiceMsg res) 
	{
		Head head = res.getHead();

		// A ret 0 reply whose body fails to parse is reported as a failure with a default
		// ResultInfo, so observers get a ResultInfo on every failure and a ProfileList only on
		// success.
		if ("getnearprofile".equals(head.getCmd())) 
		{
			boolean isSucc;
			if(head.getRet() == 0)
				isSucc = true;
			else
				isSucc = false;
			Object result;
			
			if(isSucc)
				try {
					result = PbServiceMsgNew.ProfileList.parseFrom(res.getBody());
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
					isSucc = false;
					result = new ResultInfo();
				}
			else
				result = new ResultInfo(head.getRet(), head.getRetMsg());
    		
    		notifyUI(head.getCmd(), isSucc, result, true);
		}
		
	}

	
}

/*
 * Builds the account requests (session check, login, logout, pre- and post-registration, profile
 * fetch and profile update) and applies the server's replies to local state. Requests that
 * identify a user copy the head from createToServiceMsg and set the account, and where given the
 * skey, on the copy. The profile update runs on the network thread because it may first upload a
 * picture over HTTP. On a good login, session check, post-registration or profile reply, onReceive
 * saves the returned account and skey through AccountManager and calls app.onLogin; login and
 * session check also ask MessageHanlder for unread messages.
 */
package com.dordavan.sex.business.handler;

import android.text.TextUtils;
import android.util.Pair;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.BusinessHandler;
import com.dordavan.sex.BusinessObserver;
import com.dordavan.sex.ThreadManager;
import com.dordavan.sex.manager.AccountManager;
import com.dordavan.sex.protocol.PbServiceMsgNew;
import com.dordavan.sex.protocol.PbServiceMsgNew.FromServiceMsg;
import com.dordavan.sex.protocol.PbServiceMsgNew.Head;
import com.dordavan.sex.protocol.PbServiceMsgNew.LoginReq;
import com.dordavan.sex.protocol.PbServiceMsgNew.ToServiceMsg;
import com.dordavan.sex.utils.Base64;
import com.dordavan.sex.utils.FileUtils;
import com.dordavan.sex.utils.HttpUtil;
import com.dordavan.sex.utils.MD5Utils;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginHanlder extends BusinessHandler {

	public static final int RES_CODE_NOACCOUNT = 102;
	public static final int RES_CODE_PWDERROR = 103;

	public AccountManager accountManager;

	MessageHanlder msgHandler;

	public LoginHanlder(BaseApplication app) {
		super(app);
		// Both references are fetched once at construction and reused by onReceive for every
		// reply.
		accountManager = (AccountManager) app.getManager(AppConstants.MANAGER_ACCOUNT);
		msgHandler = (MessageHanlder) app.getBusinessHandler(AppConstants.HANDLER_MESSAGE);
	}

	@Override
	protected Class<? extends BusinessObserver> observerClass() {
		return BusinessObserver.class;
	}

	public boolean autoLogin(BusinessObserver observer) {
		// Sends checkskey only when both the saved account and skey are non-empty and returns
		// whether it did, so on false nothing is sent and the observer gets no reply.
		boolean autoLogingIn = false;
		Pair<String, String> account = accountManager.getLocalAccount();
		if (account != null && account.first != null && !TextUtils.isEmpty(account.first)
				&& account.second != null && !TextUtils.isEmpty(account.second)) {
			ToServiceMsg.Builder msgBuilder = createToServiceMsg("checkskey", observer);
			Head.Builder builder = msgBuilder.getHead().toBuilder();
			builder.setAccount(account.first);
			builder.setSkey(account.second);
			msgBuilder.setHead(builder.build());
			sendPbReq(msgBuilder.build());
			autoLogingIn = true;
		}
		return autoLogingIn;
	}

	/**
	 * 登录接口
	 * 
	 * @param account
	 * @param md5pwd
	 * @param observer
	 */
	public void login(String account, String md5pwd, BusinessObserver observer) {
		// The password is sent exactly as given, unlike preRegister, which hashes it here with
		// MD5Utils.encodeHexStr.
		ToServiceMsg.Builder msgBuilder = createToServiceMsg("login", observer);
		Head.Builder builder = msgBuilder.getHead().toBuilder();
		builder.setAccount(account);
		msgBuilder.setHead(builder.build());
		LoginReq.Builder loginReq = PbServiceMsgNew.LoginReq.newBuilder();

		loginReq.setPwd(md5pwd);
		msgBuilder.setBody(loginReq.build().toByteString());
		sendPbReq(msgBuilder.build());
	}

	/**
	 * 获取个人资料
	 * 
	 * @param observer
	 */
	public void getProfile(BusinessObserver observer) {
		ToServiceMsg.Builder msgBuilder = createToServiceMsg("getprofile", observer);
		sendPbReq(msgBuilder.build());
	}

	/**
	 * 退出登录接口
	 */
	public void loginOut() {
		// app.onLoginOut is called as soon as sendPbReq returns, without waiting for a reply;
		// onReceive has no logout branch.
		ToServiceMsg.Builder msgBuilder = createToServiceMsg("logout", null);
		sendPbReq(msgBuilder.build());
		app.onLoginOut();
	}

	/**
	 * 预注册
	 * 
	 * @param account
	 * @param pwd
	 * @param observer
	 */
	public void preRegister(String account, String pwd, BusinessObserver observer) {
		PbServiceMsgNew.ToServiceMsg.Builder msgBuilder = createToServiceMsg("preregister",
				observer);
		PbServiceMsgNew.Head.Builder builder = msgBuilder.getHead().toBuilder();
		builder.setAccount(account);
		msgBuilder.setHead(builder.build());
		// The body is a Profile holding the account and the hex MD5 of the password.
		PbServiceMsgNew.Profile.Builder profile = PbServiceMsgNew.Profile.newBuilder();
		profile.setAccount(account);
		profile.setPwd(MD5Utils.encodeHexStr(pwd));
		msgBuilder.setBody(profile.build().toByteString());
		sendPbReq(msgBuilder.build());
	}

	/**
	 * 后置注册
	 * 
	 * @param account
	 * @param skey
	 * @param nickName
	 * @param sex
	 * @param ability
	 * @param province
	 * @param city
	 * @param district
	 * @param observer
	 */
	public void postRegister(String account, String skey, String nickName, int sex, long ability,
			String province, String city, String district, BusinessObserver observer) {
		// Account and skey come from the caller, not from AccountManager, and the ability value
		// goes into the profile's tag field.
		ToServiceMsg.Builder msgBuilder = createToServiceMsg("postregister", observer);
		Head.Builder head = msgBuilder.getHead().toBuilder();
		head.setAccount(account);
		head.setSkey(skey);
		msgBuilder.setHead(head.build());
		PbServiceMsgNew.Profile.Builder profile = PbServiceMsgNew.Profile.newBuilder();
		profile.setAccount(account);
		profile.setNickName(nickName);
		profile.setSex(sex);
		profile.setTag(ability);
		profile.setProvince(province);
		profile.setCity(city);
		profile.setDistrict(district);
		msgBuilder.setBody(profile.build().toByteString());
		sendPbReq(msgBuilder.build());
	}

	/**
	 * 完善资料
	 * 
	 * @param nickName
	 * @param faceUrl
	 * @param province
	 * @param city
	 * @param district
	 * @param userTag
	 * @param observer
	 */
	public void improveProfile(String nickName, String faceUrl, String province, String city,
			String district, long userTag, BusinessObserver observer) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// face holds the upload response text; it stays null when no path is given or the
				// file does not exist.
				String face = null;
				if (faceUrl != null) {
					File file = new File(faceUrl);
					if (file.exists()) {
						byte[] fileBytes = FileUtils.getBytes(faceUrl);
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("type", "1"));
						params.add(new BasicNameValuePair("account", app.getAccount()));
						params.add(new BasicNameValuePair("base64pic", Base64.encode(fileBytes)));
						face = HttpUtil.post("http://service.example/upload/", params);
					}
				}

				PbServiceMsgNew.ToServiceMsg.Builder msgBuilder = createToServiceMsg(
						"improveprofile", observer);
				PbServiceMsgNew.Profile.Builder profile = PbServiceMsgNew.Profile.newBuilder();
				profile.setAccount(app.getAccount());
				profile.setNickName(nickName);
				profile.setProvince(province);
				profile.setCity(city);
				profile.setDistrict(district);
				profile.setTag(userTag);
				// Falls back to the icon already in the account info, so an update without a new
				// picture keeps it; the icon is set only if one of the two is non-empty.
				if (face == null || TextUtils.isEmpty(face)) {
					face = app.getAccountInfo().getIcon();
				}
				if (face != null && !TextUtils.isEmpty(face)) {
					profile.setIcon(face);
				}
				msgBuilder.setBody(profile.build().toByteString());
				sendPbReq(msgBuilder.build());
			}
		};
		ThreadManager.executeOnNetWorkThread(r);
	}

	@Override
	public void onDestroy() {
		accountManager = null;
		super.onDestroy();
	}

	@Override
	public void onReceive(ToServiceMsg req, FromServiceMsg res) {
		Head head = res.getHead();
		String cmd = head.getCmd();

		// The registration profile is only passed to the observer; nothing is saved locally for
		// this reply.
		if ("preregister".equals(cmd)) {
			boolean isSucc = (head.getRet() == 0 ? true : false);
			Object result = null;
			if (isSucc) {
				try {
					result = PbServiceMsgNew.Profile.parseFrom(res.getBody());
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
					isSucc = false;
					result = new ResultInfo();
				}
			} else {
				result = new ResultInfo(head.getRet(), head.getRetMsg());
			}
			notifyUI(head.getCmd(), isSucc, result, true);
		} else if ("postregister".equals(cmd) || "login".equals(cmd) || "checkskey".equals(cmd)) {
			int ret = head.getRet();
			Object result = null;
			if (ret == 0) {
				try {
					PbServiceMsgNew.Profile profile = PbServiceMsgNew.Profile.parseFrom(res
							.getBody());
					result = profile;
					// The account and skey are saved before app.onLogin, so a later autoLogin can
					// send them; postregister skips the unread-message fetch.
					accountManager.saveLocalAccount(profile.getAccount(), profile.getSkey());
					app.onLogin(profile);
					if ("login".equals(cmd) || "checkskey".equals(cmd)) {
						msgHandler.getUnreadMsg(null);
					}
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
					result = new ResultInfo();
				}
			} else {
				result = new ResultInfo(head.getRet(), head.getRetMsg());
			}
			notifyUI(head.getCmd(), ret == 0, result, true);
		} else if ("improveprofile".equals(head.getCmd())) {
			boolean isSucc = (head.getRet() == 0 ? true : false);
			Object result = null;
			if (isSucc) {
				try {
					result = PbServiceMsgNew.Profile.parseFrom(res.getBody());
					// The app is updated with the returned profile before the observer is
					// notified.
					app.onUpdateProfile((PbServiceMsgNew.Profile) result);
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
					isSucc = false;
					result = new ResultInfo();
				}
			} else {
				result = new ResultInfo(head.getRet(), head.getRetMsg());
			}
			notifyUI(head.getCmd(), isSucc, result, true);
		} else if ("getprofile".equals(head.getCmd())) {
			int ret = head.getRet();
			Object result = null;
			if (ret == 0) {
				try {
					result = PbServiceMsgNew.Profile.parseFrom(res.getBody());
					PbServiceMsgNew.Profile profile = (PbServiceMsgNew.Profile) result;
					// Handled like a login: the returned skey replaces the saved one and
					// app.onLogin runs again with the fresh profile.
					accountManager.saveLocalAccount(profile.getAccount(), profile.getSkey());
					app.onLogin(profile);
					if ("login".equals(head.getCmd())) {
						msgHandler.getUnreadMsg(null);
					}
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
					result = new ResultInfo();
				}
			} else {
				result = new ResultInfo(ret, head.getRetMsg());
			}
			notifyUI(head.getCmd(), ret == 0, result, true);
		}
	}
}

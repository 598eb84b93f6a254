/*
 * Shared app constants: network and sex codes, handler ids, server error codes, message types,
 * request codes, HTTP header names, server endpoints built on one domain, storage paths under
 * external storage, command names, config keys and manager ids. Every string field is fixed when
 * the interface is first initialized. The endpoint and path fields are composed from DOMAIN and
 * SDCARD_ROOT, so changing those two moves every derived value with them.
 */
package com.dordavan.sex;

import android.os.Environment;

import java.net.URLEncoder;

public interface AppConstants {

	interface NetType {
		int NONE = 0;
		int WIFI = 1;
		int G2 = 2;
		int G3 = 3;
		int G4 = 4;
		int CABLE = 5;
	}

	interface SEX {
		int MAN = 1;
		int WOMAN = 2;
	}

	/**
	 * The short limit is exactly half the full one, 140 of 280.
	 */
	int NEWS_MAX_LEN = 280;
	int NEWS_MAX_LEN_H = 140;
	
	int HANDLER_MESSAGE = 1;
	int HANDLER_POST = 2;
	int HANDLER_LOGIN = 3;
	int HANDLER_ORDER = 4;
	int HANDLER_CONF = 5;
	int HANDLER_SEARCH = 6;
	int HANDLER_COMM = 7;//通用的handler
	int HANDLER_NEARBY = 8;//附近人搜索的handler
	
	
	/**
	 * A negative value, so it stays apart from the positive 101 to 116 range the server error
	 * codes below use.
	 */
	int CODE_FAIL_SOCKET_CONN = -100; // socket连接失败

	int E_PARAM_ERR = 101; // 参数错误
	int E_USER_NOT_EXIST = 102; // 用户名不存在
	int E_CHECK_PWD_ERR = 103;// 检查密码出错
	int E_USER_NOT_ONLINE = 104; // 用户不在线
	int E_PARSE_PB_ERR = 105; // protobuff 解析错误
	int E_USER_IS_EXIST = 106; // 用户存在
	int E_UNKNOWN_ERR = 107; // 未知错误
	int E_DB_ERROR = 108; // db操作失败
	int E_USER_CHECK_ERR = 109;// 用户校验错误
	int E_DB_NO_DATA = 110; // db无数据
	int E_CHECK_SKEY_ERR = 111;// 检查skey错误
	int E_USER_NOT_VIP = 112;// 用户不是vip
	int E_ORDER_NOT_EXIST = 113; // 订单号对用的金额信息不存在
	int E_ACCOUNT_COUNT_LARGER = 114;// 超出允许的最大值

	int E_IS_PRAISE = 115;// 赞
	int E_ALREADY_DONE = 115;// 已经完成
	int E_VERSION_TOO_LOW = 116; // 版本过低

	int MESSAGE_TYPE_ = 4;
	
	int MESSAGE_TYPE_TEXT = 0;
	int MESSAGE_TYPE_IMAGE = 1;
	int MESSAGE_TYPE_PTT = 2;
	int MESSAGE_TYPE_REPLY = 3;
	int MESSAGE_TYPE_PRAISE = 5;


	int MESSAGE_TYPE_PROFILE = 100;
	
	/**
	 * Six matches the distinct values 0 to 5 held by the MESSAGE_TYPE_ constants above; PROFILE at
	 * 100 lies outside that count.
	 */
	int MESSAGE_TYPE_COUNT = 6;

	String PRE_MSG = "message_";

	/**
	 * In decimal these request codes are 10, 11, 12, 14, 15 and 16.
	 */
	int REQUEST_NOTIFY_CODE_PIC = 0xa;
	int REQUEST_NOTIFY_CODE_CAMERA = 0xb;
	int REQUEST_NOTIFY_CODE_PIC_UPLOAD_TYPE = 0xc;
	int REQUEST_NOTIFY_CODE_ALIPAY = 0xe;
	int REQUEST_NOTIFY_CODE_REPLY = 0xf;
	int REQUEST_NOTIFY_CODE_PINGLUN = 0x10;

	int TRIGGER_TYPE_SEARCH = 1; // 搜索

	/**
	 * Header names are sent exactly as written, including the lower-case last-modified.
	 */
	String ACCEPT_ENCODING = "Accept-Encoding";
	String RANGE = "Range";
	String LAST_MODIFIED = "last-modified";

	int ACCOUNT_MIN_LEN = 5;

	/**
	 * A compile-time false, so code guarded only by this flag is dropped from the build.
	 */
	boolean isDebug = false;

	/**
	 * Default host and port for the socket connection, used when no other address is supplied.
	 */
	String DEFAULT_SSO_IP = "service.example";

	int DEFAULT_SSO_PORT = 5555;

	String DOMAIN = "http://service.example";

	String ALIPAY_CALLBACK_URL = URLEncoder.encode(DOMAIN + "/alipay/");

	String YEEPAY_ACTION = DOMAIN + "/yeepay/";
	String CARDPAY_ACTION = DOMAIN + "/card/";

	String UPLOAD_ACTION = DOMAIN + "/upload/";

	String ALIPAY_ACTION = DOMAIN + "/alipay/";

	String ALIPAY_RETURN_URL = URLEncoder.encode("http://m.alipay.com");
	
	String UPLOAD_AUDIO_ACTION = DOMAIN + "/upload/audio/";

	/**
	 * Read once on first use of the interface. The folders below are built from it, for example
	 * "<root>/DordaVan/images/".
	 */
	String SDCARD_ROOT = Environment.getExternalStorageDirectory()
			.getAbsolutePath();// 获得存储卡路径

	String SDCARD_PATH = SDCARD_ROOT + "/DordaVan/";

	String IMAGES_PATH = SDCARD_PATH + "images/";

	String AUDIO_PATH = SDCARD_PATH + "audios/";
	
	String DISK_CACHE = "diskcache";

	String FILE_INSTANCE_STATE = "savedInstanceState";
	String CMD_GET_PROFILE = "getprofile";
	String CMD_PRE_REGISTER = "preregister";
	String CMD_POST_REGISTER = "postregister";
	String CMD_LOGIN = "login"; // 登录
	String CMD_LOGINOUT = "logout"; // 登出
	String CMD_POST = "post";
	String CMD_GET_POST = "getpost";
	String CMD_GET_REPLY = "getreply";
	String CMD_GET_UNREADMSG = "getunreadmsg";
	String CMD_GET_POST_DETAIL = "getpostdetail";
	String CMD_SEND_MSG = "sendmsg";
	String CMD_PUSH_MSG = "pushmsg";
	String CMD_GEN_ORDERID = "genorder";
	String CMD_GET_CONF = "getconf";
	String CMD_PRAISE_POST = "praisepost";
	String CMD_REPLY = "reply";
	String CMD_TRIGGER = "trigger";
	String CMD_SEND_HEAT = "heart";
	String CMD_GET_MYPOST="getmypost";// 我自己的帖子列表
	String CMD_REPORT_AD="reportad"; // 汇报广告位点击情况
	String CMD_REPORT_USER="report"; // 汇报用户不良信息
	String CMD_GET_NEARBY_USER = "getnearprofile"; // 获取附近的人
	String CMD_INTERATION = "interaction"; // 用户招呼等交互类信息
	String CMD_CHECK_SKEY = "checkskey";//检查sky的有效性
	String CMD_IMPROVE_PROFILE = "improveprofile";//完善用户资料
	String CMD_CHECK_VERSION = "checkversion";//版本检查

	/**
	 * Keys for entries in the configuration the server returns, as opposed to the CMD_ request
	 * names.
	 */
	String CONF_LANMU = "lanmu";
	String CONF_SEARCH_TAGS = "goudamudi";
	String CONF_USER_TAG = "usertag";//用户标签
	String CMD_PUSH_RSP = "push"; // 推送服务

	// ##manager
	int MANAGER_ACCOUNT = 1;
	/**
	 * Ids passed to BaseApplication.getManager; BusinessHandler uses MANAGER_ACCOUNT to fetch its
	 * AccountManager.
	 */
	int MANAGER_MESSAGE = 2;
	int MANAGER_REDDOT = 3;
}

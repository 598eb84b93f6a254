/*
 * Fetches named configurations from the server, keeps the latest of each in an in-memory map, and
 * turns three of them into lists of columns and tags. The steps must run in order: getConf sends
 * the request, onReceive stores the parsed Conf under its own name, an init method writes that
 * Conf's string value to a private app file of the same name, and a getter lazily reads that file
 * and parses its JSON array into a cached list. Once a list holds entries the getter never rereads
 * the file, so later saves do not show in that list while this handler lives.
 */
package com.dordavan.sex.business.handler;

import android.content.Context;
import android.text.TextUtils;

import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.BusinessHandler;
import com.dordavan.sex.BusinessObserver;
import com.dordavan.sex.db.ColumnInfo;
import com.dordavan.sex.db.TagInfo;
import com.dordavan.sex.protocol.PbServiceMsgNew.Conf;
import com.dordavan.sex.protocol.PbServiceMsgNew.ConfReq;
import com.dordavan.sex.protocol.PbServiceMsgNew.FromServiceMsg;
import com.dordavan.sex.protocol.PbServiceMsgNew.Head;
import com.dordavan.sex.protocol.PbServiceMsgNew.ToServiceMsg;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigHanlder extends BusinessHandler {

	/**
	 * 获取配置
	 */
	private ConcurrentHashMap<String, Conf> confMap = new ConcurrentHashMap<String, Conf>();

	/**
	 * 获取栏目
	 */
	private List<ColumnInfo> columns = new ArrayList<ColumnInfo>();

	/**
	 * 获取话题
	 */
	private List<TagInfo> tags = new ArrayList<TagInfo>();

	/**
	 * 获取用户标签
	 */
	private List<TagInfo> userTags = new ArrayList<TagInfo>();

	public ConfigHanlder(BaseApplication app) {
		super(app);
	}

	@Override
	protected Class<? extends BusinessObserver> observerClass() {
		return BusinessObserver.class;
	}

	/**
	 * 获取配置接口
	 * 
	 * @param confName
	 * @param observer
	 */
	public void getConf(String confName, BusinessObserver observer) {
		// The reply is stored only when onReceive handles it, so the Conf is not in confMap when
		// this method returns.
		ToServiceMsg.Builder msgBuilder = createToServiceMsg("getconf", observer);
		ConfReq.Builder confReq = ConfReq.newBuilder();
		confReq.setConfName(confName);
		msgBuilder.setBody(confReq.build().toByteString());
		sendPbReq(msgBuilder.build());
	}

	/**
	 * 获取配置接口
	 * 
	 * @param confName
	 * @return
	 */
	private Conf getConf(String confName) {
		// Returns null until a getconf reply with this name has been received.
		return confMap.get(confName);
	}

	/**
	 * 获取栏目
	 * 
	 * @return
	 */
	public List<ColumnInfo> getColumns() {
		// An empty list counts as not loaded, so a file holding no valid entries is reread and
		// reparsed on every call.
		if (columns.size() < 1) {
			String val = getConfFromLocal("lanmu");
			if (!TextUtils.isEmpty(val)) {
				parseLanmu(val);
			}
		}
		return columns;
	}

	/**
	 * 获取栏目
	 * 
	 * @return
	 */
	public ColumnInfo getColumn(int id) {
		// Linear search over the lazily loaded columns; returns null when no id matches.
		List<ColumnInfo> columns = getColumns();
		for (ColumnInfo column : columns) {
			if (column.columnId == id) {
				return column;
			}
		}
		return null;
	}

	/**
	 * 获取标签
	 * 
	 * @return
	 */
	public List<TagInfo> getTags() {
		if (tags.size() < 1) {
			String val = getConfFromLocal("goudamudi");
			if (!TextUtils.isEmpty(val)) {
				parseTags(val);
			}
		}
		return tags;
	}

	/**
	 * 获取用户标签
	 * 
	 * @return
	 */
	public List<TagInfo> getUserTags() {
		if (userTags.size() < 1) {
			String val = getConfFromLocal("usertag");
			if (!TextUtils.isEmpty(val)) {
				parseUserTags(val);
			}
		}
		return userTags;
	}

	/**
	 * 配置写入本地文件
	 * 
	 * @param confName
	 * @param value
	 * @return
	 */
	private boolean saveConfToLocal(String confName, String value) {
		// MODE_PRIVATE replaces any earlier file of this name; any IOException is printed and the
		// method returns false.
		boolean saved = false;
		try {
			OutputStream os = app.getApplicationContext().openFileOutput(confName,
					Context.MODE_PRIVATE);
			OutputStreamWriter osw = new OutputStreamWriter(os);
			osw.write(value);
			osw.close();
			os.close();
			saved = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return saved;
	}

	/**
	 * 从本地文件获取配置
	 * 
	 * @param confName
	 * @return
	 */
	private String getConfFromLocal(String confName) {
		// Starts empty so a missing file or a read error yields an empty string, which the getters
		// treat as nothing to parse.
		String confValue = "";
		try {
			FileInputStream fileInputStream = app.getApplicationContext()
					.openFileInput(confName);
			// The buffer is sized from available() and filled by one read before decoding as
			// UTF-8.
			int len = fileInputStream.available();
			byte[] buffer = new byte[len];
			fileInputStream.read(buffer);
			fileInputStream.close();
			confValue = EncodingUtils.getString(buffer, "UTF-8");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return confValue;
	}

	/**
	 * 初始化栏目
	 */
	public boolean initLanmu() {
		boolean saved = false;
		// Returns false when no getconf reply for this name has arrived yet, so this only has
		// effect after that reply.
		if (confMap.containsKey("lanmu")) {
			Conf conf = getConf("lanmu");
			if (conf != null) {
				saved = saveConfToLocal("lanmu", conf.getConfStrValue());
			}
		}
		return saved;
	}

	/**
	 * 初始化标签
	 */
	public boolean initTags() {
		boolean saved = false;
		// Same steps as initLanmu, for the file the tag list is read from.
		if (confMap.containsKey("goudamudi")) {
			Conf conf = getConf("goudamudi");
			if (conf != null) {
				saved = saveConfToLocal("goudamudi", conf.getConfStrValue());
			}
		}
		return saved;
	}

	/**
	 * 初始化用户标签
	 */
	public boolean initUserTags() {
		boolean saved = false;
		// Same steps as initLanmu, for the file the user-tag list is read from.
		if (confMap.containsKey("usertag")) {
			Conf conf = getConf("usertag");
			if (conf != null) {
				saved = saveConfToLocal("usertag", conf.getConfStrValue());
			}
		}
		return saved;
	}

	/**
	 * 解析栏目
	 * 
	 * @param val
	 */
	private boolean parseLanmu(String val) {
		// Objects missing name, id or type are skipped, e.g.
		// [{"id":1,"name":"a","type":2},{"id":2}] adds one column. A malformed array or a non-int
		// id throws and returns false, but entries added before that point stay in the list.
		try {
			JSONArray jsonArray = new JSONArray(val);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				if (jsonObj.has("name") && jsonObj.has("id") && jsonObj.has("type")) {
					ColumnInfo column = new ColumnInfo(jsonObj.getInt("id"),
							jsonObj.getString("name"), jsonObj.getInt("type"));
					columns.add(column);
				}
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 解析话题
	 * 
	 * @param val
	 */
	private boolean parseTags(String val) {
		try {
			// Only name and id are required here; other keys are ignored. Same partial-fill
			// behaviour on error as parseLanmu.
			JSONArray jsonArray = new JSONArray(val);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				if (jsonObj.has("name") && jsonObj.has("id")) {
					TagInfo tag = new TagInfo(jsonObj.getInt("id"), jsonObj.getString("name"));
					tags.add(tag);
				}
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 解析用户标签
	 * 
	 * @param val
	 */
	private boolean parseUserTags(String val) {
		try {
			// Same rules as parseTags, but it fills userTags, which is read from the usertag file.
			JSONArray jsonArray = new JSONArray(val);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				if (jsonObj.has("name") && jsonObj.has("id")) {
					TagInfo tag = new TagInfo(jsonObj.getInt("id"), jsonObj.getString("name"));
					userTags.add(tag);
				}
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 通过ID获取话题
	 * 
	 * @param id
	 * @return
	 */
	public TagInfo findTagById(int id) {
		// Searches the goudamudi-based tag list, not userTags; returns null when no id matches.
		List<TagInfo> tags = getTags();
		for (TagInfo tag : tags) {
			if (tag.id == id) {
				return tag;
			}
		}
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onReceive(ToServiceMsg req, FromServiceMsg res) {
		Head head = res.getHead();
		boolean isSucc = (head.getRet() == 0 ? true : false);

		// The map key is the name inside the reply body, not the name sent, and each new reply
		// replaces the stored Conf of that name.
		if ("getconf".equals(head.getCmd())) {
			Object result = null;
			if (isSucc) {
				Conf conf = null;
				try {
					conf = Conf.parseFrom(res.getBody());
					result = conf;
					String confName = conf.getConfName();
					confMap.put(confName, conf);
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
					// A body that fails to parse is reported as failure with an empty ResultInfo
					// and nothing is stored.
					isSucc = false;
					result = new ResultInfo();
				}
			} else {
				result = new ResultInfo(head.getRet(), head.getRetMsg());
			}
			notifyUI(head.getCmd(), isSucc, result, true);
		}
	}
}

/*
 * Builds post, reply and praise requests as protobuf bodies wrapped in command-named service
 * messages, sends them, and in onReceive decodes each response by its head command before
 * notifying observers. Each request method pairs a command string with a body, and onReceive
 * matches that same string to choose the parser. sendPost uploads an optional image on the network
 * thread before sending. A static map, shared by all instances, caches post lists per type;
 * setPostCache caps each list at MAX_SIZE and onDestroy empties the map.
 */
package com.dordavan.sex.business.handler;

import android.graphics.Bitmap;

import com.dordavan.sex.BaseApplication;
import com.dordavan.sex.BusinessHandler;
import com.dordavan.sex.BusinessObserver;
import com.dordavan.sex.ThreadManager;
import com.dordavan.sex.protocol.PbServiceMsgNew.FromServiceMsg;
import com.dordavan.sex.protocol.PbServiceMsgNew.Head;
import com.dordavan.sex.protocol.PbServiceMsgNew.Post;
import com.dordavan.sex.protocol.PbServiceMsgNew.PostList;
import com.dordavan.sex.protocol.PbServiceMsgNew.PostReq;
import com.dordavan.sex.protocol.PbServiceMsgNew.PraisePostReq;
import com.dordavan.sex.protocol.PbServiceMsgNew.Reply;
import com.dordavan.sex.protocol.PbServiceMsgNew.ReplyList;
import com.dordavan.sex.protocol.PbServiceMsgNew.ReplyReq;
import com.dordavan.sex.protocol.PbServiceMsgNew.ToServiceMsg;
import com.dordavan.sex.protocol.PbServiceMsgNew.ToServiceMsg.Builder;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.HashMap;
import java.util.List;

/**
 * 动态相关操作 如：<br>
 * 发表文字和图片<br>
 * 对动态给予反馈(赞)<br>
 * 对动态发表评论
 * 
 */
public class PostHanlder extends BusinessHandler {
	
	public static final int CODE_NO_MORE = 110;
	public static int MAX_WIDTH = 300;
	public static int MAX_HEIGHT = 400;
	public static int MAX_SIZE_KB = 50;
	public static int ACTION_GET_NEW = 1;
	public static int ACTION_GET_OLD = 2;
	public static int PAGE_SIZE = 8;
	/**
	 * Upper bound on cached posts per type; setPostCache trims any longer list down to this count.
	 */
	public static int MAX_SIZE = 15;

	//标识该类
	private static final String TAG = PostHanlder.class.getSimpleName();
	//按类型缓存动态列表
	private static HashMap<Integer,List<Post>> POST_MAP = null;

	/**
	 * Each construction installs a fresh, empty map in the static field, so lists cached through
	 * an earlier instance can no longer be reached.
	 */
	public PostHanlder(BaseApplication app) {
		super(app);
		POST_MAP = new HashMap<Integer,List<Post>>();
	}

	@Override
	protected Class<? extends BusinessObserver> observerClass() {
		return BusinessObserver.class;
	}

	/**
	 * 从缓存中获取内容
	 */
	public List<Post> getPostCache(int postType) {
		// Returns the stored list itself, not a copy, or null when the type was never cached.
		return POST_MAP.containsKey(postType) ? POST_MAP.get(postType) : null;
	}
	
	/**
	 * 添加缓存
	 * @param postType
	 * @param postInfoList
	 */
	public void setPostCache(int postType,List<Post> postInfoList) {
		// A null list is ignored, and any earlier entry for the type stays in place.
		if(postInfoList!=null) {
			synchronized (POST_MAP) {
				//去除超过部分
				if (postInfoList.size()>PostHanlder.MAX_SIZE) {
					// Trims the caller's own list in place, keeping the first MAX_SIZE entries.
					int subLen = postInfoList.size()-PostHanlder.MAX_SIZE;
					// With 20 posts and MAX_SIZE 15, subLen is 5, and five removals from the end
					// leave entries 0 to 14.
					for (int i = 0; i < subLen; i++) {
						postInfoList.remove(postInfoList.size()-1);
					}
				}
				// Replaces any earlier list for the same type rather than merging with it.
				POST_MAP.put(postType,postInfoList);
			}
		}
	}

	/**
	 * 获取动态列表（根据类型）
	 * @param postReq
	 * @param observer
	 */
	public void getPostList(PostReq postReq,BusinessObserver observer) {
		// The command string must match the one onReceive checks, because responses are routed by
		// the head's command.
		Builder builder = super.createToServiceMsg("getpost", observer);
		builder.setBody(postReq.toByteString());
		sendPbReq(builder.build());
	}
	
	/**
	 * 获取自己的动态列表
	 * @param postReq
	 * @param observer
	 */
	public void getMyPostList(PostReq postReq,BusinessObserver observer) {
		// Takes the same request body as getPostList; only the command differs, and onReceive
		// returns the bare post list rather than the PostList message.
		Builder builder = super.createToServiceMsg("getmypost", observer);
		builder.setBody(postReq.toByteString());
		sendPbReq(builder.build());
	}
	
	/**
	 * 获取动态详情
	 * @param postId
	 * @param account
	 * @param observer
	 */
	public void getPostDetail(long postId,String account,BusinessObserver observer) {
		
		// The detail request reuses the Post message and fills only its id and account.
		Post.Builder postBuilder = Post.newBuilder();
		postBuilder.setPostId(postId);
		postBuilder.setAccount(account);
		Builder builder = super.createToServiceMsg("getpostdetail", observer);
		builder.setBody(postBuilder.build().toByteString());
		sendPbReq(builder.build());
	}
	
	/**
	 * 评论动态
	 * @param reply
	 */
	public void replyPost(Reply reply,BusinessObserver observer) {
		Builder builder = super.createToServiceMsg("reply", observer);
		builder.setBody(reply.toByteString());
		sendPbReq(builder.build());
	}

	/**
	 * 赞动态
	 * @param postId
	 */
	public void praisePost(long postId,BusinessObserver observer) {
		Builder builder = super.createToServiceMsg("praisepost", observer);
		PraisePostReq.Builder req = PraisePostReq.newBuilder();
		req.setPostId(postId);
		builder.setBody(req.build().toByteString());
		sendPbReq(builder.build());
	}
	
	/**
	 * 发表动态
	 * @param post
	 * @param bitmap
	 */
	public void sendPost(final Post post, final Bitmap bitmap,final BusinessObserver observer) {
		
		// Hands the work to the network thread, so the image upload and the send both happen off
		// the calling thread.
		Runnable r = new Runnable() {
			public void run() {
				Post.Builder postBuilder = post.toBuilder();
				if (bitmap!=null) {
					// The bitmap is recycled right after the upload whatever the outcome, so the
					// caller must not draw it again. If the upload returns null, the post is still
					// sent, but with no picture field set.
					String pic = MessageHanlder.uploadPic(bitmap, app.getAccount(), "2");
					bitmap.recycle();
					if (pic!=null) {
						postBuilder.setPicContent(pic);
					}
				}
				// PostHanlder.this is needed because inside the Runnable, this refers to the
				// anonymous class.
				Builder builder = PostHanlder.this.createToServiceMsg("post", observer);
				builder.setBody(postBuilder.build().toByteString());
				sendPbReq(builder.build());
			}
		};
		ThreadManager.executeOnNetWorkThread(r);

	}

	/**
	 * 获取动态评论列表（回复）
	 * @param replyreq
	 * @param observer
	 */
	public void getReplyList(ReplyReq replyreq,BusinessObserver observer) {
		Builder builder = super.createToServiceMsg("getreply", observer);
		builder.setBody(replyreq.toByteString());
		sendPbReq(builder.build());
	}
	
	/**
	 * 注销
	 */
	public void onDestroy() {
		// Clears under the same lock that setPostCache holds, so a concurrent store cannot
		// interleave with the clear.
		synchronized (POST_MAP) {
			POST_MAP.clear();
		}
		super.onDestroy();
	}	

	@Override
	public void onReceive(ToServiceMsg req, FromServiceMsg res) {
		// Only ret 0 counts as success. For any other value, the head's code and message are
		// passed back in a ResultInfo.
		boolean isSucc = false;
		Head head = res.getHead();
		int ret = head.getRet();
		if (ret==0) {
			isSucc = true;
		}
		
		if ("getpost".equals(head.getCmd())) {
			Object result ;
			if (isSucc) {
				try {
					// getpost passes the whole PostList message to the observer, whereas getmypost
					// and getreply unwrap the list first.
					result = PostList.parseFrom(res.getBody());
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
					isSucc = false;
					// A body that fails to parse is reported as a failure carrying a default
					// ResultInfo, with ret -1 and an empty desc.
					result = new ResultInfo();
				}
			}else {
				result = new ResultInfo(ret, head.getRetMsg());
			}
			notifyUI(head.getCmd(), isSucc, result, true);
		}else if ("getmypost".equals(head.getCmd())) {
			Object result ;
			if (isSucc) {
				try {
					PostList ls = PostList.parseFrom(res.getBody());
					result = ls.getPostInfoList();
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
					isSucc = false;
					result = new ResultInfo();
				}
			}else {
				result = new ResultInfo(ret, head.getRetMsg());
			}
			notifyUI(head.getCmd(), isSucc, result, true);
		}else if ("getpostdetail".equals(head.getCmd())) {
			// Starts as null, so a successful reply with an empty post list reaches the observer
			// as success with null data. Otherwise the observer gets the first post.
			Object result = null ;
			if (isSucc) {
				try {
					PostList ls = PostList.parseFrom(res.getBody());
					List<Post> pl = ls.getPostInfoList();
					if (pl.size()>0) {
						result = pl.get(0);
					}
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
					isSucc = false;
					result = new ResultInfo();
				}
			}else {
				result = new ResultInfo(ret, head.getRetMsg());
			}
			notifyUI(head.getCmd(), isSucc, result, true);
		} else if("post".equals(head.getCmd())||"reply".equals(head.getCmd())||"praisepost".equals(head.getCmd())) {
			// These three commands decode no body; on both success and failure the observer gets
			// the head's ret and message.
			ResultInfo result = new ResultInfo(ret, head.getRetMsg());
			notifyUI(head.getCmd(), isSucc,result, true);
		} else if ("getreply".equals(head.getCmd())) {
			Object result;
			if (isSucc) {
				try {
					ReplyList ls = ReplyList.parseFrom(res.getBody());
					result = ls.getReplyInfoList();
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
					isSucc = false;
					result = new ResultInfo();
				}
			}else {
				result = new ResultInfo(ret, head.getRetMsg());
			}
			notifyUI(head.getCmd(), isSucc, result, true);
		}
	}
}

/*
 * Owns the two worker threads of the socket layer and the bounded queue between them. init records
 * the RespHandler and starts the Sender and the dispatcher once. sendMsg hands requests to the
 * Sender and returns their seq. Every answer, push or local failure reply goes through
 * addRespToQuque into _respQueue, from which the dispatcher delivers them one by one. uninit
 * closes the connection, and sendMsg refuses work until init is called again.
 */
package com.dordavan.sex.socket;

import android.util.Log;
import android.util.Pair;

import com.dordavan.sex.AppConstants;
import com.dordavan.sex.protocol.PbServiceMsgNew;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Front of the socket layer in the service process. Requests go out through the Sender thread;
 * answers, pushes and local failure replies are queued by addRespToQuque and handed one at a time,
 * in arrival order, to respHandler.reciveMessage by the dispatcher thread.
 */
public class Communicator {

    private static final String TAG = Communicator.class.getSimpleName();

    /**
     * Static, so seqs stay unique across all Communicator objects in the process.
     */
    private static final AtomicLong seqGenerator = new AtomicLong();

    Sender sender;

    /**
     * volatile because init writes it on a caller's thread and the dispatcher reads it on its own
     * thread.
     */
    volatile RespHandler respHandler;

    /**
     * Read without the lock in sendMsg; volatile makes the change from uninit visible there at
     * once.
     */
    private volatile boolean isInit = false;

    /**
     * Guarded by this object's lock through init, so the threads are started at most once.
     */
    private boolean started = false;

    /**
     * Holds at most 1000 pairs; offer refuses anything beyond that.
     */
    private MyLinkedBlockingDeque<Pair<PbServiceMsgNew.ToServiceMsg, PbServiceMsgNew.FromServiceMsg>> _respQueue = new MyLinkedBlockingDeque<>(1000);

    private Thread dispatcher = new Thread("CoreRespDispatcher") {
        @Override
        public void run() {
            while (true) {
                try {
                    // take blocks while the queue is empty, so the loop waits without spinning.
                    Pair<PbServiceMsgNew.ToServiceMsg, PbServiceMsgNew.FromServiceMsg> resp = _respQueue.take();
                    respHandler.reciveMessage(resp.first, resp.second);
                } catch (Exception e) {
                    Log.e(TAG, "dispatch resp error", e);
                }
            }
        }
    };

    public Communicator() {
        sender = new Sender(this);
    }

    /**
     * Increasing seqs from 1, in each process separately.
     */
    public static long getNextSeq() {
        return seqGenerator.incrementAndGet();
    }

    /**
     * Called on every bind and socket reset with the same handler; the threads start only once.
     */
    public synchronized void init(RespHandler respHandler) {
        this.respHandler = respHandler;
        isInit = true;
        if (!started) {
            started = true;
            // Daemon threads do not keep the process alive, even though both loops never end.
            sender.setDaemon(true);
            sender.start();
            dispatcher.setDaemon(true);
            dispatcher.start();
        }
    }

    /**
     * Closing the socket answers every pending request with a failure.
     */
    public synchronized void uninit() {
        isInit = false;
        closeConn(CloseConnReason.socketClose);
    }

    public boolean isInit() {
        return isInit;
    }

    /**
     * Returns the request's seq, or -1 when not initialised or the send queue is full.
     */
    public long sendMsg(PbServiceMsgNew.ToServiceMsg msg) {
        if (!isInit) {
            return -1;
        }
        try {
            // Any RuntimeException from the Sender, not only a full queue, becomes -1 here.
            return sender.addSendQueue(msg);
        } catch (RuntimeException e) {
            Log.e(TAG, "sendMsg error", e);
            return -1;
        }
    }

    /**
     * Heartbeats skip the isInit check and go through insertHeartBeatMsg instead of the normal
     * send queue; only an IllegalStateException becomes -1.
     */
    public long sendHeartMsg(PbServiceMsgNew.ToServiceMsg msg) {
        try {
            return sender.insertHeartBeatMsg(msg);
        } catch (IllegalStateException e) {
            Log.e(TAG, "sendHeartMsg error", e);
            return -1;
        }
    }

    public void closeConn(CloseConnReason reason) {
        sender.closeConn(reason);
    }

    /**
     * Local reply to a request that could not be sent: the request's head with ret
     * CODE_FAIL_SOCKET_CONN and an empty body. Heartbeats get none.
     */
    public PbServiceMsgNew.FromServiceMsg createFromServiceMsg(PbServiceMsgNew.ToServiceMsg toMsg) {
        if (toMsg == null || "heart".equals(toMsg.getHead().getCmd())) {
            return null;
        }
        // The copied head keeps the request's cmd and seq, so the receiver can match the failure
        // to its request.
        PbServiceMsgNew.Head.Builder head = toMsg.getHead().toBuilder();
        head.setRet(AppConstants.CODE_FAIL_SOCKET_CONN);
        head.setRetMsg("网络连接失败,请稍后重试！");
        return PbServiceMsgNew.FromServiceMsg.newBuilder().setHead(head.build()).build();
    }

    /**
     * Only queues; the dispatcher thread delivers. toMsg is null when there is no request.
     */
    public void addRespToQuque(PbServiceMsgNew.ToServiceMsg toMsg, PbServiceMsgNew.FromServiceMsg fromMsg) {
        // offer never blocks, so the thread that calls this never waits on a full queue.
        if (!_respQueue.offer(new Pair<>(toMsg, fromMsg))) {
            Log.e(TAG, "resp queue is full, drop cmd=" + fromMsg.getHead().getCmd());
        }
    }
}

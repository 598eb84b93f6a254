/*
 * Runs a background thread that sends outgoing protocol messages, taking them from a deque,
 * encoding them and writing them through the socket engine factory. Messages given to addSendQueue
 * are also kept in a map keyed by sequence number. They stay there until onResp, a closed
 * connection or a reconnect settles them. Heartbeats go to the front of the deque and are never
 * tracked. When a send fails or the connection closes, the communicator builds a response for the
 * message and queues it, so whoever waits on that message still gets an answer.
 */
package com.dordavan.sex.socket;

import android.util.Log;

import com.dordavan.sex.protocol.PbServiceMsgNew;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Sender extends Thread implements BaseConstants {

    private static final String TAG = Sender.class.getSimpleName();

    /**
     * Counts every sendData call including the first, so a message gets at most three attempts. An
     * exception ends the attempts at once.
     */
    private static final int MAX_TRY_COUNT = 3;

    /**
     * Keyed by head seq, so a second message with the same seq replaces the first.
     */
    private ConcurrentHashMap<Long, PbServiceMsgNew.ToServiceMsg> _sendedMsgMap = new ConcurrentHashMap<>();

    private MyLinkedBlockingDeque<PbServiceMsgNew.ToServiceMsg> _waitSendQueue = new MyLinkedBlockingDeque<>(1000);

    Communicator commuication;

    public SocketEngineFactory socketEngineFactory;

    public Sender(Communicator commuication) {
        this.commuication = commuication;
        socketEngineFactory = new SocketEngineFactory(commuication);
        setName("CoreMsgSender");
    }

    /**
     * A seq of -1 means none has been assigned yet. The head and message are rebuilt with a fresh
     * seq because protobuf messages can only be changed through their builders.
     */
    public long insertHeartBeatMsg(PbServiceMsgNew.ToServiceMsg msg) {

        PbServiceMsgNew.Head head = msg.getHead();
        if (head.getSeq() == -1L) {
            head = head.toBuilder().setSeq(Communicator.getNextSeq()).build();
            msg = msg.toBuilder().setHead(head).build();
        }
        // addFirst puts the heartbeat ahead of everything already waiting, so it is the next
        // message run takes.
        _waitSendQueue.addFirst(msg);

        return head.getSeq();
    }

    public long addSendQueue(PbServiceMsgNew.ToServiceMsg msg) {

        PbServiceMsgNew.Head head = msg.getHead();
        // Tracked before it is queued, so a response that arrives as soon as run has sent the
        // message still finds it here.
        _sendedMsgMap.put(head.getSeq(), msg);
        if (!_waitSendQueue.offer(msg)) {
            throw new RuntimeException("send queue is full!");
        }
        return head.getSeq();
    }

    /**
     * Returns null for a seq that was never tracked, such as a heartbeat, or that is already
     * settled.
     */
    public PbServiceMsgNew.ToServiceMsg onResp(long seqId) {
        return _sendedMsgMap.remove(seqId);
    }

    /**
     * Returns the live map itself, so changes made by the caller affect tracking.
     */
    public ConcurrentHashMap<Long, PbServiceMsgNew.ToServiceMsg> getSendedMsg() {
        return _sendedMsgMap;
    }

    /**
     * Settles every tracked message. Each one is removed whether or not the communicator produced
     * a response for it. The ConcurrentHashMap iterator lets it remove entries while other threads
     * keep adding.
     */
    public void onConnClose() {

        Iterator<Map.Entry<Long, PbServiceMsgNew.ToServiceMsg>> msgs = _sendedMsgMap.entrySet().iterator();
        for (; msgs.hasNext(); ) {

            Map.Entry<Long, PbServiceMsgNew.ToServiceMsg> msgEntry = msgs.next();
            PbServiceMsgNew.ToServiceMsg toMsg = msgEntry.getValue();
            PbServiceMsgNew.FromServiceMsg resp = commuication.createFromServiceMsg(toMsg);
            if (resp != null) {
                commuication.addRespToQuque(toMsg, resp);
            }

            msgs.remove();
        }
    }

    public void closeConn(CloseConnReason reason) {
        socketEngineFactory.closeConn(reason);
    }

    @Override
    public void run() {
        while (true) {
            PbServiceMsgNew.ToServiceMsg toMsg = null;
            try {
                // take blocks until a message is available. If it is interrupted, toMsg stays null
                // and this pass only sleeps.
                toMsg = _waitSendQueue.take();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            if (toMsg != null) {
                // Encoded once, and the same bytes are reused for each retry.
                byte[] encodeData = CodecWrapper.encode(toMsg);
                int tryTime = 0;
                boolean sendIsSucc = false;
                try {
                    do {
                        sendIsSucc = socketEngineFactory.sendData(encodeData);
                        tryTime++;
                    } while (!sendIsSucc && tryTime < MAX_TRY_COUNT);
                } catch (Exception e) {
                    Log.e(TAG, "send data exception", e);
                    // Closing here settles tracked messages through onConnClose. sendIsSucc stays
                    // false, so the failure branch below also runs for this message.
                    closeConn(CloseConnReason.writeError);

                }

                // For example, three false results leave tryTime at 3 and sendIsSucc false, so a
                // response is queued for the message and the thread pauses.
                if (!sendIsSucc) {

                    PbServiceMsgNew.FromServiceMsg resp = commuication.createFromServiceMsg(toMsg);
                    if (resp != null) {
                        commuication.addRespToQuque(toMsg, resp);
                    }
                    try {
                        // Pause before the next message after a failure.
                        Thread.sleep(3000);
                    } catch (Exception e) {
                    }
                }

            }

            try {
                // This sleep after every message caps the loop at about ten messages a second.
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called by SocketEngine.open after a successful connect. It does not write anything. It
     * answers each matching tracked message with a response that carries only its head, then stops
     * tracking that message.
     */
    public void notifyResendMsg() {

        Log.i(TAG, "notifyResendMsg _waitSendQueue len=" + _waitSendQueue.size());

        for (Iterator<Map.Entry<Long, PbServiceMsgNew.ToServiceMsg>> iterator = _sendedMsgMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Long, PbServiceMsgNew.ToServiceMsg> entry = iterator.next();
            if (entry != null) {
                PbServiceMsgNew.ToServiceMsg to = entry.getValue();
                // Messages still in the deque are skipped because run will send them anyway.
                if (to != null && !_waitSendQueue.contains(to)) {
                    boolean needResend = false;
                    for (String cmd : CMD_NeedResendCmds) {
                        if (cmd.equals(to.getHead().getCmd())) {
                            needResend = true;
                            break;
                        }
                    }
                    if (needResend) {
                        PbServiceMsgNew.FromServiceMsg.Builder resp = PbServiceMsgNew.FromServiceMsg.newBuilder();
                        resp.setHead(to.getHead());
                        commuication.addRespToQuque(to, resp.build());
                        iterator.remove();
                    }
                }
            }
        }
    }

}

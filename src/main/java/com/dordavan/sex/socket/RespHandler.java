/*
 * Connects the reader thread to the dispatcher. onRecvData decodes each frame, matches an answer
 * that is not a push to its pending request through the Sender by seq, and queues the pair.
 * Subclasses implement reciveMessage, which later receives every pair on the dispatcher thread.
 */
package com.dordavan.sex.socket;

import android.os.RemoteException;

import com.dordavan.sex.protocol.PbServiceMsgNew;

/**
 * Turns frames read from the socket into (request, response) pairs on the communicator's response
 * queue. reciveMessage is called for each pair by the communicator's dispatcher thread.
 */
public abstract class RespHandler implements IProtocolDataWrapper {

    /**
     * Gives access to the Sender for matching seqs and to the response queue.
     */
    protected Communicator communicator;

    public RespHandler(Communicator communicator) {
        this.communicator = communicator;
    }

    /**
     * toMsg is null for server pushes and for answers whose request is no longer tracked.
     */
    public abstract void reciveMessage(PbServiceMsgNew.ToServiceMsg toMsg, PbServiceMsgNew.FromServiceMsg fromMsg) throws RemoteException;

    /**
     * Runs on the reader thread. The frame is parsed (copied) before returning, because the reader
     * zeroes the buffer afterwards. A frame that does not parse throws, which closes the connection.
     */
    @Override
    public void onRecvData(SocketInputBuffer inputBuffer) throws Exception {
        PbServiceMsgNew.FromServiceMsg fromMsg = CodecWrapper.decode(inputBuffer.getBuffer(), inputBuffer.getDatalen());
        PbServiceMsgNew.Head head = fromMsg.getHead();
        PbServiceMsgNew.ToServiceMsg toMsg = null;
        // A push is not an answer, so its seq must not take a pending request.
        if (!"pushmsg".equals(head.getCmd())) {
            // Looks up the pending request by the answer's seq; an unknown seq yields null.
            toMsg = communicator.sender.onResp(head.getSeq());
        }
        communicator.addRespToQuque(toMsg, fromMsg);
    }
}

/*
 * Turns outgoing messages into length-prefixed frames and parses incoming frame bodies.
 */
package com.dordavan.sex.socket;

import com.dordavan.sex.protocol.PbServiceMsgNew;
import com.google.protobuf.InvalidProtocolBufferException;

import java.nio.ByteBuffer;

/**
 * Frame format of both directions: a 4-byte big-endian length that counts itself, then the
 * serialized message (ToServiceMsg out, FromServiceMsg in).
 */
public class CodecWrapper {

    public static byte[] encode(PbServiceMsgNew.ToServiceMsg msg) {
        byte[] body = msg.toByteArray();
        // The prefix counts its own 4 bytes: a 10-byte body gives a 14-byte frame that starts with
        // the int 14.
        return ByteBuffer.allocate(4 + body.length).putInt(4 + body.length).put(body).array();
    }

    /**
     * Decodes the body of one frame, as SocketInputBuffer holds it without the length prefix.
     */
    public static PbServiceMsgNew.FromServiceMsg decode(byte[] buffer, int len) throws InvalidProtocolBufferException {
        // Only the first len bytes are parsed; bytes after them are ignored, and a body that does
        // not parse throws InvalidProtocolBufferException.
        return PbServiceMsgNew.FromServiceMsg.parser().parseFrom(buffer, 0, len);
    }
}

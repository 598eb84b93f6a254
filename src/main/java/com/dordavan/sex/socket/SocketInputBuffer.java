/*
 * Rebuilds length-prefixed frames from a socket stream into one reused buffer. For a new frame,
 * isDataAvailable first reads a 4-byte big-endian length. Each later call reads one chunk of at
 * most 2000 bytes, and the call returns true once the whole body is in. The caller then uses
 * getBuffer and getDatalen and must call reset before the next frame. The fields datalen, readlen
 * and readFinish carry a frame's progress across calls.
 */
package com.dordavan.sex.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.Arrays;

public class SocketInputBuffer {

    private String TAG = SocketInputBuffer.class.getSimpleName();
    private InputStream instream;
    private byte[] buffer;
    private int bufferSize = 0;
    private int datalen;
    private int readlen;
    private boolean readFinish;
    /**
     * Chunk size. For the last chunk, tempBuffer is replaced by an array of exactly the bytes
     * still missing, so a read never takes bytes of the next frame.
     */
    int singleLen = 2000;
    byte[] tempBuffer = new byte[singleLen];
    private final Socket socket;

    public SocketInputBuffer(final Socket socket, int buffersize)
            throws IOException {
        super();

        if (socket == null) {
            throw new IllegalArgumentException("Socket may not be null");
        }
        this.socket = socket;
        // A negative size falls back to the socket's receive buffer size, and anything below 1024
        // is raised to 1024. The engine's 1024000 is kept as given.
        if (buffersize < 0) {
            buffersize = socket.getReceiveBufferSize();
        }
        if (buffersize < 1024) {
            buffersize = 1024;
        }
        init(socket.getInputStream(), buffersize);
    }

    protected void init(final InputStream instream, final int buffersize) {
        if (instream == null) {
            throw new IllegalArgumentException("Input stream may not be null");
        }
        if (buffersize <= 0) {
            throw new IllegalArgumentException(
                    "Buffer size may not be negative or zero");
        }
        readFinish = false;
        this.instream = instream;
        this.bufferSize = buffersize;
        this.buffer = new byte[this.bufferSize];
        this.datalen = 0;
        this.readlen = 0;
    }

    public void reset() {
        if (buffer != null) {
            // Zeroes the whole array for every frame, which is 1024000 bytes with the engine's
            // size.
            Arrays.fill(buffer, (byte) 0);
        }
        readFinish = false;
        datalen = 0;
        readlen = 0;

    }


    public boolean isDataAvailable(int timeout) throws IOException {


        // Once a frame is complete, the method keeps returning true without reading until reset.
        if (readFinish) {
            return readFinish;
        }

        try {
            if (this.datalen < 1) {
                // 4-byte big-endian length prefix, which counts itself
                byte[] head = new byte[4];
                // The prefix may arrive in pieces. An end of stream before 4 bytes leaves datalen
                // at 0, which the range check below rejects.
                int headlen = 0;
                int len;
                while (headlen < head.length && (len = instream.read(head, headlen, head.length - headlen)) > 0) {
                    headlen += len;
                }
                if (headlen > 3) {
                    datalen = byteToInt2(head);
                    // The prefix counts its own 4 bytes. For example, 00 00 00 0A gives 10,
                    // leaving a 6-byte body.
                    datalen -= 4;
                }
            }
            // A zero or negative length, including one from a prefix with its high bit set, or a
            // length larger than the buffer, ends with an IOException. The reader then closes the
            // connection.
            if (this.datalen < 1 || this.datalen > this.bufferSize) {
                throw new IOException("receive datalen=" + this.datalen);
            }

            if (this.read() == -1) {
                throw new IOException("readData error , datalen=" + datalen
                        + ",readlen=" + readlen);
            }
        } catch (InterruptedIOException ex) {
            // SocketTimeoutException is an InterruptedIOException, so a read timeout reaches the
            // caller here.
            throw ex;
        }

        return readFinish;
    }

    /**
     * Big-endian decode of the first 4 bytes.
     */
    public static int byteToInt2(byte[] b) {
        // For example, {00, 00, 01, 02} gives 258. Bytes after the fourth are ignored.
        int mask = 0xff;
        int temp = 0;
        int res = 0;
        for (int i = 0; i < 4; i++) {
            res <<= 8;
            temp = b[i] & mask;
            res |= temp;
        }
        return res;
    }

    private int read() throws IOException {

        // For example, with datalen 4500, reads of 2000 and 2000 leave readlen at 4000. Since 4000
        // + 2000 > 4500, a 500-byte array is used for the rest.
        if (readlen + singleLen > datalen) {
            tempBuffer = new byte[datalen - readlen];
        }
        int len = instream.read(tempBuffer);
        // Returns -1 when the stream has ended. A read may also return fewer bytes than asked, and
        // readlen adds up whatever arrives.
        if (len < 1) {
            return -1;
        }
        System.arraycopy(tempBuffer, 0, buffer, readlen, len);
        readlen += len;
        if(readlen == datalen)
        {
            readFinish = true;
        }
        return readlen;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getDatalen() {
        return datalen;
    }


}

/*
 * Implemented by RespHandler, which decodes each frame it is given.
 */
package com.dordavan.sex.socket;

/**
 * Receives each whole frame read by SocketEngine's reader thread.
 */
public interface IProtocolDataWrapper {

    void onRecvData(SocketInputBuffer inputBuffer) throws Exception;
}

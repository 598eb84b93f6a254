/*
 * Names the cause of a connection close within the socket layer.
 */
package com.dordavan.sex.socket;

/**
 * Why a connection is closed; only passed along to SocketEngine.closeConn.
 */
public enum CloseConnReason {
    socketClose,
    closeLastOpened,
    readError,
    writeError
}

/*
 * Shared socket-layer constants; interface fields are implicitly public static final, so callers
 * use them as constants.
 */
package com.dordavan.sex.socket;

public interface BaseConstants {

    /**
     * Cmds whose tracked requests get an empty local reply after a reconnect (Sender.notifyResendMsg).
     * Empty: every request waits for its real answer or for the failure reply on close.
     */
    String[] CMD_NeedResendCmds = {};
}

package com.dordavan.sex.remote;

import com.dordavan.sex.remote.SendToMessage;
import com.dordavan.sex.remote.IServiceCallbacker;

/**
 * The socket service, bound by the app process.
 */
interface IBaseService {

    int getPid();

    long sendToServiceMsg(in SendToMessage toMsg);

    void registerCallback(IServiceCallbacker callbacker);

    void resetSocket();
}

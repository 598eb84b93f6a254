package com.dordavan.sex.remote;

import com.dordavan.sex.remote.SendToMessage;
import com.dordavan.sex.remote.FromMessage;

/**
 * Implemented in the app process; the socket service calls it with every response.
 */
interface IServiceCallbacker {

    void onResponse(in SendToMessage toMsg, in FromMessage fromMsg);
}

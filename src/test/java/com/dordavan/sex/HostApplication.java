/*
 * Creates SocketService under Robolectric when the application starts and registers a forwarding
 * Binder as what a bind to that component returns, so the app's own binding code gets its
 * connection. All of this happens before BaseApplication.onCreate. The built service is kept in a
 * static field so tests can reach its internals.
 */
package com.dordavan.sex;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.dordavan.sex.socket.service.SocketService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The host's part of the Android system, and nothing more: a fresh process for each run, and the
 * binding of SocketService, which Android runs in its own process and hands to the app as a
 * cross-process proxy (a plain Binder that forwards each transaction to the service's binder).
 */
public class HostApplication extends BaseApplication {

    /** The service of this run, for the tests of its connection. */
    static SocketService socketService;

    @Override
    public void onCreate() {
        // Cleared first, so super.onCreate starts from null rather than from a value left by an
        // earlier application.
        context = null;
        socketService = Robolectric.buildService(SocketService.class).create().get();
        final IBinder service = socketService.onBind(new Intent());
        // Wrapping the service's binder in a fresh Binder sends every call through transact with
        // parcels, instead of handing the app the service's own binder object.
        Binder proxy = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        };
        // Registered before super.onCreate runs, so a bind that starts from there already gets the
        // proxy.
        Shadows.shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(getPackageName(), SocketService.class.getName()), proxy);
        super.onCreate();
    }
}

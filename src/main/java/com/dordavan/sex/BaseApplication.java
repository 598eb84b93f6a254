/*
 * Serves as the Android application object and as the hub between screens and a socket service.
 * doInit reads the screen size and the device id, starts and binds the socket service, starts
 * CoreService, sets up the image loader and TCAgent, and then restores a saved login. Requests go
 * out through sendMessage to the bound IBaseService. Replies come back on serviceCallback, and
 * handleResp wraps each one as protobuf messages for a business handler chosen by command name.
 * The logged-in Profile is held in accountInfo, is stored as JSON inside a marshalled Bundle file,
 * and picks the per-account ActiveAndroid database; logout and exit tear these pieces down in a
 * fixed order.
 */
package com.dordavan.sex;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap.Config;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.activeandroid.Configuration.Builder;
import com.dordavan.sex.business.handler.CommHanlder;
import com.dordavan.sex.business.handler.ConfigHanlder;
import com.dordavan.sex.business.handler.LoginHanlder;
import com.dordavan.sex.business.handler.MessageHanlder;
import com.dordavan.sex.business.handler.NearbyHandler;
import com.dordavan.sex.business.handler.OrderHanlder;
import com.dordavan.sex.business.handler.PostHanlder;
import com.dordavan.sex.business.handler.SearchHanlder;
import com.dordavan.sex.drawable.URLDrawable;
import com.dordavan.sex.drawable.URLDrawableParams;
import com.dordavan.sex.manager.AccountManager;
import com.dordavan.sex.manager.MessageManager;
import com.dordavan.sex.manager.RedDotManager;
import com.dordavan.sex.protocol.PbServiceMsgNew.FromServiceMsg;
import com.dordavan.sex.protocol.PbServiceMsgNew.Head;
import com.dordavan.sex.protocol.PbServiceMsgNew.Profile;
import com.dordavan.sex.protocol.PbServiceMsgNew.ToServiceMsg;
import com.dordavan.sex.remote.FromMessage;
import com.dordavan.sex.remote.IBaseService;
import com.dordavan.sex.remote.IServiceCallbacker;
import com.dordavan.sex.remote.SendToMessage;
import com.dordavan.sex.utils.DevicesUtil;
import com.google.protobuf.ByteString;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseApplication extends Application implements AppConstants {

    private static final String TAG = BaseApplication.class.getSimpleName();

    /* 屏幕信息 */
    public static float DENSITY;
    /**
     * With DENSITY, these hold the display metrics and are written only in doInit, so they read
     * zero until onCreate has run.
     */
    public static int WIDTH;
    public static int HEIGHT;

    /**
     * Keeps "UNKNOW" until doInit replaces it with the value from DevicesUtil.getIMEI.
     */
    public String IMEI = "UNKNOW";

    /**
     * Set only on the first onCreate call, together with super.onCreate.
     */
    static Context context;

    /**
     * Lets initURLDrawable run URLDrawable.init at most once per process; volatile makes the flag
     * visible across threads.
     */
    private static volatile boolean isUrlDrawableOk = false;
    /**
     * Static handle returned by getApplication; onCreate sets it and exit clears it to null.
     */
    private static BaseApplication application;
    /**
     * Caches the result of getCurProcessName, so the running-process lookup happens only once.
     */
    private String processName;

    /**
     * Remote socket service interface; it is null until onServiceConnected assigns it and again
     * after killService, and sendMessage checks for both cases.
     */
    private IBaseService socketService;

    /**
     * Holds one handler per HANDLER_* id, created lazily by getBusinessHandler; clearAllHandler
     * empties it so that fresh handlers are built after logout.
     */
    private ConcurrentHashMap<Integer, BusinessHandler> businessHandlerMap = new ConcurrentHashMap<Integer, BusinessHandler>();
    /**
     * Holds one manager per MANAGER_* id, created lazily by getManager and emptied by
     * clearManager.
     */
    private ConcurrentHashMap<Integer, IManager> managerMap = new ConcurrentHashMap<Integer, IManager>();

    /**
     * Newest activity first, because addActivity inserts at index 0; weak references let an
     * activity that was never removed still be collected.
     */
    private final List<WeakReference<Activity>> activitys = new ArrayList<WeakReference<Activity>>();

    /**
     * The logged-in profile; null means logged out for isLogin, getAccount and getSkey.
     */
    private Profile accountInfo = null;

    /**
     * Filled from the state file by restoreBundle and read only by restoreAccountStatus.
     */
    Bundle savedInstanceState = null;

    /**
     * Asks the remote service for its pid and kills that process. If the call throws
     * RemoteException the kill is skipped, but the reference is still cleared so sendMessage stops
     * using it.
     */
    private void killService() {
        if (this.socketService != null) {
            try {
                int pid = this.socketService.getPid();
                Process.killProcess(pid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            this.socketService = null;
        }
    }

    void startCoreService() {
        Intent it = new Intent(this, CoreService.class);
        startService(it);
        Log.i(TAG, "startCoreService...");
    }

    void stopCoreService() {
        Intent it = new Intent(this, CoreService.class);
        stopService(it);
        Log.i(TAG, "stopCoreService...");
    }

    /**
     * Names the service by its class string. Starting it as well as binding keeps the service
     * alive after an unbind until stopBaseService is called.
     */
    void startBaseService() {
        try {
            ComponentName componentName = new ComponentName(getPackageName(), "com.dordavan.sex.socket.service.SocketService");
            Intent intent = new Intent();
            intent.setComponent(componentName);
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the result of bindService, or false on any exception; the interface arrives later in
     * socketServiceConn, so socketService may still be null right after this returns.
     */
    boolean bindBaseService() {
        boolean bound = false;
        try {
            ComponentName componentName = new ComponentName(getPackageName(), "com.dordavan.sex.socket.service.SocketService");
            Intent intent = new Intent();
            intent.setComponent(componentName);
            bound = bindService(intent, socketServiceConn, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bound;
    }

    public boolean stopBaseService() {
        boolean stopped = false;
        try {
            ComponentName componentName = new ComponentName(getPackageName(), "com.dordavan.sex.socket.service.SocketService");
            Intent intent = new Intent();
            intent.setComponent(componentName);
            stopped = stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stopped;
    }

    /**
     * Order matters: stop the started service, drop the binding, then kill the service process and
     * clear the reference.
     */
    void unbindSocketService() {
        stopBaseService();
        unbindService(socketServiceConn);
        killService();
    }

    /**
     * Runs for every reply that serviceCallback receives. For example, a "login" reply with seq 42
     * goes to the login handler with both bodies, and then the observer stored under 42 is
     * removed.
     */
    private void handleResp(SendToMessage toMsg, FromMessage fromMsg) {
        BusinessHandler handler = null;
        String cmd = toMsg.getCmd();

        // Maps the wire command to a handler id. A command not listed here is silently ignored.
        if ("pushmsg".equals(cmd)) {
            handler = getBusinessHandler(HANDLER_MESSAGE);
        } else if ("getconf".equals(cmd)) {
            handler = getBusinessHandler(HANDLER_CONF);
        } else if ("interaction".equals(cmd)) {
            handler = getBusinessHandler(HANDLER_SEARCH);
        } else if ("checkskey".equals(cmd) || "improveprofile".equals(cmd) || "login".equals(cmd) || "preregister".equals(cmd) || "postregister".equals(cmd) || "getprofile".equals(cmd)) {
            handler = getBusinessHandler(HANDLER_LOGIN);
        } else if ("genorder".equals(cmd)) {
            handler = getBusinessHandler(HANDLER_ORDER);
        } else if ("getmypost".equals(cmd) || "praisepost".equals(cmd) || "post".equals(cmd) || "getpost".equals(cmd) || "getpostdetail".equals(cmd) || "getreply".equals(cmd) || "reply".equals(cmd)) {
            handler = getBusinessHandler(HANDLER_POST);
        } else if ("sendmsg".equals(cmd) || "getunreadmsg".equals(cmd)) {
            handler = getBusinessHandler(HANDLER_MESSAGE);
        } else if ("checkversion".equals(cmd) || "report".equals(cmd)) {
            handler = getBusinessHandler(HANDLER_COMM);
        } else if ("getnearprofile".equals(cmd)) {
            handler = getBusinessHandler(HANDLER_NEARBY);
        }

        if (handler != null) {
            // The same Head, with the request's fields plus the reply's ret and retMsg, goes into
            // both messages, so the handler sees matching seq and cmd on each side.
            Head.Builder head = Head.newBuilder();
            head.setSeq(toMsg.getSeq());
            head.setCmd(toMsg.getCmd());
            head.setAccount(toMsg.getAccount());
            head.setVersion(toMsg.getVersion());
            head.setImei(toMsg.getImei());
            head.setRet(fromMsg.getRet());
            head.setRetMsg(fromMsg.getRet_msg());

            ToServiceMsg.Builder toServiceMsg = ToServiceMsg.newBuilder();
            toServiceMsg.setHead(head.build());
            // The request body is copied back from the SendToMessage buffer, so handlers can read
            // what was originally sent.
            toServiceMsg.setBody(ByteString.copyFrom(toMsg.getDataBuffer()));

            FromServiceMsg.Builder fromServiceMsg = FromServiceMsg.newBuilder();
            fromServiceMsg.setHead(head.build());
            fromServiceMsg.setBody(ByteString.copyFrom(fromMsg.getDataBuffer()));

            handler.onReceive(toServiceMsg.build(), fromServiceMsg.build());

            // A pushmsg reply leaves observers registered. Any other reply removes the observer
            // stored under its seq, after onReceive has run.
            if (!"pushmsg".equals(cmd)) {
                handler.removeObserver(toMsg.getSeq());
            }
        }
    }

    /**
     * On disconnect, killService clears socketService, so sendMessage returns -1 until the service
     * connects again.
     */
    private ServiceConnection socketServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected..name=" + name);
            killService();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.i(TAG, "onServiceConnected..name=" + name + ",socketService=" + socketService + ",binder=" + binder);
            // Only a binder that is not itself an IBaseService is wrapped with asInterface and
            // given the callback; otherwise socketService is left as it was.
            if (!(binder instanceof IBaseService)) {
                Log.i(TAG, "onServiceConnected set socketService");
                socketService = IBaseService.Stub.asInterface(binder);
                try {
                    // Registration makes the service deliver replies to serviceCallback. A failure
                    // here is only logged, so no replies would reach handleResp.
                    socketService.registerCallback(serviceCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Callback stub that the service calls for each reply; onResponse passes both messages
     * straight to handleResp.
     */
    IServiceCallbacker serviceCallback = new IServiceCallbacker.Stub() {
        @Override
        public void onResponse(SendToMessage toMsg, FromMessage fromMsg) throws RemoteException {
            handleResp(toMsg, fromMsg);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    };

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate start...");
        application = this;
        // super.onCreate and the context assignment happen only while context is null, but doInit
        // runs on every call.
        if (context == null) {
            super.onCreate();
            context = this;
        }
        doInit();
        Log.i(TAG, "onCreate end...");
    }

    private void initURLDrawable() {
        if (isUrlDrawableOk) {
            return;
        }
        isUrlDrawableOk = true;

        URLDrawable.DEBUG = false;

        URLDrawableParams params = new URLDrawableParams(this, R.drawable.url_image_loading, R.drawable.url_image_failed);
        params.setmTaskType(0);
        params.setmFadeInImage(false);
        params.setAutoScaleByDensity(true);
        params.setConfig(Config.ARGB_8888);

        boolean mExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        // The cache holds 60 * 1024 * 1024 = 62914560 bytes when external storage is mounted, and
        // 30 MB = 31457280 bytes otherwise.
        params.setDiskCacheSize((mExternalStorageAvailable ? 60 : 30) * 1024 * 1024);

        // Uses SDCARD_PATH from AppConstants when storage is mounted and the internal cache dir
        // otherwise, with a "diskcache" subfolder in both cases.
        File cachePath = mExternalStorageAvailable ? new File(SDCARD_PATH) : BaseApplication.getApplication().getCacheDir();
        cachePath = new File(cachePath, "diskcache");

        params.setDiskCachePath(cachePath);

        URLDrawable.init(this, params);
    }

    public static BaseApplication getApplication() {
        return application;
    }

    /**
     * startBaseService comes before bindBaseService, and restoreBundle must run before
     * restoreAccountStatus because it fills savedInstanceState.
     */
    void doInit() {
        Log.i(TAG, "doInit start...");

        DisplayMetrics dm = getResources().getDisplayMetrics();
        DENSITY = dm.density;
        WIDTH = dm.widthPixels;
        HEIGHT = dm.heightPixels;

        IMEI = DevicesUtil.getIMEI(this);

        startBaseService();
        bindBaseService();

        startCoreService();
        initURLDrawable();

        TCAgent.init(this);
        TCAgent.setReportUncaughtExceptions(true);
        TCAgent.LOG_ON = false;

        restoreBundle();

        // A saved login is restored only when no account is already set.
        if (accountInfo == null) {
            restoreAccountStatus();
        }
        Log.i(TAG, "doInit end...");
    }

    /**
     * Writes the same 13 keys that parseToProfile reads back. It returns an empty string for a
     * null profile or on a JSONException.
     */
    public String getAccountString(Profile profile) {
        String accountString = "";
        if (profile == null) {
            return accountString;
        }
        try {
            JSONObject obj = new JSONObject();

            obj.put("age", profile.getAge());
            obj.put("expireTime", profile.getExpireTime());
            obj.put("freezeTime", profile.getFreezeTime());
            obj.put("sex", profile.getSex());
            obj.put("tag", profile.getTag());
            obj.put("userType", profile.getUserType());
            obj.put("account", profile.getAccount());
            obj.put("city", profile.getCity());
            obj.put("district", profile.getDistrict());
            obj.put("icon", profile.getIcon());
            obj.put("nickName", profile.getNickName());
            obj.put("province", profile.getProvince());
            obj.put("skey", profile.getSkey());

            accountString = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return accountString;
    }

    /**
     * Returns null for null input, for text that is not JSON, or when any of the 13 keys is
     * missing or has the wrong type, since each getInt or getString call then throws
     * JSONException.
     */
    public Profile parseToProfile(String strProfile) {
        Profile profile = null;
        if (strProfile != null) {
            try {
                Profile.Builder profileBuilder = Profile.newBuilder();
                JSONObject obj = new JSONObject(strProfile);

                profileBuilder.setAge(obj.getInt("age"));
                profileBuilder.setExpireTime(obj.getInt("expireTime"));
                profileBuilder.setFreezeTime(obj.getInt("freezeTime"));
                profileBuilder.setSex(obj.getInt("sex"));
                // Only tag is read as a long; the other numeric fields are read as ints.
                profileBuilder.setTag(obj.getLong("tag"));
                profileBuilder.setUserType(obj.getInt("userType"));

                profileBuilder.setAccount(obj.getString("account"));
                profileBuilder.setCity(obj.getString("city"));
                profileBuilder.setDistrict(obj.getString("district"));
                profileBuilder.setIcon(obj.getString("icon"));
                profileBuilder.setNickName(obj.getString("nickName"));
                profileBuilder.setProvince(obj.getString("province"));
                profileBuilder.setSkey(obj.getString("skey"));

                profile = profileBuilder.build();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return profile;
    }

    /**
     * Sets the profile and opens that account's database without saving the state again; if the
     * saved text does not parse, the app stays logged out.
     */
    public void restoreAccountStatus() {
        Log.i(TAG, "restoreAccountStatus start...");
        if (savedInstanceState != null) {
            String strAccountTmp = savedInstanceState.getString("accountStatus");
            if (strAccountTmp != null) {
                Profile tmpProfile = parseToProfile(strAccountTmp);
                if (tmpProfile != null) {
                    accountInfo = tmpProfile;
                    initDB(accountInfo);
                }
            }
        }
        Log.i(TAG, "restoreAccountStatus end...");
    }

    /**
     * Only the main process, named "com.dordavan.sex", writes the state file, so other processes
     * never overwrite it. Nothing is written when no one is logged in, so an old file stays until
     * delStateFile removes it.
     */
    public void saveLastAccountState() {
        Log.i(TAG, "saveLastAccountState start...");
        String processName = getCurProcessName();
        if (processName != null) {
            if (processName.equalsIgnoreCase("com.dordavan.sex")) {
                // The Bundle holds a single key, "accountStatus", with the JSON from
                // getAccountString; the Parcel's raw bytes are written to the private file
                // "savedInstanceState".
                Bundle outState = new Bundle();
                if (accountInfo != null) {
                    outState.putString("accountStatus", getAccountString(accountInfo));
                    FileOutputStream fos = null;
                    try {
                        fos = openFileOutput("savedInstanceState", Context.MODE_PRIVATE);
                        Parcel p = Parcel.obtain();
                        p.writeBundle(outState);
                        byte[] raw = p.marshall();
                        p.recycle();
                        fos.write(raw);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        Log.i(TAG, "saveLastAccountState end...");
    }

    /**
     * Reads the whole file into a buffer sized by available() and unmarshalls it into a Parcel.
     * Any exception leaves savedInstanceState null, so no account is restored.
     */
    private void restoreBundle() {
        File file = getFileStreamPath("savedInstanceState");

        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                byte[] raw = new byte[fis.available()];
                fis.read(raw);
                Parcel p = Parcel.obtain();
                p.unmarshall(raw, 0, raw.length);
                // unmarshall leaves the read position at the end of the data, so the position is
                // reset to 0 before readBundle.
                p.setDataPosition(0);
                this.savedInstanceState = p.readBundle();
                p.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Called on logout, so the next start finds no file and does not restore the account.
     */
    void delStateFile() {
        File file = getFileStreamPath("savedInstanceState");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Finds the running-process entry whose pid matches this process. If there is none, it falls
     * back to ApplicationInfo.name, the Application class name, which does not match the name
     * checked in saveLastAccountState.
     */
    public String getCurProcessName() {
        if (processName == null) {
            ActivityManager actMgr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appList = actMgr.getRunningAppProcesses();
            if (appList != null) {
                for (ActivityManager.RunningAppProcessInfo app : appList) {
                    if (app.pid == Process.myPid()) {
                        processName = app.processName;
                        break;
                    }
                }
            }
            if (processName == null) {
                processName = this.getApplicationInfo().name;
            }
        }
        return processName;
    }

    void addActivity(Activity act) {
        activitys.add(0, new WeakReference<Activity>(act));
    }

    /**
     * Removes every entry that points at act, so an activity added twice leaves no entry behind.
     */
    void removeActivity(Activity act) {
        // WeakReference has identity equality, so match on the referenced activity
        Iterator<WeakReference<Activity>> iterator = activitys.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().get() == act) {
                iterator.remove();
            }
        }
    }

    /**
     * Finishes each activity that is still alive and not already finishing; the list entries stay
     * until removeActivity drops them.
     */
    void closeAllActivitys() {
        for (WeakReference<Activity> ref : activitys) {
            Activity act = ref.get();
            if (act != null && !act.isFinishing()) {
                act.finish();
            }
        }
    }

    /**
     * Returns the seq assigned by the service, which handleResp later uses to remove the observer.
     * It returns -1 when there is no connection, the binder is dead, or the call throws.
     */
    public long sendMessage(SendToMessage outMsg) {
        long seq = -1;
        if (socketService != null && socketService.asBinder().isBinderAlive()) {
            try {
                seq = socketService.sendToServiceMsg(outMsg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return seq;
    }

    /**
     * The first read takes no lock. The locked re-check makes two threads asking for the same id
     * receive one instance. An unknown id returns null and caches nothing.
     */
    public BusinessHandler getBusinessHandler(int id) {
        BusinessHandler businessHandler = businessHandlerMap.get(id);
        if (businessHandler == null) {
            synchronized (businessHandlerMap) {
                businessHandler = businessHandlerMap.get(id);
                if (businessHandler == null) {
                    businessHandler = createHandler(id);
                    if (businessHandler != null) {
                        businessHandlerMap.put(id, businessHandler);
                    }
                }
            }
        }
        return businessHandler;
    }

    private BusinessHandler createHandler(int id) {
        BusinessHandler businessHandler = null;
        switch (id) {
            case HANDLER_MESSAGE:
                businessHandler = new MessageHanlder(this);
                break;
            case HANDLER_POST:
                businessHandler = new PostHanlder(this);
                break;
            case HANDLER_LOGIN:
                businessHandler = new LoginHanlder(this);
                break;
            case HANDLER_ORDER:
                businessHandler = new OrderHanlder(this);
                break;
            case HANDLER_CONF:
                businessHandler = new ConfigHanlder(this);
                break;
            case HANDLER_SEARCH:
                businessHandler = new SearchHanlder(this);
                break;
            case HANDLER_COMM:
                businessHandler = new CommHanlder(this);
                break;
            case HANDLER_NEARBY:
                businessHandler = new NearbyHandler(this);
                break;
        }
        return businessHandler;
    }

    /**
     * Returns the live map, not a copy, so callers see later additions and the clear done on
     * logout.
     */
    public ConcurrentHashMap<Integer, BusinessHandler> getAllBusinessHandler() {
        return businessHandlerMap;
    }

    /**
     * Builds and caches a manager the first time each id is requested; an id outside the three
     * MANAGER_* cases returns null.
     */
    public IManager getManager(int id) {
        IManager manager = null;
        if (managerMap.containsKey(id)) {
            manager = managerMap.get(id);
        } else {
            switch (id) {
                case MANAGER_ACCOUNT:
                    manager = new AccountManager(this);
                    break;
                case MANAGER_MESSAGE:
                    manager = new MessageManager(this);
                    break;
                case MANAGER_REDDOT:
                    manager = new RedDotManager(this);
                    break;
            }
            if (manager != null) {
                managerMap.put(id, manager);
            }
        }
        return manager;
    }

    public Drawable getStaticDrawable(int id) {
        return getResources().getDrawable(id);
    }

    /**
     * The default face serves as both the loading image and the failure image while the account
     * icon URL is fetched.
     */
    public Drawable getFaceDrawable() {
        Drawable d = getResources().getDrawable(R.drawable.face_default);
        if (accountInfo != null && accountInfo.getIcon() != null && !TextUtils.isEmpty(accountInfo.getIcon())) {
            d = URLDrawable.getDrawable(accountInfo.getIcon(), d, d);
        }
        return d;
    }

    /**
     * Reads "AA_DB_VERSION" from the manifest meta-data. It stays 1 if the package lookup fails,
     * and Bundle.getInt gives 0 if the key is absent.
     */
    private int getDBVersion() {
        int ver = 1;
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            ver = appInfo.metaData.getInt("AA_DB_VERSION");
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return ver;
    }

    /**
     * The database is opened before the state is saved, so the account's storage is ready as soon
     * as the login is recorded.
     */
    public void onLogin(Profile profile) {
        accountInfo = profile;
        initDB(accountInfo);
        saveLastAccountState();
    }

    /**
     * Each account gets its own database, named by its account string. dispose closes the previous
     * one first, so switching accounts does not reuse another account's tables.
     */
    private void initDB(Profile profile) {
        ActiveAndroid.dispose();
        Builder builder = new Configuration.Builder(this);
        builder.setDatabaseName(profile.getAccount());
        builder.setDatabaseVersion(getDBVersion());
        ActiveAndroid.initialize(builder.create());
    }

    /**
     * Order: forget the account, delete the state file, destroy managers and handlers so they are
     * rebuilt later, close the database, then ask the service to reset its socket.
     */
    public void onLoginOut() {
        accountInfo = null;

        // getManager may create a new AccountManager here only to clear the local account.
        AccountManager am = (AccountManager) getManager(MANAGER_ACCOUNT);
        am.clearLocalAccount();
        delStateFile();

        clearManager();
        clearAllHandler();

        ActiveAndroid.dispose();

        if (socketService != null) {
            try {
                socketService.resetSocket();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies only the display fields plus tag, and keeps account, skey and userType. Unlike
     * onVipChange it does not call saveLastAccountState, so the file keeps the older values until
     * the next save.
     */
    public void onUpdateProfile(Profile profile) {
        if (accountInfo != null && profile != null) {
            Profile.Builder authProfileBuilder = accountInfo.toBuilder();
            authProfileBuilder.setIcon(profile.getIcon());
            authProfileBuilder.setNickName(profile.getNickName());
            authProfileBuilder.setProvince(profile.getProvince());
            authProfileBuilder.setCity(profile.getCity());
            authProfileBuilder.setDistrict(profile.getDistrict());
            authProfileBuilder.setTag(profile.getTag());
            accountInfo = authProfileBuilder.build();
        }
    }

    public void onVipChange(Profile profile) {
        if (accountInfo != null && profile != null) {
            Profile.Builder builder = accountInfo.toBuilder();
            builder.setUserType(profile.getUserType());
            accountInfo = builder.build();
            saveLastAccountState();
        }
    }

    public boolean isLogin() {
        return accountInfo != null;
    }

    /**
     * Logged out gives an empty string rather than null, for both this method and getSkey.
     */
    public String getAccount() {
        return accountInfo != null ? accountInfo.getAccount() : "";
    }

    public String getSkey() {
        return accountInfo != null ? accountInfo.getSkey() : "";
    }

    public Profile getAccountInfo() {
        return accountInfo;
    }

    /**
     * Calls onDestroy on each manager, then empties the map so getManager builds new ones.
     */
    private void clearManager() {
        synchronized (managerMap) {
            Set<Entry<Integer, IManager>> managerSet = managerMap.entrySet();
            for (Entry<Integer, IManager> et : managerSet) {
                et.getValue().onDestroy();
            }
        }
        managerMap.clear();
    }

    private void clearAllHandler() {
        synchronized (businessHandlerMap) {
            Set<Entry<Integer, BusinessHandler>> handlerSet = businessHandlerMap.entrySet();
            for (Entry<Integer, BusinessHandler> et : handlerSet) {
                et.getValue().onDestroy();
            }
            businessHandlerMap.clear();
        }
    }

    /**
     * Looks only at the process named after the package. It returns true only when that process
     * has IMPORTANCE_BACKGROUND, and false for any other importance or when the process is not
     * found.
     */
    public boolean isBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Stops the services, destroys managers and handlers, finishes activities and closes the
     * database, then System.exit(0) ends the process, so no code after it runs.
     */
    public void exit() {
        Log.i(TAG, "exit start...");
        stopCoreService();
        unbindSocketService();

        clearManager();
        clearAllHandler();

        closeAllActivitys();

        ActiveAndroid.dispose();

        application = null;
        Log.i(TAG, "exit end...");
        System.exit(0);
    }

    /**
     * Android calls onTerminate only in emulated processes, so the database is closed here only in
     * that case.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        ActiveAndroid.dispose();
        Log.i(TAG, "onTerminate...");
    }
}

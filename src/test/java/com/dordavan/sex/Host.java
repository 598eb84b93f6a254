/*
 * Gives the Robolectric tests shared helpers: starting one StubServer per sandbox, running the
 * main looper until a condition holds, following started activities, and reading or touching the
 * views on screen. Most helpers rest on waitFor, which alternates idle() with a short real sleep
 * so that work posted by socket threads runs on the main looper where the check reads it. await,
 * config and signUp drive the app's own business handlers through waitFor, so server() must have
 * run first. The static server field is shared by every test in a sandbox, and tests that stop the
 * server set it back to null so the next server() call starts a new one.
 */
package com.dordavan.sex;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import com.dordavan.sex.business.handler.ConfigHanlder;
import com.dordavan.sex.business.handler.LoginHanlder;
import com.dordavan.sex.protocol.PbServiceMsgNew.Profile;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stubserver.StubServer;

/** Test side of the host: the stand-in server, waiting on the main looper, and reading screens. */
public final class Host {

    /**
     * Null until server() runs in this sandbox; tests that stop the server reset it to null so
     * that server() starts another.
     */
    static StubServer server;

    private Host() {
    }

    /**
     * Starts the stand-in server for this test, and lets the app connect to its service. A server
     * that an earlier sandbox of this JVM started (its classes are another loader's) is stopped first.
     */
    public static StubServer server() throws Exception {
        if (server == null) {
            // System properties are JVM-wide while statics are loaded again for each sandbox, so
            // the earlier server's stop action is kept there as a Runnable; its StubServer class
            // belongs to another loader and could not be cast to this one.
            Object earlier = System.getProperties().get(StubServer.class.getName());
            if (earlier != null) {
                ((Runnable) earlier).run();
            }
            server = StubServer.start();
            // The instance is copied to a local so the stored stop action keeps pointing at this
            // server even after the field is reset or replaced.
            StubServer started = server;
            System.getProperties().put(StubServer.class.getName(), (Runnable) started::stop);
        }
        // Runs on every call, not only the first, so the service connection posted to the main
        // looper is delivered before the caller sends anything.
        idle();
        return server;
    }

    public static BaseApplication app() {
        return BaseApplication.getApplication();
    }

    /** Runs the main looper's due work, e.g. the service connection that arrives after the start. */
    public static void idle() {
        // Runs only the tasks due at the looper's current clock; tasks posted with a delay wait
        // for idleFor.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on, as the time passing on a device. */
    public static void idleFor(long millis) {
        // Moves the paused looper clock forward and runs what falls due on the way; idleFor(1500),
        // for example, runs a task posted 1500 ms later.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper's due work until the condition holds, for at most 20 seconds. */
    public static void waitFor(String what, BooleanSupplier done) {
        // The deadline is on the wall clock, because answers from socket threads arrive in real
        // time while the looper clock stands still here.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling before each check lets callbacks that background threads posted run on the
            // main thread, where the condition reads them.
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // The short real sleep gives background threads time to post their results.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The intent that {@code from} started last, once it has, checked to be for the type. */
    public static Intent started(Activity from, Class<?> type) {
        // peek leaves the intent queued so that getNextStartedActivity on the next line takes it;
        // each call therefore consumes one started intent, and it times out after 20 s if none
        // arrives.
        waitFor(type.getSimpleName(), () -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        // The full class name is compared, so another activity of the same simple name fails too.
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        return intent;
    }

    /** Starts the activity that {@code from} started last, as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // setup takes the activity through create, start and resume and makes it visible, so the
        // returned screen has its views ready.
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    /**
     * The last name handed out, shared by every call in this class loader.
     */
    private static long lastAccount;

    /** A new account name (digits, as the register and login checks want) for this JVM. */
    public static synchronized String newAccount() {
        // max keeps names strictly increasing even within one millisecond: if lastAccount is 5000
        // and the clock still reads 5000, the next name is 5001.
        lastAccount = Math.max(lastAccount + 1, System.currentTimeMillis());
        return String.valueOf(lastAccount);
    }

    /** Waits for the latest toast to read text, then clears the toasts. */
    public static void toast(String text) {
        // Only the latest toast is compared, so an older toast with this text does not count; the
        // reset keeps a later toast(...) call from matching this one.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /** The shown row of the list whose texts hold text, or null. */
    public static View row(AdapterView<?> list, String text) {
        // Only the children currently laid out are searched, so a row scrolled out of view gives
        // null; the first row whose texts contain the text, even as part of a longer line, wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps a shown row of the list. */
    public static void click(AdapterView<?> list, View row) {
        // The position comes from the view and the id from the adapter, which are the values a
        // real tap passes to the item click listener.
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
    }

    /** A slow finger drag over the view, held still at the end so that it does not fling. */
    public static void drag(View v, float fromX, float fromY, float toX, float toY) {
        // Every event shares this down time, which marks them as one gesture.
        long down = SystemClock.uptimeMillis();
        long t = down;
        v.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // Ten moves 50 ms apart, each a tenth further: from y 10 to 400 the third move lands at 10
        // + 390 * 3 / 10 = 127.
        for (int i = 1; i <= 10; i++) {
            t += 50;
            v.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
        }
        // After a full second held at the end point, the final move and the UP share one time and
        // place, so the measured speed at release is near zero and scrolling views do not fling.
        t += 1000;
        v.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, toX, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** Pulls the top of a list down. */
    public static void pull(View list) {
        // Starts 10 px below the top at x 50 and drags 390 px straight down.
        drag(list, 50, 10, 50, 400);
    }

    /** The texts of the shown TextViews of a view tree, one a line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!v.isShown()) {
            return;
        }
        // Empty TextViews add no line; buttons and edit fields count as TextViews, and lines come
        // depth-first in child order.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }

    /**
     * Hands an observer to a request of the app's own handlers and waits for the answer to cmd:
     * {isSuccess, data}.
     */
    public static Object[] await(String cmd, Consumer<BusinessObserver> send) {
        // A one-slot array lets the lambda, which can only capture effectively final locals, hand
        // back the answer.
        Object[][] got = new Object[1][];
        // Answers for other commands are ignored; if several answers for cmd arrive before the
        // check, the last one stands.
        send.accept((type, ok, data) -> {
            if (cmd.equals(type)) {
                got[0] = new Object[] {ok, data};
            }
        });
        // Throws an AssertionError after 20 s if no answer for cmd arrived.
        waitFor(cmd, () -> got[0] != null);
        return got[0];
    }

    /** The config chain of the start screens: columns, user tags and search tags, saved locally. */
    public static void config() {
        ConfigHanlder conf = (ConfigHanlder) app().getBusinessHandler(AppConstants.HANDLER_CONF);
        // Each init call follows the await of its own getConf, so the answer for that key has
        // arrived before it runs; the three keys go in this order.
        await("getconf", o -> conf.getConf("lanmu", o));
        conf.initLanmu();
        await("getconf", o -> conf.getConf("usertag", o));
        conf.initUserTags();
        await("getconf", o -> conf.getConf("goudamudi", o));
        conf.initTags();
    }

    /** Registers a new user of tag 1 in 北京 with password "secret" and logs in, as the register screens do. */
    public static Profile signUp(String account, int sex) {
        return signUp(account, sex, 1, "北京", "北京市");
    }

    public static Profile signUp(String account, int sex, int tag, String province, String city) {
        LoginHanlder login = (LoginHanlder) app().getBusinessHandler(AppConstants.HANDLER_LOGIN);
        // The skey from the preregister answer goes into postregister, so the two requests must
        // run in this order.
        Profile pre = (Profile) await("preregister", o -> login.preRegister(account, "secret", o))[1];
        await("postregister", o -> login.postRegister(account, pre.getSkey(), "nick" + account, sex, tag,
                province, city, "东城区", o));
        // The result is the app's account info after postregister, not the postregister answer
        // itself.
        return app().getAccountInfo();
    }
}

/*
 * Robolectric tests of launching the app: the guide, the version check and update dialog, the
 * config fetch, logging in a saved account, the socket heartbeat and reconnect, and exiting with
 * Back. They run against StubServer through Host. Around actions that end in System.exit they
 * install NoExit, so the exit is counted instead of ending the JVM, and restore the previous
 * security manager in finally. Tests that change the server, whether by stopping it or by setting
 * its version, restore it in finally so later tests in the same JVM see a normal server. Some
 * tests reach the socket classes directly, by reflection or with a raw listener.
 */
package com.dordavan.sex;

import static com.dordavan.sex.Host.app;
import static com.dordavan.sex.Host.idle;
import static com.dordavan.sex.Host.idleFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dordavan.sex.activity.IndexActivity;
import com.dordavan.sex.activity.MainActivity;
import com.dordavan.sex.activity.StartActivity;
import com.dordavan.sex.business.handler.ConfigHanlder;
import com.dordavan.sex.business.handler.ResultInfo;
import com.dordavan.sex.fragment.IndexFragment;
import com.dordavan.sex.manager.AccountManager;
import com.dordavan.sex.protocol.PbServiceMsgNew.Profile;
import com.dordavan.sex.protocol.PbServiceMsgNew.ToServiceMsg;
import com.dordavan.sex.socket.CloseConnReason;
import com.dordavan.sex.socket.Sender;
import com.dordavan.sex.socket.SocketEngine;
import com.dordavan.sex.socket.SocketInputBuffer;
import com.dordavan.sex.socket.service.SocketService;
import com.dordavan.sex.utils.DevicesUtil;
import com.dordavan.sex.view.AppUpdateDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import stubserver.StubServer;

/** Jobs 1, 2, 3, 24 and 25: the launch screens, the app update, the connection and the exit. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The toast the app shows when its startup requests fail; tests wait for the latest toast to
     * equal it.
     */
    private static final String INIT_FAILED = "初始化失败，请稍后重试！";

    /** Refuses System.exit (BaseApplication.exit ends with it) and counts the refused calls. */
    static class NoExit extends SecurityManager {
        /**
         * The number of refused exits; exits() compares it before and after an action.
         */
        int exits;

        /**
         * The empty permission checks allow everything else, so installing this manager blocks
         * nothing but exit.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            // Counted before the throw, so the count holds even when the caller swallows the
            // exception.
            exits++;
            throw new SecurityException("exit " + status);
        }
    }

    /**
     * Passes only if r attempts exactly one System.exit; the SecurityException, like any other
     * RuntimeException, is swallowed, so the count is the only check.
     */
    private static void exits(NoExit guard, Runnable r) {
        int before = guard.exits;
        try {
            r.run();
        } catch (RuntimeException refused) {
            // the refused System.exit
        }
        assertEquals(before + 1, guard.exits);
    }

    private static void back(android.app.Activity a) {
        // Only a key-down is sent; the tests below check what the activities do on it.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Reads StubServer.DATA_FILE as UTF-8 properties; tests compare its values, trimmed, with what
     * the app saved or showed.
     */
    private static Properties serverData() throws IOException {
        Properties p = new Properties();
        try (InputStreamReader r = new InputStreamReader(new FileInputStream(StubServer.DATA_FILE),
                StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    private static String localFile(String name) throws IOException {
        // Reads from the app's private files directory; it throws FileNotFoundException if the app
        // never saved that file.
        try (FileInputStream in = app().openFileInput(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static <T extends android.app.Activity> T build(Class<T> type) {
        // Launches with no intent, unlike Host.next, which replays the intent another screen
        // started.
        return Robolectric.buildActivity(type).setup().get();
    }

    /** The update dialog a MainActivity just built shows after its checkversion (1500 ms later). */
    private static Dialog updateDialog() {
        // The previous latest dialog is remembered, so an update dialog left over from an earlier
        // build is not mistaken for the new one.
        Dialog before = ShadowDialog.getLatestDialog();
        // Moves the looper clock past MainActivity's 1500 ms delay so that its version check is
        // sent.
        idleFor(1500);
        Host.waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AppUpdateDialog
                && ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    // ------------------------------------------------------------------------------------ jobs

    @Test
    public void firstLaunchShowsTheGuideThenSavesTheConfigAndOpensHome() throws Exception {
        Host.server();
        StartActivity start = build(StartActivity.class);
        View button = start.findViewById(R.id.btn);
        // Real time passes, not looper time, so the guide's steps have arrived before the wait for
        // the button starts.
        Thread.sleep(4500); // the main thread busy while the guide's steps come in
        Host.waitFor("the start button", button::isShown);
        // All four guide pages must be showing once the button is.
        for (int page : new int[] {R.id.one_layout, R.id.two_layout, R.id.three_layout, R.id.four_layout}) {
            assertTrue(start.findViewById(page).isShown());
        }

        button.performClick();
        // The click shows a dialog at once, before the next screen opens.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        IndexActivity home = Host.next(start, IndexActivity.class);
        assertTrue(start.isFinishing());
        // The guide's flag in the app preferences must now be set, so a later launch skips the
        // guide.
        assertTrue(app().getSharedPreferences("dordavan", Context.MODE_PRIVATE).getBoolean("isShow", false));
        Properties data = serverData();
        // Each of the three config keys must be saved locally as the server's value, trimmed.
        for (String conf : new String[] {"lanmu", "usertag", "goudamudi"}) {
            assertEquals(data.getProperty(conf).trim(), localFile(conf));
        }
        // With nobody logged in, home shows the guest name.
        assertEquals("游客", ((TextView) home.findViewById(R.id.nickName)).getText().toString());
    }

    @Test
    public void laterLaunchChecksTheVersionLoadsTheConfigAndLogsInTheSavedAccount() throws Exception {
        Host.server();
        String account = "13900000201";
        idle();
        // Registering logs the user in; onLoginOut then undoes that, so only the saved account
        // remains for the launch to use.
        Profile user = Host.signUp(account, 1);
        // as the previous run left it: guide shown, account saved, nobody logged in yet
        app().onLoginOut();
        ((AccountManager) app().getManager(AppConstants.MANAGER_ACCOUNT)).saveLocalAccount(account, user.getSkey());
        // commit writes synchronously, so the flag is stored before StartActivity reads it.
        app().getSharedPreferences("dordavan", Context.MODE_PRIVATE).edit().putBoolean("isShow", true).commit();
        assertFalse(app().isLogin());

        StartActivity start = build(StartActivity.class);
        // With the guide flag set, StartActivity goes to MainActivity instead of the guide.
        MainActivity main = Host.next(start, MainActivity.class);
        assertTrue(start.isFinishing());
        assertEquals("v" + DevicesUtil.getVersion(main),
                ((TextView) main.findViewById(R.id.versionView)).getText().toString());
        // Moves past MainActivity's delayed check, after which it opens home.
        idleFor(1500);
        IndexActivity home = Host.next(main, IndexActivity.class);

        // The saved account is now the logged-in one, and home shows its nick and the logout
        // label.
        assertEquals(account, app().getAccount());
        assertEquals(serverData().getProperty("lanmu").trim(), localFile("lanmu"));
        assertEquals("nick" + account, ((TextView) home.findViewById(R.id.nickName)).getText().toString());
        assertEquals("注销", ((TextView) home.findViewById(R.id.loginButton)).getText().toString());
    }

    @Test
    public void updateDownloadsTheApkWithProgressThenInstallsOnlyWhatIsSignedAsTheApp() throws Exception {
        StubServer server = Host.server();
        // 300 KB of bytes from a fixed seed, so the content is the same on every run and can be
        // compared byte for byte.
        byte[] apk = new byte[300 * 1024];
        new Random(7).nextBytes(apk);
        server.store("app.apk", apk);
        int version = DevicesUtil.getVersionCode(app());
        // The first value, one above the installed code, makes the server offer an update; the
        // second, left at the installed code, keeps it optional, while the forced case below
        // raises it too.
        server.setVersion(version + 1, version);
        SecurityManager saved = System.getSecurityManager();
        NoExit guard = new NoExit();
        try {
            build(MainActivity.class);
            Dialog dialog = updateDialog();
            String shown = Host.texts(dialog.getWindow().getDecorView());
            assertTrue(shown, shown.contains("发现新的版本") && shown.contains(serverData().getProperty("version.desc").trim()));
            Button button = (Button) dialog.findViewById(R.id.dialog_button);
            assertEquals("点击下载", button.getText().toString());
            List<String> texts = new ArrayList<>();
            // The watcher records every text the button takes, because progress texts are replaced
            // before the final wait would see them.
            button.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {
                }

                public void onTextChanged(CharSequence s, int a, int b, int c) {
                }

                public void afterTextChanged(Editable s) {
                    texts.add(s.toString());
                }
            });

            button.performClick();
            // The button stays disabled until the download has ended.
            assertFalse(button.isEnabled());
            Host.waitFor("the download", () -> "下载成功,点此安装".equals(button.getText().toString()));
            assertTrue(button.isEnabled());
            assertTrue(texts.toString(), texts.contains("开始下载")
                    && texts.stream().anyMatch(t -> t.startsWith("下载进度： ")));
            // The APK is saved under a name built from the offered version code.
            File file = new File(AppConstants.SDCARD_PATH + "dordavan_proj_" + (version + 1) + "_release.apk");
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));

            // the stand-in bytes are not signed as the app: no installer starts, the app exits
            System.setSecurityManager(guard);
            exits(guard, button::performClick);
            assertFalse(dialog.isShowing());
            // No activity started on the application means no installer intent was sent.
            assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            System.setSecurityManager(saved);
            // Reset in finally, so later tests in this JVM see no update even when an assertion
            // above fails.
            server.setVersion(version, version);
        }
    }

    @Test
    public void heartbeatsUnansweredCloseTheLinkFailingThePendingRequestThenASendReconnects() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        // The time the app connected, written by the reader thread.
        long[] linked = new long[1];
        ServerSocket silent = new ServerSocket();
        // The shared server is stopped so this listener can take port 5555, where the app
        // connects, as the frames read below show.
        Host.server().stop();
        try {
            // a listener that takes the app's frames and never answers
            silent.setReuseAddress(true);
            silent.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 5555));
            Thread reader = new Thread(() -> {
                try (Socket s = silent.accept(); DataInputStream in = new DataInputStream(s.getInputStream())) {
                    linked[0] = System.currentTimeMillis();
                    while (true) {
                        // Each frame starts with a 4-byte big-endian length that counts itself, so
                        // the body is that length minus 4: a length of 20 leaves 16 body bytes.
                        byte[] body = new byte[in.readInt() - 4];
                        in.readFully(body);
                        received.add(ToServiceMsg.parseFrom(body).getHead().getCmd());
                    }
                } catch (IOException closed) {
                    // the app closed the link
                }
            });
            // A daemon thread, so a reader blocked on the socket does not keep the JVM alive.
            reader.setDaemon(true);
            reader.start();

            MainActivity main = build(MainActivity.class);
            idleFor(1500);
            Host.waitFor("checkversion sent", () -> received.contains("checkversion"));
            // Closing the listening socket refuses new links, while the link already accepted
            // stays open.
            silent.close(); // no new link until the server is back
            // Each heartbeat period of looper time must bring exactly one more heartbeat frame, so
            // after period i exactly i have arrived.
            for (int i = 1; i <= 3; i++) {
                idleFor(SocketService.DELAY_MILLIS);
                int beats = i;
                Host.waitFor("heartbeat " + i, () -> Collections.frequency(received, "heart") == beats);
            }
            // Three unanswered heartbeats have not yet failed anything.
            assertNull(ShadowToast.getTextOfLatestToast());
            idleFor(SocketService.DELAY_MILLIS); // the fourth unanswered one closes the link
            Host.waitFor("the failure toast", () -> INIT_FAILED.equals(ShadowToast.getTextOfLatestToast()));
            // closed by the heartbeat, not by the app's 15 s read timeout
            assertTrue(System.currentTimeMillis() - linked[0] < 15000);
            assertFalse(main.isFinishing());
        } finally {
            silent.close();
            // Clearing the field makes server() start a new server; the getconf that follows must
            // succeed, which shows a send reconnects.
            Host.server = null;
            Host.server();
        }
        ConfigHanlder conf = (ConfigHanlder) app().getBusinessHandler(AppConstants.HANDLER_CONF);
        assertEquals(true, Host.await("getconf", o -> conf.getConf("lanmu", o))[0]);
    }

    @Test
    public void backExitsOnTheStartScreensAndTwiceOnHome() throws Exception {
        Host.server();
        idle();
        Host.signUp("13900000251", 2);
        // All three screens are built, so the exit from home can be seen to finish each of them.
        StartActivity start = build(StartActivity.class);
        MainActivity main = build(MainActivity.class);
        IndexActivity home = build(IndexActivity.class);
        SecurityManager saved = System.getSecurityManager();
        NoExit guard = new NoExit();
        System.setSecurityManager(guard);
        try {
            // Back on another page of the menu returns to the home feed
            View menu = home.getSupportFragmentManager().findFragmentById(R.id.left_frame).getView();
            menu.findViewById(R.id.opt_search).performClick();
            idle();
            assertFalse(home.getSupportFragmentManager().findFragmentById(R.id.center_frame) instanceof IndexFragment);
            back(home);
            idle();
            assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.center_frame) instanceof IndexFragment);
            assertNull(ShadowToast.getTextOfLatestToast());

            // On the home feed the first Back only toasts and neither finishes nor exits.
            back(home);
            assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
            assertFalse(home.isFinishing());
            assertEquals(0, guard.exits);
            // The second Back exits and finishes all three activities.
            exits(guard, () -> back(home));
            assertTrue(home.isFinishing() && main.isFinishing() && start.isFinishing());

            // On the start screens a single Back exits.
            exits(guard, () -> back(start));
            exits(guard, () -> back(main));
        } finally {
            System.setSecurityManager(saved);
        }
    }

    // ----------------------------------------------------------------------------------- rules

    @Test
    public void updateDialogOffersARetryAfterAFailedDownloadAndItsCancelGoesOnOrExitsWhenForced() throws Exception {
        StubServer server = Host.server();
        int version = DevicesUtil.getVersionCode(app());
        SecurityManager saved = System.getSecurityManager();
        NoExit guard = new NoExit();
        File file = new File(AppConstants.SDCARD_PATH + "dordavan_proj_" + (version + 1) + "_release.apk");
        try {
            server.setVersion(version + 1, version);
            MainActivity main = build(MainActivity.class);
            Dialog dialog = updateDialog();
            Button button = (Button) dialog.findViewById(R.id.dialog_button);
            // A directory with the APK's name takes the place of the file, so writing the download
            // fails.
            file.delete();
            assertTrue(file.mkdirs()); // the APK can't be written there
            button.performClick();
            Host.waitFor("the failed download", () -> "下载失败,点此重试".equals(button.getText().toString()));
            assertTrue(button.isEnabled());
            // delete succeeds on a directory only when it is empty, so this also confirms nothing
            // was written inside it.
            assertTrue(file.delete());
            // Back on an optional update goes on with the config chain to home
            dialog.onBackPressed();
            Host.next(main, IndexActivity.class);

            // Raising the second value to the offered code makes the update forced.
            server.setVersion(version + 1, version + 1);
            build(MainActivity.class);
            Dialog forcedDialog = updateDialog();
            System.setSecurityManager(guard);
            // Back on the forced dialog must exit; idle runs whatever the dismissal posted.
            exits(guard, () -> {
                forcedDialog.onBackPressed();
                idle();
            });
        } finally {
            System.setSecurityManager(saved);
            server.setVersion(version, version);
            file.delete();
        }
    }

    @Test
    public void withoutAServerRequestsFailWithMinus100AndTheStartButtonRetries() throws Exception {
        // The field is left set here and reset in finally, which also starts a new server.
        Host.server().stop();
        StartActivity start;
        try {
            start = build(StartActivity.class);
            start.findViewById(R.id.btn).performClick();
            Host.waitFor("the failure toast", () -> INIT_FAILED.equals(ShadowToast.getTextOfLatestToast()));
            // The loading dialog opened by the click is dismissed once the startup fails.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            ConfigHanlder conf = (ConfigHanlder) app().getBusinessHandler(AppConstants.HANDLER_CONF);
            Object[] answer = Host.await("getconf", o -> conf.getConf("usertag", o));
            assertEquals(false, answer[0]);
            // A request made with no server answers false, with -100 in the ResultInfo ret.
            assertEquals(-100, ((ResultInfo) answer[1]).ret);
        } finally {
            Host.server = null;
            Host.server();
        }
        // With the server back, the same button retries and now reaches home.
        start.findViewById(R.id.btn).performClick();
        Host.next(start, IndexActivity.class);
    }

    /** A close that had to wait for a slow open is finished by the next send, which connects again. */
    @Test
    public void aCloseDeferredByASlowOpenIsFinishedByTheNextSend() throws Exception {
        Host.server();
        ConfigHanlder conf = (ConfigHanlder) app().getBusinessHandler(AppConstants.HANDLER_CONF);
        assertEquals(true, Host.await("getconf", o -> conf.getConf("lanmu", o))[0]);
        // Reflection reaches the Sender inside the service's communicator, and from it the engine
        // that owns the socket.
        Sender sender = ReflectionHelpers.getField(ReflectionHelpers.getField(HostApplication.socketService, "communicator"), "sender");
        SocketEngine engine = sender.socketEngineFactory.getSocketEngine();
        ReentrantLock lock = ReflectionHelpers.getField(engine, "lock");
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch opened = new CountDownLatch(1);
        // This thread holds the engine's lock as a slow open would, until opened counts down.
        Thread open = new Thread(() -> {
            lock.lock();
            held.countDown();
            try {
                opened.await();
            } catch (InterruptedException e) {
                // ends the open
            }
            lock.unlock();
        });
        open.start();
        // Waits until the lock is really held, so the close below meets a busy lock.
        held.await();
        engine.closeConn(CloseConnReason.socketClose); // waits 3 s for the lock, then leaves the close to the next open
        opened.countDown();
        open.join();
        Host.await("getconf", o -> conf.getConf("usertag", o)); // failed as its old link closes
        // The next send connects anew and succeeds.
        assertEquals(true, Host.await("getconf", o -> conf.getConf("lanmu", o))[0]);
    }

    @Test
    public void aLengthPrefixInPiecesIsJoinedAndAFrameLongerThanTheBufferIsRefused() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        try (ServerSocket listener = new ServerSocket(0, 1, local);
             Socket client = new Socket(local, listener.getLocalPort());
             Socket peer = listener.accept()) {
            // The buffer holds at most 1024000 bytes; a frame longer than that is refused.
            SocketInputBuffer in = new SocketInputBuffer(client, 1024000);
            // Only two of the four length bytes arrive at first.
            peer.getOutputStream().write(new byte[] {0, 0});
            Thread rest = new Thread(() -> {
                try {
                    // The delay makes the rest of the length and the body arrive in a later read.
                    Thread.sleep(200);
                    peer.getOutputStream().write(new byte[] {0, 7, 'a', 'b', 'c'});
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            rest.start();
            // isDataAvailable returns false until a whole frame is in; the loop keeps calling it.
            while (!in.isDataAvailable(1000)) {
                // one chunk a call
            }
            // The full prefix reads 0x00000007 = 7, which counts its own 4 bytes and leaves 3 body
            // bytes.
            assertEquals(3, in.getDatalen());
            assertEquals("abc", new String(in.getBuffer(), 0, 3, StandardCharsets.UTF_8));
            // reset empties the buffer before the next frame.
            in.reset();

            // The prefix reads 0x00200000 = 2097152, so the body would be 2097148 bytes, more than
            // the 1024000-byte buffer, and the read must throw an IOException naming that length.
            peer.getOutputStream().write(new byte[] {0, 0x20, 0, 0});
            try {
                in.isDataAvailable(1000);
                fail("a frame longer than the buffer was taken");
            } catch (IOException expected) {
                assertEquals("receive datalen=" + (0x200000 - 4), expected.getMessage());
            }
        }
    }
}

/*
 * Tests the app's social pages end to end against the local server: the app holds one signed-in
 * account, while other users are played by Peer, which speaks the server's length-prefixed
 * protobuf frames over its own socket. Static helpers build activities with Robolectric, read list
 * rows by asking adapters for fresh views, tap them, feed fake picker results and touch events,
 * and read the message store and red dots through the app's managers. Host.server() runs before
 * every test, and Host.waitFor covers what the app finishes on other threads, such as pushes,
 * uploads and downloads.
 */
package com.dordavan.sex;

import static com.dordavan.sex.Host.app;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordavan.sex.activity.ChatActivity;
import com.dordavan.sex.activity.IMGTouchActivity;
import com.dordavan.sex.activity.IndexActivity;
import com.dordavan.sex.activity.PayActivity;
import com.dordavan.sex.activity.ProfileActivity;
import com.dordavan.sex.activity.ReportUserActivity;
import com.dordavan.sex.activity.SearchingActivity;
import com.dordavan.sex.activity.TopUpActivity;
import com.dordavan.sex.activity.UpdateProfileActivity;
import com.dordavan.sex.activity.WebViewActivity;
import com.dordavan.sex.business.handler.LoginHanlder;
import com.dordavan.sex.business.handler.MessageHanlder;
import com.dordavan.sex.business.handler.PostHanlder;
import com.dordavan.sex.db.ImageMessage;
import com.dordavan.sex.db.MessageEntity;
import com.dordavan.sex.db.PTTMessage;
import com.dordavan.sex.db.TextMessage;
import com.dordavan.sex.downloader.DownloadListener;
import com.dordavan.sex.downloader.DownloadTask;
import com.dordavan.sex.downloader.DownloaderFactory;
import com.dordavan.sex.fragment.IndexFragment;
import com.dordavan.sex.manager.MessageManager;
import com.dordavan.sex.manager.RedDotManager;
import com.dordavan.sex.protocol.PbServiceMsgNew.AudioMsgBody;
import com.dordavan.sex.protocol.PbServiceMsgNew.FromServiceMsg;
import com.dordavan.sex.protocol.PbServiceMsgNew.Head;
import com.dordavan.sex.protocol.PbServiceMsgNew.Post;
import com.dordavan.sex.protocol.PbServiceMsgNew.Profile;
import com.dordavan.sex.protocol.PbServiceMsgNew.ToServiceMsg;
import com.dordavan.sex.protocol.PbServiceMsgNew.UserMsg;
import com.dordavan.sex.utils.ImageUtil;
import com.dordavan.sex.utils.MD5Utils;
import com.google.protobuf.ByteString;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Messages, chat, profile, report, search, nearby, VIP and the VIP push (jobs 15-17, 19-23). The app
 * is one user; the other users talk to the server through Peer, a raw client of its frames.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    /** Another user: a raw client of the server's frames (4-byte length counting itself, then the message). */
    static final class Peer implements Closeable {
        /**
         * The profile whose account and skey sign every frame this peer sends.
         */
        final Profile me;
        final Socket socket;
        final DataInputStream in;

        Peer(Profile me) throws IOException {
            this.me = me;
            // Port 5555 on the loopback address is where the tests' server listens; the 20 s read
            // timeout turns a frame that never comes into an IOException instead of a hung test.
            socket = new Socket("127.0.0.1", 5555);
            socket.setSoTimeout(20000);
            in = new DataInputStream(socket.getInputStream());
            send("heart", ByteString.EMPTY); // binds the account to this connection
            // Waiting for the heart reply means the server has bound the account before the
            // constructor returns, so pushes sent to it afterwards reach this socket.
            next("heart");
        }

        void send(String cmd, ByteString body) throws IOException {
            // Every frame carries seq 1 and this peer's account and skey; replies are matched only
            // by command in next, so the seq is never checked.
            byte[] b = ToServiceMsg.newBuilder().setHead(Head.newBuilder().setCmd(cmd).setSeq(1)
                    .setAccount(me.getAccount()).setSkey(me.getSkey())).setBody(body).build().toByteArray();
            // A fresh DataOutputStream wraps the same socket stream on each call; flush sends the
            // frame before the method returns.
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // The length counts its own 4 bytes: a 20-byte message goes out as 24 followed by the
            // 20 bytes, and next undoes this with readInt() - 4.
            out.writeInt(b.length + 4);
            out.write(b);
            out.flush();
        }

        /** The next frame of cmd; frames of other commands are skipped. */
        FromServiceMsg next(String cmd) throws IOException {
            while (true) {
                // readInt and readFully block until the whole frame is in or the socket timeout
                // fires; a closed stream ends in EOFException.
                byte[] b = new byte[in.readInt() - 4];
                in.readFully(b);
                FromServiceMsg m = FromServiceMsg.parseFrom(b);
                // A frame of another command is read and dropped, so a push that arrives while a
                // reply is awaited is lost to later calls.
                if (cmd.equals(m.getHead().getCmd())) {
                    return m;
                }
            }
        }

        /**
         * Sends raw bytes in msgBytes as a UserMsg of the given type, from this peer's account to
         * the other's.
         */
        void say(Profile to, int type, ByteString msg) throws IOException {
            send("sendmsg", UserMsg.newBuilder().setAccount(me.getAccount()).setToAccount(to.getAccount())
                    .setMsgType(type).setMsgBytes(msg).build().toByteString());
            // Waiting for the sendmsg reply makes successive calls reach the server one after
            // another, which the tests rely on for message order.
            next("sendmsg");
        }

        UserMsg pushed() throws IOException {
            // Waits for the next pushmsg frame, skipping replies and other commands, and parses
            // its body as the pushed UserMsg.
            return UserMsg.parseFrom(next("pushmsg").getBody());
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }


    private static String nick(Profile p) {
        // The nickname the tests expect for a signed-up account, e.g. account 1001 gives nick1001.
        return "nick" + p.getAccount();
    }

    private static boolean dot(Profile from) {
        // A conversation's red dot is keyed by message_ plus the peer's account.
        return ((RedDotManager) app().getManager(AppConstants.MANAGER_REDDOT)).hasRedDot("message_" + from.getAccount());
    }

    private static String text(View v) {
        // Throws ClassCastException if v is not a TextView, and NullPointerException if v is null.
        return ((TextView) v).getText().toString();
    }

    private static String toAccount(Intent it) {
        return ((Profile) it.getSerializableExtra("toProfile")).getAccount();
    }

    private static View menu(IndexActivity home, int opt) {
        // Menu options live in the fragment of the left frame, not in the activity's own layout.
        return home.getSupportFragmentManager().findFragmentById(R.id.left_frame).getView().findViewById(opt);
    }

    private static IndexActivity home(int opt) {
        // A fresh home activity each call; the click replaces the home feed in the center frame,
        // and the wait lasts until the new fragment is resumed.
        IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
        menu(home, opt).performClick();
        Host.waitFor("the picked page", () -> center(home) != null);
        return home;
    }

    /** The page the menu put in the middle (null while the home feed is there). */
    private static View center(IndexActivity home) {
        android.support.v4.app.Fragment f = home.getSupportFragmentManager().findFragmentById(R.id.center_frame);
        // Returns null for the home feed fragment, for no fragment and for one not yet resumed, so
        // waiting for non-null waits for the picked page to be up.
        return f instanceof IndexFragment || f == null || !f.isResumed() ? null : f.getView();
    }

    /** The position of the adapter's item whose TextView id shows text, or -1; shown or not. */
    private static int item(AdapterView<?> list, int id, String text) {
        // Each row is built with getView(i, null, list) rather than taken from the screen, so rows
        // scrolled off or never laid out are found too; the first match wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(text(list.getAdapter().getView(i, null, list).findViewById(id)))) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the item whose TextView id shows text; returns its view. */
    private static View tap(AdapterView<?> list, int id, String text) {
        int i = item(list, id, text);
        // Fails the test when no row shows text, instead of clicking position -1.
        assertTrue("no item " + text, i >= 0);
        View row = list.getAdapter().getView(i, null, list);
        // The listener gets a fresh, unattached row view, and the position is passed as the id as
        // well.
        list.performItemClick(row, i, i);
        return row;
    }

    private static ChatActivity chat(Profile with) {
        // Each call builds a new, fully started ChatActivity with the peer in toProfile, so a
        // second call shows what the app stored, not what an open chat holds.
        return Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("toProfile", with)).setup().get();
    }

    private static List<MessageEntity> shown(ChatActivity chat) {
        ListView list = (ListView) chat.findViewById(R.id.chatListView);
        List<MessageEntity> out = new ArrayList<>();
        // Adapter positions below the header count are header rows, so i starts there and the
        // result holds only messages, in the adapter's order.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            out.add((MessageEntity) list.getAdapter().getItem(i));
        }
        return out;
    }

    private static String texts(List<MessageEntity> list) {
        StringBuilder sb = new StringBuilder();
        for (MessageEntity e : list) {
            // Every entry is cast to TextMessage, so this only works on chats holding text; each
            // text is followed by a space and the trim drops the last one, giving e.g. "m0 m1".
            sb.append(((TextMessage) e).text).append(' ');
        }
        return sb.toString().trim();
    }

    private static void tapContent(ChatActivity chat, int index) {
        ListView list = (ListView) chat.findViewById(R.id.chatListView);
        // index counts messages, so the header count is added to reach the adapter position; the
        // click goes to a fresh row's content area.
        list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list)
                .findViewById(R.id.chat_item_content_layout).performClick();
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.input)).setText(text);
        // The input is filled before the click so the send handler reads the new text.
        chat.findViewById(R.id.send).performClick();
    }

    private static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are equal and the point (10, 10) lies inside the view; the
        // tests drive the record button with DOWN, UP and CANCEL this way.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
    }

    /** Makes the users VIP, as only a test may, and waits for the app's account to learn it. */
    private static void vip(Profile... users) {
        for (Profile p : users) {
            // Sets the account VIP on the server alone; the app learns it only from the server's
            // push.
            Host.server.setVip(p.getAccount(), 31);
        }
        // Only the app's own account is watched, so one of users must be that account or the
        // condition never holds.
        Host.waitFor("the VIP push", () -> app().getAccountInfo().getUserType() == 1);
    }

    /** The picture a picker app writes into the file the pick intent names. */
    private static void pickPicture(Activity a) throws IOException {
        // The activity must already have started the pick; this takes the newest pending
        // started-for-result intent.
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // A 64x48 red bitmap, saved as JPEG at quality 90.
        Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.RED);
        // The picture goes to the path named in EXTRA_OUTPUT and the result Intent is empty, so
        // the activity must read the file it named, not result data.
        Uri out = pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream o = new FileOutputStream(out.getPath())) {
            bm.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        // Delivering RESULT_OK runs the activity's onActivityResult for the original request.
        Shadows.shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
    }

    private static byte[] fetch(String url) throws IOException {
        // Reads the whole body at url; the tests use it to check what the server serves for
        // uploaded pictures and voice.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static UserMsg msg(Profile from, Profile to, String text) {
        // A text message of type 0 from one profile to the other, with both profiles embedded.
        return UserMsg.newBuilder().setAccount(from.getAccount()).setToAccount(to.getAccount()).setMsgType(0)
                .setMsg(text).setProfile(from).setToProfile(to).build();
    }

    @Before
    public void start() throws Exception {
        // Runs before each test; the VIP-dialog test sets Host.server to null and calls this again
        // so the tests after it have a server.
        Host.server();
    }

    /** Unread messages keep the server's order; a row shows its peer's badge and dot, also after one's own answer. */
    @Test
    public void messageListShowsConversationsWithRedDots() throws Exception {
        // The login below makes A the app's account for the rest of the test.
        Profile a = Host.signUp(Host.newAccount(), 1);
        Profile b = Host.signUp(Host.newAccount(), 2);
        // B is VIP on the server so its messages are accepted, unlike the non-VIP sender's in
        // chatOffersVipOn112AndMarksAFailedUpload.
        Host.server.setVip(b.getAccount(), 31);
        try (Peer pb = new Peer(b)) { // while A is away
            for (int i = 1; i <= 3; i++) {
                // Three offline messages, each acknowledged before the next, so the server holds
                // them in the order 1, 2, 3.
                pb.say(a, 0, ByteString.copyFromUtf8("离线" + i));
            }
        }
        LoginHanlder login = (LoginHanlder) app().getBusinessHandler(AppConstants.HANDLER_LOGIN);
        // The password goes as the MD5 hex of secret; Host.await waits for the login's callback.
        Host.await("login", o -> login.login(a.getAccount(), MD5Utils.encodeHexStr("secret"), o));
        // B's dot appears only once the offline messages have reached A.
        Host.waitFor("B's messages", () -> dot(b));
        vip(a);
        MessageHanlder messages = (MessageHanlder) app().getBusinessHandler(AppConstants.HANDLER_MESSAGE);
        // C's account never signed up; this message gives the list a second row with nothing
        // unread.
        messages.sendMsg(Profile.newBuilder().setAccount(Host.newAccount()).setNickName("小C").build(), AppConstants.MESSAGE_TYPE_TEXT, "给C", null);
        // B's profile goes with userType 1 and C's with none; the rows below differ in the badge
        // accordingly.
        messages.sendMsg(b.toBuilder().setUserType(1).build(), AppConstants.MESSAGE_TYPE_TEXT, "回你", null); // answered elsewhere

        IndexActivity home = home(R.id.opt_message);
        ListView list = (ListView) center(home).findViewById(R.id.msgList);
        // One row per conversation, B's and C's, though B's holds four messages.
        assertEquals(2, list.getAdapter().getCount());
        View rowB = list.getAdapter().getView(item(list, R.id.nickName, nick(b)), null, list);
        // The row shows the newest message, here A's own answer, yet the dot stays since B's
        // messages are still unread.
        assertEquals("回你", text(rowB.findViewById(R.id.content)));
        assertEquals(View.VISIBLE, rowB.findViewById(R.id.reddot).getVisibility());
        // Index 2 of the compound drawables is the right one, where the badge sits.
        assertNotNull(((TextView) rowB.findViewById(R.id.nickName)).getCompoundDrawables()[2]);
        View rowC = list.getAdapter().getView(item(list, R.id.nickName, "小C"), null, list);
        assertEquals("给C", text(rowC.findViewById(R.id.content)));
        assertEquals(View.GONE, rowC.findViewById(R.id.reddot).getVisibility());
        assertNull(((TextView) rowC.findViewById(R.id.nickName)).getCompoundDrawables()[2]);

        tap(list, R.id.nickName, nick(b));
        // Tapping the row clears the dot before the chat opens.
        assertFalse(dot(b));
        ChatActivity chat = Host.next(home, ChatActivity.class);
        assertEquals(nick(b), text(chat.findViewById(R.id.back)));
        // Offline messages first in the order B sent them, then the answer, which was sent last.
        assertEquals("离线1 离线2 离线3 回你", texts(shown(chat)));
    }

    @Test
    public void chatSendsTextAndTakesPushedMessages() throws Exception {
        Profile b = Host.signUp(Host.newAccount(), 2);
        Profile c = Host.signUp(Host.newAccount(), 2);
        Profile a = Host.signUp(Host.newAccount(), 1);
        vip(b, c, a);
        // Both peers stay connected for this block to send and receive pushes; the chats after it
        // are read back from storage.
        try (Peer pb = new Peer(b); Peer pc = new Peer(c)) {
            ChatActivity chat = chat(b);
            // An empty send only shows a toast; nothing is sent or listed.
            chat.findViewById(R.id.send).performClick();
            Host.toast("发送信息不能为空");
            send(chat, "你好B");
            // The input is cleared once the message is sent.
            assertEquals("", text(chat.findViewById(R.id.input)));
            Host.toast("发送成功！");
            UserMsg got = pb.pushed();
            assertEquals("你好B", got.getMsg());
            // msgTime is in seconds, so it is compared with milliseconds divided by 1000.0, within
            // 60 s.
            assertEquals(System.currentTimeMillis() / 1000.0, got.getMsgTime(), 60); // seconds, as the server's

            pb.say(a, 0, ByteString.copyFromUtf8("你好A"));
            pc.say(a, 0, ByteString.copyFromUtf8("我是C"));
            // The open chat with B shows A's message and B's reply; C's message is not listed
            // there but lights C's dot.
            Host.waitFor("both messages", () -> shown(chat).size() == 2 && dot(c));
            assertEquals("你好B 你好A", texts(shown(chat)));
            // B's message came into the open chat, so it counts as read and sets no dot.
            assertFalse(dot(b)); // read here
            // The sound pool sits in private fields of the message handler's audioPlay object,
            // reached by reflection; the check is that the arrival played R.raw.classic.
            Object sound = ReflectionHelpers.getField(app().getBusinessHandler(AppConstants.HANDLER_MESSAGE), "audioPlay");
            assertTrue(Shadows.shadowOf((SoundPool) ReflectionHelpers.getField(sound, "soundPool"))
                    .wasResourcePlayed(R.raw.classic));
        }
        // stored: the chats opened again show them
        assertEquals("你好B 你好A", texts(shown(chat(b))));
        List<MessageEntity> fromC = shown(chat(c));
        assertEquals("我是C", texts(fromC));
        // C's message stays unread, since the chat open at that time was B's.
        assertEquals(MessageEntity.MESSAGE_READ_FALSE, fromC.get(0).is_read); // came while B's chat was open

    }

    @Test
    public void chatHistoryIsPagedFromTheNewest() throws Exception {
        Profile a = Host.signUp(Host.newAccount(), 1);
        Profile b = Profile.newBuilder().setAccount(Host.newAccount()).setNickName("小B").build();
        // The messages go straight into the store without the server.
        MessageManager mm = (MessageManager) app().getManager(AppConstants.MANAGER_MESSAGE);
        for (int i = 0; i < 12; i++) {
            // Twelve messages alternate direction: m0 from A, m1 from B, and so on.
            mm.insertMessage(i % 2 == 0 ? msg(a, b, "m" + i) : msg(b, a, "m" + i), 1, 0);
        }
        // A message to a third account, which must not appear in B's chat.
        mm.insertMessage(msg(a, Profile.newBuilder().setAccount(Host.newAccount()).build(), "other"), 1, 0);

        ChatActivity chat = chat(b);
        View list = chat.findViewById(R.id.chatListView);
        // The first page is the newest ten of the twelve, m2 to m11, oldest first.
        assertEquals("m2 m3 m4 m5 m6 m7 m8 m9 m10 m11", texts(shown(chat)));
        Host.pull(list);
        // Pulling loads the two older ones, m0 and m1, above the rest.
        assertEquals("m0 m1 m2 m3 m4 m5 m6 m7 m8 m9 m10 m11", texts(shown(chat)));
        Host.pull(list);
        // Nothing older is left: a toast and no change in count.
        Host.toast("已经到顶了");
        assertEquals(12, shown(chat).size());
    }

    @Test
    public void chatSendsPictureAndVoiceAndPlaysVoice() throws Exception {
        Profile b = Host.signUp(Host.newAccount(), 2);
        Profile a = Host.signUp(Host.newAccount(), 1);
        vip(b, a);
        // Any bytes serve as the recording; the same bytes are checked after upload and after
        // download.
        byte[] voice = "#!AMR\n voice".getBytes("UTF-8");
        // The test writes this file itself while the button is held, as a recorder would.
        File mic = new File(AppConstants.AUDIO_PATH + "audio.tmp"); // what the recorder writes
        try (Peer pb = new Peer(b)) {
            ChatActivity chat = chat(b);
            // a cancelled pick sends nothing, though another page left the temp file
            try (FileOutputStream o = new FileOutputStream(ImageUtil.getCaptureTempFile())) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
            }
            // A temp capture file exists before this pick, so a cancel that read it would send a
            // picture.
            chat.findViewById(R.id.choosePhonePhoto).performClick();
            ShadowActivity.IntentForResult cancelled = Shadows.shadowOf(chat).getNextStartedActivityForResult();
            // Cancel with no data: no message is listed.
            Shadows.shadowOf(chat).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
            assertEquals(0, shown(chat).size());
            View more = chat.findViewById(R.id.moreLayout);
            // moreBtn opens the panel; picking a photo from it closes it again.
            chat.findViewById(R.id.moreBtn).performClick();
            assertEquals(View.VISIBLE, more.getVisibility());
            chat.findViewById(R.id.choosePhonePhoto).performClick();
            assertEquals(View.GONE, more.getVisibility());
            pickPicture(chat);
            ImageMessage sent = (ImageMessage) shown(chat).get(0);
            // The sent row points at the local file, not at the uploaded URL.
            assertTrue(sent.picUrl.startsWith("file://"));
            Host.toast("发送成功！");
            UserMsg got = pb.pushed();
            // Type 1 marks a picture; its msg is the URL where the server serves the upload.
            assertEquals(1, got.getMsgType());
            assertTrue(fetch(got.getMsg()).length > 0); // uploaded

            // Tapping the picture opens it large with the same picUrl.
            tapContent(chat, 0);
            IMGTouchActivity big = Host.next(chat, IMGTouchActivity.class);
            assertEquals(sent.picUrl, big.getIntent().getStringExtra("picUrl"));
            assertFalse(big.isFinishing());

            // Switches the input to the voice panel with its record button.
            chat.findViewById(R.id.chooseAudio).performClick();
            assertEquals(View.VISIBLE, chat.findViewById(R.id.audioInputLayout).getVisibility());
            View rec = chat.findViewById(R.id.recordAudioBtn);
            touch(rec, MotionEvent.ACTION_DOWN);
            // t0 is when the first press began; a later press is only taken 3 s after it.
            long t0 = System.currentTimeMillis();
            Files.write(mic.toPath(), voice);
            // CANCEL is handled like UP: the recording ends too short and nothing is sent.
            touch(rec, MotionEvent.ACTION_CANCEL); // as a lifted finger, it ends the recording
            Host.toast("录音时长不能少于3秒!");
            touch(rec, MotionEvent.ACTION_DOWN);
            // A second press right away is refused as too fast, so only the picture is listed.
            Host.toast("您点击过快，请休息一会");
            assertEquals(1, shown(chat).size());

            // Waits on the real clock until 3 s after the first press, so this press is not
            // refused as too fast.
            Host.waitFor("3 s after the last press", () -> System.currentTimeMillis() > t0 + 3000);
            touch(rec, MotionEvent.ACTION_DOWN);
            long t1 = System.currentTimeMillis();
            Files.write(mic.toPath(), voice);
            // Holds the button for over 3 s of real time, then advances the looper 3.5 s so its
            // countdown runs too; the stored duration is then 4.
            Host.waitFor("3 s of recording", () -> System.currentTimeMillis() > t1 + 3000);
            Host.idleFor(3500); // the countdown
            touch(rec, MotionEvent.ACTION_UP);
            assertEquals(4, ((PTTMessage) shown(chat).get(1)).duration);
            Host.toast("发送成功！");
            // The pushed voice carries an AudioMsgBody whose fileUrl serves exactly the recorded
            // bytes.
            AudioMsgBody body = AudioMsgBody.parseFrom(pb.pushed().getMsgBytes());
            assertArrayEquals(voice, fetch(body.getFileUrl()));

            // Any data source now reports 4000 ms, so the shadow player can prepare and play the
            // downloaded clip.
            ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(4000, 0));
            // Sent back as type 2, it reaches A as a voice message pointing at the uploaded file.
            pb.say(a, 2, body.toByteString()); // B sends the clip back
            Host.waitFor("B's voice", () -> shown(chat).size() == 3);
            PTTMessage in = (PTTMessage) shown(chat).get(2);
            tapContent(chat, 2);
            // Tapping an incoming clip downloads it, then plays it; isPlaying turns true only
            // after both.
            Host.waitFor("the download and play", () -> in.isPlaying);
            assertEquals(MessageEntity.MESSAGE_STATUS_COMPLETE, in.msgStatus);
            // audioUrl is a file URI of the downloaded copy, which holds the same bytes.
            assertArrayEquals(voice, Files.readAllBytes(new File(Uri.parse(in.audioUrl).getPath()).toPath()));
            // A newly opened chat reads the same audioUrl from storage.
            assertEquals(in.audioUrl, ((PTTMessage) shown(chat(b)).get(2)).audioUrl);

            // a download that ends after its chat closed (the queue held by an earlier one) is
            // stored, and touches no released player
            List<Throwable> crashes = new CopyOnWriteArrayList<>();
            Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
            // Collects exceptions from any thread instead of letting them end the run; the old
            // handler comes back in finally.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
            // Holds the earlier download's onStart, and with it the downloader's queue, until
            // counted down.
            CountDownLatch earlier = new CountDownLatch(1);
            try {
                // A second copy of the clip, listed as the fourth message.
                pb.say(a, 2, body.toByteString());
                ActivityController<ChatActivity> closed = Robolectric.buildActivity(ChatActivity.class,
                        new Intent().putExtra("toProfile", b)).setup();
                // Built with a controller so this chat can be closed later.
                Host.waitFor("B's second voice", () -> shown(closed.get()).size() == 4);
                // Downloader 1 gets a task of its own file whose onStart blocks, so the tapped
                // clip's download waits behind it.
                DownloaderFactory.getInstance(app()).getDownloader(app(), 1).startDownload(
                        new DownloadTask(body.getFileUrl(), new File(AppConstants.AUDIO_PATH + "earlier.data")),
                        new DownloadListener() {
                            @Override
                            public boolean onStart(DownloadTask task) {
                                try {
                                    earlier.await();
                                } catch (InterruptedException e) {
                                    // goes on
                                }
                                return false;
                            }

                            @Override
                            public void onDone(DownloadTask task) {
                            }
                        }, null);
                // Asks for the fourth message's download while the queue is held.
                tapContent(closed.get(), 3);
                // The chat is torn down before its download can start.
                closed.pause().stop().destroy();
                // Releasing the latch lets the earlier task, then the clip's download, run with no
                // chat open.
                earlier.countDown();
                MessageManager mm = (MessageManager) app().getManager(AppConstants.MANAGER_MESSAGE);
                // The row the store query with 0 and 1 returns first; COMPLETE there means the
                // download finished and was saved.
                Host.waitFor("the stored clip", () -> mm.getAIOChatMessage(a.getAccount(), b.getAccount(), 0, 1)
                        .get(0).msgStatus == MessageEntity.MESSAGE_STATUS_COMPLETE);
                // A short pause lets any late callback on the dead chat throw before the check.
                Thread.sleep(200);
                assertTrue(crashes.toString(), crashes.isEmpty());
            } finally {
                // A second countDown has no effect once the count is zero, and otherwise frees the
                // downloader thread left blocked by a failed step.
                earlier.countDown();
                Thread.setDefaultUncaughtExceptionHandler(saved);
            }
        }
    }

    @Test
    public void chatOffersVipOn112AndMarksAFailedUpload() throws Exception {
        // Neither user is VIP yet, so A's first send fails.
        Profile b = Host.signUp(Host.newAccount(), 2);
        Profile a = Host.signUp(Host.newAccount(), 1);
        try (Peer pb = new Peer(b)) {
            ChatActivity chat = chat(b);
            send(chat, "在吗");
            // The message stays listed with FAIL status.
            Host.waitFor("the send failure", () -> shown(chat).get(0).msgStatus == MessageEntity.MESSAGE_STATUS_FAIL);
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(d.isShowing());
            assertTrue(text(d.findViewById(R.id.noticeText)).startsWith("您还不是VIP用户"));
            assertEquals(chat.getString(R.string.openvip), text(d.findViewById(R.id.dialog_button)));
            d.findViewById(R.id.dialog_button).performClick();
            // The open-VIP button starts payment for A's own account.
            assertEquals(a.getAccount(), toAccount(Host.started(chat, PayActivity.class)));

            vip(a);
            // Now A is VIP but B is not: the send goes through and a dialog offers to give B VIP.
            send(chat, "在吗?");
            Host.toast("发送成功！");
            assertEquals("在吗?", pb.pushed().getMsg());
            Dialog gift = ShadowDialog.getLatestDialog();
            assertTrue(gift.isShowing());
            assertTrue(text(gift.findViewById(R.id.noticeText)).startsWith("TA还不是VIP用户"));
            assertEquals(chat.getString(R.string.givevip), text(gift.findViewById(R.id.dialog_button)));
            gift.findViewById(R.id.dialog_button).performClick();
            // Giving VIP starts payment for B's account.
            assertEquals(b.getAccount(), toAccount(Host.started(chat, PayActivity.class)));

            Host.server.stop(); // the picture's upload fails
            chat.findViewById(R.id.choosePhonePhoto).performClick();
            pickPicture(chat);
            Host.toast("网络繁忙,请稍后重试！");
            // The third message, at index 2 after the two texts, is marked FAIL.
            assertEquals(MessageEntity.MESSAGE_STATUS_FAIL, shown(chat).get(2).msgStatus);
        } finally {
            // Runs even when a step fails, so the tests after this one do not start with the
            // stopped server.
            Host.server = null;
            Host.server();
        }
    }

    @Test
    public void profileShowsInfoTagsPostsAndActions() throws Exception {
        Host.config();
        Profile b = Host.signUp(Host.newAccount(), 2);
        PostHanlder posts = (PostHanlder) app().getBusinessHandler(AppConstants.HANDLER_POST);
        // Host.await waits for the post's callback before A signs up.
        Host.await("post", o -> posts.sendPost(Post.newBuilder().setContent("B的帖子").setPostType(1).build(), null, o));
        Profile a = Host.signUp(Host.newAccount(), 1);

        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("toProfile", b)).setup().get();
        View root = p.getWindow().getDecorView();
        // Posts load after the page, so the check waits for B's post text in the window.
        Host.waitFor("B's posts", () -> Host.texts(root).contains("B的帖子"));
        String shown = Host.texts(root);
        // The labels and values are read from the whole window's text, so their layout does not
        // matter.
        for (String s : new String[] {"昵称：" + nick(b), "性别：女", "城市：北京北京市东城区", "幽默"}) {
            assertTrue(s + " in " + shown, shown.contains(s));
        }
        p.findViewById(R.id.chatIcon).performClick();
        assertEquals(b.getAccount(), toAccount(Host.started(p, ChatActivity.class)));
        p.findViewById(R.id.moreBtn).performClick();
        Dialog more = ShadowDialog.getLatestDialog();
        // The more dialog's first button gives VIP to B.
        assertEquals("赠送VIP给TA", text(more.findViewById(R.id.dialog_button_1)));
        more.findViewById(R.id.dialog_button_1).performClick();
        assertEquals(b.getAccount(), toAccount(Host.started(p, PayActivity.class)));
        p.findViewById(R.id.moreBtn).performClick();
        // The second button opens a list whose fourth button blocks B, confirmed by a toast.
        more.findViewById(R.id.dialog_button_2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_4).performClick(); // "只是想屏蔽TA"
        Host.toast("操作成功！");

        ProfileActivity own = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("toProfile", a)).setup().get();
        // On one's own profile there is no chat button, and the right button opens editing and
        // closes this page.
        assertEquals(View.GONE, own.findViewById(R.id.chatIcon).getVisibility());
        own.findViewById(R.id.rightBtn).performClick();
        Host.started(own, UpdateProfileActivity.class);
        assertTrue(own.isFinishing());
    }

    @Test
    public void reportUserNeedsPicture() throws Exception {
        Profile b = Host.signUp(Host.newAccount(), 2);
        Host.signUp(Host.newAccount(), 1);
        ChatActivity chat = chat(b);
        chat.findViewById(R.id.reportUser).performClick();
        // The report dialog's second button picks the reason passed on as desc.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_2).performClick();
        ReportUserActivity r = Host.next(chat, ReportUserActivity.class);
        assertEquals("广告犊子", r.getIntent().getStringExtra("desc"));
        assertEquals(b.getAccount(), r.getIntent().getStringExtra("account"));

        TextView report = (TextView) r.findViewById(R.id.reportBtn);
        // Reporting without a picture only shows a toast.
        report.performClick();
        Host.toast("请先选择照片凭证！");
        r.findViewById(R.id.reportUploadBtn).performClick();
        pickPicture(r);
        assertNotNull(((ImageView) r.findViewById(R.id.previewPic)).getDrawable());
        report.performClick();
        // While submitting, the button shows the wait text and is disabled against a second tap.
        assertEquals("提交中...", text(report));
        assertFalse(report.isEnabled());
        Host.toast("举报成功！");
        // Success closes the page.
        assertTrue(r.isFinishing());
    }

    @Test
    public void searchMatchesUsersByTag() throws Exception {
        Host.config();
        // B signed up with 4 and D with 16, the values the two tags searched below carry as
        // actionType; both share one city.
        Profile b = Host.signUp(Host.newAccount(), 2, 4, "北京", "北京市");
        Profile d = Host.signUp(Host.newAccount(), 2, 16, "北京", "北京市");
        Host.signUp(Host.newAccount(), 1);
        IndexActivity home = home(R.id.opt_search);
        center(home).findViewById(R.id.search).performClick();
        // Searching with no tag picked only shows a toast.
        Host.toast("请先选择一个话题");
        AdapterView<?> eat = search(home, "吃饭", 4);
        assertEquals(1, eat.getAdapter().getCount());
        tap(eat, R.id.nickName, nick(b));
        // The grid's context is the SearchingActivity, from which the tap opens B's profile.
        assertEquals(b.getAccount(), toAccount(Host.started((Activity) eat.getContext(), ProfileActivity.class)));
        AdapterView<?> sing = search(home, "唱歌", 16);
        assertEquals(1, sing.getAdapter().getCount());
        // D is the only match for the second tag, at position 0.
        assertEquals(0, item(sing, R.id.nickName, nick(d)));
    }

    /** Picks the tag on the search page and searches: the results of SearchingActivity. */
    private static AdapterView<?> search(IndexActivity home, String tag, int id) {
        ListView tags = (ListView) center(home).findViewById(R.id.tagList);
        // Tapping a tag marks it; the check icon is read from a fresh row view.
        tap(tags, R.id.tag_name, tag);
        View row = tags.getAdapter().getView(item(tags, R.id.tag_name, tag), null, tags);
        assertEquals(View.VISIBLE, row.findViewById(R.id.icon_check).getVisibility());
        center(home).findViewById(R.id.search).performClick();
        SearchingActivity s = Host.next(home, SearchingActivity.class);
        // The picked tag reaches the search page as actionType.
        assertEquals(id, s.getIntent().getIntExtra("actionType", -1));
        // Advances the looper 1.5 s before waiting for the results.
        Host.idleFor(1500);
        AdapterView<?> grid = (AdapterView<?>) s.findViewById(R.id.gridView);
        Host.waitFor("the matches", () -> grid.getAdapter().getCount() > 0);
        assertEquals("匹配结果", text(s.findViewById(R.id.back)));
        return grid;
    }

    @Test
    public void nearbyListsUsersOfOnesCityAndOpensProfile() throws Exception {
        Profile b = Host.signUp(Host.newAccount(), 2);
        // X lives in another city, so it must not be listed.
        Profile x = Host.signUp(Host.newAccount(), 2, 1, "上海", "上海市");
        Host.signUp(Host.newAccount(), 1);
        IndexActivity home = home(R.id.opt_nearby);
        AdapterView<?> grid = (AdapterView<?>) center(home).findViewById(R.id.gridView);
        Host.waitFor("nearby users", () -> grid.getAdapter().getCount() > 0);
        // item builds every row, so -1 means X is nowhere in the adapter, not only off screen.
        assertEquals(-1, item(grid, R.id.nickName, nick(x)));
        tap(grid, R.id.nickName, nick(b));
        ProfileActivity p = Host.next(home, ProfileActivity.class);
        assertEquals("昵称：" + nick(b), text(p.findViewById(R.id.nickName)));
    }

    @Test
    public void payOffersMonthsAndPayTypesAndStaysUnpaid() throws Exception {
        Profile a = Host.signUp(Host.newAccount(), 1);
        IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // The VIP option opens PayActivity instead of a center page.
        menu(home, R.id.opt_vip).performClick();
        PayActivity pay = Host.next(home, PayActivity.class);
        String shown = Host.texts(pay.getWindow().getDecorView());
        for (String s : new String[] {"为 " + nick(a) + " 开通VIP", "1个月  50元", "3个月  100元", "12个月  150元"}) {
            assertTrue(s + " in " + shown, shown.contains(s));
        }
        pay.findViewById(R.id.month12).performClick();
        // The picked month's background turns to the highlight colour.
        assertEquals(Color.parseColor("#46A5CE"), ((ColorDrawable) pay.findViewById(R.id.month12).getBackground()).getColor());
        pay.findViewById(R.id.payAlipay).performClick();
        // Alipay opens a web page whose url is the pay address with an orderId query.
        assertTrue(Host.started(pay, WebViewActivity.class).getStringExtra("url").startsWith(AppConstants.ALIPAY_ACTION + "?orderId="));

        pay.findViewById(R.id.payCard).performClick();
        TopUpActivity top = Host.next(pay, TopUpActivity.class);
        // The card page carries the 12-month price, 150.
        assertEquals("服务金额：150", text(top.findViewById(R.id.money)));
        top.findViewById(R.id.card_type).performClick();
        ViewGroup sheet = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.sheet_items);
        // The second sheet item sets the card type.
        sheet.getChildAt(1).performClick();
        assertEquals("联通卡", text(top.findViewById(R.id.card_type)));
        top.findViewById(R.id.submit).performClick();
        // Empty card fields fail at once with a toast.
        Host.toast("提交失败，请检查您的充值卡信息是否输入正确！");
        ((EditText) top.findViewById(R.id.number)).setText("1234567890");
        ((EditText) top.findViewById(R.id.password)).setText("0987654321");
        ((EditText) top.findViewById(R.id.amount)).setText("150");
        top.findViewById(R.id.submit).performClick();
        // Filled fields are sent, and the answer is a failure toast.
        Host.waitFor("the card answer", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("提交失败！"));
        assertFalse(top.isFinishing());
        // No payment went through, so the account's userType stays 0.
        assertEquals(0, app().getAccountInfo().getUserType());
    }

    @Test
    public void vipPushedByServerUpdatesAccount() throws Exception {
        Profile a = Host.signUp(Host.newAccount(), 1);
        ActivityController<IndexActivity> home = Robolectric.buildActivity(IndexActivity.class).setup();
        // The VIP icon sits in the left menu and is hidden for a non-VIP account.
        View vip = menu(home.get(), R.id.vipicon);
        assertEquals(View.GONE, vip.getVisibility());

        vip(a);
        // The pause and resume make the page show the account's new state.
        home.pause().resume();
        assertEquals(View.VISIBLE, vip.getVisibility());
        // The account state is also written to savedInstanceState as a marshalled Parcel.
        byte[] raw = Files.readAllBytes(app().getFileStreamPath("savedInstanceState").toPath());
        Parcel p = Parcel.obtain();
        p.unmarshall(raw, 0, raw.length);
        // The read position must go back to 0 after unmarshall for readBundle to read from the
        // start.
        p.setDataPosition(0);
        // accountStatus holds the account as JSON, now with userType 1.
        assertTrue(p.readBundle().getString("accountStatus").contains("\"userType\":1"));
        p.recycle();
    }
}

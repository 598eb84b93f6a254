/*
 * Drives the home feed, column menu, new-post flow, post detail, replies, my posts and picture
 * viewer through Robolectric activities. Each test signs up accounts and seeds posts or replies
 * straight through the post business handler, then builds activities and works them by clicks,
 * drags and activity results, checking toasts, started intents and list text. Host.await turns a
 * handler callback into a returned array, and Host.waitFor polls until asynchronous loading
 * settles. Helpers play the outside apps and the NotifyActivity dialog page by handing results
 * back with receiveResult. The post and reply helpers use the account signed up most recently, so
 * the order of signUp and post calls decides who wrote what.
 */
package com.dordavan.sex;

import static com.dordavan.sex.Host.click;
import static com.dordavan.sex.Host.drag;
import static com.dordavan.sex.Host.pull;
import static com.dordavan.sex.Host.row;
import static com.dordavan.sex.Host.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordavan.sex.activity.ChatActivity;
import com.dordavan.sex.activity.IMGTouchActivity;
import com.dordavan.sex.activity.IndexActivity;
import com.dordavan.sex.activity.LoginActivity;
import com.dordavan.sex.activity.NewsAddActivity;
import com.dordavan.sex.activity.NewsAddNextActivity;
import com.dordavan.sex.activity.NewsAddNoticeActivity;
import com.dordavan.sex.activity.NewsDetailActivity;
import com.dordavan.sex.activity.NewsReciveActivity;
import com.dordavan.sex.activity.NotifyActivity;
import com.dordavan.sex.activity.ProfileActivity;
import com.dordavan.sex.business.handler.MessageHanlder;
import com.dordavan.sex.business.handler.PostHanlder;
import com.dordavan.sex.protocol.PbServiceMsgNew.Post;
import com.dordavan.sex.protocol.PbServiceMsgNew.PostList;
import com.dordavan.sex.protocol.PbServiceMsgNew.PostReq;
import com.dordavan.sex.protocol.PbServiceMsgNew.Profile;
import com.dordavan.sex.protocol.PbServiceMsgNew.Reply;
import com.dordavan.sex.protocol.PbServiceMsgNew.ReplyReq;
import com.dordavan.sex.view.MyListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Jobs 8, 9, 11-14 and 26: the home feed, columns, new post, post detail, replies, my posts, picture view. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * Runs before every test method, ahead of any signUp or post call the test makes.
     */
    @Before
    public void setUp() throws Exception {
        Host.server();
        Host.config();
    }

    @Test
    public void homeFeed() {
        Host.signUp("13707080101", 1);
        // Seven older posts in column 1 come first, so the tracked post below is the newest one
        // and the later jumpTop check has a known top row to wait for.
        for (int i = 1; i < 8; i++) {
            post("早先的帖子" + i, 1);
        }
        post("作者的帖子", 1);
        // A second account now signs in, so the feed is seen by someone other than the author and
        // the row's buttons act on the first account.
        Host.signUp("13707080102", 2);
        IndexActivity home = feed();
        MyListView list = list(home);
        View row = row(list, "作者的帖子");
        // The row names the author by nickname, which for these signed-up accounts is the account
        // with a nick prefix.
        assertTrue(Host.texts(row).contains("nick13707080101"));
        row.findViewById(R.id.love_count).performClick();
        toast("点赞成功!");
        row.findViewById(R.id.face).performClick();
        // The face and chat buttons must each start their screen with the author's Profile in the
        // toProfile extra, read back by profile().
        assertEquals("13707080101", profile(Host.started(home, ProfileActivity.class)).getAccount());
        row.findViewById(R.id.action_chat).performClick();
        assertEquals("13707080101", profile(Host.started(home, ChatActivity.class)).getAccount());
        row.findViewById(R.id.reply_count).performClick();
        // The reply button of a feed row hands the whole serialized Post to NewsReciveActivity,
        // while a click on the row body passes only the post id.
        assertEquals("作者的帖子",
                ((Post) Host.started(home, NewsReciveActivity.class).getSerializableExtra("post")).getContent());
        click(list, row);
        // The author's post is the newest in column 1, so newest(1) gives the id the detail page
        // must be opened with.
        assertEquals(newest(1).getPostId(), Host.started(home, NewsDetailActivity.class).getLongExtra("postId", -1));

        // the ad row closes the page; its button opens the ad's link
        View ad = scrollTo(list, "每日推荐");
        assertTrue(Host.texts(ad).contains("已经有128人参与"));
        ImageView adImage = ad.findViewById(R.id.ad_image);
        // The ad picture loads asynchronously, so the width is polled rather than read once.
        Host.waitFor("the ad's picture", () -> adImage.getDrawable().getIntrinsicWidth() == 120);
        ad.findViewById(R.id.ad_install_btn).performClick();
        // The install button starts an activity whose data is the ad's link.
        assertEquals("http://service.example/files/ad1.html", shadowOf(home).getNextStartedActivity().getDataString());

        home.findViewById(R.id.jumpTop).performClick();
        // Scrolling back takes time, so the test waits until the tracked top row is laid out
        // again.
        Host.waitFor("top", () -> row(list, "作者的帖子") != null);
    }

    @Test
    public void columns() {
        Host.signUp("13707080201", 1);
        post("职场栏目的帖子", 3);
        post("吐槽栏目的帖子", 4);
        IndexActivity home = feed();
        // Column 0 shows every column, newest first, so the column 4 post is on the first page.
        assertTrue(Host.texts(list(home)).contains("吐槽栏目的帖子"));
        AdapterView<?> columns = home.findViewById(R.id.columnList);
        // the second pick of 职场 shows its cached posts
        for (String column : new String[] {"职场", "吐槽", "职场"}) {
            View screen = home.getWindow().getDecorView();
            // Picking a column hides the menu, so every pass opens it again with a fresh swipe
            // from 90% to 10% of the screen width.
            drag(screen, screen.getWidth() * 0.9f, 300, screen.getWidth() * 0.1f, 300); // swipe left
            // The menu lists the all-posts entry and then the four columns in post-type order, 1
            // to 4.
            Host.waitFor("columns", () -> Host.texts(columns).equals("全部\n情感\n生活\n职场\n吐槽\n"));
            click(columns, row(columns, column));
            // Both conditions are needed: the menu must have closed and the list must hold the
            // picked column's post.
            Host.waitFor(column, () -> !columns.isShown() && Host.texts(list(home)).contains(column + "栏目的帖子"));
            // The showMenu label takes the name of the picked column.
            assertEquals(column, text(home, R.id.showMenu));
        }
        // Ending on the workplace column, the list holds no post from the other column, so the
        // cached page replaces the list instead of adding to it.
        assertFalse(Host.texts(list(home)).contains("吐槽栏目的帖子"));
    }

    @Test
    public void newPost() throws Exception {
        // Registers MediaScanner under the media store authority so the camera path below gets an
        // answer from its media provider call.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        Host.signUp("13707080301", 2);
        IndexActivity home = feed();
        home.findViewById(R.id.addNews).performClick();
        NewsAddActivity add = Host.next(home, NewsAddActivity.class);
        // The first visit to the add page starts the notice page by itself; its back button only
        // closes the notice.
        NewsAddNoticeActivity notice = Host.next(add, NewsAddNoticeActivity.class);
        notice.findViewById(R.id.back_bottom).performClick();
        assertTrue(notice.isFinishing());
        // past 140 an edit in the middle is undone, not the end cut
        EditText input = add.findViewById(R.id.input);
        // 139 characters plus the two inserted make 141, more than 140, so the whole insert is
        // undone and the text is still exactly the 139-character string.
        String full = "长".repeat(139);
        input.setText(full);
        input.getText().insert(10, "加长");
        assertEquals(full, input.getText().toString());
        // The counter still reads 139 because the refused edit never took effect.
        assertEquals("139/140", text(add, R.id.inputWatcher));
        input.setText("带图的新帖");
        assertEquals("5/140", text(add, R.id.inputWatcher));

        // album: the chooser answers type 1, the picker writes the temp file it was given
        add.findViewById(R.id.addPic).performClick();
        // The first chooser button is the album, which is answered with a GET_CONTENT pick.
        choose(add, R.id.dialog_button_1);
        Intent pick = shadowOf(add).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        answerPicture(add, pick, 64);
        // shownWidth decodes the preview bitmap, so a width of 64 proves the file written by the
        // picker is the one shown.
        assertEquals(64, shownWidth(add));
        // camera: the shot is cropped into the same temp file
        add.findViewById(R.id.addPic).performClick();
        choose(add, R.id.dialog_button_2);
        Intent shot = shadowOf(add).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The 96-pixel shot is not shown; the activity answers it by starting a crop on the same
        // output file.
        answerPicture(add, shot, 96);
        Intent crop = shadowOf(add).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        File picture = answerPicture(add, crop, 80);
        // The preview is 80, not 96, so the crop result replaced the camera shot.
        assertEquals(80, shownWidth(add));

        add.findViewById(R.id.next).performClick();
        NewsAddNextActivity next = Host.next(add, NewsAddNextActivity.class);
        AdapterView<?> grid = next.findViewById(R.id.gridView);
        // The column grid offers only the four real columns, without the all-posts entry.
        Host.waitFor("grid", () -> Host.texts(grid).equals("情感\n生活\n职场\n吐槽\n"));
        click(grid, row(grid, "生活"));
        next.findViewById(R.id.submit).performClick();
        // While sending, the submit button shows a progress label.
        assertEquals("发布中...", text(next, R.id.submit));
        toast("帖子发布成功，请等待审核！");
        assertTrue(next.isFinishing());
        // The temporary picture file is deleted once the post is sent.
        assertFalse(picture.exists());
        // The grid lists the columns in type order, so picking the second entry stores the post
        // with type 2.
        Post p = newest(2);
        assertEquals("带图的新帖", p.getContent());
        // The picture URL is passed as the failure message so a wrong prefix shows the actual
        // value.
        assertTrue(p.getPicContent(), p.getPicContent().startsWith("http://service.example/files/pic2_"));
    }

    @Test
    public void postDetail() throws Exception {
        Host.signUp("13707080401", 1);
        // Sending with a 64-pixel bitmap gives the post a picture, whose URL the cover click must
        // pass on later.
        Host.await("post", o -> handler().sendPost(Post.newBuilder().setAccount("13707080401").setContent("详情页的帖子")
                .setPostType(1).build(), bitmap(64), o));
        long id = newest(1).getPostId();
        String pic = newest(1).getPicContent();
        // Nine replies make the reply list longer than one page, so the later scrolls load a
        // further page.
        for (int i = 1; i <= 9; i++) {
            reply(id, "楼层" + i);
        }
        Host.signUp("13707080402", 2);
        IndexActivity home = feed();
        click(list(home), row(list(home), "详情页的帖子"));
        NewsDetailActivity detail = Host.next(home, NewsDetailActivity.class);
        MyListView replies = detail.findViewById(R.id.reciveList);
        Host.waitFor("detail", () -> Host.texts(replies).contains("楼层1"));
        // The detail list starts with the post itself, headed by the author's nickname, before any
        // reply rows.
        assertTrue(Host.texts(replies).startsWith("nick13707080401\n"));
        detail.findViewById(R.id.love_count).performClick();
        toast("点赞成功!");
        detail.findViewById(R.id.cover).performClick();
        // The cover opens the picture viewer with the post's stored picture URL unchanged.
        assertEquals(pic, Host.started(detail, IMGTouchActivity.class).getStringExtra("picUrl"));
        detail.findViewById(R.id.face).performClick();
        assertEquals("13707080401", profile(Host.started(detail, ProfileActivity.class)).getAccount());
        detail.findViewById(R.id.action_chat).performClick();
        assertEquals("13707080401", profile(Host.started(detail, ChatActivity.class)).getAccount());

        // comment on the post: the reply dialog page answers with the text
        detail.findViewById(R.id.reply_count).performClick();
        answerReply(detail, "写得好");
        toast("评论成功！");
        // replies page on from the last one: the ninth and the new comment
        assertEquals("我\n写得好\n", title(scrollTo(replies, "写得好")));
        assertTrue(Host.texts(replies).contains("楼层9"));

        // reply to a reply
        row(replies, "楼层9").findViewById(R.id.reciveBt).performClick();
        answerReply(detail, "同意");
        toast("回复成功！");
        // A reply to a reply is titled with the replier, the reply word and the nickname of the
        // person answered.
        assertEquals("我  回复  nick13707080401\n同意\n", title(scrollTo(replies, "同意")));
    }

    @Test
    public void replyFromFeed() {
        Host.signUp("13707080501", 1);
        post("等待评论的帖子", 2);
        long id = newest(2).getPostId();
        Host.signUp("13707080502", 2);
        IndexActivity home = feed();
        row(list(home), "等待评论的帖子").findViewById(R.id.reply_count).performClick();
        NewsReciveActivity reply = Host.next(home, NewsReciveActivity.class);
        ((EditText) reply.findViewById(R.id.input)).setText("沙发");
        reply.findViewById(R.id.submit).performClick();
        // The button is disabled straight after the click, before the result toast is shown.
        assertFalse(reply.findViewById(R.id.submit).isEnabled());
        toast("评论成功！");
        // The reply page finishes with RESULT_OK so the page that opened it can refresh.
        assertEquals(Activity.RESULT_OK, shadowOf(reply).getResultCode());
        assertTrue(reply.isFinishing());
        // The second element of the awaited array is the reply list; its first entry is the only
        // reply, the one just sent.
        Reply r = (Reply) ((List<?>) Host.await("getreply",
                o -> handler().getReplyList(ReplyReq.newBuilder().setPostId(id).build(), o))[1]).get(0);
        assertEquals("沙发", r.getContent());
        // The reply is addressed to the post's author, not to the replier.
        assertEquals("13707080501", r.getToAccount());
    }

    @Test
    public void myPosts() {
        // A post by another account comes first, so the my-posts list can be checked for leaving
        // it out.
        Host.signUp("13707080602", 2);
        post("别人的帖子", 1);
        Host.signUp("13707080601", 1);
        for (int i = 1; i <= 9; i++) {
            post("我的第" + i + "帖", 1);
        }
        IndexActivity home = feed();
        home.findViewById(R.id.opt_mynews).performClick();
        // The trailing newline makes the match cover the whole text of the row.
        Host.waitFor("my posts", () -> Host.texts(list(home)).contains("我的第9帖\n"));
        MyListView list = list(home);
        // Rows in my posts show their review status.
        assertTrue(Host.texts(row(list, "我的第9帖")).contains("审核通过"));
        assertFalse(Host.texts(list).contains("别人的帖子"));
        click(list, scrollTo(list, "我的第1帖"));
        Intent open = Host.started(home, NewsDetailActivity.class);
        // The nine posts are the newest of all columns and were made one after another, so the
        // first of them has id newest minus 8; for a newest id of 120 that is 112.
        assertEquals(newest(0).getPostId() - 8, open.getLongExtra("postId", -1));
        assertEquals("13707080601", open.getStringExtra("postAccount"));
    }

    @Test
    public void pictureView() throws Exception {
        // The uploaded bitmap is 64 wide, so the viewer's drawable width tells that this upload is
        // what was loaded.
        String url = MessageHanlder.uploadPic(bitmap(64), "", "2");
        IMGTouchActivity view = Robolectric.buildActivity(IMGTouchActivity.class,
                new Intent().putExtra("picUrl", url)).setup().get();
        ImageView image = view.findViewById(R.id.image);
        Host.waitFor("picture", () -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == 64);
        assertFalse(view.isFinishing());
    }

    /** Pull asks for newer posts and puts them on top; the bottom asks for older ones and appends them. */
    @Test
    public void pagingDirections() {
        Host.signUp("13707080701", 1);
        for (int i = 1; i <= 9; i++) {
            post("翻页" + i + "号", 4);
        }
        IndexActivity home = feed();
        MyListView list = list(home);
        // The oldest of the nine posts is not on the first page, so older posts are only reached
        // by scrolling.
        assertFalse(Host.texts(list).contains("翻页1号"));
        post("翻页10号", 4);
        pull(list);
        // Child 0 is not a post row, so index 1 is the first post; the post made after loading
        // reaches it only through the pull.
        Host.waitFor("newer", () -> Host.texts(list.getChildAt(1)).contains("翻页10号"));
        assertTrue(Host.texts(list).indexOf("翻页10号") < Host.texts(list).indexOf("翻页9号"));
        scrollTo(list, "翻页1号");
        // Scrolling to the bottom adds older posts below, so the second post stays above the
        // first.
        assertTrue(Host.texts(list).indexOf("翻页2号") < Host.texts(list).indexOf("翻页1号"));

        home.findViewById(R.id.opt_mynews).performClick();
        Host.waitFor("my posts", () -> Host.texts(list(home)).contains("审核通过"));
        post("翻页11号", 4);
        pull(list(home));
        // The same pull in my posts puts the new post of this account on top.
        Host.waitFor("my newer", () -> Host.texts(list(home).getChildAt(1)).contains("翻页11号"));
    }

    /** 110 (no data) and 115 (already praised) as each page shows them. */
    @Test
    public void retCodes() {
        Host.signUp("13707080801", 1);
        post("唯一的帖子", 3);
        IndexActivity home = feed();
        // Nothing newer exists, so the pull is answered with the no-new-posts toast.
        pull(list(home));
        toast("暂无新的帖子");
        View row = row(list(home), "唯一的帖子");
        row.findViewById(R.id.love_count).performClick();
        toast("点赞成功!");
        row.findViewById(R.id.love_count).performClick();
        // A second praise of the same post is refused with the already-praised toast.
        toast("不能重复点赞!");

        click(list(home), row);
        NewsDetailActivity detail = Host.next(home, NewsDetailActivity.class);
        MyListView replies = detail.findViewById(R.id.reciveList);
        // With no replies the detail list shows an empty-state row with its own comment button.
        Host.waitFor("no replies", () -> Host.texts(replies).contains("一个评论都没有，都快长草了\n发表评论\n"));
        TextView love = detail.findViewById(R.id.love_count);
        love.performClick();
        toast("不能重复点赞!");
        // The refused praise leaves the count at 1 from the feed praise.
        assertEquals("1", love.getText().toString());
        // The action view opens the same reply dialog page as the reply button.
        detail.findViewById(R.id.actionView).performClick();
        answerReply(detail, "自己顶");
        toast("评论成功！");
        Host.waitFor("reply", () -> Host.texts(replies).contains("自己顶"));
        dragUp(replies);
        // With a single reply there is no older page, so dragging past the end gives the
        // already-at-bottom toast.
        toast("已经到底");

        home.findViewById(R.id.opt_mynews).performClick();
        Host.waitFor("my post", () -> Host.texts(list(home)).contains("唯一的帖子"));
        pull(list(home));
        dragUp(list(home));
        // My posts words the no-data answers differently from the feed: nothing newer is reported
        // as already at the top.
        toast("已经到顶了");
        dragUp(list(home));
        toast("已经到底");
        Host.signUp("13707080802", 2);
        // A freshly signed-up account has no posts, so opening my posts only gives a toast.
        home.findViewById(R.id.opt_mynews).performClick();
        toast("您还没有发布过帖子！");
    }

    /** Guests are sent to login; the ad button works without one. */
    @Test
    public void loginRequired() {
        Host.signUp("13707080901", 1);
        post("游客看到的帖子", 1);
        // Logs the app out, so the feed is seen as a guest.
        BaseApplication.getApplication().onLoginOut();
        IndexActivity home = feed();
        View row = row(list(home), "游客看到的帖子");
        row.findViewById(R.id.love_count).performClick();
        Host.started(home, LoginActivity.class);
        home.findViewById(R.id.addNews).performClick();
        NewsAddActivity add = Host.next(home, NewsAddActivity.class);
        // The add page finishes itself for a guest and starts the login page in its place.
        assertTrue(add.isFinishing());
        Host.started(add, LoginActivity.class);
        click(list(home), row);
        NewsDetailActivity detail = Host.next(home, NewsDetailActivity.class);
        Host.waitFor("detail", () -> Host.texts(detail.findViewById(R.id.reciveList)).contains("游客看到的帖子"));
        detail.findViewById(R.id.reply_count).performClick();
        // The login intent from the detail page carries the id of the post being viewed.
        assertEquals(newest(1).getPostId(), Host.started(detail, LoginActivity.class).getLongExtra("postId", -1));
        scrollTo(list(home), "每日推荐").findViewById(R.id.ad_install_btn).performClick();
        // The ad button needs no login: it still starts a VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
    }

    /** Refused input: an empty or too long post, no column, an empty comment, a blank reply; the notice once. */
    @Test
    public void inputChecks() {
        Host.signUp("13707081001", 2);
        post("空评论的帖子", 1);
        IndexActivity home = feed();
        home.findViewById(R.id.addNews).performClick();
        NewsAddActivity add = Host.next(home, NewsAddActivity.class);
        Host.next(add, NewsAddNoticeActivity.class);
        add.findViewById(R.id.next).performClick();
        // With the notice skipped, pressing next on an empty input is refused with a toast.
        toast("帖子内容不能为空!");
        EditText input = add.findViewById(R.id.input);
        // Builds a string of exactly 140 characters, the most the counter allows.
        String full = new String(new char[140]).replace('\0', '字');
        input.setText(full);
        assertEquals("140/140", text(add, R.id.inputWatcher));
        input.append("多");
        toast("帖子内容长度不能超过140个汉字!");
        // Appending the 141st character is refused and the text stays as it was.
        assertEquals(full, input.getText().toString());

        home.findViewById(R.id.addNews).performClick();
        NewsAddActivity again = Host.next(home, NewsAddActivity.class);
        // The notice page is not started on the second visit.
        assertNull(shadowOf(again).getNextStartedActivity());
        ((EditText) again.findViewById(R.id.input)).setText("没选栏目");
        again.findViewById(R.id.next).performClick();
        Host.next(again, NewsAddNextActivity.class).findViewById(R.id.submit).performClick();
        // Submitting without picking a column is refused before anything is sent.
        toast("请选择发布栏目");

        View row = row(list(home), "空评论的帖子");
        row.findViewById(R.id.reply_count).performClick();
        Host.next(home, NewsReciveActivity.class).findViewById(R.id.submit).performClick();
        toast("评论内容不能为空！");
        click(list(home), row);
        NewsDetailActivity detail = Host.next(home, NewsDetailActivity.class);
        Host.waitFor("detail", () -> Host.texts(detail.findViewById(R.id.reciveList)).contains("空评论的帖子"));
        detail.findViewById(R.id.reply_count).performClick();
        NotifyActivity dialog = Host.next(detail, NotifyActivity.class);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input)).setText("   ");
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        toast("内容不能为空！");
        // The dialog page stays open after a refused reply.
        assertFalse(dialog.isFinishing());
    }

    /** An empty picture URL and one that is not http(s)/file close the viewer with a toast. */
    @Test
    public void badPictureUrls() {
        IMGTouchActivity none = Robolectric.buildActivity(IMGTouchActivity.class, new Intent()).setup().get();
        // Without a picUrl extra the viewer finishes during setup and shows the address error
        // toast.
        assertTrue(none.isFinishing());
        assertTrue(ShadowToast.showedToast("图片地址错误，加载图片失败！"));
        IMGTouchActivity bad = Robolectric.buildActivity(IMGTouchActivity.class,
                new Intent().putExtra("picUrl", "ftp://x/y.jpg")).setup().get();
        assertTrue(bad.isFinishing());
        // A URL that is neither http(s) nor file is refused too, and the toast repeats the URL.
        assertEquals("图片错误,picUrl=ftp://x/y.jpg", ShadowToast.getTextOfLatestToast());
    }

    private static PostHanlder handler() {
        // The post handler is taken from the application's business handlers under the
        // HANDLER_POST key.
        return (PostHanlder) BaseApplication.getApplication().getBusinessHandler(AppConstants.HANDLER_POST);
    }

    private static void post(String content, int column) {
        // Posts as whoever signed up most recently, with no picture, and waits for the handler's
        // answer before returning.
        Host.await("post", o -> handler().sendPost(Post.newBuilder().setAccount(BaseApplication.getApplication()
                .getAccount()).setContent(content).setPostType(column).build(), null, o));
    }

    private static void reply(long postId, String text) {
        // Replies to the post as the account signed up most recently and waits for the answer.
        Host.await("reply", o -> handler().replyPost(Reply.newBuilder()
                .setAccount(BaseApplication.getApplication().getAccount()).setPostId(postId).setContent(text).build(), o));
    }

    /** The newest post of a column (0 = all). */
    private static Post newest(int column) {
        // setNum(1) asks for one post; the second element of the awaited array is the PostList,
        // whose entry 0 is that newest post.
        Object[] got = Host.await("getpost",
                o -> handler().getPostList(PostReq.newBuilder().setPostType(column).setNum(1).build(), o));
        return ((PostList) got[1]).getPostInfo(0);
    }

    private static IndexActivity feed() {
        IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // the loading dialog closes on the answer
        Host.waitFor("feed", () -> !ShadowDialog.getLatestDialog().isShowing() && !list(home).isLayoutRequested());
        return home;
    }

    private static MyListView list(Activity a) {
        // The feed and my posts share this list, so tests look it up again after switching views.
        return a.findViewById(R.id.newsList);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The title and text of a reply row. */
    private static String title(View row) {
        // Joined with newlines in the same form the reply assertions compare against.
        return ((TextView) row.findViewById(R.id.title)).getText() + "\n"
                + ((TextView) row.findViewById(R.id.content)).getText() + "\n";
    }

    /** Drags the list up until a row shows the text; pages that load on the way are waited for. */
    private static View scrollTo(AbsListView list, String text) {
        // At most 20 drags are tried before the test fails.
        for (int i = 0; i < 20; i++) {
            // A page being added at the bottom is waited for first, so a row still arriving is not
            // missed.
            Host.waitFor("page", () -> !((MyListView) list).isBottomLoading());
            View row = row(list, text);
            if (row != null) {
                return row;
            }
            dragUp(list);
        }
        // The failure lists the text of every shown row.
        throw new AssertionError("no row " + text + " in\n" + Host.texts(list));
    }

    /** Drags the last shown row up by 200 pixels. */
    private static void dragUp(AbsListView list) {
        View last = list.getChildAt(list.getChildCount() - 1);
        // The drag starts at the middle of the last row; a row at top 700 and height 100 gives y
        // 750 and a drag to 550.
        float y = last.getTop() + last.getHeight() / 2f;
        // Moving the content up brings lower rows in; at the end of the list it starts the load of
        // older posts.
        drag(list, 50, y, 50, y - 200);
    }

    private static Profile profile(Intent it) {
        // Profile and chat screens receive the person as a serialized Profile under toProfile.
        return (Profile) it.getSerializableExtra("toProfile");
    }

    private static void choose(Activity from, int button) {
        // A chooser needs no text, so null skips the typing step.
        dialogPage(from, null, button);
    }

    private static void answerReply(Activity from, String text) {
        dialogPage(from, text, R.id.submit);
    }

    /** The dialog page NotifyActivity: types the text if any, presses the button, hands its answer back. */
    private static void dialogPage(Activity from, String text, int button) {
        // NotifyActivity draws its content as a dialog, so the input and buttons are found on the
        // latest dialog.
        NotifyActivity page = Host.next(from, NotifyActivity.class);
        if (text != null) {
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input)).setText(text);
        }
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // The button finishes the page asynchronously, so its result is read only after
        // isFinishing turns true.
        Host.waitFor("dialog page closed", page::isFinishing);
        // Robolectric does not pass results back by itself, so the page's result code and intent
        // are handed to the opener here.
        shadowOf(from).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    /** As a picker, camera or crop app does: writes a picture to the intent's output, answers RESULT_OK. */
    private static File answerPicture(Activity from, Intent request, int width) throws Exception {
        // The request must carry a file uri in EXTRA_OUTPUT; the picture is written to its path,
        // as the real apps would do.
        File f = new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap(width).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result intent is null, so the activity has to read the picture from the output file.
        shadowOf(from).receiveResult(request, Activity.RESULT_OK, null);
        return f;
    }

    private static int shownWidth(Activity add) {
        // Reads the preview back as a BitmapDrawable so tests can tell which picture is shown by
        // its width.
        return ((BitmapDrawable) ((ImageView) add.findViewById(R.id.addPic)).getDrawable()).getBitmap().getWidth();
    }

    private static Bitmap bitmap(int width) {
        // Height is always 48; only the width differs, so each picture in a test is told apart by
        // its width.
        return Bitmap.createBitmap(width, 48, Bitmap.Config.ARGB_8888);
    }

    /** The system media provider's scan call, which Android makes when an API 22 app starts the camera with a file uri. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as started, so calls to it are served.
            return true;
        }

        @Override
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // The other provider operations answer null or 0; only call has an answer.
            return null;
        }

        @Override
        public String getType(Uri u) {
            return null;
        }

        @Override
        public Uri insert(Uri u, ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri u, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri u, ContentValues v, String s, String[] a) {
            return 0;
        }
    }
}

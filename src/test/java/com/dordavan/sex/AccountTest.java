package com.dordavan.sex;

import static com.dordavan.sex.Host.app;
import static com.dordavan.sex.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dordavan.sex.activity.IndexActivity;
import com.dordavan.sex.activity.LoginActivity;
import com.dordavan.sex.activity.NotifyActivity;
import com.dordavan.sex.activity.PayActivity;
import com.dordavan.sex.activity.ProfileActivity;
import com.dordavan.sex.activity.RegActivity;
import com.dordavan.sex.activity.RegStepActivity;
import com.dordavan.sex.activity.UpdateProfileActivity;
import com.dordavan.sex.activity.UpdateUserTagActivity;
import com.dordavan.sex.business.handler.LoginHanlder;
import com.dordavan.sex.business.handler.MessageHanlder;
import com.dordavan.sex.business.handler.ResultInfo;
import com.dordavan.sex.business.observer.MessageObserver;
import com.dordavan.sex.city.CityPicker;
import com.dordavan.sex.fragment.IndexFragment;
import com.dordavan.sex.fragment.MsgTabFragment;
import com.dordavan.sex.fragment.MyNewsFragment;
import com.dordavan.sex.fragment.NearbyFragment;
import com.dordavan.sex.fragment.SearchFragment;
import com.dordavan.sex.manager.AccountManager;
import com.dordavan.sex.manager.RedDotManager;
import com.dordavan.sex.protocol.PbServiceMsgNew.Profile;
import com.dordavan.sex.protocol.PbServiceMsgNew.UserMsg;
import com.dordavan.sex.utils.ImageUtil;
import com.dordavan.sex.utils.MD5Utils;
import com.dordavan.sex.view.ProductRuleDialog;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4-7, 10 and 18: register, product rules, login, logout, left menu, edit profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** Types account and password on the login/register page and taps its first button. */
    private static String submit(Activity page, String account, String pwd) {
        ((EditText) page.findViewById(R.id.input_username)).setText(account);
        ((EditText) page.findViewById(R.id.input_pwd)).setText(pwd);
        ShadowToast.reset();
        page.findViewById(R.id.login_button1).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Registers "to" and a new peer who writes to "to" while "to" is away; then nobody is logged in. */
    private static String unreadFrom(String to) {
        Host.signUp(to, 1);
        String peer = Host.newAccount();
        Host.signUp(peer, 2);
        Host.server.setVip(peer, 30);
        boolean[] sent = {false};
        ((MessageHanlder) app().getBusinessHandler(AppConstants.HANDLER_MESSAGE)).sendMsg(Profile.newBuilder().setAccount(to).build(), AppConstants.MESSAGE_TYPE_TEXT,
                "你好", new MessageObserver() {
                    @Override
                    public void onSend(ResultInfo result, UserMsg msg) {
                        sent[0] = true;
                    }
                });
        Host.waitFor("sendmsg", () -> sent[0]);
        ((LoginHanlder) app().getBusinessHandler(AppConstants.HANDLER_LOGIN)).loginOut();
        return peer;
    }

    /** The next process start: a new application on the same files runs BaseApplication.onCreate. */
    private static BaseApplication restart() {
        BaseApplication old = app();
        BaseApplication next = new BaseApplication() {
            {
                attachBaseContext(old.getBaseContext());
            }
        };
        next.onCreate();
        idle();
        return next;
    }

    @Test
    public void register() throws Exception {
        Host.server();
        Host.config();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button2).performClick();
        RegActivity reg = Host.next(login, RegActivity.class);
        String account = Host.newAccount();
        ((CheckBox) reg.findViewById(R.id.check_notify)).setChecked(true);
        submit(reg, account, "secret");
        RegStepActivity step = Host.next(reg, RegStepActivity.class);
        assertTrue(reg.isFinishing());

        TextView next = step.findViewById(R.id.next);
        EditText nick = step.findViewById(R.id.input_nickname);
        assertTrue(nick.requestFocus());
        shadowOf(step).setCurrentFocus(nick); // Robolectric's getCurrentFocus reports only what a test sets
        nick.setText(" 小明 ");
        next.performClick();
        assertEquals("下一步 2/4", next.getText().toString());
        step.findViewById(R.id.checkWoman).performClick();
        next.performClick();
        next.performClick();
        assertEquals("提交 4/4", next.getText().toString());
        CityPicker city = step.findViewById(R.id.citypicker);
        ListView tags = step.findViewById(R.id.tagList);
        Host.waitFor("the tag rows", () -> tags.getChildCount() > 3);
        tags.performItemClick(tags.getChildAt(1), 1, 1);
        tags.performItemClick(tags.getChildAt(3), 3, 3);
        next.performClick();
        Host.waitFor("postregister", step::isFinishing);

        assertEquals("恭喜您,注册成功！", ShadowToast.getTextOfLatestToast());
        Profile me = app().getAccountInfo();
        assertEquals(account, me.getAccount());
        assertEquals("小明", me.getNickName());
        assertEquals(2, me.getSex());
        assertEquals(2 | 8, me.getTag());
        assertEquals(city.getProvince() + city.getCity() + city.getDistrict(),
                me.getProvince() + me.getCity() + me.getDistrict());
        assertEquals(account, ((AccountManager) app().getManager(AppConstants.MANAGER_ACCOUNT)).getLocalAccount().first);
    }

    /** The wizard left while its register request waits: the answer logs in, and touches no screen. */
    @Test
    public void registerAnsweredAfterTheWizardIsLeft() throws Exception {
        Host.server();
        Host.config();
        String account = Host.newAccount();
        LoginHanlder login = (LoginHanlder) app().getBusinessHandler(AppConstants.HANDLER_LOGIN);
        Profile pre = (Profile) Host.await("preregister", o -> login.preRegister(account, "secret", o))[1];
        ActivityController<RegStepActivity> wizard = Robolectric.buildActivity(RegStepActivity.class,
                new Intent().putExtra("account", account).putExtra("skey", pre.getSkey())).setup();
        TextView next = wizard.get().findViewById(R.id.next);
        EditText nick = wizard.get().findViewById(R.id.input_nickname);
        shadowOf(wizard.get()).setCurrentFocus(nick);
        nick.setText("小红");
        next.performClick();
        next.performClick();
        next.performClick();
        ListView tags = wizard.get().findViewById(R.id.tagList);
        Host.waitFor("the tag rows", () -> tags.getChildCount() > 1);
        tags.performItemClick(tags.getChildAt(1), 1, 1);
        ShadowToast.reset();
        next.performClick();
        wizard.pause().stop().destroy();
        Host.waitFor("postregister", () -> account.equals(app().getAccount()));
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void productRules() throws Exception {
        Host.server();
        RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
        reg.findViewById(R.id.read_rule).performClick();
        NotifyActivity page = Host.next(reg, NotifyActivity.class);
        Dialog rule = ShadowDialog.getLatestDialog();
        assertTrue(rule instanceof ProductRuleDialog && rule.isShowing());
        WebView web = rule.findViewById(R.id.noticeWebView);
        assertEquals("file:///android_asset/notice.html", shadowOf(web).getLastLoadedUrl());

        rule.findViewById(R.id.ruleLayout).performClick();
        idle();
        assertFalse(rule.isShowing());
        assertTrue(page.isFinishing());
    }

    @Test
    public void loginFetchesUnreadAndSurvivesRestart() throws Exception {
        Host.server();
        String me = Host.newAccount();
        String peer = unreadFrom(me);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submit(login, me, "secret");
        Host.toast("登录成功！");
        assertTrue(login.isFinishing());
        assertEquals(me, app().getAccount());
        RedDotManager dots = (RedDotManager) app().getManager(AppConstants.MANAGER_REDDOT);
        Host.waitFor("the unread message", () -> dots.hasRedDot("message_" + peer));
        Pair<String, String> saved = ((AccountManager) app().getManager(AppConstants.MANAGER_ACCOUNT)).getLocalAccount();
        assertEquals(me, saved.first);
        assertEquals(app().getSkey(), saved.second);

        BaseApplication next = restart();
        assertTrue(next.isLogin());
        assertEquals(me, next.getAccount());
        assertEquals("nick" + me, next.getAccountInfo().getNickName());
    }

    @Test
    public void logoutFromTheLeftMenu() throws Exception {
        Host.server();
        Host.signUp(Host.newAccount(), 1);
        IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
        View menu = home.getSupportFragmentManager().findFragmentById(R.id.left_frame).getView();
        assertEquals("注销", text(menu, R.id.loginButton));
        menu.findViewById(R.id.opt_search).performClick();
        idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.center_frame) instanceof SearchFragment);

        menu.findViewById(R.id.loginLayout).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("是否注销", text(ask.getWindow().getDecorView(), R.id.dialog_title));
        ask.findViewById(R.id.dialog_button_2).performClick();
        assertFalse(ask.isShowing());
        assertTrue(app().isLogin());

        menu.findViewById(R.id.loginLayout).performClick();
        ask.findViewById(R.id.dialog_button_1).performClick();
        idle();
        assertFalse(ask.isShowing());
        assertFalse(app().isLogin());
        assertEquals("登录", text(menu, R.id.loginButton));
        assertEquals("游客", text(menu, R.id.nickName));
        assertNull(((AccountManager) app().getManager(AppConstants.MANAGER_ACCOUNT)).getLocalAccount());
        assertFalse(restart().isLogin());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.center_frame) instanceof IndexFragment);
    }

    @Test
    public void leftMenu() throws Exception {
        Host.server();
        String me = Host.newAccount();
        unreadFrom(me);
        Host.server().setVip(me, 30);
        ActivityController<IndexActivity> run = Robolectric.buildActivity(IndexActivity.class).setup();
        IndexActivity home = run.get();
        View menu = home.getSupportFragmentManager().findFragmentById(R.id.left_frame).getView();
        assertEquals("游客", text(menu, R.id.nickName));
        assertEquals("登录", text(menu, R.id.loginButton));
        menu.findViewById(R.id.opt_search).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        LoginHanlder login = (LoginHanlder) app().getBusinessHandler(AppConstants.HANDLER_LOGIN);
        Host.await("login", o -> login.login(me, MD5Utils.encodeHexStr("secret"), o));
        View dot = menu.findViewById(R.id.reddot);
        Host.waitFor("the red dot", () -> dot.getVisibility() == View.VISIBLE);
        run.pause().resume();
        assertEquals("nick" + me, text(menu, R.id.nickName));
        assertEquals("注销", text(menu, R.id.loginButton));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.vipicon).getVisibility());
        assertEquals(View.VISIBLE, dot.getVisibility());

        int[] opts = {R.id.opt_search, R.id.opt_message, R.id.opt_mynews, R.id.opt_nearby, R.id.opt_index};
        Class<?>[] shown = {SearchFragment.class, MsgTabFragment.class, MyNewsFragment.class, NearbyFragment.class,
                IndexFragment.class};
        for (int i = 0; i < opts.length; i++) {
            menu.findViewById(opts[i]).performClick();
            idle();
            Fragment center = home.getSupportFragmentManager().findFragmentById(R.id.center_frame);
            assertEquals(shown[i], center.getClass());
        }
        menu.findViewById(R.id.opt_vip).performClick();
        assertEquals(PayActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.face).performClick();
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(me, ((Profile) profile.getSerializableExtra("toProfile")).getAccount());
    }

    @Test
    public void editProfile() throws Exception {
        Host.server();
        Host.config();
        String me = Host.newAccount();
        Host.signUp(me, 1);
        ProfileActivity own = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("toProfile", app().getAccountInfo())).setup().get();
        own.findViewById(R.id.rightBtn).performClick();
        UpdateProfileActivity edit = Host.next(own, UpdateProfileActivity.class);
        EditText nick = edit.findViewById(R.id.input_nickname);
        assertEquals("nick" + me, nick.getText().toString());
        nick.setText("新名字");

        // face: album chosen in the NotifyActivity dialog, then the picker's crop lands in the capture file
        edit.findViewById(R.id.changeface).performClick();
        NotifyActivity choose = Host.next(edit, NotifyActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_1).performClick();
        idle();
        assertTrue(choose.isFinishing());
        shadowOf(edit).receiveResult(choose.getIntent(), shadowOf(choose).getResultCode(),
                shadowOf(choose).getResultIntent());
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        try (FileOutputStream out = new FileOutputStream(ImageUtil.getCaptureTempFile())) {
            Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, null);

        edit.findViewById(R.id.cityshow).performClick();
        Dialog cityDialog = ShadowDialog.getLatestDialog();
        CityPicker picker = cityDialog.findViewById(R.id.citypicker);
        cityDialog.findViewById(R.id.cityChooseBtn).performClick();
        assertEquals(picker.getProvince() + " " + picker.getCity() + " " + picker.getDistrict(),
                text(edit.getWindow().getDecorView(), R.id.cityshow));

        edit.findViewById(R.id.ability_add).performClick();
        UpdateUserTagActivity tagPage = Host.next(edit, UpdateUserTagActivity.class);
        ListView tags = tagPage.findViewById(R.id.tagListView);
        Host.waitFor("the tag rows", () -> tags.getChildCount() > 4);
        tags.performItemClick(tags.getChildAt(0), 0, 0);
        tags.performItemClick(tags.getChildAt(2), 2, 2);
        tags.performItemClick(tags.getChildAt(4), 4, 4);
        tagPage.findViewById(R.id.submit).performClick();
        shadowOf(edit).receiveResult(tagPage.getIntent(), shadowOf(tagPage).getResultCode(),
                shadowOf(tagPage).getResultIntent());
        assertEquals("运动\n美食\n", Host.texts(edit.findViewById(R.id.myViewGroup)));

        edit.findViewById(R.id.submit).performClick();
        Host.waitFor("improveprofile", edit::isFinishing);
        assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
        Profile p = app().getAccountInfo();
        assertEquals("新名字", p.getNickName());
        assertEquals(4 | 16, p.getTag());
        assertEquals(picker.getProvince(), p.getProvince());
        assertTrue(p.getIcon(), p.getIcon().startsWith("http://service.example/files/pic1_"));
    }

    @Test
    public void loginAndRegisterInputChecks() throws Exception {
        Host.server();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("帐号或密码不能为空!", submit(login, "12345", "   "));
        assertEquals("帐号只能为数字且不能为空!", submit(login, "12a45", "secret"));

        RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
        assertEquals("请先同意产品使用协议！", submit(reg, "12345", "secret"));
        ((CheckBox) reg.findViewById(R.id.check_notify)).setChecked(true);
        assertEquals("帐号或密码不能为空!", submit(reg, "  ", "secret"));
        assertEquals("帐号只能为数字且不能为空!", submit(reg, "12a45", "secret"));
        assertEquals("帐号或密码长度不能少于5位!", submit(reg, "12345", "abcd"));
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(login.isFinishing() || reg.isFinishing());
    }

    @Test
    public void unknownAccountWrongPasswordAndTakenAccount() throws Exception {
        Host.server();
        String me = Host.newAccount();
        Host.signUp(me, 1);
        ((LoginHanlder) app().getBusinessHandler(AppConstants.HANDLER_LOGIN)).loginOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submit(login, me, "secret1");
        Host.toast("登录失败，帐号不存在或密码错误！");
        assertFalse(login.isFinishing());
        assertFalse(app().isLogin());

        RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
        ((CheckBox) reg.findViewById(R.id.check_notify)).setChecked(true);
        submit(reg, me, "secret");
        Host.toast("该号码已被他人注册！");
        assertNull(shadowOf(reg).getNextStartedActivity());
        assertFalse(reg.isFinishing());
    }
}

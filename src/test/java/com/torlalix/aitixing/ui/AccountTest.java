/*
 * Drives MainActivity's user page against the test server. The tests cover login and phone binding
 * through LoginActivity, the checks made before a login is posted, the privacy link, renaming and
 * the About screen. setUp records each request path the app sends, so a test can show whether a
 * request went out. The static helpers open the page, tap rows, fill the login form, wait for
 * toasts and hand finished screens' results back to MainActivity.
 */
package com.torlalix.aitixing.ui;

import static com.torlalix.aitixing.TestSupport.api;
import static com.torlalix.aitixing.TestSupport.await;
import static com.torlalix.aitixing.TestSupport.login;
import static com.torlalix.aitixing.TestSupport.newMobile;
import static com.torlalix.aitixing.TestSupport.server;
import static com.torlalix.aitixing.ui.StartTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.torlalix.aitixing.App;
import com.torlalix.aitixing.R;
import com.torlalix.aitixing.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rxhttp.RxHttpPlugins;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /** The paths of the requests the app sends. */
    final List<String> sent = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // Starts the shared server before any activity sends its first request.
        server();
        // Rebuilds the app's client from its current one, which keeps App's token interceptor, and
        // adds one that records each path; it runs on request threads, hence the thread-safe list.
        RxHttpPlugins.init(RxHttpPlugins.getOkHttpClient().newBuilder().addInterceptor(chain -> {
            sent.add(chain.request().url().encodedPath());
            return chain.proceed(chain.request());
        }).build());
    }

    static MainActivity userPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.bottom_tab)).getTabAt(1).select();
        // Selecting the tab commits a fragment transaction, so the user page's first list is
        // waited for before it is used.
        await(() -> main.findViewById(R.id.input_listView1).isShown());
        return main;
    }

    static void tap(Activity main, int list, int position) {
        ListView rows = main.findViewById(list);
        // performItemClick needs a row view, which the list's own adapter builds here; the
        // position is also passed as the id.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
    }

    /** Taps the username row (no username: not logged in) and opens the screen it starts. */
    static LoginActivity loginFromUserPage(MainActivity main) {
        tap(main, R.id.input_listView1, 0);
        // The user page starts its screens for a result, so the intent is taken from that queue;
        // building the screen from the same intent keeps its extras.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, started).setup().get();
    }

    /** Runs the main looper for about half a second of real time, for what should not happen. */
    static void settle() {
        // Five rounds of 100 ms looper time and 100 ms sleep give background replies a chance to
        // land before a test asserts they had no effect.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void fill(Activity login, String mobile, String code, boolean agree) {
        ((EditText) login.findViewById(R.id.mobile)).setText(mobile);
        ((EditText) login.findViewById(R.id.captcha)).setText(code);
        ((CheckBox) login.findViewById(R.id.agree)).setChecked(agree);
    }

    static void toast(String text) {
        // Tip posts the toast to the main looper, which await keeps running until the latest toast
        // text matches.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Requests a code on the login screen and gives the one the server stand-in issued. */
    static String requestCode(Activity login, String mobile) {
        ((EditText) login.findViewById(R.id.mobile)).setText(mobile);
        login.findViewById(R.id.sms_btn).performClick();
        toast("短信验证码已发送");
        return server().lastCode(mobile);
    }

    /** Hands the finished screen's result back to the start, as the system would. */
    static void handBack(MainActivity main, Activity screen) {
        await(screen::isFinishing);
        // Passing the screen's own starting intent lets the result carry the request code it was
        // started with; MainActivity then hands it to both pages.
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void loginFromUserPageWithCountdownCachesTokenAndLoadsProfile() {
        MainActivity main = userPage();
        ListView rows = main.findViewById(R.id.input_listView1);
        LoginActivity login = loginFromUserPage(main);

        String mobile = newMobile();
        String code = requestCode(login, mobile);
        TextView sms = login.findViewById(R.id.sms_btn);
        // Right after the request the button is locked and shows the seconds left, such as "59s";
        // running the looper for 60 s ends the countdown and restores the retry text and clicks.
        assertFalse(sms.isClickable());
        assertTrue(sms.getText().toString().matches("\\d+s"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("重新获取", sms.getText().toString());
        assertTrue(sms.isClickable());

        fill(login, mobile, code, true);
        login.findViewById(R.id.submit_btn).performClick();
        handBack(main, login);
        assertNotNull(App.getCache().getAsString("api_token"));
        // newMobile gives 11 digits, so for 13900012345 the default name is "用户2345" and the phone
        // row shows "139****2345".
        await(() -> ("用户" + mobile.substring(7)).equals(value(rows, 0)));
        assertEquals(mobile.substring(0, 3) + "****" + mobile.substring(7), value(rows, 1));
    }

    @Test
    public void loginChecksShowTipsAndPostNothing() {
        MainActivity main = userPage();
        LoginActivity login = loginFromUserPage(main);
        String mobile = newMobile();
        String code = requestCode(login, mobile);

        // Dropping the first digit leaves ten digits, the short code has one digit fewer, and the
        // unticked box comes last; each case is caught before anything is posted.
        fill(login, mobile.substring(1), code, true);
        login.findViewById(R.id.submit_btn).performClick();
        toast("请填写正确的手机号");
        fill(login, mobile, code.substring(1), true);
        login.findViewById(R.id.submit_btn).performClick();
        toast("请填写正确的验证码");
        fill(login, mobile, code, false);
        login.findViewById(R.id.submit_btn).performClick();
        toast("请先同意使用条款");

        settle();
        assertFalse(sent.contains("/login"));
        assertFalse(login.isFinishing());
        assertNull(App.getCache().getAsString("api_token"));
    }

    @Test
    public void loginWithWrongCodeShowsServerMessage() {
        MainActivity main = userPage();
        LoginActivity login = loginFromUserPage(main);
        String mobile = newMobile();
        String code = requestCode(login, mobile);

        // The code sent differs from the issued one: "000000", or "111111" if that was the one
        // issued.
        fill(login, mobile, code.equals("000000") ? "111111" : "000000", true);
        login.findViewById(R.id.submit_btn).performClick();
        toast("验证码错误");
        assertFalse(login.isFinishing());
        assertNull(App.getCache().getAsString("api_token"));
    }

    @Test
    public void privacyLinkOpensWebActivityShowingThatPage() {
        LoginActivity login = loginFromUserPage(userPage());
        // The link starts WebActivity plainly, not for a result, and the address it loads is read
        // from the WebView's shadow.
        login.findViewById(R.id.law).performClick();
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());

        WebActivity web = Robolectric.buildActivity(WebActivity.class, started).setup().get();
        WebView page = web.findViewById(R.id.web_view);
        assertEquals("https://www.app-site.example/privacy.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void bindFromPhoneRowShowsNewPhoneMasked() {
        // Logging in before the page is built lets its first profile load carry the token.
        login(newMobile());
        MainActivity main = userPage();
        ListView rows = main.findViewById(R.id.input_listView1);
        // Waiting for the phone value means the profile has loaded, so the row tap takes the
        // logged-in path that binds.
        await(() -> value(rows, 1).length() > 0);
        tap(main, R.id.input_listView1, 1);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(started.getBooleanExtra("isBind", false));
        LoginActivity bind = Robolectric.buildActivity(LoginActivity.class, started).setup().get();

        // A 138 prefix sets the new number apart from the 139 number used to log in, so the masked
        // row can only match after binding.
        String mobile = "138" + newMobile().substring(3);
        fill(bind, mobile, requestCode(bind, mobile), true);
        bind.findViewById(R.id.submit_btn).performClick();
        handBack(main, bind);
        await(() -> ("138****" + mobile.substring(7)).equals(value(rows, 1)));
        assertEquals(mobile, api("/contact").getString("mobile"));
    }

    static void rename(MainActivity main, String name) {
        tap(main, R.id.input_listView1, 0);
        // When logged in, the username row opens a rename dialog instead of the login screen.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !dialog.isShowing());
    }

    @Test
    public void renameSendsNewNameAndBlankSendsNothing() {
        login(newMobile());
        MainActivity main = userPage();
        ListView rows = main.findViewById(R.id.input_listView1);
        // The name must be loaded first, or the tap would open the login screen.
        await(() -> value(rows, 0).length() > 0);

        rename(main, "小明");
        await(() -> "小明".equals(value(rows, 0)));
        assertEquals("小明", api("/profile").getJSONObject("user").getString("username"));
        assertTrue(sent.contains("/profile/save"));

        // With sent cleared, a blank name must send no save, and both the row and the server keep
        // the earlier name.
        sent.clear();
        rename(main, "");
        settle();
        assertFalse(sent.contains("/profile/save"));
        assertEquals("小明", value(rows, 0));
        assertEquals("小明", api("/profile").getJSONObject("user").getString("username"));
    }

    @Test
    public void aboutShowsVersionServiceAndLogo() throws Exception {
        MainActivity main = userPage();
        // The expected text comes from the server; the wait covers MainActivity's own /init
        // request, which caches it whenever its answer arrives.
        String service = api("/init").getString("service");
        await(() -> service.equals(App.getCache().getAsString("service")));
        tap(main, R.id.input_listView3, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        String versionName = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertEquals("v" + versionName, ((TextView) about.findViewById(R.id.version)).getText().toString());
        assertEquals(service, ((TextView) about.findViewById(R.id.service)).getText().toString());
        ImageView logo = about.findViewById(R.id.logo);
        // The logo is waited for until its drawable is a bitmap, since it may arrive after setup.
        await(() -> logo.getDrawable() instanceof BitmapDrawable);
    }
}

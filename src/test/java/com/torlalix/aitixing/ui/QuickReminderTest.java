/*
 * Drives the quick-reminder screens for birthdays, clocks and credit cards under Robolectric,
 * opening each one from the launcher's new button and then the editor's matching button. Helpers
 * fill in rows by tapping them, typing into the dialog a row opens, flipping switches with touch
 * events and dragging picker wheels, and then submit. Results are checked in one of two ways: by
 * passing each screen's result back up the chain so the home list reloads, or by asking the test
 * server for the first stored reminder. The fields keep what open built so a test can later route
 * results back in order.
 */
package com.torlalix.aitixing.ui;

import static com.torlalix.aitixing.TestSupport.await;
import static com.torlalix.aitixing.TestSupport.login;
import static com.torlalix.aitixing.TestSupport.newMobile;
import static com.torlalix.aitixing.ui.StartTest.homeAdapter;
import static com.torlalix.aitixing.ui.StartTest.value;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.suke.widget.SwitchButton;
import com.torlalix.aitixing.App;
import com.torlalix.aitixing.R;
import com.torlalix.aitixing.TestSupport;
import com.torlalix.aitixing.model.Const;
import com.torlalix.aitixing.model.NotifyDay;
import com.weigan.loopview.LoopView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class QuickReminderTest {
    /**
     * Set by open and read later to hand each screen's result back to the screen that started it.
     */
    MainActivity main;
    Intent newIntent;
    NewActivity newer;
    Intent quickIntent;

    @Before
    public void setUp() {
        // Brings up the test server that the reminder screens and firstStored talk to.
        TestSupport.server();
    }

    /** From the launcher: home's new button, then the quick button, each screen from its intent. */
    <T extends Activity> T open(int button, Class<T> type) {
        // Each step reads the intent the previous screen asked to start for result and builds the
        // next activity from that intent, so the extras it carries reach the screen as they would
        // in the app.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.new_btn).performClick();
        newIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        newer = Robolectric.buildActivity(NewActivity.class, newIntent).setup().get();
        newer.findViewById(button).performClick();
        quickIntent = shadowOf(newer).getNextStartedActivityForResult().intent;
        // Fails early if the button opened a different screen than the caller expects.
        assertEquals(type.getName(), quickIntent.getComponent().getClassName());
        return Robolectric.buildActivity(type, quickIntent).setup().get();
    }

    static ListView rows(Activity activity) {
        return activity.findViewById(R.id.input_listView);
    }

    static void tapRow(Activity activity, int position) {
        ListView list = rows(activity);
        // Rows exist only once the list has laid out its children; clicking before then would find
        // no child at that position.
        await(() -> list.getChildCount() > position);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** Types into the input dialog the row opened and confirms. */
    static void typeInDialog(String text) {
        // Reads the most recent alert dialog, so this must be called right after the tap that
        // opened it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Taps the switch of a toggle row, as a finger would, until its row value flips. */
    static void toggle(Activity activity, int position) {
        ListView list = rows(activity);
        // The touch reaches the switch only after it has a size; a zero-width view would not take
        // the tap.
        await(() -> list.getChildCount() > position && list.getChildAt(position).getWidth() > 0);
        String before = value(list, position);
        SwitchButton button = list.getChildAt(position).findViewById(R.id.switch_button);
        // A down and an up at the same point and time, 5 px into the switch, read as one tap
        // rather than a drag.
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        // Waiting for the row's stored value to change, rather than the switch's look, shows the
        // screen recorded the flip.
        await(() -> !before.equals(value(list, position)));
    }

    /** Drags the wheel up by n rows (down when n < 0). */
    static void drag(Dialog dialog, int wheel, int n) {
        LoopView view = dialog.findViewById(wheel);
        long t = SystemClock.uptimeMillis();
        // Each row counts as 48 px of finger travel, starting far enough down that even n = 40
        // keeps y positive (2000 - 40 * 48 = 80); for n = 3 the finger goes from 2000 to 1856, and
        // for n = -1 from 2000 to 2048.
        float y = 2000;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y - n * 48, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y - n * 48, 0));
    }

    static int selected(Dialog dialog, int wheel) {
        return ((LoopView) dialog.findViewById(wheel)).getSelectedItem();
    }

    static void submit(Activity activity) {
        activity.findViewById(R.id.submit_btn).performClick();
        // Submission runs asynchronously, so this waits for the screen to finish before reading
        // its result code.
        await(activity::isFinishing);
        assertEquals(Const.FAST_CODE, shadowOf(activity).getResultCode());
    }

    /** The first day with reminders the server lists for the logged-in user. */
    static JSONObject firstStored() throws IOException {
        // Queries the server directly, using the token that login cached, so the test sees what
        // was stored rather than what the app shows.
        Request request = new Request.Builder()
                .url(TestSupport.server().baseUrl() + "/notify/lists?size=1")
                .header("token", App.getCache().getAsString("api_token")).build();
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            // Takes the first reminder of the first day; a freshly logged-in user has only what
            // the test just posted.
            return JSON.parseObject(response.body().string()).getJSONArray("data")
                    .getJSONObject(0).getJSONArray("notifyList").getJSONObject(0);
        }
    }

    @Test
    public void birthdayIsPostedAndHomeListReloadsThroughNewActivity() {
        login(newMobile());
        NewBirthdayActivity quick = open(R.id.birthday_btn, NewBirthdayActivity.class);
        // The home list must first show as empty, so a non-empty list later can only come from the
        // reload below.
        await(() -> main.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        // The receiving phone loads asynchronously; without it, submit is refused with the
        // bind-phone tip that the last test checks.
        await(() -> quick.notifyReceiveMobile != null);
        toggle(quick, 3);
        toggle(quick, 4); // before the picks below, which rebuild the rows

        tapRow(quick, 0);
        typeInDialog("小明");
        tapRow(quick, 1);
        Dialog dates = ShadowDialog.getLatestDialog();
        // Dragging by minus the current index moves the month wheel to its first item, whatever
        // month it opened on.
        drag(dates, R.id.loopViewMonth, -selected(dates, R.id.loopViewMonth));
        drag(dates, R.id.loopViewDay, 40); // 31 January
        drag(dates, R.id.loopViewMonth, 1); // February's wheel ends at 29, and the day with it
        dates.findViewById(R.id.submit_btn).performClick();
        tapRow(quick, 2);
        Dialog advance = ShadowDialog.getLatestDialog();
        // Moves the advance wheel three rows, which the row shows as the 3-day value checked
        // below.
        drag(advance, R.id.loopViewDay, 3);
        advance.findViewById(R.id.submit_btn).performClick();
        assertEquals("2月29日", value(rows(quick), 1));
        assertEquals("3天", value(rows(quick), 2));
        submit(quick);

        // Hands the quick screen's result to the editor as Android would; the editor answers by
        // finishing with the reload code, and that result is then handed to the launcher.
        shadowOf(newer).receiveResult(quickIntent, Const.FAST_CODE, shadowOf(quick).getResultIntent());
        assertTrue(newer.isFinishing());
        assertEquals(Const.RELOAD_CODE, shadowOf(newer).getResultCode());
        shadowOf(main).receiveResult(newIntent, Const.RELOAD_CODE, shadowOf(newer).getResultIntent());
        await(() -> homeAdapter(main).getItemCount() > 0); // yearly: once a year
        NotifyDay.Notify notify = homeAdapter(main).getDataSource().get(0).notifyList.get(0);
        assertEquals("小明的生日还有3天", notify.message);
        assertEquals(4, notify.noticeDateType);
        // The stored day is the chosen day minus the advance: 29 February less 3 days gives 02-26.
        assertEquals("02-26", notify.noticeDate);
        assertArrayEquals(new int[]{2}, notify.receivers);
    }

    @Test
    public void clockPostsZeroPaddedTimeAndWeekendChoice() throws IOException {
        login(newMobile());
        NewClockActivity quick = open(R.id.clock_btn, NewClockActivity.class);
        await(() -> quick.notifyReceiveMobile != null);
        toggle(quick, 1); // before the time pick, which rebuilds the rows

        tapRow(quick, 0);
        Dialog time = ShadowDialog.getLatestDialog();
        // The hour wheel moves one row down and the minute wheel twenty-five; the row shows the
        // time unpadded, while the stored time must have two digits each.
        drag(time, R.id.loopViewHour, -1);
        drag(time, R.id.loopViewMinute, -25);
        time.findViewById(R.id.submit_btn).performClick();
        assertEquals("6时5分", value(rows(quick), 0));
        submit(quick);

        JSONObject stored = firstStored();
        assertEquals("06:05", stored.getString("noticeTime"));
        // With the switch flipped, all seven day indexes 0 to 6 are stored.
        assertEquals("0,1,2,3,4,5,6", stored.getString("noticeDate"));
    }

    /** Opens the credit-card screen from the launcher, its phone loaded and the bank name typed. */
    NewCreditCardActivity openCard() {
        NewCreditCardActivity card = open(R.id.credit_card_btn, NewCreditCardActivity.class);
        // Same wait as on the other screens: without the loaded phone, submit is refused.
        await(() -> card.notifyReceiveMobile != null);
        tapRow(card, 0);
        typeInDialog("招商");
        return card;
    }

    @Test
    public void creditCardPostsBankAndDayOfMonth() throws IOException {
        login(newMobile());
        NewCreditCardActivity quick = openCard();
        toggle(quick, 3); // call, before the day pick, which rebuilds the rows
        tapRow(quick, 1);
        Dialog days = ShadowDialog.getLatestDialog();
        // Index 14 on a wheel that starts at day 1 is the 15th.
        drag(days, R.id.loopViewDay, 14);
        days.findViewById(R.id.submit_btn).performClick();
        assertEquals("每月15日", value(rows(quick), 1));
        submit(quick);

        JSONObject stored = firstStored();
        // The stored message is built from the typed bank name; it is not entered separately.
        assertEquals("招商信用卡还款日", stored.getString("message"));
        assertEquals("15", stored.getString("noticeDate"));
        // With the call switch flipped, the receivers hold two codes, 1 and 2.
        assertEquals("[1,2]", stored.getString("receivers"));
    }

    @Test
    public void creditCardDayWheelLeftUnmovedPostsDayOne() throws IOException {
        login(newMobile());
        NewCreditCardActivity quick = openCard();
        tapRow(quick, 1);
        // Confirming without touching the wheel must still pick its first item, day 1, rather than
        // leave the row empty.
        ShadowDialog.getLatestDialog().findViewById(R.id.submit_btn).performClick();
        assertEquals("每月1日", value(rows(quick), 1));
        submit(quick);
        assertEquals("1", firstStored().getString("noticeDate"));
    }

    /** Submits and checks the tip shows, the screen stays and no request went out (no spinner). */
    static void assertRefused(Activity activity, String tip) {
        // Counted before the tap, so any dialog shown by a request would raise the count.
        int dialogs = ShadowDialog.getShownDialogs().size();
        activity.findViewById(R.id.submit_btn).performClick();
        await(() -> tip.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void birthdayAndCreditCardWithoutDateShowTipAndPostNothing() {
        login(newMobile());
        NewBirthdayActivity birthday = open(R.id.birthday_btn, NewBirthdayActivity.class);
        await(() -> birthday.notifyReceiveMobile != null);
        tapRow(birthday, 0);
        typeInDialog("小明");
        // The name is set but no date was picked, so only the date check can refuse.
        assertRefused(birthday, "请选择日期");

        // The card screen has its bank name typed by openCard but its day row left untouched.
        assertRefused(openCard(), "请选择日期");
    }

    @Test
    public void withoutBoundPhoneTheTipShowsAndNothingIsPosted() {
        // No login here, so the screen never gets a receiving phone.
        NewClockActivity quick = open(R.id.clock_btn, NewClockActivity.class);
        assertRefused(quick, "请绑定接收手机");
    }
}

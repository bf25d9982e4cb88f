/*
 * Drives the screen for adding and editing reminders from the home screen, and checks the result
 * on the screen, on home, in the activity's fields and on the test server. openNew and edit build
 * MainActivity and click either its new button or a listed reminder. start then builds NewActivity
 * from the intent home started for a result, and handBack returns that activity's result to home.
 * The time is picked in a dialog whose tabs hold once, weekly, monthly and yearly picker
 * fragments: tab and page find the shown page, wheel and set drag its LoopView wheels, check
 * clicks day boxes, and pick submits it. Media players are collected in players, and each one
 * reports a fixed duration, so the voice row and the voice length can be asserted.
 */
package com.torlalix.aitixing.ui;

import static android.Manifest.permission.RECORD_AUDIO;
import static com.torlalix.aitixing.TestSupport.api;
import static com.torlalix.aitixing.TestSupport.await;
import static com.torlalix.aitixing.TestSupport.login;
import static com.torlalix.aitixing.TestSupport.newMobile;
import static com.torlalix.aitixing.TestSupport.server;
import static com.torlalix.aitixing.ui.StartTest.addOneOff;
import static com.torlalix.aitixing.ui.StartTest.homeAdapter;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.suke.widget.SwitchButton;
import com.torlalix.aitixing.App;
import com.torlalix.aitixing.R;
import com.torlalix.aitixing.model.Const;
import com.torlalix.aitixing.model.NotifyDay.Notify;
import com.torlalix.aitixing.ui.picker.MonthPickerFragment;
import com.torlalix.aitixing.ui.picker.TimePickerFragment;
import com.torlalix.aitixing.ui.picker.WeekPickerFragment;
import com.torlalix.aitixing.ui.picker.YearPickerFragment;
import com.weigan.loopview.LoopView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The tall h900dp screen lets each ListView lay out views for all of its rows, which row and tap
 * read through getChildAt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class NewReminderTest {
    /**
     * Set by openNew, or by a test itself, and read by firstDay and handBack.
     */
    MainActivity main;
    /**
     * Kept so that handBack can hand the result to home under the same intent that home started.
     */
    Intent started;
    /**
     * Every player shadow created since setUp, in order of creation, so the last one is the
     * newest.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        server();
        // Every source reports a duration of 4500 ms with no preparation delay, which the voice
        // row shows as 4 seconds and which is saved as voiceLength 4.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    NewActivity openNew() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.new_btn).performClick();
        return start();
    }

    /** Builds the screen home started; its result goes back to home through handBack. */
    NewActivity start() {
        // The started intent is taken off home's queue, so there must be a new start each time
        // this is called.
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(NewActivity.class, started).setup().get();
    }

    /** Opens the editor from the index-th reminder of the first day at home. */
    NewActivity edit(int index) {
        // Waits until the first day has a row at index before clicking that row's content.
        await(() -> firstDay().getChildCount() > index);
        firstDay().getChildAt(index).findViewById(R.id.content_wrap).performClick();
        return start();
    }

    ListView firstDay() {
        ViewGroup days = main.findViewById(R.id.recycler_view);
        // With no days yet, an empty ListView stands in, so that waits on getChildCount see 0
        // instead of failing.
        return days.getChildCount() == 0 ? new ListView(main) : days.getChildAt(0).findViewById(R.id.notify_list);
    }

    String homeMessage() {
        return ((TextView) firstDay().getChildAt(0).findViewById(R.id.message)).getText().toString();
    }

    void handBack(NewActivity a, int code) {
        // The result code and intent are read only once the screen is finishing.
        await(a::isFinishing);
        assertEquals(code, shadowOf(a).getResultCode());
        shadowOf(main).receiveResult(started, code, shadowOf(a).getResultIntent());
    }

    /** The reminders of the first day the server lists for the user. */
    static JSONArray stored() throws Exception {
        // Calls the server directly with the token that App cached at login, without going through
        // the screens.
        Request request = new Request.Builder().url(server().baseUrl() + "/notify/lists")
                .header("token", App.getCache().getAsString("api_token")).build();
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            JSONArray days = JSON.parseObject(response.body().string()).getJSONArray("data");
            // With no days, the empty days array itself comes back, so size() is 0 and isEmpty()
            // holds.
            return days.isEmpty() ? days : days.getJSONObject(0).getJSONArray("notifyList");
        }
    }

    static ListView rows(NewActivity a) { // the option rows: time, voice, SMS, call, importance, phone
        return a.findViewById(R.id.input_listView);
    }

    static String row(NewActivity a, int position) {
        View v = rows(a).getChildAt(position);
        // A row that is not laid out yet gives null, so a wait that compares with equals keeps
        // waiting.
        return v == null ? null : ((TextView) v.findViewById(R.id.value)).getText().toString();
    }

    static void tap(NewActivity a, int position) {
        // The row's position is passed as both its position and its id.
        rows(a).performItemClick(rows(a).getChildAt(position), position, position);
    }

    static void toggle(NewActivity a, int position) {
        ((SwitchButton) rows(a).getChildAt(position).findViewById(R.id.switch_button)).toggle();
        // Waits until the row's value reads "1", so this helper only serves to switch a row on.
        await(() -> "1".equals(StartTest.value(rows(a), position)));
    }

    /** Clicks, and waits for the tip as a toast. */
    static void click(View button, String tip) {
        // The count is taken before the click, so only a toast raised by this click ends the wait;
        // a null tip means no toast is awaited.
        int toasts = ShadowToast.shownToastCount();
        button.performClick();
        if (tip != null) {
            await(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(tip, ShadowToast.getTextOfLatestToast());
        }
    }

    /** Taps the time row and shows that tab of the dialog (-1: the tab it opens at). */
    static View tab(NewActivity a, int tab, Class<? extends Fragment> type) {
        // Row 0 is the time row.
        tap(a, 0);
        shadowOf(Looper.getMainLooper()).idle(); // the dialog's own jump to its tab comes first
        return page(a, tab, type);
    }

    static View page(NewActivity a, int tab, Class<? extends Fragment> type) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A tab below 0 leaves the dialog on the tab it opened at.
        if (tab >= 0) {
            ((TabLayout) dialog.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        }
        View root = dialog.getWindow().getDecorView();
        // A one-element array lets the lambda hand the found view out.
        View[] page = new View[1];
        await(() -> a.getSupportFragmentManager().getFragments().stream().anyMatch(f -> type.isInstance(f)
                && (page[0] = f.getView()) != null && page[0].getRootView() == root && page[0].isShown()));
        return page[0];
    }

    /** Drags a wheel so that the item at index is selected. */
    static void wheel(View page, int id, int index) {
        LoopView wheel = page.findViewById(id);
        // The drag is taken as 48 pixels per item from the current item. For example, with item 0
        // selected and index 5, it goes from y 300 to 300 - 5 * 48 = 60.
        float to = 300 - (index - wheel.getSelectedItem()) * 48;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Action 0 is ACTION_DOWN, which starts at y 300; the move and the up end at the
            // target.
            wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, action == 0 ? 300 : to, 0));
        }
    }

    /**
     * The order in which set takes its items: year, month, day, hour, minute.
     */
    static final int[] WHEELS = {R.id.loopViewYear, R.id.loopViewMonth, R.id.loopViewDay, R.id.loopViewHour,
            R.id.loopViewMinute};

    /** Drags the last wheels (of year, month, day, hour, minute) to these items, in that order. */
    static void set(View page, int... items) {
        for (int i = 0; i < items.length; i++) {
            // The items fill the last wheels. Two items, as in set(week, 9, 5), start at WHEELS[3]
            // (hour, minute); four items start at month.
            wheel(page, WHEELS[5 - items.length + i], items[i]);
        }
    }

    static void check(View v, String... texts) {
        for (String text : texts) {
            // Every matching box found is clicked, so naming a day that is already checked
            // unchecks it.
            if (v instanceof CheckBox && ((CheckBox) v).getText().toString().trim().equals(text)) {
                v.performClick();
            }
            // Recurses into every child, so boxes at any depth are matched.
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                check(((ViewGroup) v).getChildAt(i), text);
            }
        }
    }

    /** Submits a picker: the dialog closes, the screen has the text and form. */
    static void pick(NewActivity a, View page, String text, String form) {
        // The dialog is held before the submit, because the submit closes it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        page.findViewById(R.id.submit_btn).performClick();
        // The form is checked at once after the click, and the row text is awaited after that.
        assertEquals(form, a.notifyTimeFormat);
        assertFalse(dialog.isShowing());
        await(() -> text.equals(row(a, 0)));
    }

    @Test
    public void newReminderTakesEachTabSwitchesAndPhoneAndHomeShowsIt() {
        String mobile = newMobile();
        login(mobile);
        NewActivity a = openNew();
        // A new user has no reminders, so home shows its empty view.
        await(() -> main.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        // Row 5 is the phone row, filled with the mobile of the logged-in user.
        await(() -> mobile.equals(row(a, 5)));

        View week = tab(a, 1, WeekPickerFragment.class);
        check(week, "一", "三");
        set(week, 9, 5);
        pick(a, week, "星期一,三 9时5分", "W1,3T09:05");
        View month = tab(a, 2, MonthPickerFragment.class);
        check(month, "1", "5");
        set(month, 8, 5);
        pick(a, month, "每月1日,5日 8时5分", "M1,5T08:05");
        View year = tab(a, 3, YearPickerFragment.class);
        set(year, 2, 7, 9, 7);
        pick(a, year, "每年3月8日9时7分", "Y03-08T09:07");
        // The one-off wheels start at the current year, so year offset 1 is the next year.
        int next = LocalDate.now().getYear() + 1;
        View once = tab(a, 0, TimePickerFragment.class);
        set(once, 1, 11, 23, 8, 5);
        pick(a, once, next + "年12月24日8时5分", "D" + next + "-12-24T08:05");

        ((EditText) a.findViewById(R.id.message_view)).setText("交房租");
        // Rows 3 and 4 are the call and importance switches; the expected receivers and level
        // follow.
        toggle(a, 3);
        toggle(a, 4);
        click(a.findViewById(R.id.submit_btn), null);
        handBack(a, Const.RELOAD_CODE);

        // Home reloads after the result and then lists exactly one day.
        await(() -> homeAdapter(main).getItemCount() == 1);
        Notify shown = homeAdapter(main).getDataSource().get(0).notifyList.get(0);
        assertEquals("交房租", shown.message);
        assertEquals(next + "-12-24 08:05", shown.noticeDate + " " + shown.noticeTime);
        assertArrayEquals(new int[]{1, 2}, shown.receivers);
        assertEquals(1, shown.level);
    }

    @Test
    public void switchesSetBeforeTheTimePickArePostedAsSet() throws Exception {
        String mobile = newMobile();
        login(mobile);
        NewActivity a = openNew();
        await(() -> mobile.equals(row(a, 5)));
        // QuickReminderTest's toggle is used here, and the switches are flipped before any time
        // exists.
        QuickReminderTest.toggle(a, 2);
        QuickReminderTest.toggle(a, 3);
        QuickReminderTest.toggle(a, 4);
        // The yearly page is submitted with its wheels as they open, which gives a valid time.
        tab(a, 3, YearPickerFragment.class).findViewById(R.id.submit_btn).performClick();
        ((EditText) a.findViewById(R.id.message_view)).setText("开会");
        click(a.findViewById(R.id.submit_btn), null);
        // No handBack is needed, because the server is read directly.
        await(a::isFinishing);
        JSONObject sent = stored().getJSONObject(0);
        assertEquals("[2] 1", sent.get("receivers") + " " + sent.get("level"));
    }

    /** Holds the record button and lets go; the player reading the file back is prepared. */
    String record(NewActivity a) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof VoiceRecordDialog && dialog.isShowing());
        View hold = dialog.findViewById(R.id.line_progress);
        // A press and release on the progress view makes one recording.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 80, 80, 0));
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 80, 80, 0));
        // Only the newest player is prepared, since it is the one reading the new file back.
        players.get(players.size() - 1).invokePreparedListener();
        await(() -> "已录制4秒".equals(row(a, 1)));
        // The record dialog and any other dialog have closed.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        return a.notifyVoiceLocalFile;
    }

    @Test
    public void voiceIsRecordedPlayedReRecordedAndUploaded() throws Exception {
        login(newMobile());
        NewActivity a = openNew();
        await(() -> a.notifyReceiveMobile != null);
        // Without the permission, tapping the voice row asks only for RECORD_AUDIO.
        tap(a, 1);
        PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{RECORD_AUDIO}, asked.requestedPermissions);
        shadowOf(a.getApplication()).grantPermissions(RECORD_AUDIO);
        // The callback is called by hand, with result 0 (granted), after the shadow grant.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        String first = record(a);

        // Once there is a recording, tapping the voice row opens a playback dialog for that file.
        tap(a, 1);
        Dialog play = ShadowDialog.getLatestDialog();
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(first), player.getDataSource());
        player.invokePreparedListener();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // Retry closes playback and deletes the file; record() then checks that a record dialog is
        // showing.
        play.findViewById(R.id.retry).performClick();
        assertFalse(play.isShowing() || new File(first).exists());
        await(() -> "".equals(row(a, 1)));
        String second = record(a);
        // the host's recorder writes nothing; a device's would have written the audio
        Files.write(Paths.get(second), "#!AMR-WB\n".getBytes());

        // Some time is still needed, so the yearly page is submitted as it opens.
        tab(a, 3, YearPickerFragment.class).findViewById(R.id.submit_btn).performClick();
        click(a.findViewById(R.id.submit_btn), null);
        handBack(a, Const.RELOAD_CODE);
        await(() -> homeAdapter(main).getItemCount() > 0);
        Notify shown = homeAdapter(main).getDataSource().get(0).notifyList.get(0);
        assertEquals(4, shown.voiceLength);
        Request voice = new Request.Builder().url(shown.voice).build();
        // The server serves the uploaded bytes at the reminder's voice URL.
        assertEquals("#!AMR-WB\n", new OkHttpClient().newCall(voice).execute().body().string());

        NewActivity edited = edit(0); // its voice discarded in playback, a message instead
        await(() -> edited.notifyReceiveMobile != null);
        tap(edited, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.retry).performClick();
        ShadowDialog.getLatestDialog().dismiss(); // the record dialog, left without recording
        ((EditText) edited.findViewById(R.id.message_view)).setText("不要语音了");
        click(edited.findViewById(R.id.submit_btn), null);
        await(edited::isFinishing);
        // Saving the edit without a voice leaves the stored voice empty.
        assertNull(stored().getJSONObject(0).get("voice"));
    }

    static void press(View hold) {
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 80, 80, 0));
    }

    static void lift(View hold) {
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 80, 80, 0));
    }

    View holdToRecord(NewActivity a) {
        // With the permission already granted, tapping the voice row opens the record dialog
        // directly.
        shadowOf(a.getApplication()).grantPermissions(RECORD_AUDIO);
        tap(a, 1);
        return ShadowDialog.getLatestDialog().findViewById(R.id.line_progress);
    }

    @Test
    public void recordingEndedByTheCountdownIsHandedOnOnce() {
        NewActivity a = openNew();
        View hold = holdToRecord(a);
        press(hold);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21)); // the 20 s run out
        // The countdown ending creates exactly one player, to read the file back.
        assertEquals(1, players.size());
        players.get(0).invokePreparedListener();
        await(() -> "已录制4秒".equals(row(a, 1)));
        lift(hold);
        assertEquals(1, players.size()); // nothing more read back for the screen
    }

    /** A device's recorder: start() fails while the microphone is busy, and stop() throws before
     * a start and when nothing was recorded (no time has passed since the start). */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        /**
         * Static so that the test can set it before the shadow's instance exists; the test sets it
         * back to false after use.
         */
        static boolean busy;
        /**
         * The uptime at which start last ran.
         */
        long started;

        @Implementation
        protected void start() {
            if (busy) {
                throw new IllegalStateException("microphone busy");
            }
            // The clock advances only when the test moves it, so a stop right after a start reads
            // the same uptime.
            started = SystemClock.uptimeMillis();
            super.start();
        }

        @Implementation
        protected void stop() {
            // Stopping a recorder that is not recording, for example after a failed start, throws.
            if (getState() != STATE_RECORDING) {
                throw new IllegalStateException();
            }
            if (SystemClock.uptimeMillis() == started) {
                throw new RuntimeException("stop failed.");
            }
            super.stop();
        }
    }

    @Test
    @Config(shadows = DeviceRecorder.class)
    public void recorderThatFailsOrRecordsNothingLeavesTheDialogOpen() {
        NewActivity a = openNew();
        View hold = holdToRecord(a);
        DeviceRecorder.busy = true;
        press(hold);
        // The exception's message from start is shown as the toast.
        await(() -> "microphone busy".equals(ShadowToast.getTextOfLatestToast()));
        lift(hold);
        DeviceRecorder.busy = false;
        press(hold); // a tap too brief to record
        lift(hold);
        // After both failures the dialog is still open, no player was made and the voice row is
        // empty.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, players.size());
        assertEquals("", row(a, 1));
    }

    @Test
    public void pickersComeBackWhenTheScreenIsRecreated() {
        // The same steps as openNew, but the controller is kept so that the screen can be
        // recreated.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.new_btn).performClick();
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<NewActivity> screen = Robolectric.buildActivity(NewActivity.class, started).setup();
        // Every tab's page is shown once, so that all four picker fragments exist before the
        // recreate.
        tab(screen.get(), 0, TimePickerFragment.class);
        page(screen.get(), 1, WeekPickerFragment.class);
        page(screen.get(), 2, MonthPickerFragment.class);
        page(screen.get(), 3, YearPickerFragment.class);
        screen.recreate(); // as after a rotation
        NewActivity a = screen.get();
        // After the recreate, a picker still opens, takes a pick and submits.
        View month = tab(a, 2, MonthPickerFragment.class);
        check(month, "1");
        set(month, 8, 5);
        pick(a, month, "每月1日 8时5分", "M1T08:05");
    }

    @Test
    public void listedReminderOpensFilledForEachKindAndSavesInPlace() throws Exception {
        login(newMobile());
        LocalDate today = LocalDate.now();
        // Monday to Sunday (1 to 7) map to 1 to 6 and then 0, so Sunday is day 0 in the W form.
        int weekday = today.getDayOfWeek().getValue() % 7;
        // The ISO text yyyy-MM-dd is cut to MM-dd, as the Y form wants.
        String monthDay = today.toString().substring(5);
        addOneOff(today, "08:05", "一次");
        api("/notify/create", "time", "W" + weekday + "T09:05", "message", "每周");
        // Today's date is in the list, so the monthly reminder shows on today.
        api("/notify/create", "time", "M1,2,3,4,5,6," + today.getDayOfMonth() + "T10:05", "message", "每月");
        api("/notify/create", "time", "Y" + monthDay + "T11:07", "message", "每年");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();

        String day = monthDay.replace('-', '月') + "日";
        // Texts read back from the server pad hours and minutes to two digits, unlike texts from a
        // fresh pick. charAt(weekday) takes index 0 for Sunday, and the monthly text is cut after
        // five days.
        String[] texts = {today.getYear() + "年" + day + "08时05分", "星期" + "日一二三四五六".charAt(weekday)
                + "09时05分", "每月1日,2日,3日,4日,5日...10时05分", "每年" + day + "11时07分"};
        NewActivity a = null;
        // Goes from the last row to the first, each time from home; texts[i] relies on home
        // ordering the four rows by their times.
        for (int i = 3; i >= 0; i--) {
            NewActivity opened = a = edit(i);
            String text = texts[i];
            await(() -> text.equals(row(opened, 0)) && opened.notifyReceiveMobile != null);
            // A screen opened from a listed reminder has the edit title.
            assertEquals("修改提醒", ((TextView) a.findViewById(R.id.title)).getText().toString());
        }
        // The id of the first row, which the save must keep.
        int id = homeAdapter(main).getDataSource().get(0).notifyList.get(0).id;
        ((EditText) a.findViewById(R.id.message_view)).setText("改过了");
        click(a.findViewById(R.id.submit_btn), null);
        handBack(a, Const.EDIT_CODE);

        Notify shown = homeAdapter(main).getDataSource().get(0).notifyList.get(0);
        assertEquals(id + " 改过了", shown.id + " " + shown.message);
        await(() -> "改过了".equals(homeMessage()) && firstDay().getChildCount() == 4);
        // The edit changes the reminder in place, so the server still holds four.
        assertEquals(4, stored().size());
        assertEquals(id + " 改过了", stored().getJSONObject(0).get("id") + " "
                + stored().getJSONObject(0).get("message"));
    }

    @Test
    public void deleteAsksThenRemovesReminderFromServerAndHomeList() throws Exception {
        login(newMobile());
        // Both reminders fall on the same day, so they are the two rows of the first day.
        addOneOff(LocalDate.now().plusDays(1), "08:05", "要删的");
        addOneOff(LocalDate.now().plusDays(1), "09:00", "留下的");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NewActivity a = edit(0);

        a.findViewById(R.id.delete_btn).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要删除吗？", shadowOf(ask).getMessage().toString());
        // Nothing is deleted before the question is confirmed.
        assertEquals(2, stored().size());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        handBack(a, Const.DEL_CODE);

        // Home drops the row from its data as soon as it gets the DEL_CODE result.
        assertEquals(1, homeAdapter(main).getDataSource().get(0).notifyList.size());
        await(() -> firstDay().getChildCount() == 1 && "留下的".equals(homeMessage()));
        assertEquals(1, stored().size());
        assertEquals("留下的", stored().getJSONObject(0).get("message"));
    }

    @Test
    public void submitChecksTimeThenPhoneThenContentAndPhoneRowLogsIn() throws Exception {
        NewActivity a = openNew(); // no one logged in: no phone
        View submit = a.findViewById(R.id.submit_btn);
        // With nothing set, the time is checked first.
        click(submit, "请选择提醒时间");
        tab(a, 3, YearPickerFragment.class).findViewById(R.id.submit_btn).performClick();
        click(submit, "请绑定接收手机");

        // With no one logged in, the phone row shows a prompt to bind a phone.
        assertEquals("点击绑定手机", row(a, 5));
        // Tapping the phone row starts the login screen for a result.
        tap(a, 5);
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        LoginActivity in = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        String mobile = newMobile();
        ((EditText) in.findViewById(R.id.mobile)).setText(mobile);
        in.findViewById(R.id.sms_btn).performClick();
        // The test server keeps the last code it sent to each mobile.
        await(() -> server().lastCode(mobile) != null);
        ((EditText) in.findViewById(R.id.captcha)).setText(server().lastCode(mobile));
        ((CheckBox) in.findViewById(R.id.agree)).setChecked(true);
        in.findViewById(R.id.submit_btn).performClick();
        await(in::isFinishing);
        // The login result is handed back to the reminder screen by hand.
        shadowOf(a).receiveResult(intent, shadowOf(in).getResultCode(), shadowOf(in).getResultIntent());
        await(() -> mobile.equals(row(a, 5)));
        tap(a, 5);
        // With a phone bound, tapping the row starts nothing.
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        click(submit, "提醒内容和语音至少输入一种");
        assertFalse(a.isFinishing());
        // The failed submit left the screen open and sent nothing.
        assertTrue(stored().isEmpty());
    }

    @Test
    public void eachPickerReadsItsTimeFormBackWhenReopened() {
        NewActivity a = openNew();
        // The one-off wheels start at the current year, so offset 2 is two years on.
        int year = LocalDate.now().getYear() + 2;
        View once = tab(a, 0, TimePickerFragment.class);
        set(once, 2, 10, 4, 7, 42);
        reopen(a, once, TimePickerFragment.class, year + "年11月5日7时42分", "D" + year + "-11-05T07:42");
        View week = tab(a, 1, WeekPickerFragment.class);
        // Sunday and Saturday are picked, and the last box sets the holiday filter.
        check(week, "日", "六", "法定节假日不提醒");
        set(week, 23, 9);
        reopen(a, week, WeekPickerFragment.class, "星期天,六 23时9分", "W0,6T23:09");
        assertEquals("1", a.notifyFilterHoliday); // the monthly one: see the cut with "..." below
        View yearly = tab(a, 3, YearPickerFragment.class);
        set(yearly, 11, 30, 12, 0);
        reopen(a, yearly, YearPickerFragment.class, "每年12月31日12时0分", "Y12-31T12:00");
    }

    /** Submits; the reopened dialog shows that tab and, submitted unchanged, gives the same. */
    static void reopen(NewActivity a, View page, Class<? extends Fragment> type, String text, String form) {
        // The first pick submits the page as set; the second reopens the dialog, which lands on
        // this tab without a select.
        pick(a, page, text, form);
        pick(a, tab(a, -1, type), text, form);
    }

    @Test
    public void oneOffPickerGivesFebruary29DaysOnlyInLeapYears() {
        NewActivity a = openNew();
        int now = LocalDate.now().getYear();
        int leap = now;
        // Finds the first leap year from now on.
        while (!Year.isLeap(leap)) {
            leap++;
        }
        // Picks a common year that is not before now: the next year when now is a leap year, and
        // otherwise the year just before the leap year.
        int common = leap > now ? leap - 1 : leap + 1;
        View once = tab(a, 0, TimePickerFragment.class);
        set(once, leap - now, 1, 40, 6, 0);
        // Index 28 is February 29th.
        assertEquals(28, ((LoopView) once.findViewById(R.id.loopViewDay)).getSelectedItem());
        pick(a, once, leap + "年2月29日6时0分", "D" + leap + "-02-29T06:00");

        once = tab(a, -1, TimePickerFragment.class);
        // Moving the year to a common year pulls the 29th back to index 27, the 28th.
        wheel(once, R.id.loopViewYear, common - now);
        assertEquals(27, ((LoopView) once.findViewById(R.id.loopViewDay)).getSelectedItem());
        pick(a, once, common + "年2月28日6时0分", "D" + common + "-02-28T06:00");

        View yearly = tab(a, 3, YearPickerFragment.class); // no year: 31 January to February is the 29th
        set(yearly, 0, 30, 6, 0);
        wheel(yearly, R.id.loopViewMonth, 1);
        pick(a, yearly, "每年2月29日6时0分", "Y02-29T06:00");
    }

    @Test
    public void monthlyPickerCutsItsTextWithDotsPastFiveDaysAndReadsItBack() {
        NewActivity a = openNew();
        View month = tab(a, 2, MonthPickerFragment.class);
        // Exactly five days still fit in the text.
        check(month, "1", "2", "3", "4", "5");
        set(month, 8, 5);
        pick(a, month, "每月1日,2日,3日,4日,5日 8时5分", "M1,2,3,4,5T08:05");
        month = tab(a, -1, MonthPickerFragment.class);
        // A sixth day makes the text end in dots after the fifth, while the form still lists all
        // six.
        check(month, "6");
        pick(a, month, "每月1日,2日,3日,4日,5日... 8时5分", "M1,2,3,4,5,6T08:05");
    }

    @Test
    public void weeklyAndMonthlyPickersNeedAtLeastOneDay() {
        NewActivity a = openNew();
        click(tab(a, 1, WeekPickerFragment.class).findViewById(R.id.submit_btn), "至少需要选择一天");
        // The dialog stays open after the first refusal, so page switches tabs in it without
        // tapping the row again.
        click(page(a, 2, MonthPickerFragment.class).findViewById(R.id.submit_btn), "至少需要选择一天");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Neither refused submit set a time form.
        assertNull(a.notifyTimeFormat);
    }
}

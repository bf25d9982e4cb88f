/*
 * Tests the home page's day list against the test server, with reminders created through its API
 * under a new user per test. Times are posted as "D<date>T<hh:mm>" for one-off reminders and
 * "W<weekday>T<hh:mm>" for weekly ones. start waits for the first load to settle, and the helpers
 * read the list's data, its laid-out rows and their inner reminder views. The tests cover loading,
 * refresh, load-more, back-to-top, the empty view, the date picker, deletion, voice playback,
 * editor results and row styling.
 */
package com.torlalix.aitixing.ui;

import static com.torlalix.aitixing.TestSupport.api;
import static com.torlalix.aitixing.TestSupport.await;
import static com.torlalix.aitixing.TestSupport.login;
import static com.torlalix.aitixing.TestSupport.newMobile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.torlalix.aitixing.App;
import com.torlalix.aitixing.R;
import com.torlalix.aitixing.TestSupport;
import com.torlalix.aitixing.model.Const;
import com.torlalix.aitixing.model.NotifyDay;
import com.torlalix.aitixing.utils.ResponseParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
public class HomeListTest {
    private static final LocalDate TODAY = LocalDate.now();

    @Before
    public void setUp() {
        TestSupport.server();
        // A fresh user per test keeps reminders made by other tests out of the list.
        login(newMobile());
    }

    private static JSONObject add(String time, String message, String sms, String call) {
        return api("/notify/create", "time", time, "message", message, "sms", sms, "call", call);
    }

    private static JSONObject once(LocalDate day, String message) {
        return add("D" + day + "T08:00", message, "1", "0");
    }

    private static JSONObject weekly(LocalDate onDay, String message) {
        // getValue gives 1 for Monday through 7 for Sunday, so % 7 turns Sunday into 0: a
        // Wednesday gives "W3T09:00" and a Sunday "W0T09:00".
        return add("W" + onDay.getDayOfWeek().getValue() % 7 + "T09:00", message, "1", "0");
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first load is done once the refresh layout is idle and either some day has arrived
        // or the empty view is showing.
        await(() -> idle(activity) && (days(activity).size() > 0
                || activity.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE));
        return activity;
    }

    private static boolean idle(MainActivity activity) { // no refresh or load-more going on
        return refresh(activity).getState() == RefreshState.None;
    }

    private static RefreshLayout refresh(MainActivity activity) {
        // The refresh layout field is read straight from the home fragment, which the test can
        // reach because it shares the package.
        return activity.homeFragment.mRefreshLayout;
    }

    private static List<NotifyDay> days(MainActivity activity) {
        return StartTest.homeAdapter(activity).getDataSource();
    }

    private static List<String> dates(MainActivity activity) {
        return days(activity).stream().map(day -> day.date).collect(Collectors.toList());
    }

    private static List<String> messages(NotifyDay day) {
        return day.notifyList.stream().map(notify -> notify.message).collect(Collectors.toList());
    }

    /** The laid-out row of a day (its date header, menu and inner list). */
    private static View row(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // RecyclerView binds rows only as they are laid out, so the holder is waited for.
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The view of a day's reminder, made by the row's own adapter. */
    private static View item(MainActivity activity, int day, int position) {
        ListView inner = row(activity, day).findViewById(R.id.notify_list);
        // A null convertView makes the adapter build a new view, so each call gives a fresh
        // reminder view.
        return inner.getAdapter().getView(position, null, inner);
    }

    /** The editor's intent as a device hands it over: extras parcelled, so objects are copies. */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Intent openEditor(MainActivity activity, int day, int position) {
        // Tapping the content area starts the editor for a result; its intent is taken from the
        // shadow's queue.
        item(activity, day, position).findViewById(R.id.content_wrap).performClick();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void listLoadsDaysFromStartDate() {
        once(TODAY.minusDays(1), "昨天");
        once(TODAY.plusDays(3), "三天后");
        once(TODAY.plusDays(1), "明天");
        MainActivity activity = start();

        // The label shows today, and yesterday's reminder is left out; only days that have
        // reminders are listed, in order, so the day two days out is absent.
        assertEquals(TODAY.toString(), text(activity.getWindow().getDecorView(), R.id.date_pick));
        assertEquals(List.of(TODAY.plusDays(1).toString(), TODAY.plusDays(3).toString()), dates(activity));
        assertEquals("明天", text(item(activity, 0, 0), R.id.message));
    }

    @Test
    public void refreshReloadsFromTheDateShown() {
        once(TODAY.plusDays(1), "A");
        MainActivity activity = start();
        // B is made after the first load, so it only appears once the refresh reloads.
        once(TODAY.plusDays(2), "B");

        refresh(activity).autoRefresh();
        await(() -> days(activity).size() == 2 && idle(activity));
        assertEquals(List.of(TODAY.plusDays(1).toString(), TODAY.plusDays(2).toString()), dates(activity));
    }

    @Test
    public void loadMoreAppendsTheDaysAfterTheLastAcrossMonthEnd() {
        LocalDate jan31 = LocalDate.of(TODAY.getYear() + 1, 1, 31);
        // Counting i from 9 down to -1 makes eleven consecutive days ending one day past the
        // month's end; the first load holds the ten up to the 31st, and load-more must add the
        // next day across the month end.
        for (int i = 9; i >= -1; i--) once(jan31.minusDays(i), "d" + i);
        MainActivity activity = start();
        assertEquals(10, days(activity).size());
        assertEquals(jan31.toString(), days(activity).get(9).date);

        refresh(activity).autoLoadMore();
        await(() -> days(activity).size() > 10 && idle(activity));
        assertEquals(List.of(jan31.plusDays(1).toString()), dates(activity).subList(10, dates(activity).size()));
    }

    @Test
    public void backToTopShowsOnceScrolledAndScrollsBack() {
        for (int i = 1; i <= 10; i++) once(TODAY.plusDays(i), "d" + i);
        MainActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        View backTop = activity.findViewById(R.id.back_top);
        // Scrolling to the tenth day shows the back-to-top button; tapping it scrolls back and
        // hides the button again as INVISIBLE.
        list.scrollToPosition(9);
        await(() -> backTop.getVisibility() == View.VISIBLE);
        backTop.performClick();
        await(() -> backTop.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void emptyViewShowsWhenServerHasNothingOrRefuses() {
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());

        // An unknown token makes the server answer with its not-logged-in code, which
        // ResponseParser turns into NotLoginException.
        App.getCache().put("api_token", "unknown"); // refused: not logged in
        List<Throwable> crashes = new CopyOnWriteArrayList<>(); // what would end the app on a device
        // Errors that no subscriber takes reach the RxJava error handler, collected here; the list
        // must stay empty, so the refusal has to end in the empty view rather than as an
        // undelivered error.
        RxJavaPlugins.setErrorHandler(crashes::add);
        try {
            MainActivity refused = start();
            assertEquals(View.VISIBLE, refused.findViewById(R.id.empty_view).getVisibility());
            assertEquals(List.of(), crashes);
        } finally {
            RxJavaPlugins.setErrorHandler(null);
        }
    }

    private static void drag(View wheel, int items) {
        // ACTION_DOWN, MOVE and UP over items × 48 px turn a wheel by that many rows; a negative
        // count drags down to earlier items.
        float y = 500, to = y - items * 48; // a row is 48 px; dragging up picks later items
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, to, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, to, 0));
    }

    @Test
    public void datePickerFinishTodayAndCancel() {
        once(TODAY, "今天");
        once(LocalDate.of(2027, 3, 10), "十号");
        once(LocalDate.of(2027, 3, 25), "二十五号");
        MainActivity activity = start();
        TextView label = activity.findViewById(R.id.date_pick);

        activity.findViewById(R.id.date_pick_wrap).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup wheels = (ViewGroup) root.getChildAt(1); // under the app's layout: year, month, day
        drag(wheels.getChildAt(0), 100); // the last year of the range: 2027
        drag(wheels.getChildAt(1), 100); // its last month: March
        drag(wheels.getChildAt(2), 100); // its last day: 28
        // Dragging back eight rows from day 28 gives day 20, which the label then shows.
        drag(wheels.getChildAt(2), -8);
        picker.findViewById(R.id.tv_finish).performClick();
        assertFalse(picker.isShowing());
        assertEquals("2027-03-20", label.getText().toString());
        // The list reloads from the picked date, so the 10th is dropped and the 25th is the only
        // day left.
        await(() -> dates(activity).equals(List.of("2027-03-25")) && idle(activity));

        activity.findViewById(R.id.date_pick_wrap).performClick();
        assertTrue(picker.isShowing());
        picker.findViewById(R.id.iv_cancel).performClick();
        assertFalse(picker.isShowing());
        assertEquals("2027-03-20", label.getText().toString());

        activity.findViewById(R.id.date_pick_wrap).performClick();
        // The today button closes the picker, resets the label and reloads from today, whose
        // reminder comes first.
        picker.findViewById(R.id.tv_today).performClick();
        assertFalse(picker.isShowing());
        assertEquals(TODAY.toString(), label.getText().toString());
        await(() -> dates(activity).get(0).equals(TODAY.toString()) && idle(activity));
    }

    @Test
    public void dayMenuDeletesItsOneOffsAfterWarningWhenRepeatingStay() {
        LocalDate soon = TODAY.plusDays(1), shared = TODAY.plusDays(3);
        once(soon, "单次1");
        add("D" + soon + "T10:00", "单次2", "1", "0");
        once(shared, "单次3");
        weekly(shared, "每周");
        MainActivity activity = start();
        assertEquals(soon.toString(), dates(activity).get(0));

        // The option button opens the day's menu; a day holding only one-off reminders is deleted
        // at once, with no warning dialog.
        row(activity, 0).findViewById(R.id.option).performClick();
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.menu_wrap).getVisibility());
        row(activity, 0).findViewById(R.id.delete_day).performClick();
        await(() -> dates(activity).get(0).equals(shared.toString()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        row(activity, 0).findViewById(R.id.option).performClick();
        row(activity, 0).findViewById(R.id.delete_day).performClick();
        // The shared day also has a weekly reminder, so a warning is shown; confirming removes
        // only the one-off, and the weekly one stays.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> days(activity).get(0).notifyList.size() == 1);
        assertEquals(List.of("每周"), messages(days(activity).get(0)));

        // A refresh reloads from the server to show the deletions were saved there, not only in
        // the list.
        refresh(activity).autoRefresh(); // what the server kept
        await(() -> idle(activity) && !dates(activity).contains(soon.toString()));
        assertEquals(shared.toString(), dates(activity).get(0));
        assertEquals(List.of("每周"), messages(days(activity).get(0)));
    }

    @Test
    public void daysDeletedBeforeEitherAnswersAreBothRemoved() {
        once(TODAY.plusDays(1), "一");
        once(TODAY.plusDays(2), "二");
        MainActivity activity = start();
        // With the io scheduler swapped for a TestScheduler, both delete requests wait until
        // triggerActions runs them in order, so both taps land before either reply.
        TestScheduler io = new TestScheduler(); // holds both requests
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        try {
            row(activity, 0).findViewById(R.id.delete_day).performClick();
            row(activity, 1).findViewById(R.id.delete_day).performClick();
            io.triggerActions(); // the first day's answer comes first
        } finally {
            // reset clears every RxJava hook, the io handler included, before later tests run.
            RxJavaPlugins.reset();
        }
        assertEquals(List.of(), dates(activity));
    }

    @Test
    public void voiceBubblePlaysTheVoiceUrl() throws Exception {
        // add sends only form fields, so a reminder with a voice file and a voice_length of 3 is
        // posted here as multipart, with the cached token.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("time", "D" + TODAY.plusDays(1) + "T08:00").addFormDataPart("voice_length", "3")
                .addFormDataPart("voiceFile", "v.amr", RequestBody.create(new byte[]{1, 2}, null)).build();
        new OkHttpClient().newCall(new Request.Builder().url(TestSupport.server().baseUrl() + "/notify/create")
                .header("token", App.getCache().getAsString("api_token")).post(body).build()).execute().close();
        // Every data source reports 3000 ms, and the create listener collects each player's shadow
        // so the test sees what the bubble tap makes.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity activity = start();
        String voice = days(activity).get(0).notifyList.get(0).voice;
        assertTrue(voice.startsWith(TestSupport.server().baseUrl() + "/voice/"));

        View bubble = item(activity, 0, 0).findViewById(R.id.voice_wrap);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        // One tap makes exactly one player for the voice URL; after the prepared callback is fired
        // by hand, the player is started.
        bubble.performClick();
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(voice), players.get(0).getDataSource());
        players.get(0).invokePreparedListener();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    /** Hands back what the editor returns on save: the server's Notify and the day it was opened with. */
    private static void saved(MainActivity activity, Intent started, JSONObject notify) throws IOException {
        // Wrapping the JSON as a code-0 answer lets ResponseParser build the inner
        // NotifyDay.Notify the way the app does; the day comes from a parcelled copy of the
        // started intent.
        Intent result = new Intent().putExtra("notify", ResponseParser.parse("{\"code\":0,\"data\":" + notify + "}", NotifyDay.Notify.class))
                .putExtra("notifyDay", parcelled(started).getSerializableExtra("notifyDay"));
        // The result is parcelled as well, so the list receives copies and not the objects it
        // handed out.
        shadowOf(activity).receiveResult(started, Const.EDIT_CODE, parcelled(result));
    }

    @Test
    public void editResultReplacesOneOffOnItsDayAndRepeatingOnEveryDay() throws IOException {
        LocalDate soon = TODAY.plusDays(1);
        int onceId = once(soon, "旧单次").getIntValue("id");
        int weeklyId = weekly(soon.plusDays(1), "旧每周").getIntValue("id");
        MainActivity activity = start();
        int size = days(activity).size();

        // Posting /notify/create with the existing id edits that reminder; the result must swap
        // the one-off on its own day without changing the day count.
        saved(activity, openEditor(activity, 0, 0), api("/notify/create", "id", "" + onceId,
                "time", "D" + soon + "T07:30", "message", "新单次", "sms", "1"));
        assertEquals(size, days(activity).size());
        assertEquals(List.of("新单次"), messages(days(activity).get(0)));
        assertEquals("07:30", days(activity).get(0).notifyList.get(0).noticeTime);
        assertEquals("旧每周", days(activity).get(1).notifyList.get(0).message);

        // The weekly edit carries the date it was opened on; every later day holds only that
        // reminder, each must show the new text, and a rendered row is checked as well.
        saved(activity, openEditor(activity, 1, 0), api("/notify/create", "id", "" + weeklyId, "time",
                "W" + soon.plusDays(1).getDayOfWeek().getValue() % 7 + "T09:00", "message", "新每周", "sms", "1",
                "date", soon.plusDays(1).toString()));
        assertEquals(List.of("新单次"), messages(days(activity).get(0)));
        for (NotifyDay day : days(activity).subList(1, size)) assertEquals(List.of("新每周"), messages(day));
        assertEquals("新每周", text(item(activity, 2, 0), R.id.message));
    }

    @Test
    public void delResultRemovesReminderAndDropsDaysLeftEmpty() {
        LocalDate shared = TODAY.plusDays(2);
        once(shared, "单次");
        int weeklyId = weekly(shared, "每周").getIntValue("id");
        MainActivity activity = start();
        assertTrue(days(activity).size() > 1);

        // Position 1 of the shared day is the weekly reminder at 09:00, which comes after the
        // one-off at 08:00.
        Intent started = openEditor(activity, 0, 1);
        api("/notify/delete", "id", "" + weeklyId);
        // The delete result carries only the id; the weekly reminder goes from every day, days
        // left empty are dropped, and the empty view stays hidden.
        shadowOf(activity).receiveResult(started, Const.DEL_CODE, new Intent().putExtra("notifyId", weeklyId));
        assertEquals(List.of(shared.toString()), dates(activity));
        assertEquals(List.of("单次"), messages(days(activity).get(0)));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void rowShowsPastTimeGreyLaterDarkAndIconsForReceiversAndRepeat() {
        // Today at 00:00 has already passed and shows grey #CCCCCC; tomorrow at 00:00 is still
        // ahead and shows #333333.
        add("D" + TODAY + "T00:00", "过去", "1", "1");
        add("D" + TODAY.plusDays(1) + "T00:00", "以后", "0", "1");
        add("W" + TODAY.plusDays(2).getDayOfWeek().getValue() % 7 + "T00:00", "重复", "1", "0");
        add("D" + TODAY.plusDays(2) + "T23:00", "无", "0", "0");
        MainActivity activity = start();

        View past = item(activity, 0, 0), later = item(activity, 1, 0);
        TextView pastTime = past.findViewById(R.id.time_str), laterTime = later.findViewById(R.id.time_str);
        assertEquals(Color.parseColor("#CCCCCC"), pastTime.getCurrentTextColor());
        assertEquals(Color.parseColor("#333333"), laterTime.getCurrentTextColor());
        // An sms or call value of "1" shows its icon and "0" hides it as GONE; the loop icon shows
        // only for the weekly reminder and is INVISIBLE otherwise.
        assertIcons(past, View.VISIBLE, View.VISIBLE, View.INVISIBLE);
        assertIcons(later, View.GONE, View.VISIBLE, View.INVISIBLE);
        // On day 2 the weekly reminder at 00:00 comes before the 23:00 one-off, so it is at
        // position 0.
        assertIcons(item(activity, 2, 0), View.VISIBLE, View.GONE, View.VISIBLE);
        assertIcons(item(activity, 2, 1), View.GONE, View.GONE, View.INVISIBLE);
    }

    private static void assertIcons(View item, int sms, int tel, int loop) {
        assertEquals(sms, item.findViewById(R.id.sms_icon).getVisibility());
        assertEquals(tel, item.findViewById(R.id.tel_icon).getVisibility());
        assertEquals(loop, item.findViewById(R.id.loop_icon).getVisibility());
    }
}

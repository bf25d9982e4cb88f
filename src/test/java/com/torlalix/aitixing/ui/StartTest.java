/*
 * Tests the launcher against a test server: the home list of stored reminders, the user tab's
 * profile and monthly counts, the reload after the editor returns, dropping answers that arrive
 * after the launcher is destroyed, and the new button after a recreate. Each test starts with the
 * server up and a fresh phone number logged in. Reminders are stored through the API directly, so
 * each screen has known data to load. QuickReminderTest also uses the homeAdapter and value
 * helpers to read the home list and list rows.
 */
package com.torlalix.aitixing.ui;

import static com.torlalix.aitixing.TestSupport.api;
import static com.torlalix.aitixing.TestSupport.await;
import static com.torlalix.aitixing.TestSupport.login;
import static com.torlalix.aitixing.TestSupport.newMobile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.torlalix.aitixing.App;
import com.torlalix.aitixing.R;
import com.torlalix.aitixing.TestSupport;
import com.torlalix.aitixing.model.Const;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Kept so the user tab test can compare its rows against the number that logged in.
     */
    String mobile;

    @Before
    public void setUp() {
        TestSupport.server();
        mobile = newMobile();
        login(mobile);
    }

    static void addOneOff(LocalDate day, String time, String message) {
        // The time is sent as "D", the ISO date, "T" and the time joined together, with sms on and
        // call off.
        api("/notify/create", "time", "D" + day + "T" + time, "message", message, "sms", "1",
                "call", "0", "level", "0", "holiday", "0");
    }

    static NotifyListAdapter homeAdapter(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Tests read the adapter's data source rather than the drawn rows.
        return (NotifyListAdapter) list.getAdapter();
    }

    @Test
    public void startShowsHomeListOfStoredRemindersAndCachesService() {
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        addOneOff(tomorrow, "08:05", "买牛奶");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list loads asynchronously, so this waits for one day to appear before reading it.
        await(() -> homeAdapter(activity).getItemCount() == 1);

        assertEquals(tomorrow.toString(), homeAdapter(activity).getDataSource().get(0).date);
        assertEquals("买牛奶", homeAdapter(activity).getDataSource().get(0).notifyList.get(0).message);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recycler_view).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        // Service details arrive by a separate request and are cached under "service"; waiting
        // here checks that this request completes too.
        await(() -> App.getCache().getAsString("service") != null);
    }

    @Test
    public void userTabShowsProfileAndMonthlyCounts() {
        addOneOff(LocalDate.now(), "23:59", "今天");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.bottom_tab);
        tabs.getTabAt(1).select();

        ListView rows1 = activity.findViewById(R.id.input_listView1);
        ListView rows2 = activity.findViewById(R.id.input_listView2);
        // Waits until the tab is visible and the second row has loaded, because the profile
        // arrives after the tab switch.
        await(() -> rows1.isShown() && value(rows1, 1).length() > 0);
        assertTrue(!activity.findViewById(R.id.recycler_view).isShown());
        // The name shows the phone from index 7 on, and the second row masks indexes 3 to 6; a
        // number 13800001234 gives 138****1234.
        assertEquals("用户" + mobile.substring(7), value(rows1, 0));
        assertEquals(mobile.substring(0, 3) + "****" + mobile.substring(7), value(rows1, 1));
        // The reminder added today counts once in the first count row, and the second row stays at
        // zero.
        await(() -> "1次".equals(value(rows2, 0)));
        assertEquals("0次", value(rows2, 1));
    }

    static String value(ListView list, int position) {
        // Rows are read from the adapter's data, not from the views, and a missing value reads as
        // empty so callers can compare strings.
        String value = ((OptionsAdapter) list.getAdapter()).dataSource().get(position).getValue();
        return value == null ? "" : value;
    }

    @Test
    public void reloadResultFromEditorReachesHomeList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> activity.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.new_btn).performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Stored after the editor opens, so only a reload on the result can bring it into the
        // list.
        addOneOff(LocalDate.now().plusDays(2), "10:00", "新的");
        shadowOf(activity).receiveResult(started, Const.RELOAD_CODE, new Intent().putExtra("reload", 1));

        await(() -> homeAdapter(activity).getItemCount() == 1);
    }

    @Test
    public void answersArrivingAfterTheLauncherIsGoneAreDropped() {
        TestScheduler io = new TestScheduler(); // holds the requests until the screen is gone
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        List<Throwable> crashes = new CopyOnWriteArrayList<>(); // what would end the app on a device
        RxJavaPlugins.setErrorHandler(crashes::add);
        try {
            ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the home list asks
            launcher.pause().stop().destroy();
            io.triggerActions(); // the list and the profile answer
            shadowOf(Looper.getMainLooper()).idle();
            // No error reached the global handler and no toast showed, so the answers meant for
            // the destroyed screen were dropped quietly.
            assertEquals(List.of(), crashes);
            assertEquals(0, ShadowToast.shownToastCount());
        } finally {
            // Restores the default schedulers and error handler so later tests make real requests.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void newButtonOpensTheEditorAfterTheLauncherIsRecreated() {
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        launcher.recreate(); // as after a rotation: the home page comes back on its own
        // The button is clicked on the restored home page's own view, found among the fragment
        // manager's fragments, rather than through the activity.
        for (Fragment page : launcher.get().getSupportFragmentManager().getFragments()) {
            if (page instanceof HomeFragment) {
                page.getView().findViewById(R.id.new_btn).performClick();
                Intent started = shadowOf(launcher.get()).getNextStartedActivityForResult().intent;
                assertEquals(NewActivity.class.getName(), started.getComponent().getClassName());
            }
        }
    }
}

/*
 * Shows a yearly reminder picker and hands the result to the hosting NewActivity: a fixed "every
 * year" wheel plus month, day, hour and minute wheels. onCreateView fills selectMonth, selectDay,
 * selectHour and selectMinute from a saved string starting with "Y" or from the current clock,
 * then builds the wheels. The month wheel rebuilds the day wheel whenever it changes. Each wheel
 * listener writes its pick into the matching field. The submit button turns the fields into a
 * readable text and a zero-padded "Y" string for activity.timePickCallback.
 */
package com.torlalix.aitixing.ui.picker;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.weigan.loopview.LoopView;
import com.weigan.loopview.OnItemSelectedListener;
import com.torlalix.aitixing.R;
import com.torlalix.aitixing.ui.NewActivity;

import java.util.ArrayList;
import java.util.Calendar;

public class YearPickerFragment extends Fragment {
    NewActivity activity;
    LoopView loopViewYear, loopViewMonth, loopViewDay, loopViewHour, loopViewMinute;
    int selectMonth = 0, selectDay = 0, selectHour = 0, selectMinute = 0;
    /**
     * Built with the fragment and used only for the defaults when no yearly string is saved.
     */
    Calendar calendar = Calendar.getInstance();

    /**
     * onCreateView reads activity.notifyTimeFormat; it takes the activity from the host, so a page
     * recreated through the empty constructor has it too.
     */
    public static YearPickerFragment newInstance(NewActivity activity) {
        YearPickerFragment fragment = new YearPickerFragment();
        fragment.activity = activity;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_year_picker, container, false);
        // A page the system recreates, as after a rotation, comes through the empty constructor,
        // so the activity is taken from the host, which is the one newInstance was given.
        activity = (NewActivity) getActivity();

        /* ************************ 读取打开时间 ****************************/
        String format = activity.notifyTimeFormat; //将提醒时间进行转换
        // Any format not starting with "Y", including date or week strings, falls back to the
        // current month, day and time.
        if (format == null || !format.startsWith("Y")) {
            // 表示是首次使用，显示为当前时间
            selectMonth = calendar.get(Calendar.MONTH) + 1;
            selectDay = calendar.get(Calendar.DAY_OF_MONTH);
            selectHour = calendar.get(Calendar.HOUR_OF_DAY);
            selectMinute = calendar.get(Calendar.MINUTE);
        } else {
            // Fixed offsets mirror the submit output: month at 1-2, day at 4-5, hour at 7-8 and
            // minute at 10-11, each two digits.
            selectMonth = Integer.parseInt(format.substring(1, 3));
            selectDay = Integer.parseInt(format.substring(4, 6));
            selectHour = Integer.parseInt(format.substring(7, 9));
            selectMinute = Integer.parseInt(format.substring(10, 12));
        }
        /* ************************ 读取打开时间 ****************************/

        //设置滑轮
        initYears(view);
        // initYears, called just before, also builds the month and day wheels through initMonth;
        // the hour and minute wheels are independent of them.
        initHour(view);
        initMinute(view);
        //添加确认按钮
        view.findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //输出方式：每年1月1日10时10分，格式化的时候Y01-01T10:10
                String displayTime = "每年" + selectMonth + "月" + selectDay + "日" + selectHour + "时" + selectMinute + "分";
                String m = selectMonth + "";
                if (selectMonth < 10)
                    m = "0" + selectMonth;
                String d = selectDay + "";
                if (selectDay < 10)
                    d = "0" + selectDay;
                String H = selectHour + "";
                if (selectHour < 10)
                    H = "0" + selectHour;
                String M = selectMinute + "";
                if (selectMinute < 10)
                    M = "0" + selectMinute;
                // Unlike the date page there is no year in this string, and the holiday-filter
                // slot of the callback is fixed at "0".
                String formatTime = "Y" + m + "-" + d + "T" + H + ":" + M;
                activity.timePickCallback(displayTime, formatTime, "0");
            }
        });
        return view;
    }

    // 设置年份（固定为每年）
    private void initYears(View root) {
        loopViewYear = root.findViewById(R.id.loopViewYear);

        ArrayList<String> list = new ArrayList<>();
        // A single entry with no listener, so this wheel never changes any field and holds no
        // year.
        list.add("每年");
        //设置是否循环播放
        loopViewYear.setNotLoop();
        //设置分割线颜色
        loopViewYear.setDividerColor(Color.DKGRAY);
        //设置原始数据
        loopViewYear.setItems(list);
        loopViewYear.setInitPosition(0);
        // Month and day wheels are built once here from the parsed or current values.
        initMonth(root);
    }

    // 设置月
    private void initMonth(View root) {
        loopViewMonth = root.findViewById(R.id.loopViewMonth);
        ArrayList<String> listMonth = new ArrayList<>();
        ArrayList<Integer> dates = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            listMonth.add(i + "月");
            dates.add(i);
        }
        //设置是否循环播放
        loopViewMonth.setNotLoop();
        //设置分割线颜色
        loopViewMonth.setDividerColor(Color.DKGRAY);
        loopViewMonth.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                //设置日
                initDay(root, daysOfMonth(index));
                // The field keeps the 1-based month; daysOfMonth above takes the zero-based index
                // instead.
                selectMonth = dates.get(index);
            }
        });
        //设置原始数据
        loopViewMonth.setItems(listMonth);
        // Position is month - 1; getSelectedItem is then passed to daysOfMonth as the zero-based
        // month index.
        loopViewMonth.setCurrentPosition(selectMonth - 1);
        //设置日
        initDay(root, daysOfMonth(loopViewMonth.getSelectedItem()));
    }

    // 设置多级联动的日期
    private void initDay(View root, int dayOfMonth) {
        loopViewDay = root.findViewById(R.id.loopViewDay);
        ArrayList<String> listDay = new ArrayList<>();
        ArrayList<Integer> days = new ArrayList<>();
        for (int i = 1; i <= dayOfMonth; i++) {
            listDay.add(i + "日");
            days.add(i);
        }
        //设置是否循环播放
        loopViewDay.setNotLoop();
        //设置分割线颜色
        loopViewDay.setDividerColor(Color.DKGRAY);
        loopViewDay.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                selectDay = days.get(index);
            }
        });
        //设置原始数据
        loopViewDay.setItems(listDay);
        // Clamps the kept day to the month length, e.g. 31 becomes 30 when switching to a 30-day
        // month, so the position stays inside the list.
        selectDay = Math.min(selectDay, dayOfMonth);
        loopViewDay.setCurrentPosition(selectDay - 1);
    }

    // 设置多级联动的小时
    private void initHour(View root) {
        loopViewHour = root.findViewById(R.id.loopViewHour);
        ArrayList<String> listHour = new ArrayList<>();
        ArrayList<Integer> dates = new ArrayList<>();
        for (int i = 0; i <= 23; i++) {
            listHour.add(i + "时");
            dates.add(i);
        }
        //设置是否循环播放
        loopViewHour.setNotLoop();
        //设置分割线颜色
        loopViewHour.setDividerColor(Color.DKGRAY);
        loopViewHour.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                selectHour = dates.get(index);
            }
        });
        //设置原始数据
        loopViewHour.setItems(listHour);
        // Hour value equals its position in the 0-23 list.
        loopViewHour.setCurrentPosition(selectHour);
    }

    // 设置多级联动的分钟
    private void initMinute(View root) {
        loopViewMinute = root.findViewById(R.id.loopViewMinute);
        ArrayList<String> listMinute = new ArrayList<>();
        ArrayList<Integer> dates = new ArrayList<>();
        for (int i = 0; i <= 59; i++) {
            listMinute.add(i + "分");
            dates.add(i);
        }
        //设置是否循环播放
        loopViewMinute.setNotLoop();
        //设置分割线颜色
        loopViewMinute.setDividerColor(Color.DKGRAY);
        loopViewMinute.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                selectMinute = dates.get(index);
            }
        });
        //设置原始数据
        loopViewMinute.setItems(listMinute);
        // Minute value equals its position in the 0-59 list.
        loopViewMinute.setCurrentPosition(selectMinute);
    }

    // 获取一个月有多少天
    private int daysOfMonth(int month) {
        // month is the zero-based index. With no year to check, February always gets 29, so the
        // 29th can be picked for every year. Indices 3, 5, 8 and 10 keep the default 30.
        int day = 30;
        switch (month) {
            case 0: // 1月
            case 2: // 3月
            case 4: // 5月
            case 6: // 7月
            case 7: // 8月
            case 9: // 10月
            case 11: // 12月
                day = 31;
                break;
            case 1: // 2月
                day = 29;
                break;
        }
        return day;
    }
}

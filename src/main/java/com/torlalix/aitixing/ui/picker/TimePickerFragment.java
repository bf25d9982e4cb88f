/*
 * Shows a date-and-time picker built from five scroll wheels and hands the chosen moment back to
 * the hosting NewActivity. onCreateView fills selectYear through selectMinute from the current
 * clock or from a saved string starting with "D". It then builds the wheels and wires the submit
 * button. Each wheel's listener writes its pick into the matching field. The year and month wheels
 * also rebuild the wheels below them, so the day list fits the chosen month and year. On submit
 * the fields become a readable text and a zero-padded "D" string for activity.timePickCallback.
 */
package com.torlalix.aitixing.ui.picker;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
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

public class TimePickerFragment extends Fragment {
    private static String TAG = "XXX";
    NewActivity activity;
    LoopView loopViewYear, loopViewMonth, loopViewDay, loopViewHour, loopViewMinute;
    // 日期的默认值
    int selectYear = 0, selectMonth = 0, selectDay = 0, selectHour = 0, selectMinute = 0;
    /**
     * Built with the fragment object, so the default time and the first year on the year wheel
     * come from that moment, not from each onCreateView.
     */
    Calendar calendar = Calendar.getInstance();

    /**
     * onCreateView reads activity.notifyTimeFormat; it takes the activity from the host, so a page
     * recreated through the empty constructor has it too.
     */
    public static TimePickerFragment newInstance(NewActivity activity) {
        TimePickerFragment fragment = new TimePickerFragment();
        fragment.activity = activity;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_time_picker, container, false);
        // A page the system recreates, as after a rotation, comes through the empty constructor,
        // so the activity is taken from the host, which is the one newInstance was given.
        activity = (NewActivity) getActivity();
        /* ************************ 读取打开时间 ****************************/
        String format = activity.notifyTimeFormat; //将提醒时间进行转换
        // A missing string, or one for another picker kind such as the week or yearly formats,
        // falls back to the current time.
        if (format == null || !format.startsWith("D")) {
            // 表示是首次使用，显示为当前时间
            selectYear = calendar.get(Calendar.YEAR);
            selectMonth = calendar.get(Calendar.MONTH) + 1;
            selectDay = calendar.get(Calendar.DAY_OF_MONTH);
            selectHour = calendar.get(Calendar.HOUR_OF_DAY);
            selectMinute = calendar.get(Calendar.MINUTE);
        } else {
            // The fixed offsets match what the submit button builds. After the "D", the year is at
            // 1-4, month at 6-7, day at 9-10, hour at 12-13 and minute at 15-16, each two-digit
            // part zero-padded. A shorter or differently laid-out string throws or reads the wrong
            // digits.
            selectYear = Integer.parseInt(format.substring(1, 5));
            selectMonth = Integer.parseInt(format.substring(6, 8));
            selectDay = Integer.parseInt(format.substring(9, 11));
            selectHour = Integer.parseInt(format.substring(12, 14));
            selectMinute = Integer.parseInt(format.substring(15, 17));
            String data = selectYear + "年" + selectMonth + "月" + selectDay + "日" +
                    selectHour + "时" + selectMinute + "分";
            Log.d(TAG, data);
        }
        /* ************************ 读取打开时间 ****************************/

        //设置滑轮
        initYears(view);
        // initYears, called just before, chains into initMonth and initDay, which read the date
        // fields set above; the hour and minute wheels read only selectHour and selectMinute.
        initHour(view);
        initMinute(view);
        //添加确认按钮
        view.findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shown text keeps numbers unpadded, e.g. hour 9 minute 5 gives "9时5分", while
                // formatTime below pads them to "09:05".
                String displayTime = selectYear + "年" + selectMonth + "月" + selectDay + "日" + selectHour + "时" + selectMinute + "分";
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

                // Same layout the parser in onCreateView reads back. The third callback argument
                // is the slot the week page fills from its holiday checkbox, fixed at "0" here.
                String formatTime = "D" + selectYear + "-" + m + "-" + d + "T" + H + ":" + M;
                activity.timePickCallback(displayTime, formatTime, "0");
            }
        });
        return view;
    }

    // 设置多级联动的年份
    private void initYears(View root) {
        // Holds the year value for each wheel position, so a listener index maps straight back to
        // a year.
        ArrayList<Integer> dates = new ArrayList<>();
        int currentYear = calendar.get(Calendar.YEAR);
        int positionYear = 0;
        ArrayList<String> listYear = new ArrayList<>();
        loopViewYear = root.findViewById(R.id.loopViewYear);
        // Six years, the current one through five ahead. k counts positions, so positionYear ends
        // at the index of selectYear, and stays 0, the current year, when selectYear lies outside
        // that span.
        for (int k = 0, i = currentYear; i <= (currentYear + 5); i++) {
            listYear.add(i + "年");
            dates.add(i);
            if (i == selectYear)
                positionYear = k;
            k++;
        }
        //设置是否循环播放
        loopViewYear.setNotLoop();
        //设置分割线颜色
        loopViewYear.setDividerColor(Color.DKGRAY);
        loopViewYear.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // Changing the year rebuilds the month and day wheels, so February's day count
                // follows the leap-year rule for the new year.
                selectYear = dates.get(index);
                //设置月
                initMonth(root);
            }
        });
        //设置原始数据
        loopViewYear.setItems(listYear);
        loopViewYear.setInitPosition(positionYear);
        // Builds the month wheel, which in turn builds the day wheel, once for the initial values.
        initMonth(root);
    }

    // 设置多级联动的月份
    private void initMonth(View root) {
        loopViewMonth = root.findViewById(R.id.loopViewMonth);
        ArrayList<String> listMonth = new ArrayList<>();
        ArrayList<Integer> dates = new ArrayList<>();
        // Position i holds month i+1, which is why the wheel is placed at selectMonth - 1.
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
                initDay(root, daysOfMonth(index, selectYear));

                // The field keeps the 1-based month; daysOfMonth above takes the zero-based index,
                // so the order of these two steps does not change the day count.
                selectMonth = dates.get(index);
            }
        });
        //设置原始数据
        loopViewMonth.setItems(listMonth);
        // After positioning, getSelectedItem is passed to daysOfMonth as the zero-based month
        // index, so the first day list matches selectMonth.
        loopViewMonth.setCurrentPosition(selectMonth - 1);
        //设置日
        initDay(root, daysOfMonth(loopViewMonth.getSelectedItem(), selectYear));
    }

    // 设置多级联动的日期
    private void initDay(View root, int dayOfMonth) {
        loopViewDay = root.findViewById(R.id.loopViewDay);
        ArrayList<String> listDay = new ArrayList<>();
        ArrayList<Integer> days = new ArrayList<>();
        // dayOfMonth is 28 to 31 from daysOfMonth; days maps each position back to its day number.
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
        // Clamps the kept day to the new month length before positioning. For example, day 31
        // moving to a 30-day month becomes 30 at position 29; without this the position would be
        // past the last entry.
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
        // Hour values equal their positions in the 0-23 list, so selectHour is used directly as
        // the position.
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
        // Minutes 0 to 59 sit at the position equal to their value.
        loopViewMinute.setCurrentPosition(selectMinute);
    }

    //判断是否闰年
    private boolean isRunNian(int year) {
        // Gregorian rule: every fourth year is leap, except century years, which are leap only
        // when divisible by 400.
        return (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0);
    }

    // 获取一个月有多少天
    private int daysOfMonth(int month, int year) {
        // month is the zero-based wheel index, not the 1-based selectMonth. Indices 3, 5, 8 and 10
        // (April, June, September, November) are not listed and keep the default 30.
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
                day = isRunNian(year) ? 29 : 28;
                break;
        }
        return day;
    }
}

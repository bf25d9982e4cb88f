/*
 * Dialog for choosing a month and day on two non-looping LoopView wheels. The constructor seeds
 * selectMonth and selectDay, using today's date when either argument is 0. initMonth then builds
 * the month wheel, and the day wheel for the selected month. Each month change rebuilds the day
 * wheel through initDay, using the length from daysOfMonth, and clamps selectDay to fit. Submit
 * formats a "M月D日" label and passes month, day and label to the owning BaseActivity's
 * birthdayTimePickCallback.
 */
package com.torlalix.aitixing.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weigan.loopview.LoopView;
import com.weigan.loopview.OnItemSelectedListener;
import com.torlalix.aitixing.R;

import java.util.ArrayList;
import java.util.Calendar;

public class BirthdayPickDialog extends Dialog implements DialogInterface.OnDismissListener {

    private BaseActivity activity;
    LoopView loopViewMonth;
    LoopView loopViewDay;
    /**
     * Captured when the dialog is built; it is read only for the fallback date.
     */
    Calendar calendar = Calendar.getInstance();
    /**
     * Both values are 1-based: selectMonth runs 1 to 12, and selectDay runs from 1 within the
     * month.
     */
    int selectMonth, selectDay;
    public static String TAG = "XXX";
    private String title;

    public BirthdayPickDialog(final BaseActivity activity, String title, int month, int day) {
        super(activity, R.style.Dialog);
        this.activity = activity;
        this.title = title;

        setOnDismissListener(this);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_birthday_picker, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        addContentView(v, lp);

        TextView titleView = v.findViewById(R.id.title);
        titleView.setText(title);

        // Zero in either argument means no preset, so both values fall back to today.
        // Calendar.MONTH is 0-based, hence the +1; for example, a date in March gives selectMonth
        // 3.
        if (month == 0 || day == 0) {
            selectMonth = calendar.get(Calendar.MONTH) + 1;
            selectDay = calendar.get(Calendar.DATE);
        } else {
            selectMonth = month;
            selectDay = day;
        }

        initMonth(v);

        View button = v.findViewById(R.id.submit_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: month 2 and day 29 give "2月29日".
                String dateTipStr = selectMonth + "月" + selectDay + "日";

                activity.birthdayTimePickCallback(selectMonth, selectDay, dateTipStr);
            }
        });
    }

    private void initMonth(final View v) {
        loopViewMonth = v.findViewById(R.id.loopViewMonth);
        final ArrayList<String> listMonth = new ArrayList<>();

        final ArrayList<Integer> monthList = new ArrayList<>();
        // Index i-1 holds month i, so a wheel position equals the month minus one.
        for (int i=1;i<=12;i++) {
            listMonth.add(i+"月");
            monthList.add(i);
        }

        loopViewMonth.setNotLoop();
        loopViewMonth.setDividerColor(Color.DKGRAY);


        loopViewMonth.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // Rebuilds the day wheel with the 0-based index, which is what daysOfMonth
                // expects.
                int monthDays = daysOfMonth(index);
                initDay(v, monthDays);

                selectMonth = monthList.get(index);
            }
        });
        loopViewMonth.setItems(listMonth);
        loopViewMonth.setCurrentPosition(selectMonth-1);

        // Builds the first day wheel for the month just positioned, using the selected item as the
        // 0-based month index.
        int monthDays = daysOfMonth(loopViewMonth.getSelectedItem());
        initDay(v, monthDays);
    }


    /**
     * Called at setup and again on each month change; each call replaces the items and the
     * listener of the same day wheel.
     */
    private void initDay(View v, int days) {
        loopViewDay = v.findViewById(R.id.loopViewDay);
        final ArrayList<String> listDay = new ArrayList<>();

        final ArrayList<Integer> dateList = new ArrayList<>();
        for (int i=1;i<=days;i++) {
            listDay.add(i+"日");
            dateList.add(i);
        }

        loopViewDay.setNotLoop();
        loopViewDay.setDividerColor(Color.DKGRAY);

        loopViewDay.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                selectDay = dateList.get(index);
            }
        });
        loopViewDay.setItems(listDay);
        // Clamps the day to the month's length before positioning. Example: with day 31, switching
        // to April (index 3, 30 days) gives selectDay 30 and position 29.
        selectDay = Math.min(selectDay, days);
        loopViewDay.setCurrentPosition(selectDay-1);
    }


    // month 为从 0 开始的月份下标，二月固定按 29 天计
    private int daysOfMonth(int month) {
        int days = 30;
        switch(month) {
            case 0:
            case 2:
            case 4:
            case 6:
            case 7:
            case 9:
            case 11:
                days = 31;
                break;
            // Because February is fixed at 29 days, day 29 is always offered for it, whatever the
            // year.
            case 1:
                days = 29;
                break;
            default:
                days = 30;
        }
        return  days;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.d(TAG, "onDismiss");
    }

}

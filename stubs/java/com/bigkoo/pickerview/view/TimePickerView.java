// Stand-in for the date picker dialog, which no registry serves: a Dialog holding the app's own
// layout above year / month / day LoopView wheels limited to a date range.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.weigan.loopview.LoopView;
import com.weigan.loopview.OnItemSelectedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The picker dialog. Its content is a vertical LinearLayout: the app's custom view (inflated
 * from the layout resource, handed to CustomListener.customLayout at build time) and below it a
 * horizontal row of wheels for year, month and day (one per true flag among the first three type
 * flags), each item being the number followed by its label, e.g. "2026年", "12月", "17日". Years
 * run from the range's start to its end; months and days are cut at the range's ends, and the
 * day wheel follows the month's length, leap years included. The wheels start at the set date,
 * clamped into the range (today when none was set).
 */
public class TimePickerView {
    private final OnTimeSelectListener listener;
    private final Dialog dialog;
    private View customView;
    private final String[] labels;
    private final int startY, startM, startD, endY, endM, endD;
    private LoopView yearWheel, monthWheel, dayWheel;
    private int year, month, day;

    public TimePickerView(Context context, OnTimeSelectListener listener, Calendar date,
                          Calendar start, Calendar end, int layoutRes, CustomListener customListener,
                          int textSize, boolean[] type, String[] labels, Integer dividerColor) {
        this.listener = listener;
        this.labels = labels;
        Calendar from = start != null ? start : dateOf(1900, 0, 1);
        Calendar to = end != null ? end : dateOf(2100, 11, 31);
        if (key(to) < key(from)) to = from;
        startY = from.get(Calendar.YEAR);
        startM = from.get(Calendar.MONTH);
        startD = from.get(Calendar.DAY_OF_MONTH);
        endY = to.get(Calendar.YEAR);
        endM = to.get(Calendar.MONTH);
        endD = to.get(Calendar.DAY_OF_MONTH);
        Calendar initial = date != null ? date : Calendar.getInstance();
        if (key(initial) < key(from)) initial = from;
        if (key(initial) > key(to)) initial = to;
        year = initial.get(Calendar.YEAR);
        month = initial.get(Calendar.MONTH);
        day = initial.get(Calendar.DAY_OF_MONTH);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        if (layoutRes != 0) {
            customView = LayoutInflater.from(context).inflate(layoutRes, root, false);
            root.addView(customView);
        }
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (flag(type, 0)) {
            yearWheel = addWheel(row, context, textSize, dividerColor);
            List<String> years = new ArrayList<>();
            for (int y = startY; y <= endY; y++) years.add(y + label(0));
            yearWheel.setItems(years);
            yearWheel.setCurrentPosition(year - startY);
            yearWheel.setListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    year = startY + index;
                    refresh();
                }
            });
        }
        if (flag(type, 1)) {
            monthWheel = addWheel(row, context, textSize, dividerColor);
            monthWheel.setListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    month = minMonth() + index;
                    refresh();
                }
            });
        }
        if (flag(type, 2)) {
            dayWheel = addWheel(row, context, textSize, dividerColor);
            dayWheel.setListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    day = minDay() + index;
                }
            });
        }
        refresh();
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (customListener != null && customView != null) customListener.customLayout(customView);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /** Hands the selected date (at 00:00) and the custom view to the OnTimeSelectListener. */
    public void returnData() {
        if (listener != null) listener.onTimeSelect(dateOf(year, month, day).getTime(), customView);
    }

    private LoopView addWheel(LinearLayout row, Context context, int textSize, Integer dividerColor) {
        LoopView wheel = new LoopView(context);
        wheel.setNotLoop();
        wheel.setTextSize(textSize);
        if (dividerColor != null) wheel.setDividerColor(dividerColor);
        row.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return wheel;
    }

    /** Clamps month and day into what the selected year and month allow and rebuilds those wheels. */
    private void refresh() {
        month = Math.max(minMonth(), Math.min(maxMonth(), month));
        day = Math.max(minDay(), Math.min(maxDay(), day));
        if (monthWheel != null) {
            List<String> months = new ArrayList<>();
            for (int m = minMonth(); m <= maxMonth(); m++) months.add((m + 1) + label(1));
            monthWheel.setItems(months);
            monthWheel.setCurrentPosition(month - minMonth());
        }
        if (dayWheel != null) {
            List<String> days = new ArrayList<>();
            for (int d = minDay(); d <= maxDay(); d++) days.add(d + label(2));
            dayWheel.setItems(days);
            dayWheel.setCurrentPosition(day - minDay());
        }
    }

    private int minMonth() {
        return year == startY ? startM : 0;
    }

    private int maxMonth() {
        return year == endY ? endM : 11;
    }

    private int minDay() {
        return year == startY && month == startM ? startD : 1;
    }

    private int maxDay() {
        int length = dateOf(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
        return year == endY && month == endM ? Math.min(endD, length) : length;
    }

    private String label(int i) {
        return labels != null && i < labels.length && labels[i] != null ? labels[i] : "";
    }

    private static boolean flag(boolean[] type, int i) {
        return type == null || (i < type.length && type[i]);
    }

    private static Calendar dateOf(int y, int m, int d) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m, d);
        return c;
    }

    private static long key(Calendar c) {
        return c.get(Calendar.YEAR) * 10000L + c.get(Calendar.MONTH) * 100L + c.get(Calendar.DAY_OF_MONTH);
    }
}

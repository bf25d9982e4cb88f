/*
 * Lets the user pick days of the month, a time of day and a holiday flag for a monthly reminder,
 * and passes them to the host activity as a title and a format string. onCreateView builds 31 day
 * check boxes and prefills them and the time from activity.notifyTimeFormat when that starts with
 * "M", or else takes the current time. It then builds the hour and minute wheels. selectHour and
 * selectMinute are shared: set before the wheels, which open at them, updated by the wheels, and
 * read by the submit button.
 */
package com.torlalix.aitixing.ui.picker;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.weigan.loopview.LoopView;
import com.weigan.loopview.OnItemSelectedListener;
import com.torlalix.aitixing.R;
import com.torlalix.aitixing.ui.NewActivity;
import com.torlalix.aitixing.utils.ConvertUtil;
import com.torlalix.aitixing.utils.Tip;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MonthPickerFragment extends Fragment {

    private static String TAG = "XXX";
    int selectHour = 0;
    int selectMinute = 0;
    NewActivity activity;
    /**
     * Read only when there is no saved monthly format, to open the wheels at the current hour and
     * minute.
     */
    Calendar calendar = Calendar.getInstance();

    public static MonthPickerFragment newInstance(NewActivity activity) {
        MonthPickerFragment fragment = new MonthPickerFragment();
        fragment.activity = activity;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_month_picker, container, false);
        // A page the system recreates, as after a rotation, comes through the empty constructor,
        // so the activity is taken from the host, which is the one newInstance was given.
        activity = (NewActivity) getActivity();

        // Keys are day numbers as strings, so tokens split from a saved format can be looked up
        // directly; they keep the order 1 to 31 they are put in.
        final Map<String, CheckBox> checkboxs = new LinkedHashMap<>();
        LinearLayout checkboxWrap1 = view.findViewById(R.id.checkbox_wrap1);
        LinearLayout checkboxWrap2 = view.findViewById(R.id.checkbox_wrap2);
        LinearLayout checkboxWrap3 = view.findViewById(R.id.checkbox_wrap3);
        LinearLayout checkboxWrap4 = view.findViewById(R.id.checkbox_wrap4);
        LinearLayout checkboxWrap5 = view.findViewById(R.id.checkbox_wrap5);
        LinearLayout checkboxWrap6 = view.findViewById(R.id.checkbox_wrap6);
        LinearLayout checkboxWrap7 = view.findViewById(R.id.checkbox_wrap7);
        // Rows of five: days 1 to 5 go in the first row, 26 to 30 in the sixth, and day 31 alone
        // in the seventh.
        for(int i=1;i<=31;i++) {
            CheckBox checkBox = new CheckBox(getContext());
            checkboxs.put(i+"", checkBox);
            // Days below 10 get a trailing space, so every label has two characters.
            checkBox.setText((i < 10 ? i + " " : i + ""));
            checkBox.setTextSize(12);
            ColorStateList colorStateList = ConvertUtil.createColorStateList(
                    ContextCompat.getColor(getContext(), R.color.color_theme),
                    ContextCompat.getColor(getContext(), R.color.color_theme),
                    ContextCompat.getColor(getContext(), R.color.color_theme),
                    Color.parseColor("#CCCCCC")
            );
            checkBox.setButtonTintList(colorStateList);
            // Every box gets the same fixed size in pixels, 170 wide and 80 high.
            checkBox.setLayoutParams(new LinearLayout.LayoutParams(170, 80));
            if(i <= 5) {
                checkboxWrap1.addView(checkBox);
            }
            if(i > 5 && i <= 10) {
                checkboxWrap2.addView(checkBox);
            }
            if(i > 10 && i <= 15) {
                checkboxWrap3.addView(checkBox);
            }
            if(i > 15 && i <= 20) {
                checkboxWrap4.addView(checkBox);
            }
            if(i > 20 && i <= 25) {
                checkboxWrap5.addView(checkBox);
            }
            if(i > 25 && i <= 30) {
                checkboxWrap6.addView(checkBox);
            }
            if(i > 30) {
                checkboxWrap7.addView(checkBox);
            }
        }

        final CheckBox filterHolidayCb = view.findViewById(R.id.filter_holiday);

        String notifyTimeFormat = activity.notifyTimeFormat;
        // A saved format looks like "M1,15T08:05": the days sit between M and T, and the time
        // fills the last five characters.
        if(notifyTimeFormat != null && notifyTimeFormat.startsWith("M")) {
            // The group runs from the M to the last T and is split on commas into day numbers,
            // which are the map keys.
            Matcher matcher = Pattern.compile("M(.*)T").matcher(notifyTimeFormat);
            if (matcher.find()) {
                String days = matcher.group(1);
                String[] split = days.split(",");
                for (String val : split) {
                    checkboxs.get(val).setChecked(true);
                }
            }
            // Counted from the end: "M1,15T08:05" has 11 characters, so the hour is at 6 to 8,
            // "08", and the minute is the last two, "05", which parse to 8 and 5.
            String hour = notifyTimeFormat.substring(notifyTimeFormat.length() - 5, notifyTimeFormat.length() - 3);
            String minute = notifyTimeFormat.substring(notifyTimeFormat.length() - 2);
            selectHour = Integer.parseInt(hour);
            selectMinute = Integer.parseInt(minute);
            // The holiday box is restored only for the value "1".
            if(activity.notifyFilterHoliday.equals("1")) {
                filterHolidayCb.setChecked(true);
            }
        } else {
            selectHour = calendar.get(Calendar.HOUR_OF_DAY);
            selectMinute = calendar.get(Calendar.MINUTE);
        }

        // Both wheels are built after selectHour and selectMinute are set, because they open at
        // those positions.
        initHour(view);
        initMinute(view);

        view.findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean tooLong = false;
                String timeFormat = "";
                String title = "每月";
                // Days come out in the map's order, 1 to 31.
                for(String key : checkboxs.keySet()) {
                    CheckBox cb = checkboxs.get(key);
                    if(cb.isChecked()) {
                        timeFormat += key + ",";
                        // The title grows only while it is shorter than 15 characters; any later
                        // checked day only sets tooLong. With days 1 to 7 checked: "每月" has 2
                        // characters, adding "1日," to "4日," makes 14, "5日," still goes in for 17,
                        // and days 6 and 7 just set the flag, giving "每月1日,2日,3日,4日,5日...".
                        if(title.length() < 15) {
                            title += key + "日,";
                        } else tooLong = true;
                    }
                }

                if(TextUtils.isEmpty(timeFormat)) {
                    Tip.show("至少需要选择一天");
                    return ;
                }

                // Both strings end in a comma, which is cut off; the case with no day checked has
                // already returned above.
                timeFormat = timeFormat.substring(0, timeFormat.length() - 1);
                title = title.substring(0, title.length() - 1);
                if(tooLong) {
                    title += "...";
                }

                // The format pads hour and minute to two digits, so the time stays at fixed places
                // from the end, where the prefill reads it back; the title keeps them unpadded.
                // Days 1 and 15 at 8:05 give "M1,15T08:05" and the title "每月1日,15日 8时5分".
                String hourFormat = selectHour + "";
                if(selectHour < 10) {
                    hourFormat = "0" + selectHour;
                }

                String minuteFormat = selectMinute + "";
                if(selectMinute < 10) {
                    minuteFormat = "0" + selectMinute;
                }

                String filterHoliday = filterHolidayCb.isChecked() ? "1" : "0";

                title += " " + selectHour + "时" + selectMinute + "分";
                timeFormat = "M" + timeFormat + "T" + hourFormat + ":" + minuteFormat;
                activity.timePickCallback(title, timeFormat, filterHoliday);
            }
        });


        return view;
    }

    LoopView loopViewHour;
    LoopView loopViewMinute;
    private void initHour(View view) {
        loopViewHour = view.findViewById(R.id.loopViewHour);

        final List<Object> dataHour = new ArrayList<>();
        // Labels carry 时, and values holds the plain numbers at the same index, so index equals
        // hour and the saved hour serves directly as the position.
        for(int hour=0;hour<=23;hour++) {
            dataHour.add(hour + "时");
        }

        final List<Object> values = new ArrayList<>();
        for(int hour=0;hour<=23;hour++) {
            values.add(hour);
        }

        loopViewHour.setNotLoop();
        loopViewHour.setDividerColor(ContextCompat.getColor(view.getContext(), R.color.color_theme));
        loopViewHour.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                selectHour = (int)values.get(index);
            }
        });

        loopViewHour.setItems(dataHour);
        loopViewHour.setCurrentPosition(selectHour);
    }

    private void initMinute(View view) {
        loopViewMinute = view.findViewById(R.id.loopViewMinute);

        final List<Object> dataMinute = new ArrayList<>();
        // As with hours, index equals minute, from 0 to 59, and the labels carry 分.
        for(int minute=0;minute<=59;minute++) {
            dataMinute.add(minute + "分");
        }

        final List<Object> values = new ArrayList<>();
        for(int minute=0;minute<=59;minute++) {
            values.add(minute);
        }

        loopViewMinute.setNotLoop();
        loopViewMinute.setDividerColor(ContextCompat.getColor(view.getContext(), R.color.color_theme));
        loopViewMinute.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                selectMinute = (int)values.get(index);
            }
        });

        loopViewMinute.setItems(dataMinute);
        loopViewMinute.setCurrentPosition(selectMinute);
    }

}

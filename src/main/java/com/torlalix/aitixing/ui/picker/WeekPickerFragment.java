/*
 * Shows a weekly reminder picker and hands the result to the hosting NewActivity: seven weekday
 * checkboxes, a holiday-filter checkbox, and hour and minute wheels. onCreateView restores the
 * checked days, time and holiday flag from a saved string starting with "W", or starts at the
 * current time. The wheel listeners keep selectHour and selectMinute current. The submit button
 * joins the checked keys and a zero-padded time into a "W" string. It passes that, a readable text
 * and a "1"/"0" holiday flag to activity.timePickCallback, or refuses when no day is checked.
 */
package com.torlalix.aitixing.ui.picker;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.weigan.loopview.LoopView;
import com.weigan.loopview.OnItemSelectedListener;
import com.torlalix.aitixing.R;
import com.torlalix.aitixing.ui.NewActivity;
import com.torlalix.aitixing.utils.Tip;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeekPickerFragment extends Fragment {
    private static String TAG = "XXX";
    NewActivity activity;
    LoopView loopViewHour, loopViewMinute;
    int selectHour = 0, selectMinute = 0;
    /**
     * Built with the fragment, so the default hour and minute are those of that moment.
     */
    Calendar calendar = Calendar.getInstance();

    /**
     * onCreateView reads activity fields; it takes the activity from the host, so a page recreated
     * through the empty constructor has it too.
     */
    public static WeekPickerFragment newInstance(NewActivity activity) {
        WeekPickerFragment fragment = new WeekPickerFragment();
        fragment.activity = activity;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_week_picker, container, false);
        // A page the system recreates, as after a rotation, comes through the empty constructor,
        // so the activity is taken from the host, which is the one newInstance was given.
        activity = (NewActivity) getActivity();
        // 使用map管理Checkbox
        HashMap<String, CheckBox> checkboxs = new HashMap<>();
        // Keys 0 to 6 are the digits written into the saved string; 0 is Sunday (shown as 天) and 1
        // to 6 are Monday to Saturday.
        checkboxs.put("0", view.findViewById(R.id.cb0));//key对应的是星期
        checkboxs.put("1", view.findViewById(R.id.cb1));
        checkboxs.put("2", view.findViewById(R.id.cb2));
        checkboxs.put("3", view.findViewById(R.id.cb3));
        checkboxs.put("4", view.findViewById(R.id.cb4));
        checkboxs.put("5", view.findViewById(R.id.cb5));
        checkboxs.put("6", view.findViewById(R.id.cb6));
        //法定日
        final CheckBox filterHolidayCb = view.findViewById(R.id.filter_holiday);

        /* ************************ 读取打开时间 ****************************/
        String format = activity.notifyTimeFormat; //将提醒时间进行转换
        // Only a "W" string is read back; anything else, including another picker's format, starts
        // at the current time and leaves the checkboxes as the layout sets them.
        if (format == null || !format.startsWith("W")) {
            // 表示是首次使用，显示为当前时间
            selectHour = calendar.get(Calendar.HOUR_OF_DAY);
            selectMinute = calendar.get(Calendar.MINUTE);
        } else {
            //读取文本，设置选中的Checkbox
            String regex = "W(.*)T";// 截取选中的星期，比如W1,3,5T10:23，截取之后就是1,3,5
            Pattern pattern = Pattern.compile(regex);
            Matcher m = pattern.matcher(format);
            // The group is split on commas, and each part must be a key of checkboxs, since get
            // supplies the box to tick; a string with no T matches nothing and no box is ticked.
            if (m.find()) {
                String s = m.group(1);
                String[] ss = s.split(",");
                //设置已经选中的Checkbox的状态
                for (String key : ss) {
                    checkboxs.get(key).setChecked(true);
                }
            }
            // The time is read from the end because the day list varies in length. The last five
            // characters are "HH:mm", so a string ending "T08:05" gives hour 8 and minute 5.
            selectHour = Integer.parseInt(format.substring(format.length() - 5, format.length() - 3));
            selectMinute = Integer.parseInt(format.substring(format.length() - 2));

            //法定假日过滤
            if (activity.notifyFilterHoliday.equals("1")) {
                filterHolidayCb.setChecked(true);
            }
        }
        /* ************************ 读取打开时间 ****************************/
        //设置滑轮
        initHour(view);
        initMinute(view);
        //添加确认按钮
        view.findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Days are appended in the order the map's key set yields them, each followed by a
                // comma. The text side gets the matching weekday character after the leading 星期.
                Iterator<String> it1 = checkboxs.keySet().iterator();
                String selectValues = "";
                String selectTexts = "星期";
                while (it1.hasNext()) {
                    String key = it1.next();
                    if (checkboxs.get(key).isChecked()) {
                        selectValues = selectValues + key + ",";
                        switch (key) {
                            case "0":
                                selectTexts += "天,";
                                break;
                            case "1":
                                selectTexts += "一,";
                                break;
                            case "2":
                                selectTexts += "二,";
                                break;
                            case "3":
                                selectTexts += "三,";
                                break;
                            case "4":
                                selectTexts += "四,";
                                break;
                            case "5":
                                selectTexts += "五,";
                                break;
                            case "6":
                                selectTexts += "六,";
                                break;
                        }
                    }
                }
                // selectTexts always starts non-empty, so only selectValues tells whether any box
                // is checked. With none, Tip.show gets the prompt and nothing is sent to the
                // activity.
                if (TextUtils.isEmpty(selectValues)) {
                    Tip.show("至少需要选择一天");
                    return;
                }
                //去掉末尾的,
                selectValues = selectValues.substring(0, selectValues.length() - 1);
                // Both strings end with a comma here, since the check above ensures at least one
                // day; e.g. days 1 and 3 give "1,3" and "星期一,三".
                selectTexts = selectTexts.substring(0, selectTexts.length() - 1);

                String H = selectHour + "";
                if (selectHour < 10)
                    H = "0" + selectHour;

                String M = selectMinute + "";
                if (selectMinute < 10)
                    M = "0" + selectMinute;

                // Third callback argument: "1" when the holiday checkbox is ticked, else "0".
                String filterHoliday = "1";
                if (!filterHolidayCb.isChecked())
                    filterHoliday = "0";

                String displayTime = selectTexts + " " + selectHour + "时" + selectMinute + "分";
                // Example: days 1 and 3 at 8:05 give displayTime "星期一,三 8时5分" and formatTime
                // "W1,3T08:05", which onCreateView parses back the same way.
                String formatTime = "W" + selectValues + "T" + H + ":" + M;
                activity.timePickCallback(displayTime, formatTime, filterHoliday);
            }
        });
        return view;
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
        loopViewHour.setDividerColor(ContextCompat.getColor(root.getContext(), R.color.color_theme));
        loopViewHour.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                selectHour = dates.get(index);
            }
        });
        //设置原始数据
        loopViewHour.setItems(listHour);
        // Position equals the hour, as the list runs 0 to 23.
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
        loopViewMinute.setDividerColor(ContextCompat.getColor(root.getContext(), R.color.color_theme));
        loopViewMinute.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                selectMinute = dates.get(index);
            }
        });
        //设置原始数据
        loopViewMinute.setItems(listMinute);
        // Position equals the minute, as the list runs 0 to 59.
        loopViewMinute.setCurrentPosition(selectMinute);
    }
}

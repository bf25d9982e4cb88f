/*
 * Dialog for picking an hour and a minute on two wheel pickers, with hours 0 to 23 and minutes 0
 * to 59. The constructor inflates the layout, chooses the starting time, fills both wheels and
 * wires the submit button. Each wheel's listener keeps selectHour or selectMinute up to date.
 * Submit passes those two values and a text form to the owning activity's timePickCallback.
 */
package com.torlalix.aitixing.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.weigan.loopview.LoopView;
import com.weigan.loopview.OnItemSelectedListener;
import com.torlalix.aitixing.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimePickDialog extends Dialog implements DialogInterface.OnDismissListener {
    /**
     * Taken once at construction and read only when no valid starting time is given.
     */
    Calendar calendar = Calendar.getInstance();
    private BaseActivity activity;
    private String title;
    int selectHour;
    int selectMinute;
    LoopView loopViewHour;
    LoopView loopViewMinute;
    public static String TAG = "XXX";
    public TimePickDialog(@NonNull BaseActivity activity, String title, int hour, int minute) {
        super(activity, R.style.Dialog);
        this.activity = activity;
        this.title = title;
        //调用dismiss()触发事件，需要进行匿名接口的实现类的绑定。
        this.setOnDismissListener(this);
        //加载布局
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_time_picker, null);
        this.addContentView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, // 宽度
                LinearLayout.LayoutParams.MATCH_PARENT // 高度
        ));

        TextView titleView = view.findViewById(R.id.title);
        titleView.setText(title);

        // If either value is negative, both come from the clock; for example, (-1, 30) at 14:05
        // starts at 14:05, not 14:30.
        if(hour>-1 && minute>-1){
            selectMinute = minute;
            selectHour = hour;
        } else {
            selectMinute = calendar.get(Calendar.MINUTE);
            selectHour = calendar.get(Calendar.HOUR_OF_DAY);
        }

        // The starting values must be set before initHour and initMinute, because each wheel is
        // positioned on them.
        View button = view.findViewById(R.id.submit_btn);
        initHour(view);
        initMinute(view);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Numbers are not zero-padded; for example, 9 and 5 give "9时5分". The button itself
                // only reports the choice.
                String timeDesc = selectHour + "时" + selectMinute + "分";
                activity.timePickCallback(selectHour, selectMinute, timeDesc);
            }
        });
    }

    private void initHour(View view) {
        loopViewHour = view.findViewById(R.id.loopViewHour);
        List<String> list = new ArrayList<>();
        List<Integer> itemList = new ArrayList<>();
        // Each wheel index equals its value because the list starts at 0, which lets
        // setCurrentPosition take selectHour directly; itemList maps an index back to its number.
        for (int i=0; i<=23; i++){
            list.add(i + "时");
            itemList.add(i);
        }


        //设置是否循环播放
        loopViewHour.setNotLoop();
        loopViewHour.setDividerColor(ContextCompat.getColor(view.getContext(), R.color.color_theme));
        loopViewHour.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                selectHour = itemList.get(index);
            }
        });
        // The items go in before the position is set, since the position indexes into them.
        loopViewHour.setItems(list);
        loopViewHour.setCurrentPosition(selectHour);
    }

    private void initMinute(View view) {
        loopViewMinute = view.findViewById(R.id.loopViewMinute);
        List<String> list = new ArrayList<>();
        List<Integer> itemList = new ArrayList<>();
        for (int i=0; i<=59; i++){
            list.add(i + "分");
            itemList.add(i);
        }


        //设置是否循环播放
        loopViewMinute.setNotLoop();
        loopViewMinute.setDividerColor(ContextCompat.getColor(view.getContext(), R.color.color_theme));
        loopViewMinute.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                selectMinute = itemList.get(index);
            }
        });
        loopViewMinute.setItems(list);
        loopViewMinute.setCurrentPosition(selectMinute);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only logs; setOnDismissListener(this) in the constructor routes every dismissal here.
        Log.d(TAG, "onDismiss");
    }
}

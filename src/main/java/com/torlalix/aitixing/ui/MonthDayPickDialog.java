/*
 * A dialog that lets the user pick a day of the month from 1 to 31 on a wheel that does not loop.
 * The wheel's listener keeps `selectDay` current, and submit passes that day and a label built
 * from it to the host's `monthDayPickCallback`. Submit does not dismiss the dialog.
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
import java.util.List;

public class MonthDayPickDialog extends Dialog implements DialogInterface.OnDismissListener {
    public static String TAG = "XXX";
    private BaseActivity activity;
    private String title;
    LoopView loopViewDay;
    /**
     * A 1-based day of the month; the constructor sets it and the wheel listener overwrites it.
     */
    int selectDay;

    public MonthDayPickDialog(BaseActivity activity, String title,  int selectDay) {
        super(activity, R.style.Dialog);
        this.activity = activity;
        this.title = title;
        setOnDismissListener(this);

        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = mInflater.inflate(R.layout.dialog_advance_picker, null);
        addContentView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        TextView titleTv = view.findViewById(R.id.title);
        titleTv.setText(title);
        // init day data
        this.selectDay = selectDay;
        initDay(view);
        view.findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label wraps the day number in fixed text, so `selectDay` 15 gives the
                // prefix, then "15", then the day suffix.
                String dateStr = "每月" + MonthDayPickDialog.this.selectDay + "日";
                activity.monthDayPickCallback(MonthDayPickDialog.this.selectDay, dateStr);
            }
        });
    }

    private void initDay(View view) {
        loopViewDay = view.findViewById(R.id.loopViewDay);
        List<String> dayItems = new ArrayList<>();
        List<Integer> dayValueItems = new ArrayList<>();
        // Day init from 1~31
        for (int i = 1; i <= 31; i++) {
            dayItems.add(i + "日");
            // A parallel list in which index i holds day i+1, so the selected index maps back to
            // the day number.
            dayValueItems.add(i);
        }
        loopViewDay.setNotLoop();
        loopViewDay.setDividerColor(Color.DKGRAY);
        loopViewDay.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                //返回的是选中条目的下标
                selectDay = dayValueItems.get(index);
            }
        });
        loopViewDay.setItems(dayItems);
        // Raises 0 or negative values to 1 before the wheel position is set to `selectDay - 1`;
        // for example 0 becomes 1 and gives position 0.
        selectDay = Math.max(selectDay, 1);
        //set initial position to the selected day
        loopViewDay.setCurrentPosition(selectDay - 1);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.d(TAG, "onDismiss");
    }
}

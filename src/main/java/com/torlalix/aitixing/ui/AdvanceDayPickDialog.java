/*
 * Dialog for picking a day count from 0 to 10 on a non-looping LoopView wheel. The constructor
 * inflates the layout, sets the title and the starting day, then builds the wheel; the wheel's
 * listener keeps selectDay current. On submit, selectDay becomes a label and both are passed to
 * the owning BaseActivity's advancePickCallback. Dismissal is only logged.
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

public class AdvanceDayPickDialog extends Dialog implements DialogInterface.OnDismissListener {

    private BaseActivity activity;
    LoopView loopViewDay;
    /**
     * Holds the current day count: seeded from the constructor argument, overwritten by the wheel
     * listener, and read when submit is clicked.
     */
    int selectDay;
    public static String TAG = "XXX";
    private String title;

    public AdvanceDayPickDialog(final BaseActivity activity, String title, int day) {
        super(activity, R.style.Dialog);
        this.activity = activity;
        this.title = title;

        setOnDismissListener(this);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_advance_picker, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        addContentView(v, lp);

        TextView titleView = v.findViewById(R.id.title);
        titleView.setText(title);
        selectDay = day;

        // Passing 10 gives 11 wheel entries, 0 through 10.
        initDay(v, 10);

        View button = v.findViewById(R.id.submit_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String advanceTipStr = "";
                // Example: selectDay 3 gives the label "3天", and selectDay 0 gives "不提前".
                if (selectDay == 0) {
                    advanceTipStr = "不提前";
                } else {
                    advanceTipStr = selectDay + "天";
                }

                activity.advancePickCallback(selectDay, advanceTipStr);
            }
        });
    }

    private void initDay(View v, int days) {
        loopViewDay = v.findViewById(R.id.loopViewDay);
        final ArrayList<String> listDay = new ArrayList<>();

        final ArrayList<Integer> dateList = new ArrayList<>();
        // The loop is inclusive, so index i holds day value i. Because of this one-to-one mapping,
        // setCurrentPosition below can use selectDay directly as the position. Example: day 4
        // selects position 4, labelled "4天".
        for (int i=0;i<=days;i++) {
            if (i == 0) {
                listDay.add("不提前");
            } else {
                listDay.add(i+"天");
            }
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
        // The starting day must lie between 0 and days so that it names an existing entry.
        loopViewDay.setCurrentPosition(selectDay);
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.d(TAG, "onDismiss");
    }
}

// Stand-in for the date picker dialog's result callback (the picker library is served by no registry).
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

/** Told the picked date (at 00:00) and the app's custom view when the picker returns its data. */
public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}

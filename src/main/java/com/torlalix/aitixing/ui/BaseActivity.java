package com.torlalix.aitixing.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The screens the picker dialogs report to; each screen overrides the callbacks of its pickers.
 */
public class BaseActivity extends AppCompatActivity {

    public void advancePickCallback(int advance, String advanceStr) {
    }

    public void birthdayTimePickCallback(int month, int day, String timeStr) {
    }

    public void monthDayPickCallback(int day, String time) {
    }

    public void timePickCallback(int hour, int minute, String timeStr) {
    }
}

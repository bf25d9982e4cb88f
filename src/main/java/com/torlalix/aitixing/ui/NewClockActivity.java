/*
 * Screen for creating a daily clock reminder. Public fields hold the form, and initData rebuilds
 * three rows from them: time, the weekend switch and the receiving mobile. Row 0 opens a time
 * picker whose callback writes the fields and rebuilds the rows, and the weekend switch is read
 * back from the adapter before each rebuild and on submit. On create it fetches /contact to
 * prefill the mobile; submit formats the time as HH:MM, posts it to /notify/create/clock and
 * returns a reload result.
 */
package com.torlalix.aitixing.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.torlalix.aitixing.R;
import com.torlalix.aitixing.exception.NotLoginException;
import com.torlalix.aitixing.model.Const;
import com.torlalix.aitixing.model.NotifyDay;
import com.torlalix.aitixing.model.Option;
import com.torlalix.aitixing.utils.StatusBar;
import com.torlalix.aitixing.utils.Tip;

import java.util.ArrayList;

import rxhttp.wrapper.param.RxHttp;

public class NewClockActivity extends BaseActivity {

  private static String TAG = "XXX";
  ListView inputListView;
  /**
   * With these defaults a time exists before any pick, so submit sends 07:30 even though the time
   * row shows its placeholder while notifyTimeStr is null.
   */
  public int notifyHour = 7;
  public int notifyMinute = 30;
  public String notifyWeekend = "1";


  /**
   * Launched for a result so the caller gets the FAST_CODE/reload result from onCreateSuccess.
   */
  public static void startActivity(Activity from, int request) {
    Intent intent = new Intent(from, NewClockActivity.class);
    from.startActivityForResult(intent, request);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    StatusBar.fitSystemBar(this);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_new_clock);

    ImageView back = findViewById(R.id.action_close);
    back.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });

    // initView installs the first adapter, which readSwitches and the contact callback's rebuild
    // need.
    initView();
    initContact();

    View submit = findViewById(R.id.submit_btn);
    submit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // The weekend toggle lives only in the adapter rows until it is copied here.
        readSwitches();
        // Only negative values are rejected, so the 7:30 defaults always pass this check.
        if (notifyHour < 0 || notifyMinute < 0) {
          Tip.show("请选择时间");
          return;
        }
        // Zero-pads each part to two digits: hour 7 and minute 5 give "07:05", while 12 and 30
        // give "12:30".
        String hourStr = "" + notifyHour;
        if (notifyHour < 10) {
          hourStr = "0" + notifyHour;
        }
        String minuteStr = "" + notifyMinute;
        if (notifyMinute < 10) {
          minuteStr = "0" + notifyMinute;
        }
        String timeStr = hourStr + ":" + minuteStr;

        // Null until /contact or a LOGIN_CODE result supplies a mobile.
        if (notifyReceiveMobile == null) {
          Tip.show("请绑定接收手机");
          return;
        }

        // The non-cancellable HUD blocks repeated submits, and both callbacks dismiss it.
        KProgressHUD hud = KProgressHUD.create(NewClockActivity.this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setDetailsLabel("提交中")
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)
            .show();

        RxHttp.postForm("/notify/create/clock")
            .add("time", timeStr)
            .add("weekend", notifyWeekend)
            .add("mobile", notifyReceiveMobile)
            .asResponse(NotifyDay.Notify.class)
            .subscribe(note -> {
                  Tip.show("添加成功");
                  hud.dismiss();
                  onCreateSuccess();
                },
                err -> {
                  hud.dismiss();
                  // A not-logged-in failure gets a bind-phone hint instead of the raw message.
                  if (err instanceof NotLoginException) {
                    Tip.show("请先绑定手机");
                  } else {
                    Log.d(TAG, String.valueOf(err.getMessage()));
                    Tip.show(err.getMessage());
                  }
                });

      }
    });

  }

  /**
   * Result code Const.FAST_CODE with reload=1 asks the caller to refresh, and then the screen
   * closes.
   */
  private void onCreateSuccess() {
    Intent intent = new Intent();
    intent.putExtra("reload", 1);
    setResult(Const.FAST_CODE, intent);
    finish();
  }

  OptionsAdapter adapter;
  ArrayList<Option> items;
  TimePickDialog timeDialog;

  private void initView() {
    inputListView = findViewById(R.id.input_listView);
    initData();
    inputListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the time row at position 0 reacts to taps, matching the row order in initData.
        if (position == 0) {
          // Seeded with the current hour and minute; timePickCallback dismisses it via timeDialog.
          timeDialog = new TimePickDialog(NewClockActivity.this, "选择日期", notifyHour,
              notifyMinute);
          timeDialog.create();
          timeDialog.show();
        }
      }
    });

  }

  /**
   * Requires a non-null adapter; if no "weekend" row exists, notifyWeekend keeps its value.
   */
  private void readSwitches() {
    for (Option o : adapter.dataSource()) {
      if (o.getKey().equals("weekend")) {
        notifyWeekend = o.getValue();
      }
    }
  }

  /**
   * Rebuilds all rows from the fields and installs a new adapter. The key "weekend" is read back
   * here, before the rebuild, and on submit.
   */
  final void initData() {
    // Skipped on the first call from initView, because no adapter exists yet; later calls keep the
    // user's weekend toggle.
    if (adapter != null) {
      readSwitches();
    }
    items = new ArrayList<>();
    // Row order fixes the click positions, so the time row must stay first.
    items.add(new Option(getString(R.string.clock_time), "time", notifyTimeStr, "选择时间", true, false));
    items.add(new Option(getString(R.string.ignore_weekend), "weekend", notifyWeekend, "", false,
        true));

    items.add(new Option(getString(R.string.notify_receive_mobile), "receive_mobile",
        notifyReceiveMobile, "点击绑定手机", false, false));
    // A new adapter each time, which the following notifyDataSetChanged calls refresh.
    adapter = new OptionsAdapter(items, this);
    inputListView.setAdapter(adapter);
  }


  public String notifyReceiveMobile;
  public String notifyTimeStr;

  private void initContact() {
    // A missing "mobile" key leaves the field null. The update goes through runOnUiThread so it
    // runs on the main thread whatever thread delivers the response.
    RxHttp.get("/contact").asResponse(JSONObject.class).subscribe(contact -> {
          String mobile = contact.getString("mobile");
          if (mobile != null) {
            runOnUiThread(new ClockMobileUpdater(this, mobile));
          }
        },
        err -> {
          // Not being logged in is silent on open.
          if (!(err instanceof NotLoginException)) {
            Log.d(TAG, String.valueOf(err.getMessage()));
            Tip.show(err.getMessage());
          }
        });
  }

  @Override
  public void timePickCallback(int hour, int min, String timeStr) {
    // Hour and minute feed the HH:MM string on submit, and timeStr is only shown in the time row.
    notifyHour = hour;
    notifyMinute = min;
    notifyTimeStr = timeStr;
    initData();
    adapter.notifyDataSetChanged();
    if (timeDialog != null) {
      timeDialog.dismiss();
    }
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only LOGIN_CODE results are used, whatever the requestCode; the "mobile" extra becomes the
    // receiving number.
    if (resultCode == Const.LOGIN_CODE) {
      notifyReceiveMobile = data.getStringExtra("mobile");
      initData();
      adapter.notifyDataSetChanged();
    }
  }

}

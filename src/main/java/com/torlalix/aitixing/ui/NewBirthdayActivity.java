/*
 * Screen for creating a birthday reminder. Public fields hold the form state, and initData turns
 * them into a fresh list of Option rows behind a new OptionsAdapter. Tapping row 0, 1 or 2 opens a
 * name, date or advance-days dialog. Each result writes a field and rebuilds the rows. The "sms"
 * and "call" switch rows are read back from the adapter before every rebuild and on submit, so
 * toggles survive. On create it also fetches /contact to prefill the receiving mobile; submit
 * validates the form, posts it to /notify/create/birthday and returns a reload result to the
 * caller.
 */
package com.torlalix.aitixing.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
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

public class NewBirthdayActivity extends BaseActivity {

  private static String TAG = "XXX";
  ListView inputListView;
  public String notifyName = "";
  /**
   * Month and day stay 0 until the date dialog calls back, and submit treats 0 as "no date
   * chosen".
   */
  public int notifyMonth = 0;
  public int notifyDay = 0;
  public int notifyAdvance;
  public String notifyAdvanceStr;
  /**
   * Only starting values for the switch rows; readSwitches overwrites them from the adapter.
   */
  public String notifySms = "1";
  public String notifyCall = "0";


  /**
   * Launched for a result so the caller receives the FAST_CODE/reload result that onCreateSuccess
   * sets under its request code.
   */
  public static void startActivity(Activity from, int request) {
    Intent intent = new Intent(from, NewBirthdayActivity.class);
    from.startActivityForResult(intent, request);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    StatusBar.fitSystemBar(this);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_new_birthday);

    ImageView back = findViewById(R.id.action_close);
    back.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });

    // initView must run first: it installs the first adapter, which readSwitches and the contact
    // callback's rebuild dereference.
    initView();
    initContact();

    View submit = findViewById(R.id.submit_btn);
    submit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Switch toggles live only in the adapter rows until read, so they are copied into
        // notifySms and notifyCall before validating and posting.
        readSwitches();
        if (notifyMonth == 0 || notifyDay == 0) {
          Tip.show("请选择日期");
          return;
        }
        // Stays null until /contact supplies a mobile or a LOGIN_CODE result carries one.
        if (notifyReceiveMobile == null) {
          Tip.show("请绑定接收手机");
          return;
        }
        // The non-cancellable HUD blocks further taps while the request runs, and both callbacks
        // dismiss it.
        KProgressHUD hud = KProgressHUD.create(NewBirthdayActivity.this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setDetailsLabel("提交中")
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)
            .show();
        // notifyName is sent even when empty, and notifyAdvance is 0 if the advance dialog was
        // never used.
        RxHttp.postForm("/notify/create/birthday")
            .add("name", notifyName)
            .add("month", notifyMonth)
            .add("day", notifyDay)
            .add("advance", notifyAdvance)
            .add("sms", notifySms)
            .add("call", notifyCall)
            .add("mobile", notifyReceiveMobile)
            .asResponse(NotifyDay.Notify.class)
            .subscribe(note -> {
                  Tip.show("添加成功");
                  hud.dismiss();
                  onCreateSuccess();
                },
                err -> {
                  hud.dismiss();
                  // A not-logged-in failure gets a bind-phone hint instead of the raw error
                  // message.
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
   * Result code Const.FAST_CODE with extra reload=1 tells the caller to refresh before this screen
   * closes.
   */
  private void onCreateSuccess() {
    Intent intent = new Intent();
    intent.putExtra("reload", 1);
    setResult(Const.FAST_CODE, intent);
    finish();
  }

  /**
   * Both are replaced on every initData call, so never hold on to an old instance.
   */
  OptionsAdapter adapter;
  ArrayList<Option> items;
  BirthdayPickDialog timeDialog;
  AdvanceDayPickDialog advanceDialog;

  private void initView() {
    inputListView = findViewById(R.id.input_listView);
    initData();
    inputListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the row order built in initData: 0 name, 1 date, 2 advance. The switch
        // rows and the mobile row have no handler here.
        if (position == 0) {
          final AlertDialog.Builder builder = new AlertDialog.Builder(NewBirthdayActivity.this);
          builder.setTitle("请输入名字");
          LayoutInflater inflater = (LayoutInflater) NewBirthdayActivity.this
              .getSystemService(LAYOUT_INFLATER_SERVICE);
          View dialogView = inflater.inflate(R.layout.dialog_input, null);
          EditText uName = dialogView.findViewById(R.id.username);
          // Prefills the current name so confirming without edits keeps it.
          uName.setText(notifyName);
          builder.setView(dialogView);
          builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              notifyName = uName.getText().toString();
              // Rebuilding the rows makes the name row show the new value.
              initData();
              adapter.notifyDataSetChanged();
            }
          });

          builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              dialogInterface.dismiss();
            }
          });

          builder.setCancelable(true);

          AlertDialog dialog = builder.create();
          // The dialog can still be closed with back, because cancelable is true, but not by
          // touching outside it.
          dialog.setCanceledOnTouchOutside(false);
          dialog.show();
        }
        if (position == 1) {
          // Seeded with the current month and day; the pick returns through
          // birthdayTimePickCallback, which dismisses it via timeDialog.
          timeDialog = new BirthdayPickDialog(NewBirthdayActivity.this, "选择日期",
              notifyMonth, notifyDay);
          timeDialog.create();
          timeDialog.show();
        }
        if (position == 2) {
          // The pick returns through advancePickCallback, which dismisses it via advanceDialog.
          advanceDialog = new AdvanceDayPickDialog(NewBirthdayActivity.this, "提前通知天数",
              notifyAdvance);
          advanceDialog.create();
          advanceDialog.show();
        }


      }
    });

  }

  /**
   * Needs a non-null adapter. Keys are matched exactly, and a field keeps its value if its key row
   * is absent.
   */
  private void readSwitches() {
    for (Option o : adapter.dataSource()) {
      if (o.getKey().equals("sms")) {
        notifySms = o.getValue();
      }
      if (o.getKey().equals("call")) {
        notifyCall = o.getValue();
      }
    }
  }

  /**
   * Rebuilds every row from the fields and installs a new adapter. Row order sets the click
   * positions, and the "sms" and "call" keys are read back here, before the rebuild, and on submit.
   */
  final void initData() {
    // The first call from initView has no adapter to read; later calls must read it first, or
    // rebuilding from stale fields would undo the user's toggles.
    if (adapter != null) {
      readSwitches();
    }
    items = new ArrayList<>();
    // The last two flags are true,false for the tappable rows and false,true for the sms and call
    // rows that readSwitches reads back.
    items.add(
        new Option(getString(R.string.birthday_who), "name", notifyName, "输入名字", true, false));
    items.add(new Option(getString(R.string.birthday_time), "time", notifyTime, "选择日期", true,
        false));
    items.add(
        new Option(getString(R.string.notify_advance), "advance", notifyAdvanceStr, "不提前", true,
            false));
    items.add(new Option(getString(R.string.notify_sms), "sms", notifySms, "", false, true));
    items.add(new Option(getString(R.string.notify_call), "call", notifyCall, "", false, true));
    // While notifyReceiveMobile is null, this row shows the "bind phone" placeholder.
    items.add(new Option(getString(R.string.notify_receive_mobile), "receive_mobile",
        notifyReceiveMobile, "点击绑定手机", false, false));
    // A new adapter is installed each time, so the notifyDataSetChanged calls that follow act on
    // this one.
    adapter = new OptionsAdapter(items, this);
    inputListView.setAdapter(adapter);
  }

  public String notifyReceiveMobile;
  public String notifyTime;
  private void initContact() {
    // A response without "mobile" leaves the field null. The update goes through runOnUiThread so
    // the field write and the row rebuild happen on the main thread, whatever thread delivers the
    // response.
    RxHttp.get("/contact").asResponse(JSONObject.class).subscribe(contact -> {
          String mobile = contact.getString("mobile");
          if (mobile != null) {
            runOnUiThread(new BirthdayMobileUpdater(this, mobile));
          }
        },
        err -> {
          // Not being logged in is silent here; the user sees a hint only on submit.
          if (!(err instanceof NotLoginException)) {
            Log.d(TAG, String.valueOf(err.getMessage()));
            Tip.show(err.getMessage());
          }
        });
  }

  @Override
  public void birthdayTimePickCallback(int m, int d, String timeStr) {
    notifyTime = timeStr;
    notifyMonth = m;
    notifyDay = d;
    initData();
    adapter.notifyDataSetChanged();
    // The guard keeps a callback that arrives with no date dialog opened from row 1 from failing.
    if (timeDialog != null) {
      timeDialog.dismiss();
    }
  }

  @Override
  public void advancePickCallback(int advance, String advanceStr) {
    // The int is posted as "advance"; the string is only shown, and while it is null the row shows
    // its placeholder.
    notifyAdvance = advance;
    notifyAdvanceStr = advanceStr;
    initData();
    adapter.notifyDataSetChanged();
    if (advanceDialog != null) {
      advanceDialog.dismiss();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only LOGIN_CODE results are used and requestCode is ignored; a missing "mobile" extra sets
    // the field to null, which keeps submit blocked.
    if (resultCode == Const.LOGIN_CODE) {
      notifyReceiveMobile = data.getStringExtra("mobile");
      initData();
      adapter.notifyDataSetChanged();
    }
  }

}

/*
 * Collects a credit-card reminder (bank name, day of month, sms and call switches, receiving
 * mobile) through a list of option rows and posts it to the server. The public and package fields
 * hold the form state, and initData rebuilds the rows and a new adapter from them. The bank
 * dialog, the date-picker callback, the contact load and the login result each set a field and
 * then call initData followed by notifyDataSetChanged. The sms and call values are changed only
 * inside their rows, so readSwitches copies them back into the fields before a rebuild and before
 * submit. A successful post hands a reload result back to the caller and closes the screen.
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

public class NewCreditCardActivity extends BaseActivity {
    /**
     * Tag for the debug logs that record request error messages.
     */
    private static String TAG = "XXX";
    ListView inputListView;
    ArrayList<Option> items;
    /**
     * Stays null until /contact or a login result supplies a number, and submit refuses to post
     * while it is null.
     */
    public String notifyReceiveMobile;
    OptionsAdapter adapter;
    public String notifyName = "";
    /**
     * Zero means no day has been picked yet, and submit blocks on it. Only monthDayPickCallback
     * sets it.
     */
    public int notifyDay = 0;
    /**
     * Display text for the date row only; the request posts notifyDay, not this string.
     */
    public String notifyTime;
    /**
     * Starting values for the switch rows; readSwitches overwrites both with whatever the rows
     * hold.
     */
    public String notifySms = "1";
    public String notifyCall = "0";
    /**
     * Kept as a field so monthDayPickCallback can dismiss the picker it opened.
     */
    MonthDayPickDialog timeDialog;

    /**
     * Starts the screen for a result. On success this activity returns Const.FAST_CODE with
     * the extra "reload" set to 1.
     */
    public static void startActivity(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, NewCreditCardActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusBar.fitSystemBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_credit_card);
        ImageView actionClose = findViewById(R.id.action_close);

        actionClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // initView must run first, because it calls initData, which creates the adapter that
        // initContact and the click handlers use later.
        initView();
        initContact();

        View submitBtn = findViewById(R.id.submit_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pull the switch rows into notifySms and notifyCall first, so the request carries
                // what the user sees.
                readSwitches();
                // Checks run in order: day, then mobile. The bank name is not checked and may
                // still be the empty string.
                if (notifyDay == 0) {
                    Tip.show("请选择日期");
                    return;
                }
                if (notifyReceiveMobile == null) {
                    Tip.show("请绑定接收手机");
                    return;
                }

                // A non-cancellable HUD keeps a second submit from being tapped while the request
                // runs; both the success and the error branch dismiss it.
                KProgressHUD hud = KProgressHUD.create(NewCreditCardActivity.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setDetailsLabel("提交中")
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();
                RxHttp.postForm("/notify/create/credit_card")
                        .add("name", notifyName)
                        .add("day", notifyDay)
                        .add("sms", notifySms)
                        .add("call", notifyCall)
                        .add("mobile", notifyReceiveMobile)
                        .asResponse(NotifyDay.Notify.class)
                        .subscribe(notify -> {
                            Tip.show("添加成功");
                            hud.dismiss();
                            // The HUD is dismissed before onCreateSuccess finishes the activity.
                            onCreateSuccess();
                        }, error -> {
                            hud.dismiss();
                            // Not being logged in shows a bind-phone prompt; any other error's
                            // message is logged, with String.valueOf guarding a null message, and
                            // shown as a tip.
                            if (error instanceof NotLoginException) {
                                Tip.show("请先绑定手机");
                            } else {
                                Log.d(TAG, String.valueOf(error.getMessage()));
                                Tip.show(error.getMessage());
                            }
                        });
            }
        });
    }

    /**
     * The caller can tell a created reminder from a plain close by result code Const.FAST_CODE and
     * the extra "reload" = 1.
     */
    private void onCreateSuccess() {
        Intent intent = new Intent();
        intent.putExtra("reload", 1);
        setResult(Const.FAST_CODE, intent);
        finish();
    }


    private void initView() {
        inputListView = findViewById(R.id.input_listView);
        initData();
        inputListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the bank row and position 1 the date row, matching the order in
                // initData; taps on other rows do nothing here.
                if (i == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(NewCreditCardActivity.this);
                    builder.setTitle("请输入信用卡银行");
                    LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View dialogView = layoutInflater.inflate(R.layout.dialog_input, null);
                    EditText edit = dialogView.findViewById(R.id.username);
                    // The dialog opens prefilled with the current name so it can be edited.
                    edit.setText(notifyName);
                    builder.setView(dialogView);
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The name changes only on confirm; cancel or back leaves notifyName
                            // as it was.
                            notifyName = edit.getText().toString();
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
                    // Touching outside does not close the dialog, but back still does because the
                    // builder is cancelable.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
                if (i == 1) {
                    // Opens with the current notifyDay preselected; the choice comes back through
                    // monthDayPickCallback.
                    timeDialog = new MonthDayPickDialog(NewCreditCardActivity.this, "选择日期", notifyDay);
                    timeDialog.create();
                    timeDialog.show();
                }
            }
        });
    }

    /**
     * Reads the sms and call values back from the rows, so the posted values are whatever the
     * list rows hold.
     */
    private void readSwitches() {
        // If a row with the key is missing, the matching field keeps its previous value.
        for (Option item : adapter.dataSource()) {
            if (item.getKey().equals("sms")) {
                notifySms = item.getValue();
            }
            if (item.getKey().equals("call")) {
                notifyCall = item.getValue();
            }
        }
    }

    /**
     * Rebuilds every row and a fresh adapter from the fields, after reading the "sms" and "call"
     * rows back into them. The row order must match the positions in the click handler, and the
     * keys "sms" and "call" must match the ones read on submit.
     */
    final void initData() {
        // On the first call from initView there is no adapter, so nothing is read back. On later
        // calls, skipping this would lose switch edits, because the rows are rebuilt from the
        // fields.
        if (adapter != null) {
            readSwitches();
        }
        items = new ArrayList<>();
        items.add(new Option(getString(R.string.cc_bank), "name", notifyName, "输入银行", true, false));
        items.add(new Option(getString(R.string.cc_time), "time", notifyTime, "选择日期", true, false));
        items.add(new Option(getString(R.string.notify_sms), "sms", notifySms, "", false, true));
        items.add(new Option(getString(R.string.notify_call), "call", notifyCall, "", false, true));
        // While notifyReceiveMobile is null, this row shows the bind-phone placeholder.
        items.add(new Option(getString(R.string.notify_receive_mobile), "receive_mobile", notifyReceiveMobile, "点击绑定手机", false, false));
        adapter = new OptionsAdapter(items, this);
        inputListView.setAdapter(adapter);
    }

    private void initContact() {
        // The reply may arrive off the main thread, so the field and adapter updates are posted
        // with runOnUiThread.
        RxHttp.get("/contact").asResponse(JSONObject.class)
                .subscribe(contact -> {
                    String mobile = contact.getString("mobile");
                    // A response without a mobile leaves the form unchanged.
                    if (mobile != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyReceiveMobile = mobile;
                                initData();
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }, error -> {
                    // Not being logged in is expected here and stays silent; other errors are
                    // logged and shown.
                    if (!(error instanceof NotLoginException)) {
                        Log.d(TAG, String.valueOf(error.getMessage()));
                        Tip.show(error.getMessage());
                    }
                });
    }

    @Override
    public void monthDayPickCallback(int day, String time) {
        this.notifyDay = day;
        this.notifyTime = time;
        initData();
        adapter.notifyDataSetChanged();
        // Null when no picker was opened from this screen.
        if (timeDialog != null) {
            timeDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a login result is handled. Its "mobile" extra becomes the receiving number, which
        // may be null if the extra is absent.
        if (resultCode == Const.LOGIN_CODE) {
            // 刷新绑定账号状态
            notifyReceiveMobile = data.getStringExtra("mobile");
            initData();
            adapter.notifyDataSetChanged();
        }
    }
}

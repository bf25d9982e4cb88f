/*
 * Hosts the screen that creates a new reminder or edits an existing one and sends it to the
 * server. The public fields hold the form state. initData turns them into option rows, and the
 * time, record and play dialogs and returning activities write those fields and then rebuild the
 * rows. On submit, the switch rows are read back into the fields, the required values are checked,
 * and everything is posted as a form to /notify/create, with the recording attached when it is a
 * local path. The outcome goes back to the caller through setResult, using separate codes for
 * edit, delete and reload.
 */
package com.torlalix.aitixing.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.torlalix.aitixing.R;
import com.torlalix.aitixing.exception.NotLoginException;
import com.torlalix.aitixing.model.Const;
import com.torlalix.aitixing.model.NotifyDay;
import com.torlalix.aitixing.model.NotifyDay.Notify;
import com.torlalix.aitixing.model.Option;
import com.torlalix.aitixing.utils.StatusBar;
import com.torlalix.aitixing.utils.Tip;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import rxhttp.wrapper.param.RxHttp;

/**
 * Implements EasyPermissions callbacks so the microphone request made by
 * startAudioRecordPermission can be routed back through onRequestPermissionsResult.
 */
public class NewActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
    private static String TAG = "XXX";
    NotifyDay mNotifyDay;
    NotifyDay.Notify mNotify;
    OptionsAdapter adapter;
    ArrayList<Option> items;
    ListView inputListView;
    NewTimePickerDialog timeDialog;
    VoiceRecordDialog voiceDialog;
    VoicePlayDialog voicePlayDialog;

    /**
     * Zero means create mode. A positive id, copied from the edited notify, makes submit send an
     * id and report through onSaveSuccess instead of onCreateSuccess.
     */
    public int notifyId = 0;
    /**
     * Stored voice name sent as the voice parameter. It is carried over from the edited notify and
     * cleared by audioPlayCallback so a new recording replaces it.
     */
    public String notifyVoiceFile;
    /**
     * Length in whole seconds, sent as voice_length. audioCallback divides the recorder's value by
     * 1000 before storing it here.
     */
    public int notifyVoiceLength;
    /**
     * Label shown in the voice row only. It is never sent.
     */
    public String notifyVoice;
    /**
     * Either a recorder path or the edited notify's voice value. Submit uploads it only when it
     * does not start with "http", and its null check decides between recording and playing.
     */
    public String notifyVoiceLocalFile;
    /**
     * Human-readable time for the time row. The matching notifyTimeFormat is what gets sent.
     */
    public String notifyTime;
    public String notifyTimeFormat;
    /**
     * Switch values are kept as "0"/"1" strings. SMS starts on for a new reminder, while call,
     * level and holiday start off.
     */
    public String notifySms = "1";
    public String notifyCall = "0";
    public String notifyLevel = "0";
    public String notifyFilterHoliday = "0";
    public String notifyMessage;
    public String notifyReceiveMobile;

    /**
     * Opens in create mode: no extras are passed, so mNotify and mNotifyDay stay null.
     */
    public static void startActivity(Activity context, int code) {
        Intent intent = new Intent(context, NewActivity.class);
        context.startActivityForResult(intent, code);
    }

    /**
     * Passing only the notify still leaves onCreate in create mode, because edit mode needs
     * notifyDay too. Even so, mNotify.date is added to the submit form.
     */
    public static void startActivity(Activity context, Notify notify, int code) {
        Intent intent = new Intent(context, NewActivity.class);
        intent.putExtra("notify", notify);
        context.startActivityForResult(intent, code);
    }

    /**
     * The only overload that opens edit mode, since it supplies both extras that onCreate checks.
     */
    public static void startActivity(Activity context, NotifyDay notifyDay, Notify notify, int code) {
        Intent intent = new Intent(context, NewActivity.class);
        intent.putExtra("notify", notify);
        intent.putExtra("notifyDay", notifyDay);
        context.startActivityForResult(intent, code);
    }


    /**
     * Reads the extras, prefills the fields in edit mode, wires the buttons, builds the option
     * list and starts the contact lookup. The submit handler then drives validation and the
     * upload.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusBar.fitSystemBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new);
        Intent intent = getIntent();
        mNotify = (Notify) intent.getSerializableExtra("notify");
        mNotifyDay = (NotifyDay) intent.getSerializableExtra("notifyDay");

        TextView titleView = findViewById(R.id.title);
        TextView delBtn = findViewById(R.id.delete_btn);

        // Edit mode shows the delete button and hides new_view. It also converts the stored notify
        // into both the display text and the send format that timePickCallback would otherwise
        // produce.
        if (mNotify != null && mNotifyDay != null) {
            notifyId = mNotify.id;
            titleView.setText("修改提醒");
            findViewById(R.id.new_view).setVisibility(View.INVISIBLE);
            delBtn.setVisibility(View.VISIBLE);
            delBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(NewActivity.this);
                    builder.setTitle("删除提示");
                    builder.setMessage("确定要删除吗？");
                    builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            deleteNotify(mNotify, dialogInterface);
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.show();
                }
            });

            notifyMessage = mNotify.message;
            if (mNotify.voiceLength > 0) {
                notifyVoice = "已录制" + mNotify.voiceLength + "秒";
            } else {
                notifyVoice = "";
            }
            notifyVoiceLocalFile = mNotify.voice;
            notifyVoiceFile = mNotify.voiceFile;
            notifyVoiceLength = mNotify.voiceLength;
            // SMS is reset to off and turned back on only if receivers contains 1. Receiver 2
            // turns on call, which already defaults to "0".
            notifySms = "0";
            if (mNotify.receivers != null) {
                for (int receiver : mNotify.receivers) {
                    if (receiver == 1) {
                        notifySms = "1";
                    }
                    if (receiver == 2) {
                        notifyCall = "1";
                    }
                }
            }
            // Single date. With noticeTime "08:30" the time part displays as "08时30分" and is sent
            // as "D" + noticeDate + "T08:30". The date must have three '-' separated parts.
            if (mNotify.noticeDateType == 1) {//单提
                String[] arr = mNotify.noticeDate.split("-");
                String format = arr[0] + "年" + arr[1] + "月" + arr[2] + "日";
                notifyTime = format + mNotify.noticeTime.replace(':', '时') + "分";
                notifyTimeFormat = "D" + mNotify.noticeDate + "T" + mNotify.noticeTime;
            } else if (mNotify.noticeDateType == 2) {//周提
                // Weekly. Each digit 0 to 6 in noticeDate becomes a weekday character, so "135"
                // displays as three weekday characters after the prefix and is sent as "W135T"
                // plus the time.
                String day = mNotify.noticeDate.replace('0', '日')
                        .replace('1', '一')
                        .replace('2', '二')
                        .replace('3', '三')
                        .replace('4', '四')
                        .replace('5', '五')
                        .replace('6', '六');
                notifyTime = "星期" + day + mNotify.noticeTime.replace(':', '时') + "分";
                notifyTimeFormat = "W" + mNotify.noticeDate + "T" + mNotify.noticeTime;
            } else if (mNotify.noticeDateType == 3) {//月提
                // Monthly days are appended only while the text is shorter than 15 characters. For
                // "1,2,3,4,5,6" the length grows 2, 5, 8, 11, 14, 17, so day 6 is dropped and
                // "..." is added.
                String[] arr = mNotify.noticeDate.split(",");
                String format = "每月";
                boolean point = false;
                for (String day : arr) {
                    if (format.length() < 15) {
                        format += day + "日,";
                    } else {
                        point = true;
                    }
                }
                // Removes the trailing comma left by the last appended day.
                format = format.substring(0, format.length() - 1);
                if (point) {
                    format += "...";
                }
                notifyTime = format + mNotify.noticeTime.replace(':', '时') + "分";
                notifyTimeFormat = "M" + mNotify.noticeDate + "T" + mNotify.noticeTime;
            } else if (mNotify.noticeDateType == 4) {//年提
                // Yearly. The '-' between month and day is replaced so the date reads as month
                // then day, and it is sent with a "Y" prefix.
                notifyTime = "每年" + mNotify.noticeDate.replace('-', '月') + "日"
                        + mNotify.noticeTime.replace(':', '时') + "分";
                notifyTimeFormat = "Y" + mNotify.noticeDate + "T" + mNotify.noticeTime;
            }

            // Level is stored as a string so readSwitches and the submit form handle it like the
            // other switch values.
            notifyLevel = "" + mNotify.level;
        }

        findViewById(R.id.action_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The quick-create screens are started with FAST_CODE. When they return that code,
        // onActivityResult closes this screen as a created reminder.
        findViewById(R.id.birthday_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewBirthdayActivity.startActivity(NewActivity.this, Const.FAST_CODE);
            }
        });

        findViewById(R.id.credit_card_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewCreditCardActivity.startActivity(NewActivity.this, Const.FAST_CODE);
            }
        });

        findViewById(R.id.clock_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewClockActivity.startActivity(NewActivity.this, Const.FAST_CODE);
            }
        });

        // initView must run first. It sets inputListView and the first adapter, which initData and
        // notifyDataSetChanged in initContact's callback rely on.
        initView();
        initContact();

        // The message box is read only at submit time. Text typed there is not copied into
        // notifyMessage before then.
        EditText messageView = findViewById(R.id.message_view);
        View submitBtn = findViewById(R.id.submit_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyMessage = messageView.getText() == null ? null : messageView.getText().toString();
                // Pulls the current switch rows into notifySms, notifyCall and notifyLevel before
                // they are logged and sent.
                readSwitches();

                Log.d(TAG, "notifyTimeFormat:" + notifyTimeFormat);
                Log.d(TAG, "notifySms:" + notifySms);
                Log.d(TAG, "notifyCall:" + notifyCall);
                Log.d(TAG, "notifyLevel:" + notifyLevel);
                Log.d(TAG, "notifyReceiveMobile:" + notifyReceiveMobile);
                Log.d(TAG, "notifyMessage:" + notifyMessage);
                Log.d(TAG, "notifyVoiceLocalFile:" + notifyVoiceLocalFile);
                Log.d(TAG, "notifyVoiceLength:" + notifyVoiceLength);
                Log.d(TAG, "notifyFilterHoliday:" + notifyFilterHoliday);

                // Checks run in order: time, then bound mobile, then at least one of message text
                // or voice. The first failure shows a tip and stops the submit.
                if (notifyTimeFormat == null) {
                    Tip.show("请选择提醒时间");
                    return;
                }

                if (notifyReceiveMobile == null) {
                    Tip.show("请绑定接收手机");
                    return;
                }

                // Voice counts as present by its path or value, not by notifyVoiceFile, so an
                // edited notify whose voice field is set passes this check.
                if (TextUtils.isEmpty(notifyMessage) && notifyVoiceLocalFile == null) {
                    Tip.show("提醒内容和语音至少输入一种");
                    return;
                }

                KProgressHUD hud = KProgressHUD.create(NewActivity.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setDetailsLabel("提交中")
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();

                // A file is built only for a local path. A value starting with "http" is not
                // uploaded again and relies on the stored name in voice.
                File file = null;

                if (notifyVoiceLocalFile != null && !notifyVoiceLocalFile.startsWith("http")) {
                    try {
                        file = new File(notifyVoiceLocalFile);
                    } catch (Exception ignore) {

                    }
                }

                Map<String, String> map = new HashMap<>();
                // Create and update share the endpoint. Only the presence of id separates an
                // update.
                if (notifyId > 0) {
                    map.put("id", notifyId + "");
                }
                map.put("voice", notifyVoiceFile);
                map.put("voice_length", notifyVoiceLength + "");
                map.put("time", notifyTimeFormat);
                map.put("message", notifyMessage);
                map.put("sms", notifySms);
                map.put("call", notifyCall);
                map.put("level", notifyLevel);
                map.put("holiday", notifyFilterHoliday);
                map.put("mobile", notifyReceiveMobile);
                // Sends the original notify's date whenever a notify was passed in, in edit mode
                // or not.
                if (mNotify != null) {
                    map.put("date", mNotify.date);
                }

                // Both branches are identical except that this one adds the recording as the
                // voiceFile part.
                if (file != null) {
                    RxHttp.postForm("/notify/create")
                            .addAll(map)
                            .addFile("voiceFile", file)
                            .asResponse(Notify.class)
                            .subscribe(notify -> {
                                Tip.show("添加成功");
                                hud.dismiss();

                                // The edit path returns the server's notify for in-place update,
                                // while the create path asks the caller to reload.
                                if (notifyId > 0) {
                                    onSaveSuccess(notify);
                                } else {
                                    onCreateSuccess();
                                }
                            }, e -> {
                                hud.dismiss();
                                // Not being logged in is shown as a prompt to bind a phone rather
                                // than the raw error text.
                                if (e instanceof NotLoginException) {
                                    Tip.show("请先绑定手机");
                                } else {
                                    Log.d(TAG, String.valueOf(e.getMessage()));
                                    Tip.show(e.getMessage());
                                }
                            });
                } else {
                    RxHttp.postForm("/notify/create")
                            .addAll(map)
                            .asResponse(Notify.class)
                            .subscribe(notify -> {
                                Tip.show("添加成功");
                                hud.dismiss();

                                if (notifyId > 0) {
                                    onSaveSuccess(notify);
                                } else {
                                    onCreateSuccess();
                                }
                            }, e -> {
                                hud.dismiss();
                                if (e instanceof NotLoginException) {
                                    Tip.show("请先绑定手机");
                                } else {
                                    Log.d(TAG, String.valueOf(e.getMessage()));
                                    Tip.show(e.getMessage());
                                }
                            });
                }

            }
        });
    }

    /**
     * An id of zero returns at once without a request. On success it returns DEL_CODE with the
     * notify's id and finishes. On failure it closes both the progress and the confirm dialog and
     * shows the error.
     */
    private void deleteNotify(Notify notify, DialogInterface dialogInterface) {
        if (notify.id == 0) {
            return;
        }

        KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setDetailsLabel("删除中")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        RxHttp.postForm("/notify/delete")
                .add("id", notifyId)
                .asString()
                .subscribe(res -> {
                    Tip.show("删除成功");
                    hud.dismiss();
                    dialogInterface.dismiss();

                    Intent intent = new Intent();
                    intent.putExtra("notifyId", notify.id);

                    setResult(Const.DEL_CODE, intent);
                    finish();
                }, e -> {
                    hud.dismiss();
                    dialogInterface.dismiss();
                    Tip.show(e.getMessage());
                });
    }

    /**
     * Returns the notify from the server together with the original notifyDay so the caller can
     * locate and replace the entry under EDIT_CODE.
     */
    private void onSaveSuccess(Notify notify) {
        Intent intent = new Intent();
        intent.putExtra("notify", notify);
        intent.putExtra("notifyDay", mNotifyDay);

        setResult(Const.EDIT_CODE, intent);
        finish();
    }

    /**
     * Used for both a new reminder and a quick-create result. The caller gets RELOAD_CODE and a
     * reload flag instead of an object.
     */
    private void onCreateSuccess() {
        Intent intent = new Intent();
        intent.putExtra("reload", 1);

        setResult(Const.RELOAD_CODE, intent);
        finish();
    }

    /**
     * The list rows, not the fields, are the source for sms, call and level: they overwrite what
     * was loaded from the notify.
     */
    private void readSwitches() {
        // Rows are matched by key, not position. The adapter must exist, which initData guarantees
        // before any submit can happen.
        for (Option option : adapter.dataSource()) {
            if (option.getKey().equals("sms")) {
                notifySms = option.getValue();
            }
            if (option.getKey().equals("call")) {
                notifyCall = option.getValue();
            }
            if (option.getKey().equals("level")) {
                notifyLevel = option.getValue();
            }
        }
    }

    /**
     * This always rebuilds the whole option list and installs a new adapter from the current field
     * values, after reading the switch rows back into them.
     */
    final void initData() {
        // On the first call from initView there is no adapter yet, so the values loaded in
        // onCreate are used as they are.
        if (adapter != null) {
            readSwitches();
        }
        items = new ArrayList<>();
        // Row order is fixed: index 0 is time, 1 is voice and 5 is the receive mobile. The click
        // listener in initView depends on these positions.
        items.add(new Option(getString(R.string.notify_time), "time", notifyTime, "请选择时间", true, false));
        items.add(new Option(getString(R.string.notify_voice), "voice", notifyVoice, "", true, false));
        items.add(new Option(getString(R.string.notify_sms), "sms", notifySms, "", false, true));
        items.add(new Option(getString(R.string.notify_call), "call", notifyCall, "", false, true));
        items.add(new Option(getString(R.string.notify_level), "level", notifyLevel, "", false, true));
        items.add(new Option(getString(R.string.notify_receive_mobile), "receive_mobile", notifyReceiveMobile, "点击绑定手机", false, false));

        // A fresh adapter is installed on every rebuild. The notifyDataSetChanged calls made after
        // initData therefore act on this new adapter.
        adapter = new OptionsAdapter(items, this);
        inputListView.setAdapter(adapter);
    }

    /**
     * Fills the message box with any edited text, builds the list and routes row taps to the time
     * dialog, the voice record or play flow, or login.
     */
    private void initView() {
        EditText messageView = findViewById(R.id.message_view);
        messageView.setText(notifyMessage);

        inputListView = findViewById(R.id.input_listView);
        initData();

        inputListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The time dialog reports back through timePickCallback and is dismissed there.
                if (position == 0) {
                    timeDialog = new NewTimePickerDialog(
                            NewActivity.this, "设置提醒时间",
                            getSupportFragmentManager(), getLifecycle());
                    timeDialog.create();
                    timeDialog.show();
                }
                if (position == 1) {
                    // With no recording, the microphone permission flow starts and then the
                    // recorder opens. Otherwise the existing path is opened in the player.
                    if (notifyVoiceLocalFile == null) {
                        startAudioRecordPermission();
                    } else {
                        voicePlayDialog = new VoicePlayDialog(NewActivity.this, "播放语音", notifyVoiceLocalFile);
                        voicePlayDialog.create();
                        voicePlayDialog.show();
                    }
                }
                // Login is offered only while no mobile is bound. Its result is applied in
                // onActivityResult.
                if (position == 5 && notifyReceiveMobile == null) {
                    LoginActivity.startActivity(NewActivity.this, Const.LOGIN_CODE);
                }
            }
        });
    }

    /**
     * Looks up the bound mobile once at start. If the response has no mobile, the field stays null
     * and submit keeps asking the user to bind one.
     */
    private void initContact() {
        RxHttp.get("/contact")
                .asResponse(JSONObject.class)
                .subscribe(res -> {
                    String mobile = res.getString("mobile");
                    if (mobile == null) {
                        return;//不处理
                    }

                    // The rebuild touches the ListView, so the field update and initData are moved
                    // onto the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyReceiveMobile = mobile;
                            initData();
                            adapter.notifyDataSetChanged();
                        }
                    });
                }, e -> {
                    // A not-logged-in error is ignored here. The user is asked to bind only when
                    // submitting or tapping the mobile row.
                    if (!(e instanceof NotLoginException)) {
                        Log.d(TAG, String.valueOf(e.getMessage()));
                        Tip.show(e.getMessage());
                    }
                });
    }

    /**
     * Called by the time dialog with display text, send format and holiday flag. The list is
     * rebuilt so the time row shows the new text, and then the dialog is closed.
     */
    public void timePickCallback(String format, String formatForSend, String holiday) {
        notifyTime = format;
        notifyTimeFormat = formatForSend;
        notifyFilterHoliday = holiday;
        Log.d(TAG, "notifyTime:" + format);
        Log.d(TAG, "notifyTimeFormat:" + formatForSend);
        initData();
        adapter.notifyDataSetChanged();
        if (timeDialog != null) {
            timeDialog.dismiss();
        }
    }

    public void audioCallback(String filename, int duration) {
        Log.d(TAG, "NotifyVoice:" + filename + " duration:" + duration + " sec");
        // The incoming duration is divided by 1000 with integer division, so 3500 becomes 3
        // seconds for both the label and voice_length.
        duration = duration / 1000;
        notifyVoice = "已录制" + duration + "秒";
        notifyVoiceLocalFile = filename;
        notifyVoiceLength = duration;
        initData();
        adapter.notifyDataSetChanged();
        if (voiceDialog != null) {
            voiceDialog.dismiss();
        }
    }

    /**
     * This deletes the local recording, clears the voice label, path, stored name and length, so
     * an edited entry's old voice is not sent again, and then restarts the record flow.
     */
    public void audioPlayCallback() {
        // Deletion errors are only logged, and the fields are cleared either way.
        if (notifyVoiceLocalFile != null) {
            try {
                new File(notifyVoiceLocalFile).delete();
            } catch (Exception e) {
                Log.d(TAG, String.valueOf(e.getMessage()));
            }
        }
        notifyVoiceLocalFile = null;
        notifyVoice = null;
        notifyVoiceFile = null;
        notifyVoiceLength = 0;
        initData();
        adapter.notifyDataSetChanged();

        startAudioRecordPermission();
    }

    /**
     * Request code that links the permission request to the method annotated with it.
     */
    public static final int AUDIO_REC_PERMISSION = 2134;

    /**
     * Because of the annotation, EasyPermissions calls this method again after the grant, and it
     * then finds the permission and opens the recorder.
     */
    @AfterPermissionGranted(AUDIO_REC_PERMISSION)
    protected void startAudioRecordPermission() {
        String[] perms = {Manifest.permission.RECORD_AUDIO};
        if (EasyPermissions.hasPermissions(this, perms)) {
            Log.d(TAG, "已经获得权限");
            voiceDialog = new VoiceRecordDialog(this, "长按录制语音");
            voiceDialog.create();
            voiceDialog.show();
        } else {
            Log.d(TAG, "开始获得权限");
            EasyPermissions.requestPermissions(
                    this,
                    getString(R.string.video_permission_open),
                    AUDIO_REC_PERMISSION,
                    perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult");
        // Forwarding the result is what lets EasyPermissions run the annotated method and the
        // granted or denied callbacks.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Only logs. Opening the recorder after a grant is handled by the annotated method.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        Log.d(TAG, "onPermissionsGranted");
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        Log.d(TAG, "onPermissionsDenied");
    }

    /**
     * Branches on resultCode, not requestCode: LOGIN_CODE carries the bound mobile from login, and
     * FAST_CODE comes from the quick-create screens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Const.LOGIN_CODE) {
            // The mobile from login replaces any value found by initContact, and the list is
            // rebuilt so the row shows it.
            notifyReceiveMobile = data.getStringExtra("mobile");
            initData();
            adapter.notifyDataSetChanged();
        }
        if (resultCode == Const.FAST_CODE) {
            onCreateSuccess();
        }
    }
}

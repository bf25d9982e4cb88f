/*
 * Account page built from three ListViews of Option rows drawn by OptionsAdapter: account details,
 * this month's SMS and call quotas, and an About entry. onCreateView wires the click handlers,
 * then initData fills the rows with placeholders and starts requestData, which loads the profile
 * and then calls requestMonthlyData. Every server answer is applied on the UI thread by editing
 * the shared items lists and calling setDataSource. A login result arriving in onActivityResult
 * reloads the profile, and onShow refreshes only the quotas.
 */
package com.torlalix.aitixing.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.torlalix.aitixing.R;
import com.torlalix.aitixing.model.Const;
import com.torlalix.aitixing.model.MonthlyData;
import com.torlalix.aitixing.model.Option;
import com.torlalix.aitixing.model.Profile;
import com.torlalix.aitixing.utils.Tip;

import java.util.ArrayList;

import rxhttp.wrapper.param.RxHttp;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link UserFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class UserFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Each ListView pairs with the items list and adapter of the same number. Handlers and
     * callbacks read rows by index, so the order set in initData matters.
     */
    ListView inputListView1;
    ListView inputListView2;
    ListView inputListView3;

    ArrayList<Option> items1;
    ArrayList<Option> items2;
    ArrayList<Option> items3;
    OptionsAdapter adapter1;
    OptionsAdapter adapter2;
    OptionsAdapter adapter3;

    public UserFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment UserFragment.
     */
    public static UserFragment newInstance() {
        return new UserFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_user, container, false);

        inputListView1 = view.findViewById(R.id.input_listView1);
        inputListView2 = view.findViewById(R.id.input_listView2);
        inputListView3 = view.findViewById(R.id.input_listView3);

        inputListView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 holds the username. With no name yet it opens login; otherwise it opens a
                // rename dialog prefilled with the current name.
                Option option = items1.get(position);
                if(position==0) {
                    if(TextUtils.isEmpty(option.getValue())) {
                        LoginActivity.startActivity(getActivity(), Const.LOGIN_CODE);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("请输入用户名");

                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View dialogView = inflater.inflate(R.layout.dialog_input, null);
                        EditText edit = dialogView.findViewById(R.id.username);
                        edit.setText(option.getValue());

                        builder.setView(dialogView);

                        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Blank input is not saved.
                                if(!TextUtils.isEmpty(edit.getText().toString())) {
                                    saveProfile(edit.getText().toString(), dialog);
                                }
                            }
                        });

                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                        // The back key may close the dialog, but a touch outside it does not.
                        builder.setCancelable(true);

                        AlertDialog dialog = builder.create();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }
                }
                // Row 1 holds the mobile number. It reacts only once a number has loaded, and then
                // opens LoginActivity with true as the third argument.
                if(position==1) {
                    if(!TextUtils.isEmpty(option.getValue())) {
                        LoginActivity.startActivity(getActivity(), Const.LOGIN_CODE, true);
                    }
                }
            }
        });
        // The quota rows are display only.
        inputListView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        inputListView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(position==0) {
                    AboutActivity.startActivity(getActivity());
                }
            }
        });

        initData();
        return view;
    }

    private void initData() {
        // Values start empty so that OptionsAdapter shows each placeholder until the server
        // answers.
        items1 = new ArrayList<>();
        items1.add(new Option("用户名", "username","", "点击登录", true, false));
        items1.add(new Option("手机号", "mobile", "", "未绑定", true, false));

        items2 = new ArrayList<>();
        items2.add(new Option("本月短信额度", "sms_balance", "", "0次", false, false));
        items2.add(new Option("本月语音额度", "call_balance", "", "0次", false, false));

        items3 = new ArrayList<>();
        items3.add(new Option("关于", "about", "", "", true, false));

        adapter1 = new OptionsAdapter(items1, getContext());
        inputListView1.setAdapter(adapter1);
        adapter2 = new OptionsAdapter(items2, getContext());
        inputListView2.setAdapter(adapter2);
        adapter3 = new OptionsAdapter(items3, getContext());
        inputListView3.setAdapter(adapter3);

        // Must run after the adapters are attached, because the callbacks redraw through adapter1
        // and adapter2.
        requestData();
    }

    private void requestData() {
        // The quota request is chained only after a profile arrives, so a failed profile load
        // shows its error and this path leaves the quotas unloaded.
        RxHttp.get("/profile")
                .asResponse(Profile.class)
                .subscribe(profile -> {
                    // A page already gone has nothing to show it in.
                    Activity activity = getActivity();
                    if(profile == null || activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Option option1 = items1.get(0);
                            option1.setValue(profile.user.username);
                            items1.set(0, option1);

                            Option option2 = items1.get(1);
                            // Masks the middle four digits of an 11-digit run; for example,
                            // 12345678901 becomes 123****8901. A string with no such run is shown
                            // unchanged.
                            String mobile = profile.contact.mobile.replaceAll("(\\d{3})\\d{4}(\\d{4})","$1****$2");
                            option2.setValue(mobile);
                            items1.set(1, option2);
                            // set() puts back the same edited objects, so setDataSource is the
                            // call that actually redraws.
                            adapter1.setDataSource(items1);
                        }
                    });
                    requestMonthlyData();
                }, e -> {
                    Tip.show(e.getMessage());
                });
    }

    private void requestMonthlyData() {
        RxHttp.get("/user/data")
                .asResponse(MonthlyData.class)
                .subscribe(data -> {
                    Activity activity = getActivity();
                    // Same checks as requestData, but errors are dropped silently and the rows
                    // keep their last text.
                    if(data == null || activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Option option1 = items2.get(0);
                            // Counts get the 次 suffix; for example, an sms value of 12 shows as
                            // "12次".
                            option1.setValue(data.sms + "次");
                            items2.set(0, option1);

                            Option option2 = items2.get(1);
                            option2.setValue(data.call + "次");
                            items2.set(1, option2);
                            adapter2.setDataSource(items2);
                        }
                    });
                }, e -> {});
    }

    private void saveProfile(String username, DialogInterface dialog) {
        // Covers the screen with a spinner that cannot be cancelled until the save answers.
        KProgressHUD hud = KProgressHUD.create(getContext())
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setDetailsLabel("保存中")
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();

        RxHttp.postForm("/profile/save")
                .add("username", username)
                .asResponse(Profile.User.class)
                .subscribe(user -> {
                    // The spinner and the rename dialog close before the null checks, so they go
                    // away even when the response is empty or the page is gone.
                    hud.dismiss();
                    dialog.dismiss();
                    Activity activity = getActivity();
                    if(user == null || activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Uses the name from the response rather than the typed text.
                            Option option = items1.get(0);
                            option.setValue(user.username);
                            items1.set(0, option);
                            adapter1.setDataSource(items1);
                        }
                    });
                }, e-> {
                    hud.dismiss();
                    dialog.dismiss();
                    Tip.show(e.getMessage());
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("XXX", "resultCode:"+resultCode);
        // Compares the result code, not the request code, against LOGIN_CODE.
        if(resultCode==Const.LOGIN_CODE) {
            requestData();
        }
    }

    /**
     * Refreshes only the quota rows; the profile is reloaded only after a login result.
     */
    public void onShow() {
        Log.d("XXX", "onShow");
        requestMonthlyData();
    }
}

/*
 * Shows a scrollable, paged list of notification days that starts from a chosen date. A
 * pull-to-refresh reloads the list from the date shown in the date label. Each load-more continues
 * from `mStartDate`, and every successful load moves that value to the day after the last day it
 * received. The date picker and its "today" button write the label and then call `autoRefresh()`,
 * which feeds the same refresh path. Results from screens started from here either reload the list
 * or patch the adapter's list in place, and every path ends in `showView()` so the empty view
 * matches the data.
 */
package com.torlalix.aitixing.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.torlalix.aitixing.R;
import com.torlalix.aitixing.exception.NotLoginException;
import com.torlalix.aitixing.model.Const;
import com.torlalix.aitixing.model.NotifyDay;
import com.torlalix.aitixing.utils.Tip;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import rxhttp.wrapper.param.RxHttp;

public class HomeFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    /**
     * Argument key for a start date that `onCreate` reads from the arguments bundle.
     */
    private static final String ARG_PARAM2 = "start_date";
    static String TAG = "XXX";
    private String mParam1;
    /**
     * The date cursor in `yyyy-MM-dd` form that all loads share; a refresh resets it from the
     * label, and each successful load moves it forward.
     */
    String mStartDate;
    /**
     * Set only by `newInstance`; it stays null when the system rebuilds the fragment through the
     * empty constructor.
     */
    Activity activity = null;
    public RefreshLayout mRefreshLayout;
    NotifyListAdapter adapter;
    public LinearLayout mEmptyView;
    ImageView mBackTop;
    TextView mDatePick;
    public RecyclerView mRecyclerView;

    /**
     * The activity is kept in a field, not in the arguments bundle, so it is set only when the
     * fragment is built through this method; the new button starts the editor from the host.
     */
    public static HomeFragment newInstance(Activity activity) {
        HomeFragment fragment = new HomeFragment();
        fragment.activity = activity;
        return fragment;
    }
    /**
     * Built in `initCustomTimePicker` during `onCreateView`; the date-label click handler and the
     * picker's own buttons all use this one instance.
     */
    private TimePickerView pvCustomTime;


    public HomeFragment() {
        // Required empty public constructor
    }

    /**
     * Fills `mStartDate` before any view exists, so `onCreateView` can put it into the label;
     * without a supplied start date it falls back to today in `yyyy-MM-dd` form.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mStartDate = getArguments().getString(ARG_PARAM2);
        }
        if (mStartDate == null) {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Date date = new Date();
            mStartDate = df.format(date);
            Log.d(TAG, "mStartDate:" + mStartDate);
        }
    }

    /**
     * The label is filled and the picker built before `initViews` runs, because `initViews` ends
     * with `autoRefresh()`, whose refresh handler reads the label text.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        mBackTop = root.findViewById(R.id.back_top);
        mBackTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check covers a tap that arrives before `initViews` has assigned the list.
                if (mRecyclerView != null) mRecyclerView.smoothScrollToPosition(0);
            }
        });
        mDatePick = root.findViewById(R.id.date_pick);
        mDatePick.setText(mStartDate);
        // Must run before the click handler below, which calls `show()` on the picker this builds.
        initCustomTimePicker();
        root.findViewById(R.id.date_pick_wrap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pvCustomTime.show();
            }
        });
        initViews(root);
        return root;
    }

    /**
     * Wires the list, the back-to-top button that follows scrolling, and the refresh and load-more
     * handlers, then starts the first load.
     */
    private void initViews(View root) {
        mEmptyView = root.findViewById(R.id.empty_view);
        root.findViewById(R.id.new_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the editor through the host activity with `EDIT_CODE` as the request
                // code.
                NewActivity.startActivity(getActivity(), Const.EDIT_CODE);
            }
        });
        mRecyclerView = root.findViewById(R.id.recycler_view);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // `findFirstVisibleItemPosition` returns -1 for an empty list and 0 at the top, so
                // the button shows only once the first row has scrolled off.
                int firstPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                mBackTop.setVisibility(firstPosition > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });
        mRefreshLayout = root.findViewById(R.id.refresh_layout);

        adapter = new NotifyListAdapter(getActivity());
        mRecyclerView.setAdapter(adapter);
        // Load-more is turned on so that a pull-up calls `loadData` with `more` set to 1.
        mRefreshLayout.setEnableLoadMore(true);
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // A refresh discards the advanced cursor and restarts from the date shown in the
                // label.
                mStartDate = mDatePick.getText().toString();
                loadData(mStartDate, 0);
            }
        }).setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // A load-more keeps the cursor that the previous successful load advanced, so
                // pages follow one another.
                loadData(mStartDate, 1);
            }
        });
        // Runs the refresh handler above, so the first page loads as soon as the views are set up.
        mRefreshLayout.autoRefresh();
    }

    /**
     * Requests up to 10 days from `start_date` onward; `more` set to 0 replaces the adapter data,
     * and set to 1 appends it. Both the success path and the failure path stop the matching
     * refresh or load-more indicator.
     */
    private void loadData(String startDate, final int more) {
        Log.d(TAG, "START_DATE:" + startDate);
        RxHttp.get("/notify/lists")
                .add("start_date", startDate)
                .add("size", 10)
                .asResponseList(NotifyDay.class)
                .subscribe((List<NotifyDay> days) -> {
                    // The result is applied on the UI thread because the callback touches views
                    // and the adapter. A page already gone has nothing to apply it to.
                    Activity host = getActivity();
                    if (host == null) {
                        return;
                    }
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A refresh replaces the data and redraws everything, while a
                            // load-more appends to it.
                            if (more == 0) {
                                mRefreshLayout.finishRefresh();
                                adapter.setDataSource(days);
                                adapter.notifyDataSetChanged();
                            } else {
                                mRefreshLayout.finishLoadMore();
                                if (adapter != null) {
                                    adapter.addDataSource(days);
                                }
                            }
                            // Runs after either branch, so an empty first page shows the empty
                            // view.
                            showView();
                            // GET START DATE
                            if (days.size() > 0){
                                // The last day's date plus one becomes the next start;
                                // `Calendar.add` rolls over month ends, so the 31st of a month
                                // moves to the 1st of the next month.
                                NotifyDay notifyDay = days.get(days.size() - 1);
                                try {
                                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                                    Date date = df.parse(notifyDay.date);
                                    Calendar cal1 = new GregorianCalendar();
                                    cal1.setTime(date);
                                    cal1.add(Calendar.DATE, 1);
                                    Date date1 = cal1.getTime();
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                    mStartDate = sdf.format(date1);
                                } catch (Exception e) {
                                    Log.d(TAG, String.valueOf(e.getMessage()));
                                }
                            }
                        }
                    });
                }, e -> {
                    // On failure the indicator is still stopped, so the layout is not left in a
                    // loading state; like the result, this touches views, so on the UI thread.
                    Activity host = getActivity();
                    if (host == null) {
                        return;
                    }
                    host.runOnUiThread(() -> {
                        if (more == 0) {
                            mRefreshLayout.finishRefresh();
                        } else {
                            mRefreshLayout.finishLoadMore();
                        }
                        showView();
                    });
                    // A `NotLoginException` is only logged, while any other error also shows a
                    // failure tip.
                    if (e instanceof NotLoginException) {
                        Log.d(TAG, "ERROR:" + e.getMessage());
                    } else {
                        Tip.show("获取数据失败");
                        Log.d(TAG, "ERROR:" + e.getMessage());
                    }
                });

    }

    /**
     * The list view is never hidden; only the empty view toggles between VISIBLE and INVISIBLE. It
     * shows when the adapter is null or holds no days.
     */
    final void showView() {
        if (adapter != null && adapter.getDataSource().size() != 0) {
            Log.d(TAG, "mRecyclerView");
            // 显示列表
            mEmptyView.setVisibility(View.INVISIBLE);
        } else {
            Log.d(TAG, "mEmptyView");
            // 显示空视图
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }


    List<NotifyDay> mNotifyList = new ArrayList<>();

    /**
     * Builds a date picker with year, month and day wheels, preset to the current time. The picker
     * uses its own layout with finish, today and cancel controls, and the theme colour for its
     * dividers.
     */
    private void initCustomTimePicker() {

        Calendar selectedDate = Calendar.getInstance();//系统当前时间
        Calendar startDate = Calendar.getInstance();
        // `Calendar` months count from zero, so the month argument 1 here means the second month
        // and 2 below means the third.
        startDate.set(2014, 1, 23);
        Calendar endDate = Calendar.getInstance();
        endDate.set(2027, 2, 28);


        pvCustomTime = new TimePickerBuilder(getContext(), new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Log.d(TAG, "mStartDate:" + mStartDate);
                mStartDate = dateFormat.format(date);
                mDatePick.setText(mStartDate);
                mRefreshLayout.autoRefresh();
            }
        })

                .setDate(selectedDate)
                .setRangDate(startDate, endDate)
                .setLayoutRes(R.layout.pickerview_custom_time, new CustomListener() {

                    @Override
                    public void customLayout(View v) {
                        final TextView tvSubmit = v.findViewById(R.id.tv_finish);
                        final TextView tvToday = v.findViewById(R.id.tv_today);
                        ImageView ivCancel = v.findViewById(R.id.iv_cancel);
                        tvSubmit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // `returnData()` sends the current wheel values to `onTimeSelect`,
                                // which refreshes before this dismisses the picker.
                                pvCustomTime.returnData();
                                pvCustomTime.dismiss();
                            }
                        });
                        tvToday.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Skips the wheels and does the same label update and refresh with
                                // today's date.
                                pvCustomTime.dismiss();
                                Date date = new Date();
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                mStartDate = dateFormat.format(date);
                                mDatePick.setText(mStartDate);
                                mRefreshLayout.autoRefresh();
                            }
                        });
                        ivCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pvCustomTime.dismiss();
                            }
                        });
                    }
                })
                .setContentTextSize(18)
                .setType(new boolean[]{true, true, true, false, false, false})
                .setLabel("年", "月", "日", "时", "分", "秒")
                .setLineSpacingMultiplier(1.2f)
                .setTextXOffset(0, 0, 0, 40, 0, -40)
                .isCenterLabel(false)
                .setDividerColor(ContextCompat.getColor(getContext(), R.color.color_theme))
                .build();
    }

    /**
     * Branches on `resultCode`, not `requestCode`, and checks the three codes one after another.
     * `DEL_CODE` and `EDIT_CODE` read extras from `data`.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "resultCode:" + resultCode);
        if (resultCode == Const.RELOAD_CODE) {
            mRefreshLayout.autoRefresh();
        }
        if (resultCode == Const.DEL_CODE) {
            List<NotifyDay> dataList = adapter.getDataSource();
            // The id defaults to 0 when the extra is absent, and only positive ids change the
            // list.
            int notifyId = data.getIntExtra("notifyId", 0);
            if (notifyId > 0) {
                // 主动删除日程
                ArrayList<NotifyDay> delDays = new ArrayList<>();
                for (int i = 0; i < dataList.size(); i++) {
                    NotifyDay notifyDay = dataList.get(i);
                    Log.d(TAG, "NotifyDay:" + notifyDay.dateStr);
                    // Removes matching notifies from each day; days left empty are gathered and
                    // removed after the loop, so the outer index walk is not shifted.
                    for (int j = 0; j < notifyDay.notifyList.size(); j++) {
                        if (notifyDay.notifyList.get(j).id == notifyId) {
                            notifyDay.notifyList.remove(j);
                        }
                    }
                    Log.d(TAG, "notifyList.size:" + notifyDay.notifyList.size());
                    if (notifyDay.notifyList.size() > 0) {
                        dataList.set(i, notifyDay);
                    } else {
                        delDays.add(notifyDay);
                    }
                }
                for (NotifyDay delDayItem : delDays) {
                    // Removal goes by `equals` on `NotifyDay`, after all days have been scanned.
                    dataList.remove(delDayItem);
                }
                Log.d(TAG, "LIST SIZE:" + dataList.size());
                adapter.setDataSource(dataList);
                adapter.notifyDataSetChanged();
                showView();
            }
        }
        if (resultCode == Const.EDIT_CODE) {
            // Both extras are needed; if either one is missing, the result is ignored.
            NotifyDay.Notify notify = (NotifyDay.Notify) data.getSerializableExtra("notify");
            NotifyDay notifyDay = (NotifyDay) data.getSerializableExtra("notifyDay");
            if (notify != null && notifyDay != null) {
                List<NotifyDay> dataList = adapter.getDataSource();
                // When `noticeDateType` is 1 or less, only the day with the same `date` as the
                // returned day is replaced. Otherwise every loaded day has its matching notify
                // replaced.
                if (adapter != null) {
                    // 更新日程
                    if (notify.noticeDateType <= 1) {
                        // 只更新对应日期的item
                        // Replace Notify
                        for (int j = 0; j < notifyDay.notifyList.size(); j++) {
                            if (notifyDay.notifyList.get(j).id == notify.id) {
                                notifyDay.notifyList.set(j, notify);
                                break;
                            }
                        }
                        // Stays 0 when no loaded day has the returned date, so row 0 is the one
                        // that gets redrawn.
                        int position = 0;
                        for (int i = 0; i < dataList.size(); i++) {
                            if (dataList.get(i).date.equals(notifyDay.date)) {
                                // Replace NotifyDay
                                dataList.set(i, notifyDay);
                                position = i;
                                break;
                            }
                        }
                        adapter.setDataSource(dataList);
                        // Only the one replaced row is redrawn, which is unlike the other branch.
                        adapter.notifyItemChanged(position);
                        showView();
                    } else {
                        // 更新所有日期中的该日程
                        for (int i = 0; i < dataList.size(); i ++) {
                            // A notify with a larger `noticeDateType` can sit in several days, so
                            // every day is scanned and every match is replaced.
                            NotifyDay curNotifyDay = dataList.get(i);
                            for (int j = 0; j < curNotifyDay.notifyList.size(); j ++) {
                                if (curNotifyDay.notifyList.get(j).id == notify.id) {
                                    curNotifyDay.notifyList.set(j, notify);
                                }
                            }
                            dataList.set(i, curNotifyDay);
                        }
                        adapter.setDataSource(dataList);
                        adapter.notifyDataSetChanged();
                        showView();
                    }
                }
            }
        }
    }
}

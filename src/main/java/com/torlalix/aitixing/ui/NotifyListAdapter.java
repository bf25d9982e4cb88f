/*
 * Shows reminders grouped by day in a RecyclerView, one row per NotifyDay with its date, weekday
 * and a nested list of that day's reminders fed by a NotifyAdapter. Each row has an option icon
 * that toggles a small menu holding a delete action. Delete may ask for confirmation and then
 * calls deleteMany, which posts the ids to the server and, on the answer, trims or removes the row
 * on the UI thread. Binding, counting and that callback all read mNotifyList, so every change to
 * it must be followed by a notify call to keep rows and positions in step.
 */
package com.torlalix.aitixing.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.torlalix.aitixing.R;
import com.torlalix.aitixing.model.NotifyDay;
import com.torlalix.aitixing.utils.Tip;

import java.util.ArrayList;
import java.util.List;

import rxhttp.wrapper.param.RxHttp;

public class NotifyListAdapter extends RecyclerView.Adapter<NotifyListAdapter.ViewHolder> {

    /**
     * This is the live list behind every row: getDataSource returns this same object, and
     * addDataSource appends to it in place.
     */
    List<NotifyDay> mNotifyList;
    Activity mContext;

    public NotifyListAdapter(Activity activity) {
        mContext = activity;
        mNotifyList = new ArrayList<>();
    }

    /**
     * Keeps the caller's list as given, so anything addDataSource appends later also lands in that
     * list.
     */
    public NotifyListAdapter(List<NotifyDay> notifyList, Activity activity) {
        mNotifyList = notifyList;
        mContext = activity;
    }

    /**
     * Appends, then redraws everything; for example, adding 3 days to 5 gives 8 rows.
     */
    public void addDataSource(List<NotifyDay> notifyList){
        mNotifyList.addAll(notifyList);
        notifyDataSetChanged();
    }

    public List<NotifyDay> getDataSource(){ return mNotifyList; }

    /**
     * Swaps the list reference without any notify call. A null becomes an empty list, so
     * getItemCount and onBindViewHolder never see null.
     */
    public void setDataSource(List<NotifyDay> notifyList){
        if(notifyList == null) notifyList = new ArrayList<>();
        mNotifyList = notifyList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View viewItem;
        TextView mDate;
        TextView mWeek;
        WrapContentListView mListView;
        ImageView mOption;
        FrameLayout mMenu;
        LinearLayout mDelete;
        public ViewHolder(@NonNull View view) {
            super(view);

            viewItem = view;

            mDate = view.findViewById(R.id.date);
            mWeek = view.findViewById(R.id.week);
            mListView = view.findViewById(R.id.notify_list);
            mOption = view.findViewById(R.id.option);
            mMenu = view.findViewById(R.id.menu_wrap);
            mDelete = view.findViewById(R.id.delete_day);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_notify_day_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Final so that the listeners below capture the day bound now. They are set again on each
        // bind, so a recycled holder acts on its current day.
        final NotifyDay notifyDay = mNotifyList.get(position);
        holder.mDate.setText(notifyDay.dateStr);
        holder.mWeek.setText(notifyDay.week);

        // A fresh inner adapter on each bind, so the nested list shows this day's current
        // notifyList, including after deleteMany has replaced it.
        NotifyAdapter notifyAdapter = new NotifyAdapter(notifyDay, mContext);
        holder.mListView.setAdapter(notifyAdapter);

        // Holders are recycled, so each bind resets the menu to hidden; otherwise a menu left open
        // on one day would show up on another.
        holder.mMenu.setVisibility(View.GONE);
        holder.mOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(holder.mMenu.getVisibility() == View.GONE) {
                    holder.mMenu.setVisibility(View.VISIBLE);
                } else {
                    holder.mMenu.setVisibility(View.GONE);
                }
            }
        });
        holder.viewItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(holder.mMenu.getVisibility() == View.VISIBLE) {
                    holder.mMenu.setVisibility(View.GONE);
                }
            }
        });
        holder.mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any reminder with noticeDateType above 1 counts as repeating, and deleteMany
                // removes only type 1 ones, so a warning dialog comes first. For types [1, 2] the
                // dialog appears; for [1, 1] deletion starts at once.
                boolean hasRepeat = false;
                for (NotifyDay.Notify notify : notifyDay.notifyList){
                    if(notify.noticeDateType > 1) {
                        hasRepeat = true;
                    }
                }
                if(hasRepeat) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                    dialog.setTitle("删除提示");
                    dialog.setMessage("只会删除今天的单次提醒，重复提醒请单独删除!");
                    dialog.setPositiveButton("删除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            deleteMany(notifyDay);
                            dialogInterface.dismiss();
                        }
                    });
                    dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    deleteMany(notifyDay);
                }
            }
        });
    }

    /**
     * Collects the ids of type 1 notifies as a comma list with a trailing comma; for example, ids
     * 3 and 7 give "3,7,". Every other notify is kept for the row. The day's row is looked up when
     * the answer comes, since rows before it may have gone meanwhile.
     */
    private void deleteMany(NotifyDay notifyDay){

        ArrayList<NotifyDay.Notify> otherNotifyList = new ArrayList<>();
        String ids = "";
        for (NotifyDay.Notify notify : notifyDay.notifyList){
            if(notify.noticeDateType == 1) {
                ids += notify.id + ",";
            } else {
                otherNotifyList.add(notify);
            }
        }

        RxHttp.postForm("/notify/delete/many")
                .add("id", ids)
                .asResponse(JSONObject.class)
                .subscribe(response -> {
                    if(response == null) return;
                    // The subscription callback may run off the main thread, but adapter data and
                    // notify calls belong on it.
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int position = mNotifyList.indexOf(notifyDay);
                            // a list reloaded meanwhile no longer holds the day
                            if(position < 0) return;
                            // For example, a day with types [1, 3] keeps only its type 3 reminder
                            // and is redrawn, while a day holding only type 1 reminders is
                            // removed.
                            if(otherNotifyList.size() > 0) {
                                mNotifyList.get(position).notifyList = otherNotifyList;
                                notifyItemChanged(position);
                            } else {
                                mNotifyList.remove(position);
                                // positions bound to the following rows shift, so rebind all
                                notifyDataSetChanged();
                            }
                        }
                    });
                }, e -> {
                    // Shows the failure message and leaves the list as it was.
                    Tip.show(e.getMessage());
                });
    }

    @Override
    public int getItemCount() {
        return mNotifyList.size();
    }
}

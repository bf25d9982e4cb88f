/*
 * Shows a titled dialog with four tabs (one-off, weekly, monthly and yearly), each backed by a
 * picker fragment in a ViewPager2 that cannot be swiped. The tabs and pages are linked by a
 * TabLayoutMediator. The tab that opens first depends on the leading letter of the activity's
 * notifyTimeFormat. tabList must be filled before the adapter and the mediator are set up, because
 * getItemCount and makeTabView both read it. Each fragment receives the NewActivity.
 */
package com.torlalix.aitixing.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.torlalix.aitixing.R;
import com.torlalix.aitixing.ui.picker.MonthPickerFragment;
import com.torlalix.aitixing.ui.picker.TimePickerFragment;
import com.torlalix.aitixing.ui.picker.WeekPickerFragment;
import com.torlalix.aitixing.ui.picker.YearPickerFragment;

import java.util.ArrayList;
import java.util.List;

public class NewTimePickerDialog extends Dialog {
    private String title;
    /**
     * Read for notifyTimeFormat and passed to every page fragment.
     */
    private NewActivity activity;
    private TabLayout tabLayout;
    private ViewPager2 viewPager2;
    private TabLayoutMediator mediator;
    private List<String> tabList = new ArrayList<>();

    public NewTimePickerDialog(NewActivity activity, String title, FragmentManager fm, Lifecycle lifecycle) {
        super(activity, R.style.Dialog);
        this.activity = activity;
        this.title = title;

        // Maps the format's first letter to a tab: D to 0, W to 1, M to 2, Y to 3. A null format
        // or any other letter keeps 0. For example, a format starting with "M" opens the monthly
        // tab.
        int current = 0;
        if (activity.notifyTimeFormat != null) {
            if (activity.notifyTimeFormat.startsWith("D")) {
                current = 0;
            }
            if (activity.notifyTimeFormat.startsWith("W")) {
                current = 1;
            }
            if (activity.notifyTimeFormat.startsWith("M")) {
                current = 2;
            }
            if (activity.notifyTimeFormat.startsWith("Y")) {
                current = 3;
            }
        }

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_new_time_picker, null);
        this.addContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        TextView titleView = view.findViewById(R.id.title);
        titleView.setText(this.title);
        tabLayout = view.findViewById(R.id.tab_layout);
        viewPager2 = view.findViewById(R.id.view_pager);
        // The labels must stay in the same order as the positions in createFragment, or tabs and
        // pages will mismatch.
        tabList.add("单次");
        tabList.add("按周");
        tabList.add("按月");
        tabList.add("按年");
        viewPager2.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        viewPager2.setOffscreenPageLimit(ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT);
        // Swiping is disabled, so the page changes only when a tab is tapped.
        viewPager2.setUserInputEnabled(false);
        viewPager2.setAdapter(new FragmentStateAdapter(fm, lifecycle) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // Position 0, and any position not listed below, falls through to
                // TimePickerFragment.
                if (position == 1) {
                    return WeekPickerFragment.newInstance(activity);
                }
                if (position == 2) {
                    return MonthPickerFragment.newInstance(activity);
                }
                if (position == 3) {
                    return YearPickerFragment.newInstance(activity);
                }
                return TimePickerFragment.newInstance(activity);
            }

            @Override
            public int getItemCount() {
                return tabList.size();
            }
        });
        // With autoRefresh false, the tabs are built once, each with a custom view from
        // makeTabView.
        mediator = new TabLayoutMediator(tabLayout, viewPager2, false, (tab, i) ->
                tab.setCustomView(makeTabView(i)));
        mediator.attach();
        this.setContentView(view);

        // The value is copied into an effectively final local so the lambda can use it. The jump
        // is posted so it runs after the pager is attached, and smoothScroll false jumps without
        // animating.
        int finalCurrent = current;
        viewPager2.post(() -> {
            viewPager2.setCurrentItem(finalCurrent, false);
        });
    }

    /**
     * Inflates one tab's view and labels it from tabList at the same position.
     */
    private View makeTabView(int position) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.new_time_picker_item_view, null);
        TextView textView = view.findViewById(R.id.textview);
        textView.setText(tabList.get(position));
        return view;
    }

}

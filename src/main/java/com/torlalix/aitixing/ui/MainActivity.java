/*
 * Hosts the home and user pages as two fragments in one container under a two-tab bottom bar.
 * onCreate adds both fragments, builds the tabs from the shared bottomTab settings, then fetches
 * /init. The tab listener shows one fragment, hides the other and restyles the tab views through
 * setTabStyle. Results from screens started here are passed to both fragments.
 */
package com.torlalix.aitixing.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.torlalix.aitixing.App;
import com.torlalix.aitixing.R;
import com.torlalix.aitixing.model.BottomTab;
import com.torlalix.aitixing.model.Init;
import com.torlalix.aitixing.utils.StatusBar;

import java.util.ArrayList;

import rxhttp.wrapper.param.RxHttp;

/**
 * The launcher: the home and user pages under a bottom tab bar. The screens the pages open are
 * started for results from here, so every result is handed on to both pages.
 */
public class MainActivity extends BaseActivity {
    private static String TAG = "XXX";
    /**
     * Made once in onCreate and kept for the activity's life; the tab listener and
     * onActivityResult reach the pages through these fields.
     */
    HomeFragment homeFragment;
    UserFragment userFragment;
    /**
     * select holds the active tab's index; setTabStyle reads the sizes and colours on every
     * restyle.
     */
    BottomTab bottomTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusBar.fitSystemBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        homeFragment = HomeFragment.newInstance(this);
        userFragment = UserFragment.newInstance();
        // Adding both pages to the same container and hiding the user page keeps both fragments
        // alive, so a tab switch only shows one and hides the other.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, homeFragment)
                .add(R.id.container, userFragment)
                .hide(userFragment)
                .commit();

        initBottomTab();
        loadInit();
    }

    private void initBottomTab() {
        bottomTab = new BottomTab();
        bottomTab.normalSize = 12;
        bottomTab.activeSize = 13;
        bottomTab.normalColor = "#999999";
        bottomTab.activeColor = "#0084FF";
        bottomTab.select = 0;
        bottomTab.tabGravity = TabLayout.GRAVITY_FILL;
        bottomTab.tabs = new ArrayList<>();
        bottomTab.tabs.add(newTab(R.drawable.tab_home, "首页", 0));
        bottomTab.tabs.add(newTab(R.drawable.tab_user, "我的", 1));

        TabLayout tabLayout = findViewById(R.id.bottom_tab);
        tabLayout.setTabGravity(bottomTab.tabGravity);
        for (BottomTab.Tabs item : bottomTab.tabs) {
            View view = getLayoutInflater().inflate(R.layout.layout_bottom_tab_item, tabLayout, false);
            ((ImageView) view.findViewById(R.id.tab_icon)).setImageResource(item.icon);
            ((TextView) view.findViewById(R.id.tab_title)).setText(item.title);
            setTabStyle(view, item.index == bottomTab.select);
            // The tag carries the Tabs item so the listener can read its index back; only the tab
            // whose index equals select, here index 0, starts selected.
            tabLayout.addTab(tabLayout.newTab().setCustomView(view).setTag(item), item.index == bottomTab.select);
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                BottomTab.Tabs item = (BottomTab.Tabs) tab.getTag();
                bottomTab.select = item.index;
                setTabStyle(tab.getCustomView(), true);
                Fragment show = item.index == 0 ? homeFragment : userFragment;
                Fragment hide = item.index == 0 ? userFragment : homeFragment;
                getSupportFragmentManager().beginTransaction().show(show).hide(hide).commit();
                // Only the user page is told it was shown, after its show transaction is
                // committed.
                if (show == userFragment) {
                    userFragment.onShow();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                setTabStyle(tab.getCustomView(), false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private BottomTab.Tabs newTab(int icon, String title, int index) {
        BottomTab.Tabs tab = new BottomTab.Tabs();
        tab.icon = icon;
        tab.title = title;
        tab.enable = true;
        tab.index = index;
        return tab;
    }

    private void setTabStyle(View view, boolean active) {
        // The same colour tints the icon and the title; sizes are in sp, 13 when active and 12
        // otherwise.
        int color = Color.parseColor(active ? bottomTab.activeColor : bottomTab.normalColor);
        ((ImageView) view.findViewById(R.id.tab_icon)).setColorFilter(color);
        TextView title = view.findViewById(R.id.tab_title);
        title.setTextColor(color);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, active ? bottomTab.activeSize : bottomTab.normalSize);
    }

    /**
     * Caches the service text that the About page shows.
     */
    private void loadInit() {
        // Sent through the client set up in App, so the cached token goes along when present; a
        // failure is only logged and leaves any earlier cached service text in place.
        RxHttp.get("/init")
                .asResponse(Init.class)
                .subscribe(init -> App.getCache().put("service", init.service),
                        e -> Log.d(TAG, "init:" + e.getMessage()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each result reaches both pages whatever its request code, so each page has to ignore
        // codes it did not start.
        homeFragment.onActivityResult(requestCode, resultCode, data);
        userFragment.onActivityResult(requestCode, resultCode, data);
    }
}

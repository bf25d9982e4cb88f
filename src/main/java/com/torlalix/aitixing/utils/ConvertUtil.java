package com.torlalix.aitixing.utils;

import android.content.res.ColorStateList;

public class ConvertUtil {

    /**
     * A tint for check boxes: one colour each when checked, pressed or focused, and normal
     * otherwise.
     */
    public static ColorStateList createColorStateList(int checked, int pressed, int focused, int normal) {
        int[][] states = {
                {android.R.attr.state_checked},
                {android.R.attr.state_pressed},
                {android.R.attr.state_focused},
                {}
        };
        return new ColorStateList(states, new int[]{checked, pressed, focused, normal});
    }
}

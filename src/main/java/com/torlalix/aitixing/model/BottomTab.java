/*
 * Plain data holder for a bottom tab bar: sizes, colors, selection and gravity settings, plus a
 * list of Tabs entries.
 */
package com.torlalix.aitixing.model;

import java.util.List;

public class BottomTab {

    public int normalSize;
    public int activeSize;
    public String normalColor;
    public String activeColor;
    public int select;
    public int tabGravity;

    public static class Tabs {
        public int icon;
        public String title;
        public boolean enable;
        public int index;
    }

    public List<Tabs> tabs;

}

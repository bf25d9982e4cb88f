package com.torlalix.aitixing.model;

/**
 * One settings row: a title, a value shown or else the placeholder, an arrow when more is set, and
 * a switch holding "1" or "0" when bool is set.
 */
public class Option {
    private String title;
    private String key;
    private String value;
    private String placeholder;
    private boolean more;
    private boolean bool;

    public Option(String title, String key, String value, String placeholder, boolean more, boolean bool) {
        this.title = title;
        this.key = key;
        this.value = value;
        this.placeholder = placeholder;
        this.more = more;
        this.bool = bool;
    }

    public String getTitle() {
        return title;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public boolean isMore() {
        return more;
    }

    public boolean isBool() {
        return bool;
    }
}

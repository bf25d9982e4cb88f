/*
 * Distinct integer codes 1000 through 1004, kept as public mutable static fields.
 */
package com.torlalix.aitixing.model;

public class Const {

    public static int LOGIN_CODE = 1000;
    public static int EDIT_CODE = 1001;
    public static int DEL_CODE = 1002;
    public static int RELOAD_CODE = 1003;
    public static int FAST_CODE = 1004;
}

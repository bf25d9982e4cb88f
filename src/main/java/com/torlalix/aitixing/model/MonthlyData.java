/*
 * Holder of two public int counts named call and sms.
 */
package com.torlalix.aitixing.model;

public class MonthlyData {
    public int call;
    public int sms;
}

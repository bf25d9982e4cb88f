/*
 * Runnable that NewClockActivity posts to the UI thread once /contact returns a mobile; it stores
 * the number and rebuilds the option rows.
 */
package com.torlalix.aitixing.ui;

class ClockMobileUpdater implements Runnable {

  final NewClockActivity activity;
  final String mobile;

  ClockMobileUpdater(NewClockActivity activity, String mobile) {
    this.activity = activity;
    this.mobile = mobile;
  }

  @Override
  public void run() {
    // The adapter must already exist, because the rebuild reads the weekend switch from it.
    activity.notifyReceiveMobile = this.mobile;
    activity.initData();
    activity.adapter.notifyDataSetChanged();
  }
}

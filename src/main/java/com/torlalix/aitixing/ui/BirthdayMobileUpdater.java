/*
 * Runnable that NewBirthdayActivity posts to the UI thread once /contact returns a mobile; it
 * stores that number as the receiving mobile and rebuilds the option rows.
 */
package com.torlalix.aitixing.ui;

class BirthdayMobileUpdater implements Runnable {

  final NewBirthdayActivity activity;
  final String mobile;

  BirthdayMobileUpdater(NewBirthdayActivity activity, String mobile) {
    this.activity = activity;
    this.mobile = mobile;
  }

  @Override
  public void run() {
    // The adapter must already exist, because initData reads switches from it and the new adapter
    // is then refreshed.
    activity.notifyReceiveMobile = this.mobile;
    activity.initData();
    activity.adapter.notifyDataSetChanged();
  }
}

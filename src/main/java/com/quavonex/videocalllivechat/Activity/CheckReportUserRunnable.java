/*
 * Stateless singleton Runnable whose run only calls MainActivity.checkReportUserList. Callers
 * share INSTANCE because the constructor is private.
 */
package com.quavonex.videocalllivechat.Activity;

public final class CheckReportUserRunnable implements Runnable {
  public static final CheckReportUserRunnable INSTANCE = new CheckReportUserRunnable();

  private CheckReportUserRunnable() {}

  public final void run() {
    MainActivity.checkReportUserList();
  }
}

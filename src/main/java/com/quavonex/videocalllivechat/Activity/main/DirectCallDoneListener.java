/*
 * Adapts BaseActivity's completion callback to DirectCallActivity's camera-change handler through
 * one shared object.
 */
package com.quavonex.videocalllivechat.Activity.main;

import com.quavonex.videocalllivechat.Base.BaseActivity;

/**
 * Stateless shared DoneListener; done() only calls DirectCallActivity.onCameraChangeBilled.
 */
public final class DirectCallDoneListener implements BaseActivity.DoneListener {
  public static final DirectCallDoneListener INSTANCE = new DirectCallDoneListener();

  /**
   * Private, so INSTANCE stays the only object.
   */
  private DirectCallDoneListener() {
  }

  public final void done() {
    DirectCallActivity.onCameraChangeBilled();
  }
}

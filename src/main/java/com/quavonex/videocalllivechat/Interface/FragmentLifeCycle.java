/*
 * Interface for fragments to be told when they pause or resume, and to receive tagged messages
 * with data.
 */
package com.quavonex.videocalllivechat.Interface;

import com.quavonex.videocalllivechat.Others.FragmentMessage;

import java.util.HashMap;

public interface FragmentLifeCycle {
    public void onPauseFragment();
    public void onResumeFragment();
    public void onMessage(FragmentMessage message, HashMap<String, Object> data);
}

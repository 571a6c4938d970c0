/*
 * Wraps one receiver and filter for an activity and registers it at most once; a flag records the
 * state so repeated register or unregister calls are ignored. Both methods lock on the class
 * object, so all instances share one lock.
 */
package com.quavonex.videocalllivechat.Utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;

public class BroadcastReceiverMgr {
    private static final String TAG = "BroadcastReceiverMgr";

    private BroadcastReceiver mBroadcastReceiver;
    private IntentFilter mFilter;
    private Activity mActivity;

    /**
     * Set before the system call in both methods, so a failing call still leaves the flag changed.
     */
    private boolean mIsRegister = false;

    public BroadcastReceiverMgr(Activity activity, BroadcastReceiver broadcastReceiver, IntentFilter filter) {
        if (activity == null) throw new RuntimeException("[" + TAG + "] activity is null");
        if (broadcastReceiver == null) throw new RuntimeException("[" + TAG + "] broadcastReceiver is null");
        if (filter == null) throw new RuntimeException("[" + TAG + "] filter is null");

        mActivity = activity;
        mBroadcastReceiver = broadcastReceiver;
        mFilter = filter;
    }

    /**
     * Does nothing while the activity is finishing or destroyed, or when the receiver is already
     * registered.
     */
    public void register() {
    	synchronized(BroadcastReceiverMgr.class) {
	        if (mActivity != null && !mActivity.isFinishing()
	                    && !mActivity.isDestroyed() 
	                && !mIsRegister) {
	
	            mIsRegister = true;
	            mActivity.registerReceiver(mBroadcastReceiver, mFilter);
	        }
    	}
    }
    
    public void unregister() {
    	synchronized(BroadcastReceiverMgr.class) {
    		if (mActivity != null && mIsRegister) {
	            mIsRegister = false; 
	            // IllegalArgumentException is thrown when the receiver is not registered with the
	            // activity; it is logged and the flag stays cleared.
	            try {
	            	mActivity.unregisterReceiver(mBroadcastReceiver);
	            }
	            catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
    		}
    	}
    }

    public boolean isRegister() {
    	return mIsRegister;
    }
    
}

package com.quavonex.videocalllivechat.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.quavonex.videocalllivechat.Utils.CustomLog;

public final class $$Lambda$LoginFragment$M7x3_VXRIhmWojUwYnGFLB5kiks implements OnCompleteListener {
    public static final $$Lambda$LoginFragment$M7x3_VXRIhmWojUwYnGFLB5kiks INSTANCE = new $$Lambda$LoginFragment$M7x3_VXRIhmWojUwYnGFLB5kiks();

    private $$Lambda$LoginFragment$M7x3_VXRIhmWojUwYnGFLB5kiks() {
    }

    /**
     * Runs when sign-out completes, successful or not. The task is never inspected, so a failed
     * sign-out logs the same line.
     */
    public final void onComplete(Task task) {
        CustomLog.d("ARGO", "mGoogleSignInClient signOut()");
    }
}

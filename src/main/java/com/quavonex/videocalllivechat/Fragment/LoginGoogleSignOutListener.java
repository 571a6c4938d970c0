/*
 * Stateless singleton task listener that logs a fixed message when a Google sign-out task
 * completes.
 */
package com.quavonex.videocalllivechat.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.quavonex.videocalllivechat.Utils.CustomLog;

public final class LoginGoogleSignOutListener implements OnCompleteListener {
    public static final LoginGoogleSignOutListener INSTANCE = new LoginGoogleSignOutListener();

    private LoginGoogleSignOutListener() {
    }

    public final void onComplete(Task task) {
        // The task result is never inspected, so this same line is logged whether the sign-out
        // succeeded or failed.
        CustomLog.d("ARGO", "mGoogleSignInClient signOut()");
    }
}

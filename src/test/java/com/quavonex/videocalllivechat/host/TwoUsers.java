package com.quavonex.videocalllivechat.host;

import org.junit.Before;

/** Two accounts on a fresh backend replacement: Ann, who logs in to the app, and Bob. */
public abstract class TwoUsers extends AppJobs {
    protected String ann, bob;

    @Before
    public void twoUsers() throws Exception {
        serve();
        ann = account("ann@example.com", "Ann");
        bob = account("bob@example.com", "Bob");
    }
}

package com.quavonex.videocalllivechat.host;

import org.junit.After;
import org.junit.Before;

/** Ann, who logs in to the app, and her friend Bob, whose app's chat end (bobChat) is on the chat server. */
public abstract class TwoFriends extends AppJobs {
    protected String ann, bob;
    protected ChatPeer bobChat;

    @Before
    public void twoFriends() throws Exception {
        serve();
        token = accessToken();
        ann = account("ann@example.com", "Ann");
        bob = account("bob@example.com", "Bob");
        http("POST", "/api/user/" + ann + "/friend/" + bob + "/request", "regType=FORCE_ACCEPT");
        bobChat = new ChatPeer(bob, "bob");
    }

    @After
    public void closeChat() {
        bobChat.close();
    }
}

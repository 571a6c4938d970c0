package com.quavonex.videocalllivechat.host;

import org.junit.After;
import org.junit.Before;

/** Ann and her friend Bob, whose app's chat end (bobChat) is on the chat server. */
public abstract class TwoFriends extends TwoUsers {
    protected ChatPeer bobChat;

    @Before
    public void friends() throws Exception {
        http("POST", "/api/user/" + ann + "/friend/" + bob + "/request", "regType=FORCE_ACCEPT");
        bobChat = new ChatPeer(bob, "bob");
    }

    @After
    public void closeChat() {
        bobChat.close();
    }
}

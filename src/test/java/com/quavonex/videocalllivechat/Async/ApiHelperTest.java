/*
 * Each test first gets a fresh stub backend from serve(), inherited from WithBackend, then fetches
 * an OAuth token. The token's access_token field goes into ArgoConstants.ACCESS_TOKEN before any
 * test request is sent. The call helper turns ApiHelper's asynchronous callbacks into a blocking
 * Reply: it idles the Robolectric main looper until onSuccess or onFailure records a status and
 * body. signUp and logIn wrap the registration and login requests. Several tests switch users
 * through ArgoConstants.setMyCallNumber, a static value shared by every request that follows it.
 */
package com.quavonex.videocalllivechat.Async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.loopj.android.http.RequestParams;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Others.CallbackHandler;
import com.quavonex.videocalllivechat.host.WithBackend;

import cz.msebera.android.httpclient.Header;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's REST calls, through ApiHelper and LoopJHelper, against the local stub backend. */
@RunWith(RobolectricTestRunner.class)
public class ApiHelperTest extends WithBackend {
    private Context context;

    /**
     * Written only by the callback in call: done marks that a callback ran, and body stays null
     * when a failure carries no bytes.
     */
    private static final class Reply {
        int status;
        String body;
        boolean done;
    }

    @Before
    public void setUp() throws Exception {
        serve();
        context = RuntimeEnvironment.getApplication();
        Reply token = call(h -> ApiHelper.getInstance().getOAuthAccessToken(h));
        // Setup fails with a JSONException if the token reply has no access_token field.
        ArgoConstants.ACCESS_TOKEN = new JSONObject(token.body).getString("access_token");
    }

    /** Sends one request and runs the main looper until its callback has come. */
    private Reply call(Consumer<CallbackHandler> request) throws InterruptedException {
        // Final, so the anonymous handler can fill it in from inside the callback.
        final Reply reply = new Reply();
        request.accept(new CallbackHandler(context) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                reply.status = statusCode;
                reply.body = new String(body);
                reply.done = true;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                // The inherited failure handling still runs before the reply is recorded.
                super.onFailure(statusCode, headers, body, error);
                reply.status = statusCode;
                reply.body = body == null ? null : new String(body);
                reply.done = true;
            }
        });
        // The wait is capped at 10 seconds of wall-clock time. Each pass runs whatever callbacks
        // were posted to the main looper, then sleeps 5 ms so the request can make progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (!reply.done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // If the deadline passes without a callback, the test fails here with "no reply" rather
        // than reading empty fields.
        assertTrue("no reply", reply.done);
        return reply;
    }

    private String signUp(String email, String password) throws Exception {
        RequestParams params = new RequestParams();
        params.add("email", email);
        params.add("password", password);
        // Fixed birth year, gender and country fill in the other registration fields, so only the
        // email and password vary between tests.
        params.add("birthYear", "1990");
        params.add("genderCode", "M");
        params.add("countryCode", "KR");
        Reply reply = call(h -> ApiHelper.getInstance().userRegist(params, h));
        assertEquals(200, reply.status);
        return new JSONObject(reply.body).getString("userCallNumber");
    }

    /**
     * Returns the reply without asserting on it, so callers can check failure statuses such as
     * 404.
     */
    private Reply logIn(String email, String password) throws InterruptedException {
        RequestParams params = new RequestParams();
        params.add("email", email);
        params.add("password", password);
        return call(h -> ApiHelper.getInstance().userCheck(params, h));
    }

    @Test
    public void signUpThenLogInAndNoSecondAccountForTheSameEmail() throws Exception {
        String number = signUp("ann@example.com", "pass1");

        Reply login = logIn("ann@example.com", "pass1");
        assertEquals(200, login.status);
        assertEquals(number, new JSONObject(login.body).getString("userCallNumber"));
        assertEquals("ann@example.com", new JSONObject(login.body).getString("email"));

        RequestParams again = new RequestParams();
        again.add("email", "ann@example.com");
        again.add("password", "other");
        // Registering a second time with the same email is refused with 409, even when the
        // password is different.
        assertEquals(409, call(h -> ApiHelper.getInstance().userRegist(again, h)).status);
    }

    @Test
    public void wrongPasswordIsNotFound() throws Exception {
        signUp("bob@example.com", "right1");
        // A wrong password for an existing email gets 404, the same status as an unknown user.
        assertEquals(404, logIn("bob@example.com", "wrong1").status);
    }

    @Test
    public void spendingMoreTokensThanHeldIs402AndSpendingLowersTheBalance() throws Exception {
        // The new account's number becomes the current user, so the token requests and the balance
        // lookup below all act on this account.
        ArgoConstants.setMyCallNumber(signUp("cat@example.com", "pass1"));
        RequestParams genderFilter = new RequestParams();
        genderFilter.add("whereUseCode", ArgoConstants.USE_TOKEN_TYPE_GENDER);

        // A fresh account holds too few tokens for the gender filter, so the spend is refused with
        // 402.
        assertEquals(402, call(h -> ApiHelper.getInstance().useToken(genderFilter, h)).status);

        // Sets the stored balance directly on the stub backend. Worked: 15 tokens less one spend
        // leaves 5, so the gender filter costs 10.
        server.backend().account(ArgoConstants.MY_CALL_NUMBER).tokenBalances = 15;
        Reply spent = call(h -> ApiHelper.getInstance().useToken(genderFilter, h));
        assertEquals(200, spent.status);
        // The spend reply is a JSON array; its first element holds the result and the new balance.
        JSONObject result = new JSONArray(spent.body).getJSONObject(0);
        assertEquals("SUCCESS", result.getString("result"));
        assertEquals(5, result.getInt("tokenBalances"));
        Reply balance = call(h -> ApiHelper.getInstance().remainTokenLookup(h));
        assertEquals(5, new JSONObject(balance.body).getInt("tokenBalances"));

        // With 5 tokens left, a second spend of 10 is refused again.
        assertEquals(402, call(h -> ApiHelper.getInstance().useToken(genderFilter, h)).status);
    }

    /**
     * inUserInfo=true asks for the friend's user object nested in each entry. The helper asserts
     * the list holds exactly one friend.
     */
    private JSONObject onlyFriend() throws Exception {
        RequestParams params = new RequestParams();
        params.add("inUserInfo", "true");
        JSONArray friends = new JSONArray(call(h -> ApiHelper.getInstance().friendListLookup(params, h)).body);
        assertEquals(1, friends.length());
        return friends.getJSONObject(0);
    }

    @Test
    public void friendRequestIsSeenFromBothSides() throws Exception {
        String ann = signUp("ann@example.com", "pass1");
        String bob = signUp("bob@example.com", "pass2");

        // Ann sends the request, so she sees REQ, while Bob sees RECV with Ann's number in both
        // the entry and its nested user object.
        ArgoConstants.setMyCallNumber(ann);
        assertEquals(200, call(h -> ApiHelper.getInstance().userAddFriend(bob, new RequestParams(), h)).status);
        assertEquals("REQ", onlyFriend().getString("friendRequestStatusCode"));

        ArgoConstants.setMyCallNumber(bob);
        JSONObject seenByBob = onlyFriend();
        assertEquals(ann, seenByBob.getString("friendUserCallNumber"));
        assertEquals("RECV", seenByBob.getString("friendRequestStatusCode"));
        assertEquals(ann, seenByBob.getJSONObject("user").getString("userCallNumber"));

        RequestParams accept = new RequestParams();
        accept.add("friendRequestStatusCode", "ACCEPT");
        // Bob accepts Ann's request. Afterwards the accepter's side reads ACCEPT and the
        // requester's side reads RES_ACCEPT.
        call(h -> ApiHelper.getInstance().responseAddFriend(ann, accept, h));
        assertEquals("ACCEPT", onlyFriend().getString("friendRequestStatusCode"));
        ArgoConstants.setMyCallNumber(ann);
        assertEquals("RES_ACCEPT", onlyFriend().getString("friendRequestStatusCode"));
    }
}

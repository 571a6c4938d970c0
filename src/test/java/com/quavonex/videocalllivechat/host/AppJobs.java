package com.quavonex.videocalllivechat.host;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.quavonex.videocalllivechat.Activity.MainActivity;
import com.quavonex.videocalllivechat.Chat.ChatXMPP;
import com.quavonex.videocalllivechat.Model.UserInfo;
import com.quavonex.videocalllivechat.Others.FragmentMessage;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

/** What the job tests share: accounts made on the backend replacement, and the app driven through AppHost. */
public abstract class AppJobs extends WithBackend {
    protected String token;
    protected final ByteArrayOutputStream log = new ByteArrayOutputStream();
    protected AppHost h;

    /** Serves that data and takes the token that the tests' own calls to the API go with. */
    @Override
    protected void serveData(Path data) throws Exception {
        super.serveData(data);
        token = accessToken();
    }

    /** Makes an account on the server as a sign-up would; returns its call number. */
    protected String account(String email, String name) throws Exception {
        String form = "email=" + email + "&password=pass12&birthYear=1990&genderCode=M&countryCode=US&languageCode=en&timezone=UTC";
        String number = new JSONObject(http("POST", "/api/user", form)).getString("userCallNumber");
        http("PUT", "/api/user/" + number, "userName=" + name);
        return number;
    }

    protected String http(String method, String path, String form) throws IOException {
        return form(method, path, token, form);
    }

    /** The relation the server keeps from that user's side ("REQ", "RECV", "ACCEPT", ...), or null. */
    protected JSONObject friendRow(String of, String friend) throws Exception {
        JSONArray rows = new JSONArray(http("GET", "/api/user/" + of + "/friend", null));
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("friendUserCallNumber").equals(friend)) return rows.getJSONObject(i);
        }
        return null;
    }

    /** That field of the friend row, or null while there is none (or the server can't be asked). */
    protected String friendValue(String of, String friend, String field) {
        try {
            JSONObject row = friendRow(of, friend);
            return row == null ? null : row.optString(field, null);
        } catch (Exception e) {
            return null;
        }
    }

    /** A small photo on disk, as a gallery would hold it. */
    protected static File galleryPhoto() throws IOException {
        Bitmap b = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        File f = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** Puts a one-colour photo on the member's profile, as the profile screen's upload does. */
    protected void photo(String number) throws IOException {
        photo(number, Color.RED);
    }

    protected void photo(String number, int color) throws IOException {
        Bitmap square = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        square.eraseColor(color);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"profileImage\"; filename=\"me.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        square.compress(Bitmap.CompressFormat.PNG, 100, body);
        body.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        send("POST", "/api/user/" + number + "/profile", token, "multipart/form-data; boundary=XyZ", body.toByteArray());
    }

    /** Starts the app at its launcher and logs in with e-mail as a user would, up to the main screen and the chat server. */
    protected void logIn(String email) {
        if (h == null) h = AppHost.start(new PrintStream(log, true));
        run("wait 600", "tap email_join_btn", "type login_email " + email, "type login_pwd pass12", "tap btn_login");
        waitFor(() -> h.current() instanceof MainActivity && !h.screen().contains("LoadingDialog"));
        waitFor(() -> ReflectionHelpers.<Boolean>getStaticField(ChatXMPP.class, "loggedin"));
    }

    /** Records a finished random call with that user, as CallFragment.insertMatchingHistory does. */
    protected void matched(String number) throws IOException {
        UserInfo partner = Utils.parseJsonData(http("GET", "/api/user/" + number, null), UserInfo.class);   // as the match gave it
        DBHelper.getInstance().insertUser(partner);
        DBHelper.getInstance().insertHistoryUser(partner, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        HashMap<String, Object> msg = new HashMap<>();
        msg.put("userCallNumber", number);
        MainActivity.getThis().sendMessageToFragment(13, FragmentMessage.HISTORY_INSERTED, msg);
    }

    /** Lets the app run (its clock, and real time for the server's replies) until the condition holds. */
    protected void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) h.command("wait 100");   // up to 20 s, for a loaded machine
        String printed = log.toString();
        assertTrue(printed.substring(Math.max(0, printed.length() - 6000)), done.getAsBoolean());
    }

    /** Lets the app run until the value is there (a message the other user's app got, say); gives it. */
    protected <T> T until(Callable<T> value) throws Exception {
        Object[] got = new Object[1];
        waitFor(() -> {
            try {
                return got[0] != null || (got[0] = value.call()) != null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        @SuppressWarnings("unchecked") T t = (T) got[0];
        return t;
    }

    /** Runs the commands as typed; returns the screen after the last. */
    protected String run(String... commands) {
        for (String c : commands) h.command(c);
        return h.screen();
    }

    protected String log() {
        return log.toString();
    }
}

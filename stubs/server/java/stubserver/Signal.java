/*
 * Stand-in, not the real service: the signaling server of the random match and the direct call, written from
 * what the app's WebSocketChannelClient sends and WebSocketRTCClient reads. A WebSocket server (Java-WebSocket)
 * on a loopback port of its own; StubServer hands it the Upgrade requests on /signal, so the app reaches it at the
 * SIGNAL address that GET server gives. Client to server, one JSON text frame each: init (who I am), search (my
 * filters), direct (call that user), recommendVideo, register (join the room), send (a message for the room's
 * other member). Server to client: {"msg":"<json>","errorCode":0}, the inner JSON being match {initiator,
 * clientid, roomid}, direct {roomid, url, answerid}, invalid, bye, the other member's messages as sent, or the
 * recommended-video answer {hostid} (the hosts with videos to see, from the backend replacement). Two users who
 * search at once are paired when each fits the other's gender, age and region filters; the one who searched first
 * offers. The regions' countries come from the data file.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

public class Signal extends WebSocketServer {
    /** The user on one connection: what init said, and the filters of a search while it waits. */
    static final class Client {
        final WebSocket ws;
        String id;
        JsonObject profile = new JsonObject();
        JsonObject filter;
        Room room;

        Client(WebSocket ws) {
            this.ws = ws;
        }
    }

    /** Two members by call number; each one's connection once it registered, and what waits for it till then. */
    static final class Room {
        final String id;
        final String[] ids;
        final Client[] joined = new Client[2];
        final List<List<String>> queued = new ArrayList<>();

        Room(String id, String a, String b) {
            this.id = id;
            ids = new String[]{a, b};
            queued.add(new ArrayList<>());
            queued.add(new ArrayList<>());
        }

        int indexOf(String member) {
            return member == null ? -1 : member.equals(ids[0]) ? 0 : member.equals(ids[1]) ? 1 : -1;
        }
    }

    private final Map<String, JsonObject> regions = new HashMap<>();
    private final Supplier<List<String>> hostsWithVideos;
    private final List<Client> waiting = new ArrayList<>();
    private final Map<String, Room> rooms = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private int lastRoom;
    /** Guards the state; not the server itself, which stop() holds while it waits for the connections to close. */
    private final Object lock = new Object();

    /** regions: the data file's list, each {regionId, countries or notCountries}; one with neither is every country. */
    Signal(String host, JsonArray regions, Supplier<List<String>> hostsWithVideos) {
        super(new InetSocketAddress(host, 0));
        this.hostsWithVideos = hostsWithVideos;
        setReuseAddr(true);
        for (JsonElement e : regions) {
            this.regions.put(e.getAsJsonObject().get("regionId").getAsString(), e.getAsJsonObject());
        }
    }

    /** Starts the server and waits until it listens. */
    Signal begin() throws InterruptedException {
        setDaemon(true);
        start();
        started.await();
        return this;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake handshake) {
        ws.setAttachment(new Client(ws));
    }

    @Override
    public void onMessage(WebSocket ws, String text) {
        synchronized (lock) {
            command(ws.getAttachment(), text);
        }
    }

    private void command(Client c, String text) {
        JsonObject m;
        try {
            m = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;   // not a command
        }
        String cmd = str(m, "cmd");
        JsonObject msg = m.has("msg") && !"send".equals(cmd) ? JsonParser.parseString(m.get("msg").getAsString()).getAsJsonObject() : null;
        if ("init".equals(cmd)) {
            c.id = str(m, "clientid");
            c.profile = msg;
        } else if ("search".equals(cmd)) {
            search(c, msg);
        } else if ("direct".equals(cmd)) {
            c.id = str(m, "clientid");
            Room room = newRoom(c.id, str(msg, "answerid"));
            c.room = room;
            JsonObject direct = new JsonObject();
            direct.addProperty("type", "direct");
            direct.addProperty("roomid", room.id);
            direct.addProperty("url", "");
            direct.addProperty("answerid", room.ids[1]);
            tell(c, direct);
        } else if ("recommendVideo".equals(cmd)) {
            JsonObject answer = new JsonObject();
            answer.addProperty("hostid", String.join(",", hostsWithVideos.get()));
            tell(c, answer);
        } else if ("register".equals(cmd)) {
            register(c, rooms.get(str(m, "roomid")), str(m, "clientid"));
        } else if ("send".equals(cmd) && c.room != null) {
            relay(c, m.get("msg").getAsString());
        }
    }

    private void search(Client c, JsonObject filter) {
        waiting.removeIf(w -> w == c || (w.id != null && w.id.equals(c.id)));   // a new search replaces this user's last
        c.filter = filter;
        for (Client w : waiting) {
            if (fits(w.filter, c.profile) && fits(filter, w.profile)) {
                waiting.remove(w);
                Room room = newRoom(w.id, c.id);
                w.room = room;
                c.room = room;
                tell(w, match(true, c.id, room.id));
                tell(c, match(false, w.id, room.id));
                return;
            }
        }
        waiting.add(c);
    }

    /** Whether a user with that profile (init) passes the filter (search): gender, age band, region. */
    boolean fits(JsonObject filter, JsonObject profile) {
        String gender = str(filter, "genderCode");
        if (gender != null && !"A".equals(gender) && !gender.equals(str(profile, "genderCode"))) return false;
        String age = str(filter, "age");
        if (age != null && !"00".equals(age)) {
            int years;
            try {
                years = Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(str(profile, "birthYear"));
            } catch (RuntimeException e) {
                return false;
            }
            if (Math.min(years / 10 * 10, 40) != Integer.parseInt(age)) return false;
        }
        JsonObject region = regions.get(str(filter, "regionId"));
        if (region == null) return true;   // "AA", all regions
        JsonPrimitive country = new JsonPrimitive(String.valueOf(str(profile, "countryCode")));
        if (region.has("countries")) return region.getAsJsonArray("countries").contains(country);
        return !region.has("notCountries") || !region.getAsJsonArray("notCountries").contains(country);
    }

    private Room newRoom(String a, String b) {
        Room room = new Room(String.valueOf(++lastRoom), a, b);
        rooms.put(room.id, room);
        return room;
    }

    private void register(Client c, Room room, String member) {
        int i = room == null ? -1 : room.indexOf(member);
        if (i < 0) {
            JsonObject invalid = new JsonObject();
            invalid.addProperty("type", "invalid");
            tell(c, invalid);
            return;
        }
        c.id = member;
        c.room = room;
        room.joined[i] = c;
        for (String queued : room.queued.get(i)) c.ws.send(envelope(queued));
        room.queued.get(i).clear();
    }

    /** To the room's other member, now or once it registers; a bye also takes the sender out of the room. */
    private void relay(Client from, String text) {
        Room room = from.room;
        int i = room.indexOf(from.id);
        if (i < 0) return;
        Client to = room.joined[1 - i];
        if (to != null && to.ws.isOpen()) to.ws.send(envelope(text));
        else room.queued.get(1 - i).add(text);
        String type;
        try {
            type = str(JsonParser.parseString(text).getAsJsonObject(), "type");
        } catch (RuntimeException e) {
            type = null;
        }
        if ("bye".equals(type)) leave(from);
    }

    private void leave(Client c) {
        Room room = c.room;
        c.room = null;
        int i = room.indexOf(c.id);
        if (i >= 0) room.joined[i] = null;
        if (room.joined[0] == null && room.joined[1] == null) rooms.remove(room.id);
    }

    @Override
    public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        Client c = ws.getAttachment();
        if (c == null) return;
        synchronized (lock) {
            waiting.remove(c);
            if (c.room != null) relay(c, "{\"type\":\"bye\"}");   // the other member is told that this one went
        }
    }

    @Override
    public void onError(WebSocket ws, Exception ex) {
        if (ws == null) started.countDown();   // the server itself failed
    }

    private static JsonObject match(boolean initiator, String partner, String room) {
        JsonObject match = new JsonObject();
        match.addProperty("type", "match");
        match.addProperty("initiator", initiator);
        match.addProperty("clientid", partner);
        match.addProperty("roomid", room);
        return match;
    }

    private static void tell(Client c, JsonObject msg) {
        if (c.ws.isOpen()) c.ws.send(envelope(msg.toString()));
    }

    private static String envelope(String msg) {
        JsonObject e = new JsonObject();
        e.addProperty("msg", msg);
        e.addProperty("errorCode", 0);
        return e.toString();
    }

    private static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }
}

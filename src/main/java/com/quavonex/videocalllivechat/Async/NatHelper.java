package com.quavonex.videocalllivechat.Async;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the NAT port mappings this device opened on the current Wi-Fi network: the mapped ports
 * of the server-reflexive ICE candidates of calls made on Wi-Fi. A new call waits a second per
 * mapping still alive (CallPagerFragment), so the router has let the old ones go. A mapping
 * counts as alive for NAT_MAPPING_LIFETIME_MS after it was last seen, and a Wi-Fi change drops
 * them all, since they belonged to the network left.
 */
public class NatHelper {
    private static final long NAT_MAPPING_LIFETIME_MS = 30000;

    static private volatile NatHelper mInstance;

    public static NatHelper getInstance() {
        if (mInstance == null) {
            synchronized (NatHelper.class) {
                if (mInstance == null) {
                    mInstance = new NatHelper();
                }
            }
        }
        return mInstance;
    }

    /** Mapped port to the time it was last seen (elapsedRealtime). */
    private final Map<Integer, Long> natPorts = new HashMap<>();

    public synchronized void wifiConnected() {
        natPorts.clear();
    }

    public synchronized void wifiDisconnected() {
        natPorts.clear();
    }

    /** Records the mapped port of a server-reflexive candidate line; other candidates are ignored. */
    public synchronized void addCandidate(String candidateSdp) {
        if (candidateSdp == null) return;
        String[] fields = candidateSdp.trim().split(" +");
        // candidate:<foundation> <component> <transport> <priority> <address> <port> typ <type> ...
        for (int i = 6; i < fields.length - 1; i++) {
            if ("typ".equals(fields[i]) && "srflx".equals(fields[i + 1])) {
                try {
                    natPorts.put(Integer.parseInt(fields[5]), SystemClock.elapsedRealtime());
                } catch (NumberFormatException e) {
                    // A malformed line names no port to keep.
                }
                return;
            }
        }
    }

    public synchronized int getNatPortsSize() {
        long now = SystemClock.elapsedRealtime();
        for (Iterator<Long> it = natPorts.values().iterator(); it.hasNext(); ) {
            if (now - it.next() > NAT_MAPPING_LIFETIME_MS) {
                it.remove();
            }
        }
        return natPorts.size();
    }
}

// Stand-in for the Elviza mediation core's ad cache (the host SDK is not had here): loaded ad
// objects by partner, type or size, and placement (which may be null).
package com.elviza.android.ads;

import java.util.HashMap;
import java.util.Map;

public final class Cache {
    private static final Map<String, Object> ads = new HashMap<>();

    private Cache() {
    }

    private static String key(String partner, String type, String placement) {
        return partner + "|" + type + "|" + placement;
    }

    public static synchronized Object getAdObject(String partner, String type, String placement) {
        return ads.get(key(partner, type, placement));
    }

    public static synchronized void putAdObject(String partner, String type, String placement, Object ad) {
        ads.put(key(partner, type, placement), ad);
    }

    public static synchronized void removeAdObject(String partner, String type, String placement) {
        ads.remove(key(partner, type, placement));
    }

    public static synchronized void clear() {
        ads.clear();
    }
}

// A plain stand-in for the analytics service, which is not served: it sends nothing anywhere.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A tracker that keeps the screen name set last and every hit sent, in memory. */
public class Tracker {

    public String screen;
    public final List<Map<String, String>> hits = new ArrayList<>();

    public void setScreenName(String screen) {
        this.screen = screen;
    }

    /** Records a hit, tagged with the current screen name under "screen". */
    public void send(Map<String, String> hit) {
        Map<String, String> h = new HashMap<>(hit);
        h.put("screen", screen);
        hits.add(h);
    }
}

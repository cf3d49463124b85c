// A plain stand-in for the analytics service, which is not served: it sends nothing anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

/** The analytics entry point: hands out trackers that keep their hits in memory. */
public class GoogleAnalytics {

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    /** A tracker for the given configuration resource (the resource itself is not read). */
    public Tracker newTracker(int configRes) {
        return new Tracker();
    }
}

package app.fragments;

import android.app.Application;
import android.content.Context;

import ir.elmezo.q2a.R;

public class TrackerApplication extends Application {


    private static p1.j_2 tracker;
    private static p1.d_2 analytics;

    public synchronized p1.j_2 getTracker() {
        if (tracker == null) {
            // Created once, on first call. analytics must already be set by onCreate, or this line
            // throws a NullPointerException.
            tracker = analytics.m(R.xml.global_tracker);
        }
        return tracker;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        androidx.multidex.MultiDex.install(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        analytics = p1.d_2.k(this);
    }
}

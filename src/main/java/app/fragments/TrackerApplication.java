/*
 * Sets up the application process: multidex is installed when the base context attaches, the
 * analytics instance is fetched in onCreate, and getTracker lazily builds one shared tracker from
 * that instance.
 */
package app.fragments;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import ir.elmezo.q2a.R;

public class TrackerApplication extends Application {


    private static Tracker tracker;
    private static GoogleAnalytics analytics;

    /**
     * synchronized so that concurrent first calls create only one tracker. analytics must already
     * have been set by onCreate.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = analytics.newTracker(R.xml.global_tracker);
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
        analytics = GoogleAnalytics.getInstance(this);
    }
}

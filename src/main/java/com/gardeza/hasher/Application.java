/*
 * Lazily builds a single Google Analytics tracker for the app. On that same first call it also
 * installs a crash reporter that sends uncaught exceptions through the tracker and then passes
 * them on to the previous default handler.
 */
package com.gardeza.hasher;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.gardeza.hasher.util.AnalyticsExceptionParser;

import java.util.ArrayList;
import java.util.List;

public class Application extends android.app.Application {

    private Tracker mTracker;


    /**
     * The tracker is created and the handler swapped only while mTracker is null, so later calls
     * return the cached tracker without wrapping the handler again.
     */
    public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
            List<String> packages = new ArrayList<String>();
            packages.add("com.gardeza.countit");
            // The current default handler is read before it is replaced below, so the reporter
            // chains to the earlier handler rather than to itself.
            ExceptionReporter reporter = new ExceptionReporter(
                    mTracker, // Currently used Tracker.
                    Thread.getDefaultUncaughtExceptionHandler(), // Current default uncaught exception handler.
                    getApplicationContext()); // Context of the application.

            // Make the reporter the new default uncaught exception handler.
            reporter.setExceptionParser(new AnalyticsExceptionParser(this, packages));
            Thread.setDefaultUncaughtExceptionHandler(reporter);

        }
        return mTracker;
    }

}

/*
 * Stand-in for Google Play services analytics' ExceptionReporter: sends its parser's description
 * of an uncaught exception as a fatal exception hit, then hands the exception on to the handler
 * it wraps.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker mTracker;
    private final Thread.UncaughtExceptionHandler mOriginalHandler;
    private ExceptionParser mParser;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler, Context context) {
        mTracker = tracker;
        mOriginalHandler = originalHandler;
    }

    public void setExceptionParser(ExceptionParser parser) {
        mParser = parser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        String description = mParser != null ? mParser.getDescription(thread.getName(), throwable)
                : throwable.toString();
        mTracker.send(new HitBuilders.ExceptionBuilder().setDescription(description).setFatal(true).build());
        if (mOriginalHandler != null) {
            mOriginalHandler.uncaughtException(thread, throwable);
        }
    }
}

/*
 * Checks that once the default tracker exists, the default uncaught exception handler sends a
 * fatal hit and then passes the throwable on. The hit must name the exception, its frame in
 * Utils.randomPick and the thread.
 */
package com.gardeza.hasher;

import com.gardeza.hasher.util.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Crash reporting (J19): an uncaught exception is described, sent as a fatal hit, then handed on. */
public class ReportingTest extends AppTestBase {

    @Test
    public void uncaughtExceptionIsReportedThenHandedToTheEarlierHandler() {
        List<Throwable> handed = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler earlier = Thread.getDefaultUncaughtExceptionHandler();
        // The recorder is installed before the tracker is fetched, so it is the earlier handler
        // that the reporting handler hands on to. The finally block restores the real one.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handed.add(throwable));
        try {
            ((Application) RuntimeEnvironment.getApplication()).getDefaultTracker();
            IllegalArgumentException crash = null;
            try {
                // An empty list makes randomPick throw, which gives an exception whose stack has a
                // real frame in Utils.
                Utils.randomPick(new ArrayList<String>());
            } catch (IllegalArgumentException e) {
                crash = e;
            }
            Thread worker = new Thread("worker");
            // The handler is called directly instead of throwing on a running thread. The report
            // is therefore made at once, here, while still naming worker.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(worker, crash);

            assertSame(crash, handed.get(0));
            List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Analytics");
            // The last Analytics log line is the hit that the handler has just sent.
            String hit = hits.get(hits.size() - 1).msg;
            assertTrue(hit, hit.contains("fatal=true"));
            assertTrue(hit, hit.contains("IllegalArgumentException"));
            assertTrue(hit, hit.contains("com.gardeza.hasher.util.Utils:randomPick"));
            assertTrue(hit, hit.contains("{worker}"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(earlier);
        }
    }
}

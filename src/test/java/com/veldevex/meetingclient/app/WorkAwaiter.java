/*
 * Polls WorkManager for all work tagged with a worker's class name, which WorkManager adds to each
 * request by default, until every item has finished. Before each check it idles the main looper so
 * that workers waiting on posted client calls can go on.
 */
package com.veldevex.meetingclient.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.robolectric.RuntimeEnvironment;

/** Waits for the work of one worker class, idling the main looper where workers run their client calls. */
public class WorkAwaiter {

    public static void awaitWork(final Class<?> worker) throws Exception {
        final WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        // Gives up after 600 rounds of a 50 ms sleep, about 30 seconds plus idle time, and then
        // throws an AssertionError.
        for (int k = 0; k < 600; k++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean finished = true;
            for (final WorkInfo info : workManager.getWorkInfosByTag(worker.getName()).get()) {
                // An empty list of work leaves finished true, so calling this before anything is
                // enqueued returns at once.
                finished &= info.getState().isFinished();
            }
            if (finished) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Work not finished");
    }
}

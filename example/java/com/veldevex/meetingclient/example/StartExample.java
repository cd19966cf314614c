package com.veldevex.meetingclient.example;

import com.telvovia.commonlib.application.Application;
import com.veldevex.meetingclient.ui.activities.FlutterActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part under Robolectric (the app's Application starts, then its
 * launcher activity is launched) and prints what happened. Run: mvn -B -q test-compile exec:java
 */
public class StartExample {

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() {
            System.out.println("Application started: " + Application.getInstance().getClass().getName());
            final FlutterActivity activity = Robolectric.buildActivity(FlutterActivity.class).setup().get();
            System.out.println("Activity launched and resumed: " + activity.getClass().getName());
        }
    }

    public static void main(final String[] args) {
        final Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(failure -> System.out.println("Failed: " + failure.getTrace()));
        // Robolectric leaves a non-daemon thread behind: end here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

package com.elnovik;

import android.app.Activity;

import backend.StandInBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): runs the backend stand-in on the port that the app's config
 * names, launches the launcher activity under Robolectric and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        StandInBackend backend = StandInBackend.start(8089);
        try {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Screens.idleUntil(() -> Screens.texts(activity.getWindow().getDecorView()).size() > 3);
            System.out.println("---- " + activity.getTitle() + " ----");
            for (String text : Screens.texts(activity.getWindow().getDecorView())) {
                System.out.println(text);
            }
        } finally {
            backend.stop();
        }
    }
}

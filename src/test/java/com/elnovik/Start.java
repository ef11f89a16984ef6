package com.elnovik;

import android.app.Activity;

import backend.StandInBackend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): runs the backend stand-in on the port that the app's config
 * names, lets a demo user post a post and a poll through the app's own code, launches the launcher
 * activity under Robolectric and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        StandInBackend backend = StandInBackend.start(8089);
        try {
            // A demo user posts a couple of entries through the app's own code, for the feed to show.
            Community.logIn("demo", "Demo User");
            Community.post("Welcome to the community", "Say hello and tell us what you read today.", "general");
            Community.create(() -> Community.soapbox().createPoll("Which topic should we cover next?",
                    new ArrayList<>(Arrays.asList("Space", "Sports", "Science")), TimeUnit.DAYS.toMillis(1), "general"));
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Screens.idleUntil(() -> Screens.texts(activity.getWindow().getDecorView()).contains("Welcome to the community"));
            System.out.println("---- " + activity.getTitle() + " ----");
            for (String text : Screens.texts(activity.getWindow().getDecorView())) {
                System.out.println(text);
            }
        } finally {
            backend.stop();
        }
    }
}

/*
 * Tests the remove-ads screen under Robolectric, with a billing service installed by Billing and a
 * backend on port 8089 for each test. In one test, the trial request is never granted, and a
 * restarted screen then reports the trial as ended. In the other, the installed store owns ad
 * removal, and the screen shows no offer. logIn is shared with NativeAdsTest.
 */
package com.elnovik.ads;

import android.app.Activity;
import android.view.View;

import com.elnovik.AdsRemovalActivity;
import com.elnovik.R;
import com.elnovik.Screens;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.AdsRemovalHelper;

import backend.StandInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J24: the remove-ads screen before, on and after a trial, and once bought. */
@RunWith(RobolectricTestRunner.class)
public class AdsRemovalTest {
    private StandInBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = StandInBackend.start(8089);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    static void logIn() {
        // Signs in anonymously as Ana. The wait ends once CommentsManager reports the login with
        // that display name.
        CommentsManager.getInstance(RuntimeEnvironment.getApplication()).loginAnonymously("Ana");
        assertTrue(Screens.idleUntil(() -> CommentsManager.isLoggedIn() && "Ana".equals(CommentsManager.getCurrentDisplayName())));
    }

    private static List<String> shown(Activity activity) {
        return Screens.texts(activity.getWindow().getDecorView());
    }

    private static String text(int id) {
        // Resolves a string resource so the assertions compare against the screen's localized
        // texts.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void trialFailsClosedAndHasEndedAtTheNextStart() throws Exception {
        Billing.install(Billing.unpaid());
        logIn();
        ActivityController<AdsRemovalActivity> first = Robolectric.buildActivity(AdsRemovalActivity.class).setup();
        Activity screen = first.get();
        assertTrue(Screens.idleUntil(() -> shown(screen).contains(text(R.string.start_free_trial))));
        // The offer is matched as the remove_ads string followed by exactly one space, the text
        // the screen shows while nothing is bought.
        assertTrue(shown(screen).contains(text(R.string.remove_ads) + " "));

        // The trial server keeps its fixed name, which answers nothing here: no trial is granted.
        screen.findViewById(R.id.trial_button).performClick();
        // A trial request that gets no answer ends with the empty view shown, and AdsRemovalHelper
        // does not report a trial.
        assertTrue(Screens.idleUntil(() -> screen.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE));
        assertFalse(AdsRemovalHelper.onTrial());
        // Destroying the first screen before reinstalling billing stands for the next start.
        // install also clears AdsRemovalHelper's kept instance.
        first.pause().stop().destroy();

        // The app's next start: the trial was started and is not running, so it has ended.
        Billing.install(Billing.unpaid());
        Activity again = Robolectric.buildActivity(AdsRemovalActivity.class).setup().get();
        assertTrue(Screens.idleUntil(() -> shown(again).contains(text(R.string.trial_ended))));
        assertFalse(shown(again).contains(text(R.string.start_free_trial)));
        again.findViewById(R.id.no_tnx).performClick();
        // The no-thanks button closes the screen at once.
        assertTrue(again.isFinishing());
    }

    @Test
    public void purchasedRemovalIsShownWithoutAnOffer() throws Exception {
        Billing.install(Billing.paid());
        logIn();
        Activity screen = Robolectric.buildActivity(AdsRemovalActivity.class).setup().get();
        assertTrue(Screens.idleUntil(() -> shown(screen).contains(text(R.string.ads_removed))));
        assertFalse(shown(screen).contains(text(R.string.remove_ads) + " "));
        assertFalse(shown(screen).contains(text(R.string.start_free_trial)));
        // Once the purchase is known, canShowAdsCached reports false.
        assertFalse(AdsRemovalHelper.canShowAdsCached());
    }
}

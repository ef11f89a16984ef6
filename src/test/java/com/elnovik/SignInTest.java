/*
 * Drives sign-in end to end under Robolectric, against a backend started on port 8089 before each
 * test and stopped after it. Each test opens a screen and reaches the login screen from it:
 * through the feed's menu, through the compose screen's post button, or through the own profile's
 * create-profile dialog. It then builds a LoginActivity from the started intent, types a name and
 * presses a network button. The static helpers press, loginStarted and signIn poll with
 * Screens.idleUntil rather than assume a callback has already run. The outcome is checked through
 * CommentsManager, UserProfileManager, the profile screen's texts and plain HTTP reads from the
 * backend.
 */
package com.elnovik;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.elnovik.fragments.CommentChangeDisplayNameDialog;
import com.elnovik.fragments.CreateUserProfileDialog;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.CommonUtilities;
import com.google.gson.JsonObject;

import backend.StandInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

import static com.elnovik.UserProfileTest.http;
import static com.elnovik.UserProfileTest.openProfile;
import static com.elnovik.UserProfileTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in reached from the screens: the feed's menu, the compose screen, the own profile; the nickname and follows after it. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The Robolectric application of the running test, used to build intents and to read string
     * resources for label comparisons.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInBackend backend;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own backend on the port that UserProfileTest.http reaches, and
        // tearDown stops it so the next test can bind the same port.
        backend = StandInBackend.start(8089);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The shown dialog of the dialog fragment of that tag, or null. */
    static AlertDialog dialog(Activity screen, String tag) {
        // The cast to BaseActivity gives access to the support fragment manager, so this only
        // works for screens of that class.
        DialogFragment f = (DialogFragment) ((BaseActivity) screen).getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null while the fragment is not added, has no dialog yet or its dialog is not
        // showing, which lets callers poll it inside idleUntil.
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : (AlertDialog) f.getDialog();
    }

    /** Waits for the dialog and presses its positive button. */
    static void press(Activity screen, String tag) {
        // The tag doubles as the assertion message, so a dialog that never shows fails with its
        // tag named. The dialog is looked up again because the polled value is not kept.
        assertTrue(tag, Screens.idleUntil(() -> dialog(screen, tag) != null));
        dialog(screen, tag).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The login screen that the activity started for the login request code. */
    static Intent loginStarted(Activity screen) {
        // This wait is not asserted. If nothing was started, the following lines fail instead of
        // this one.
        Screens.idleUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        // Unlike the peek above, this takes the intent off the queue, so a later call on the same
        // screen sees the next started activity.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        // Masking with 0xffff keeps only the low 16 bits, so the check still holds when the
        // support library puts extra bits in the upper half, as it does for requests started from
        // a fragment.
        assertEquals(SocialManager.LOGIN_REQUEST_CODE, started.requestCode & 0xffff);
        return started.intent;
    }

    /** Types the name on the login screen, presses the button and waits for the screen to finish. */
    static LoginActivity signIn(Intent intent, int button, String name) {
        // setup drives the screen through create, start and resume, so its views exist before the
        // name is typed.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.edit_login_name)).setText(name);
        // The button id chooses the network: the tests pass R.id.login_facebook,
        // R.id.login_twitter or R.id.login_google.
        login.findViewById(button).performClick();
        // The returned activity stays available so callers can read its result code and result
        // intent through shadowOf.
        assertTrue(Screens.idleUntil(login::isFinishing));
        return login;
    }

    @Test
    public void fromTheFeedMenuTheUserSignsInThenPosts() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Community.page opens the general mailbox. The sign-in menu item appears asynchronously,
        // which is why the next line waits before invoking it.
        Community.page(main, "general");
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(Screens.idleUntil(() -> menu.findItem(R.id.menu_sign_in) != null));
        menu.performIdentifierAction(R.id.menu_sign_in, 0);
        // The login result is not handed back to main. The assertion below relies only on
        // CommentsManager's static login state.
        signIn(loginStarted(main), R.id.login_facebook, "Ann");
        assertTrue(CommentsManager.isLoggedInToSocialNetwork());

        // Once the user is signed in, the floating action button starts the compose screen for a
        // result, and the test builds that screen from the started intent.
        Community.find(main.getWindow().getDecorView(), FloatingActionButton.class).performClick();
        Activity compose = Robolectric.buildActivity(ComposeSoapboxEntryActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) compose.findViewById(R.id.edit_title)).setText("Seed swap");
        ((EditText) compose.findViewById(R.id.edit_body)).setText("Saturday at the hall");
        compose.findViewById(R.id.button_post).performClick();
        // Posting first shows the terms dialog tagged tos. Only after its positive button is
        // pressed does the screen finish.
        press(compose, "tos");
        assertTrue(Screens.idleUntil(compose::isFinishing));
        // The post is confirmed on the server by an unauthenticated read of the general mailbox's
        // content.
        assertTrue(http("api/community/root/get_user_generated_content.json?mailbox=general", null).toString().contains("Seed swap"));
    }

    @Test
    public void postingWhileNotSignedInOffersToCreateAProfileBySigningIn() {
        // The intent carries only the mailbox extra and nobody has signed in, so posting leads to
        // the create-profile dialog rather than the terms dialog.
        Activity compose = Robolectric.buildActivity(ComposeSoapboxEntryActivity.class,
                new Intent(app, ComposeSoapboxEntryActivity.class).putExtra("mailbox", "general")).setup().get();
        ((EditText) compose.findViewById(R.id.edit_title)).setText("Seed swap");
        ((EditText) compose.findViewById(R.id.edit_body)).setText("Saturday at the hall");
        compose.findViewById(R.id.button_post).performClick();
        press(compose, CreateUserProfileDialog.TAG);
        // Confirming that dialog must start LoginActivity with the login request code, and
        // loginStarted asserts both.
        loginStarted(compose);
    }

    @Test
    public void theOwnProfileOffersSignInAndThenShowsTheSignedInUser() {
        UserProfileActivity own = openProfile(CommonUtilities.generateUserProfileIntent(app));
        // Nobody is signed in, so the own profile shows the create-profile dialog that press waits
        // for.
        press(own, CreateUserProfileDialog.TAG);
        Intent request = loginStarted(own);
        LoginActivity login = signIn(request, R.id.login_twitter, "Ann");
        // Robolectric does not deliver the login screen's result by itself. receiveResult hands
        // its code and intent to the profile, which then starts a new profile screen.
        shadowOf(own).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        UserProfileActivity signedIn = openProfile(shadowOf(own).getNextStartedActivity());
        assertEquals("Ann", text(signedIn, R.id.text_display_name));
    }

    @Test
    public void aSignedInUserChangesTheNicknameFromTheOwnProfile() throws Exception {
        // A user named Bob already exists on the server, so the name bob typed below is expected
        // to bring up the error view.
        UserProfileTest.otherUser("bob2", "Bob");
        UserProfileTest.appLogin("ann1", "Ann", false);
        UserProfileActivity own = openProfile(CommonUtilities.generateUserProfileIntent(app));
        own.findViewById(R.id.text_display_name).performClick();
        assertTrue(Screens.idleUntil(() -> dialog(own, CommentChangeDisplayNameDialog.TAG) != null));
        AlertDialog dialog = dialog(own, CommentChangeDisplayNameDialog.TAG);
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled()); // nothing typed yet
        EditText name = dialog.findViewById(R.id.change_nickname);
        name.setText("bob");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A refused name keeps the dialog open; only the error view turns visible.
        assertTrue(Screens.idleUntil(() -> dialog.findViewById(R.id.text_error).getVisibility() == View.VISIBLE));

        name.setText("Annie");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An accepted name dismisses the dialog, and both the profile's text and CommentsManager's
        // display name then carry it.
        assertTrue(Screens.idleUntil(() -> !dialog.isShowing()));
        assertEquals("Annie", text(own, R.id.text_display_name));
        assertEquals("Annie", CommentsManager.getCurrentDisplayName());
    }

    @Test
    public void aProfileShowsFollowingOnlyForUsersTheSignedInUserFollows() throws Exception {
        JsonObject fox = UserProfileTest.otherUser("fx1", "Fox");
        // Ann's server entry uses the user id that SocialManager.signIn returns, so the follow
        // stored by HTTP below belongs to the user the app later signs in as.
        JsonObject ann = UserProfileTest.otherUser(SocialManager.getInstance().signIn("Twitter", "Ann").getUserId(), "Ann");
        JsonObject follow = new JsonObject();
        follow.add("from", ann);
        follow.add("to", fox);
        http("api/social/follow.json", follow);
        Intent foxProfile = CommonUtilities.generateUserProfileIntent(app, "fx1", "Twitter", "Fox");
        // Before anyone signs in, the same profile offers Follow.
        assertEquals(app.getString(R.string.follow), text(openProfile(foxProfile), R.id.text_follow));

        LoginIdentity foxIdentity = new LoginIdentity("fx1", "Twitter", "Fox");
        UserProfileManager manager = UserProfileManager.getInstance(app);
        // The intent carries no request code here. Only the side effects of signing in matter, and
        // they let manager learn Ann's follows.
        signIn(new Intent(app, LoginActivity.class), R.id.login_twitter, "Ann");
        assertTrue(Screens.idleUntil(() -> manager.isFollowingUser(foxIdentity)));
        assertEquals(app.getString(R.string.following), text(openProfile(foxProfile), R.id.text_follow));

        signIn(new Intent(app, LoginActivity.class), R.id.login_google, "Ben");
        // Switching to Ben, who follows nobody, must drop Ann's follows. This wait is not
        // asserted; the Follow label check that follows is.
        Screens.idleUntil(() -> !manager.isFollowingUser(foxIdentity));
        assertEquals(app.getString(R.string.follow), text(openProfile(foxProfile), R.id.text_follow));
    }
}

package com.elnovik;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.userprofile.UserPostsFragment;
import com.elnovik.model.UserProfile;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.AppNavigator;
import com.elnovik.utilities.CommonUtilities;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import backend.StandInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13-J16: a user's profile, the own tagline, the posts page, follows and badges. */
// The profile calls go over https: with Conscrypt installed the JDK's TLS, which the stand-in
// serves with, fails to start, so the JDK's own provider stays in charge.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {
    private StandInBackend backend;

    @Before
    public void setUp() throws Exception {
        // Each test starts its own backend, and tearDown stops it so the port is free again for
        // the next test.
        backend = StandInBackend.start(8089);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** A call as another device or person would make it: plain HTTP to the stand-in's content host. */
    static JsonObject http(String path, JsonObject body) throws IOException {
        // Every path is resolved under the /c/ prefix on the test port.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8089/c/" + path).openConnection();
        // A null body leaves the request a GET. With a body, setDoOutput turns it into a POST of
        // UTF-8 JSON.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // For a status of 400 or more the error stream is read instead, so a refused call still
        // yields the server's JSON instead of throwing from getInputStream.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            // The \A delimiter makes next() return the whole stream as one token. An empty body
            // throws NoSuchElementException, and a reply that is not an object fails in
            // getAsJsonObject.
            return new JsonParser().parse(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getAsJsonObject();
        }
    }

    /** Another person signs in on their own device; returns networkName, userName and serverKey. */
    static JsonObject otherUser(String userName, String displayName) throws IOException {
        JsonObject login = new JsonObject();
        // The login names the Twitter network and the root subsystem, the same network that the
        // profile intents in these tests use for other users.
        login.addProperty("networkName", "Twitter");
        login.addProperty("userID", userName);
        login.addProperty("displayName", displayName);
        login.addProperty("subsystem", "root");
        JsonObject answer = http("api3/login_for_comments.json", login);
        JsonObject id = new JsonObject();
        id.addProperty("networkName", "Twitter");
        id.addProperty("userName", userName);
        // The serverKey from the login answer is what the follow, post and profile-update calls
        // send to act as this user.
        id.addProperty("serverKey", answer.get("serverKey").getAsString());
        return id;
    }

    /** The app's user signs in (and with tos, accepts the terms) through CommentsManager. */
    public static void appLogin(String userName, String displayName, boolean tos) {
        CommentsManager cm = CommentsManager.getInstance(RuntimeEnvironment.getApplication());
        // The login completes in the background. The wait below ends only once CommentsManager
        // reports the login and both the user name and the display name match.
        cm.login("Facebook", userName, displayName, "token", "");
        assertTrue(Screens.idleUntil(() -> CommentsManager.isLoggedIn() && userName.equals(CommentsManager.getUserName())
                && displayName.equals(CommentsManager.getCurrentDisplayName())));
        if (tos) {
            // Accepting the terms is a separate call after login, and a login error code of 0
            // afterwards is taken as success.
            cm.acceptTermsOfService(null);
            assertTrue(Screens.idleUntil(() -> CommentsManager.getLoginErrorCode() == 0));
        }
    }

    /** The app's user posts through SoapboxManager; returns the id the stand-in gave it. */
    static long appPost(String title) throws IOException {
        // The post is made through the app's dependency component, the way the app itself creates
        // posts, into the general mailbox.
        ElnoVikApplication.getApp(RuntimeEnvironment.getApplication()).getAppComponent().provideSoapboxManager()
                .createPost(title, "Body of " + title, "general");
        // A one-element array lets the lambda keep the last fetched list, since a lambda cannot
        // assign a local variable.
        JsonArray[] posts = new JsonArray[1];
        assertTrue(Screens.idleUntil(() -> (posts[0] = postsOf("root", "Facebook", CommentsManager.getUserName())).size() > 0));
        // The first entry's postID is returned, so if the user has several posts, the server's
        // order decides which id comes back.
        return posts[0].get(0).getAsJsonObject().get("postID").getAsLong();
    }

    static JsonArray postsOf(String subsystem, String network, String user) {
        // POSTs the network and user name to the subsystem's per-user content endpoint and parses
        // the reply as a JSON array. An IOException is rethrown as an AssertionError so the method
        // can be called from a lambda.
        try {
            JsonObject id = new JsonObject();
            id.addProperty("networkName", network);
            id.addProperty("userName", user);
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8089/c/api/community/" + subsystem + "/get_user_generated_content_for_user.json").openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(id.toString().getBytes(StandardCharsets.UTF_8));
            return new JsonParser().parse(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getAsJsonArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static UserProfileActivity openProfile(Intent intent) {
        return Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
    }

    static boolean shows(Activity a, String text) {
        // Matches a substring of any collected text. A count is matched as the number, a newline
        // and the label, as in 1\nPosts.
        for (String t : Screens.texts(a.getWindow().getDecorView())) if (t.contains(text)) return true;
        return false;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static EditText editText(View v) {
        // A depth-first search that returns the first EditText in the tree, or null if there is
        // none. The tagline dialog's field is found this way rather than by id.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** Types a tagline into the dialog that a tap on the own tagline opens, and presses OK. */
    static void editTagline(UserProfileActivity a, String tagline) {
        a.findViewById(R.id.text_user_tagline).performClick();
        // This wait is not asserted; if the dialog never appears, the cast chain on the next line
        // fails with a NullPointerException.
        Screens.idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag("EditTaglineDialog") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("EditTaglineDialog")).getDialog();
        editText(dialog.getWindow().getDecorView()).setText(tagline);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static String taglineOnServer(String network, String user) throws IOException {
        JsonObject id = new JsonObject();
        id.addProperty("networkName", network);
        id.addProperty("userName", user);
        // Reads the tagline from the details object of the server's personal profile for that
        // network and user.
        return http("api/root/get_personal_profile.json", id).getAsJsonObject("details").get("tagline").getAsString();
    }

    @Test
    public void ownProfileShowsReputationAndEditsTagline_emptyTaglineIsNotSent() throws Exception {
        appLogin("tg1", "Tag One", false);
        Application app = RuntimeEnvironment.getApplication();
        UserProfileActivity a = openProfile(CommonUtilities.generateUserProfileIntent(app));
        // A freshly signed-in user's profile shows a Reputation of 0, and the empty tagline shows
        // only its hint.
        assertTrue(Screens.idleUntil(() -> shows(a, "Reputation") && shows(a, "0\n")));
        assertEquals("Tag One", text(a, R.id.text_display_name));
        TextView tagline = a.findViewById(R.id.text_user_tagline);
        assertTrue(Screens.idleUntil(() -> a.getString(R.string.tagline_hint).equals(String.valueOf(tagline.getHint()))));

        editTagline(a, "Reads everything");
        assertTrue(Screens.idleUntil(() -> text(a, R.id.text_user_tagline).equals("Reads everything")));
        assertEquals("Reads everything", taglineOnServer("Facebook", "tg1"));

        // A whitespace-only tagline must change nothing. There is no event to wait for, so the
        // test idles for just over 700 ms and then checks that neither the screen nor the server
        // changed.
        editTagline(a, "   ");
        long t0 = System.currentTimeMillis();
        Screens.idleUntil(() -> System.currentTimeMillis() - t0 > 700);
        assertEquals("Reads everything", text(a, R.id.text_user_tagline));
        assertEquals("Reads everything", taglineOnServer("Facebook", "tg1"));

        // Shown to someone else, the stored tagline is loaded from the server.
        UserProfileActivity b = openProfile(CommonUtilities.generateUserProfileIntent(app, "tg1", "Facebook", "Tag One"));
        assertTrue(Screens.idleUntil(() -> text(b, R.id.text_user_tagline).equals("Reads everything")));
    }

    @Test
    public void profileThatFailsToLoadOffersRetry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserProfileActivity a = openProfile(CommonUtilities.generateUserProfileIntent(app, "late1", "Twitter", "Late"));
        // late1 has never signed in, so the load fails: the screen shows the unknown error and no
        // counts, and offers a retry in a snackbar.
        assertTrue(Screens.idleUntil(() -> shows(a, a.getString(R.string.unknown_error))));
        assertFalse(shows(a, "0\nReputation"));

        // Creating the user and storing a tagline by HTTP makes the next load succeed, so the
        // retry below can show it.
        http("api/root/update_personal_profile.json", tagline(otherUser("late1", "Late"), "Here now"));
        // The retry is the snackbar's action view, found through the design library's id.
        View retry = a.findViewById(android.support.design.R.id.snackbar_action);
        retry.performClick();
        assertTrue(Screens.idleUntil(() -> text(a, R.id.text_user_tagline).equals("Here now")));
    }

    static JsonObject tagline(JsonObject id, String tagline) {
        // Adds the field to the given object and returns that same object, so the caller's id
        // gains the tagline.
        id.addProperty("tagline", tagline);
        return id;
    }

    @Test
    public void postsPageListsTheUsersPosts() throws Exception {
        JsonObject author = otherUser("pp1", "Poster");
        JsonObject post = new JsonObject();
        post.add("author", author);
        JsonObject p = new JsonObject();
        p.addProperty("title", "Rain today");
        p.addProperty("body", "It rains");
        post.add("post", p);
        // The post is created by HTTP as the other user, so the profile can only learn of it from
        // the server.
        http("api/community/root/post/create.json?mailbox=general", post);

        UserProfileActivity a = openProfile(CommonUtilities.generateUserProfileIntent(RuntimeEnvironment.getApplication(), "pp1", "Twitter", "Poster"));
        assertTrue(Screens.idleUntil(() -> shows(a, "Rain today")));
        // The post count on the profile reads 1.
        assertTrue(shows(a, "1\nPosts"));

        // The page's view rebuilt while the page is kept (as a pager's detach and attach do) shows the posts again.
        for (Fragment page : a.getSupportFragmentManager().getFragments()) {
            if (!(page instanceof UserPostsFragment)) continue;
            // Only the posts page is detached and then attached, each step with commitNow, so its
            // view is rebuilt synchronously before the check.
            a.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
            a.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        }
        assertTrue(Screens.idleUntil(() -> shows(a, "Rain today")));
    }

    @Test
    public void aProfileSentWithoutABadgeListGetsAPlaceholderPerType() {
        UserProfile profile = UserProfileManager.getInstance(RuntimeEnvironment.getApplication())
                .parseUserProfileResponse("{\"success\":true,\"details\":{\"tagline\":\"Hi\",\"totalPoints\":3}}");
        assertEquals(4, profile.badges.size());
    }

    @Test
    public void followAndUnfollowFromProfile_followersAndFollowingLists() throws Exception {
        otherUser("fw2", "Followed Two");
        appLogin("fw1", "Follower One", false);
        UserProfileActivity a = openProfile(CommonUtilities.generateUserProfileIntent(RuntimeEnvironment.getApplication(), "fw2", "Twitter", "Followed Two"));
        // fw2 exists on the server, and the app user fw1 opens fw2's profile, which starts with 0
        // followers.
        assertTrue(Screens.idleUntil(() -> text(a, R.id.text_followers).startsWith("0")));

        a.findViewById(R.id.text_follow).performClick();
        assertTrue(Screens.idleUntil(() -> text(a, R.id.text_followers).startsWith("1")));
        // The server's follower list for fw2 must now contain fw1.
        assertTrue(http("api/social/get_followers.json?networkName=Twitter&userName=fw2", null).toString().contains("fw1"));

        a.findViewById(R.id.text_followers).performClick();
        // Tapping the followers count starts the list screen, which the test builds from the
        // started intent because Robolectric does not launch it.
        Intent followers = shadowOf(a).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(FollowersFollowingActivity.class, followers).setup().get();
        assertTrue(Screens.idleUntil(() -> shows(list, "Follower One")));

        // The following list is opened for the app user's own identity and must show fw2's display
        // name.
        AppNavigator.startFollowingActivity(a, CommentsManager.getCurrentUserIdentity());
        Activity following = Robolectric.buildActivity(FollowersFollowingActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertTrue(Screens.idleUntil(() -> shows(following, "Followed Two")));

        // A second tap unfollows, bringing the count back to 0 and removing fw1 from the server's
        // list.
        a.findViewById(R.id.text_follow).performClick();
        assertTrue(Screens.idleUntil(() -> text(a, R.id.text_followers).startsWith("0")));
        assertFalse(http("api/social/get_followers.json?networkName=Twitter&userName=fw2", null).toString().contains("fw1"));
    }

    @Test
    public void badgesTabShowsEarnedBadgesWithNamesAndLevels() throws Exception {
        // Only this test accepts the terms, before appPost creates a post through the app.
        appLogin("bd1", "Badge One", true);
        appPost("First words");
        Intent intent = CommonUtilities.generateUserProfileIntent(RuntimeEnvironment.getApplication());
        // showBadges opens the profile on the badges page, which the check of the pager's current
        // item 1 confirms.
        intent.putExtra("showBadges", true);
        UserProfileActivity a = openProfile(intent);
        assertTrue(Screens.idleUntil(() -> shows(a, "Top Reader Bronze")));
        assertEquals(1, ((android.support.v4.view.ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(shows(a, "Top Superfan"));
        assertTrue(shows(a, a.getString(R.string.badge_win_reader_bronze)));
        assertTrue(shows(a, a.getString(R.string.badge_win_commenter_none)));
        // Two earned badges and the single post are counted on the profile.
        assertTrue(shows(a, "2\nBadges"));
        assertTrue(shows(a, "1\nPosts"));
    }
}

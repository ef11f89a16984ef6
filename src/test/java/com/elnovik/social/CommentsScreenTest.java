package com.elnovik.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.elnovik.CommentsListActivity;
import com.elnovik.R;
import com.elnovik.Screens;
import com.elnovik.UserProfileActivity;
import com.elnovik.fragments.SoapboxBottomSheetFragment;
import com.elnovik.utilities.SharedPreference;

import backend.StandInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommentsScreenTest {
    private StandInBackend backend;
    private final People people = new People();
    /**
     * Index 0 is sent as the parent id, index 1 is the answer whose comments are listed and
     * fetched, and index 2 is the id of the "Nice one" comment used for metadata, deletion and
     * scrolling.
     */
    private long[] ids;

    @Before
    public void setUp() throws Exception {
        backend = People.backend();
        ids = People.questionWithAnswer();
    }

    @After
    public void tearDown() {
        // Screens are closed while the backend is still running; the backend stops only after
        // that.
        people.closeAll();
        backend.stop();
    }

    /** The screen as AppNavigator.startCommentsActivity opens it for an answer's comments. */
    private CommentsListActivity openAnswerComments(String waitFor) {
        // Comment type 4 with the answer as item and the question as parent. The list loads
        // asynchronously, so the caller names a text to wait for.
        CommentsListActivity screen = people.open(CommentsListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommentsListActivity.class)
                        .putExtra("itemID", ids[1]).putExtra("parent_id", ids[0]).putExtra("bundle_comment_type", 4));
        Screens.idleUntil(() -> shows(screen, waitFor));
        return screen;
    }

    private static boolean shows(Activity screen, String text) {
        // This is a substring match on every text in the window, so "1 comment" would also match
        // inside "11 comments".
        return Screens.texts(screen.getWindow().getDecorView()).toString().contains(text);
    }

    private static void send(CommentsListActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.edit_input)).setText(text);
        screen.findViewById(R.id.input_send).performClick();
    }

    private JsonArray serverComments() throws Exception {
        // This reads the server directly, so assertions do not depend on what the screen believes
        // it posted.
        return People.call("api/community/answer/" + ids[1] + "/comments.json", null).getAsJsonArray("comments");
    }

    @Test
    public void answerCommentsShowWithTheirHeaderAndTakeANewComment() throws Exception {
        Screens.idleUntil(people.signIn(R.id.login_facebook, "Ann")::isFinishing);
        CommentsListActivity screen = openAnswerComments("Nice one");
        // The header carries the author, the question title and the answer text, and the count
        // covers the one seeded comment.
        assertTrue(shows(screen, "by Bob to How?") && shows(screen, "Do X") && shows(screen, "1 comment"));

        // The terms are not accepted yet: the comment waits for them and is posted on accepting.
        send(screen, "Thanks Bob");
        // The first send brings up a terms prompt; pressing "tos" accepts it, and the waiting
        // comment is then posted.
        assertTrue(Screens.idleUntil(() -> People.press(screen, "tos")));
        assertTrue(Screens.idleUntil(() -> row(screen, "Thanks Bob") != null));
        assertTrue(shows(screen, "2 comments"));
        // The seeded comment plus the new one gives 2.
        assertEquals(2, serverComments().size());

        // An empty comment is not sent.
        send(screen, "   ");
        // A whitespace-only input must neither raise the retry error nor add a comment, so the
        // count stays 2.
        People.settle();
        assertFalse(shows(screen, screen.getString(R.string.error_try_again_later)));
        assertEquals(2, serverComments().size());
    }

    /** Ann signs in with Facebook, accepts the terms and opens the answer's comments. */
    private CommentsListActivity signedInScreen() {
        Screens.idleUntil(people.signIn(R.id.login_facebook, "Ann")::isFinishing);
        // Terms are accepted up front so later sends in these tests are not held for a prompt.
        CommentsManager.getInstance(RuntimeEnvironment.getApplication()).acceptTermsOfService(null);
        Screens.idleUntil(() -> CommentsManager.getLoginErrorCode() == 0);
        return openAnswerComments("Nice one");
    }

    /** The comment row showing the text, or null. */
    private static View row(CommentsListActivity screen, String text) {
        Screens.texts(screen.getWindow().getDecorView());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        // Only child views the `RecyclerView` currently holds are searched, so a row outside the
        // laid-out range reads as null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView body = (TextView) list.getChildAt(i).findViewById(R.id.text_comment);
            // The whole comment body must equal the text, not merely contain it.
            if (body != null && text.contentEquals(body.getText())) return list.getChildAt(i);
        }
        return null;
    }

    private static String votes(CommentsListActivity screen, String text) {
        // This expects the row to exist; an absent row fails here with a null dereference.
        return ((TextView) row(screen, text).findViewById(R.id.action_vote_count)).getText().toString();
    }

    /** Opens the row's bottom sheet and presses the action there. */
    private static void sheet(CommentsListActivity screen, String text, int action) {
        row(screen, text).findViewById(R.id.action_expand).performClick();
        // The bottom sheet is looked up by its fragment class's canonical name used as the tag.
        String tag = SoapboxBottomSheetFragment.class.getCanonicalName();
        assertTrue(Screens.idleUntil(() -> People.dialog(screen, tag) != null));
        View button = People.dialog(screen, tag).findViewById(action);
        // This fails the test if the sheet hides this action for the given comment.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // Waiting for dismissal lets the next `sheet` call find a fresh dialog rather than the old
        // one.
        Screens.idleUntil(() -> People.dialog(screen, tag) == null);
    }

    @Test
    public void voteAndReplyOnAComment() throws Exception {
        CommentsListActivity screen = signedInScreen();
        row(screen, "Nice one").findViewById(R.id.action_upvote).performClick();
        // The count changes at once, before the server answers.
        assertEquals("1", votes(screen, "Nice one"));
        // The metadata for comment ids[2] appearing is taken as the vote having gone through;
        // `settle` then lets the request finish before the server is read.
        Screens.idleUntil(() -> CommentsManager.getInstance(screen).getMetadata(4, ids[2]) != null);
        People.settle();
        assertEquals(1, serverComments().get(0).getAsJsonObject().get("upVotes").getAsInt());

        row(screen, "Nice one").findViewById(R.id.reply).performClick();
        Screens.idleUntil(() -> People.dialog(screen, "CommentReplyDialog") != null);
        View reply = People.dialog(screen, "CommentReplyDialog").getWindow().getDecorView();
        ((EditText) reply.findViewById(R.id.edit_input)).setText("Agreed");
        reply.findViewById(R.id.input_send).performClick();
        assertTrue(Screens.idleUntil(() -> row(screen, "Agreed") != null));
        // A reply is stored under the parent comment's "replies" on the server, not as a top-level
        // comment.
        assertTrue(serverComments().get(0).getAsJsonObject().get("replies").toString().contains("Agreed"));

        row(screen, "Nice one").findViewById(R.id.avatar).performClick();
        // Clicking the avatar starts the profile screen with the author's username as an extra.
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("bob2", profile.getStringExtra("bundle_username"));

        // Bob deletes the comment on his device: the next vote is refused and taken back.
        JsonObject delete = People.bob.deepCopy();
        delete.addProperty("commentID", ids[2]);
        People.call("api3/delete_comment.json", delete);
        row(screen, "Nice one").findViewById(R.id.action_down_vote).performClick();
        votes(screen, "Nice one"); // draws -1 at once
        assertTrue(Screens.idleUntil(() -> shows(screen, screen.getString(R.string.error_try_again_later))));
        // The refused down-vote is rolled back to the count before it was pressed.
        assertEquals("1", votes(screen, "Nice one"));
    }

    @Test
    public void theCommentScrolledToFadesToTransparentInDarkMode() {
        // The night-mode preference is written before the screen is created, so it is in effect
        // when the screen opens.
        SharedPreference.writeInteger("night_mode", AppCompatDelegate.MODE_NIGHT_YES);
        CommentsListActivity screen = people.open(CommentsListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommentsListActivity.class).putExtra("itemID", ids[1])
                        .putExtra("parent_id", ids[0]).putExtra("bundle_comment_type", 4).putExtra("bundle_comment_id", ids[2]));
        assertTrue(Screens.idleUntil(() -> row(screen, "Nice one") != null));
        // Three seconds of main-looper time are run; the row's highlight must have ended with a
        // transparent background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) row(screen, "Nice one").getBackground()).getColor());
    }

    @Test
    public void sheetDeletesOwnCommentsAndReportsAndBlocksOthers() throws Exception {
        // A third user's comment is seeded so the sheet can be tried on someone else's comment as
        // well as on one's own.
        People.comment(People.person("Google", "cy3", "Cy"), ids[1], "Cy was here");
        CommentsListActivity screen = signedInScreen();
        send(screen, "Mine");
        assertTrue(Screens.idleUntil(() -> row(screen, "Mine") != null));
        // The signed-in user cannot up-vote their own comment.
        assertFalse(row(screen, "Mine").findViewById(R.id.action_upvote).isEnabled());

        sheet(screen, "Mine", R.id.action_delete);
        assertNull(row(screen, "Mine"));
        sheet(screen, "Nice one", R.id.action_report);
        assertTrue(shows(screen, screen.getString(R.string.please_wait)));
        sheet(screen, "Cy was here", R.id.action_block);
        assertNull(row(screen, "Cy was here"));
        People.settle();
        // Three comments existed ("Nice one", "Cy was here", "Mine"); deleting "Mine" leaves 2,
        // while reporting and blocking remove nothing on the server.
        assertEquals(2, serverComments().size());

        // Opened again, the screen leaves out the reported comment and the blocked author.
        CommentsListActivity again = openAnswerComments(screen.getString(R.string.nothing_here));
        assertFalse(shows(again, "Nice one") || shows(again, "Cy was here"));
    }
}

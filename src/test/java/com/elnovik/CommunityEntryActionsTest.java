/*
 * Robolectric tests that drive the feed in MainActivity against a backend started on port 8089 for
 * each test. Entries are set up through the Community helpers by logging in as several users, each
 * name ending in a per-test suffix, and posting to a mailbox with the same suffix. The page is
 * then opened and rows are clicked. Results are checked both on screen and by fetching the mailbox
 * through the app's NetworkService. Sending the "event_language_changed" broadcast makes the feed
 * fetch again. The sheet helpers open an entry's bottom sheet through its expand action and find
 * the dialog fragment by tag in the list fragment's child fragment manager.
 */
package com.elnovik;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import backend.StandInBackend;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.fragments.SoapboxBottomSheetFragment;
import com.elnovik.locale.LocaleManager;
import com.elnovik.viewadapters.v2.SoapboxAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9 votes on a feed entry and J10 the entry's sheet (delete, report, block, edit), from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class CommunityEntryActionsTest {
    private StandInBackend backend;
    /**
     * JUnit builds a new instance for each test method, so every test gets its own user names and
     * mailbox and sees no other test's entries.
     */
    private final String run = "r" + System.nanoTime();
    private final String box = "box" + run;

    @Before
    public void setUp() throws Exception {
        // A fresh backend for each test, stopped again in tearDown.
        backend = StandInBackend.start(8089);
        Screens.forgetSnackbars();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void voteMovesTheCountOnceAndNeverOnOnesOwnEntry() {
        // Each post is made as whoever logged in last, so the logins interleave with the posts,
        // and the last login decides who views the feed.
        Community.logIn("ann" + run, "Ann " + run);
        Community.post("Vote on me", "Please", box);
        Community.logIn("me" + run, "Me " + run);
        Community.post("My own words", "Mine", box);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = Community.page(activity, box);

        click(page, "Vote on me", R.id.action_up_vote);
        // The count is read from the server, not from the row.
        assertTrue(Screens.idleUntil(() -> serverCount("Vote on me") == 1));
        // The same way again changes nothing and sends nothing (the server would refuse it).
        click(page, "Vote on me", R.id.action_up_vote);
        // One idle pass lets any request posted by the click run before the count is read.
        Screens.idleUntil(() -> true);
        assertEquals(1, serverCount("Vote on me"));
        // The other way moves the vote; a refetch shows the server's count.
        click(page, "Vote on me", R.id.action_down_vote);
        assertTrue(Screens.idleUntil(() -> serverCount("Vote on me") == -1));
        // Makes the feed fetch again, so the row shows the server's count rather than the one set
        // locally.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("event_language_changed"));
        assertTrue(Screens.idleUntil(() -> "-1".equals(count(page, "Vote on me"))));
        // The repeated up vote must not have put the "vote twice" error on screen.
        assertFalse(Screens.texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.error_cannot_vote_twice)));

        click(page, "My own words", R.id.action_up_vote);
        // Voting on one's own entry shows an error text, and the row keeps a count of "0".
        assertTrue(Screens.idleUntil(() -> Screens.texts(activity.getWindow().getDecorView())
                .contains(activity.getString(R.string.error_cannot_vote_self_post))));
        assertEquals("0", count(page, "My own words"));
    }

    /** J9: a poll row bound again for a poll the user only voted in drops the arrow tint it had; a poll row attached before it has a position is let be. */
    @Test
    public void pollRowBoundAgainShowsItsOwnVote() {
        Community.logIn("ann" + run, "Ann " + run);
        // Both polls belong to Ann, so the later viewer may vote on them.
        for (String title : Arrays.asList("Up poll", "Other poll")) {
            Community.create(() -> Community.soapbox().createPoll(title, new ArrayList<>(Arrays.asList("Yes", "No")),
                    TimeUnit.DAYS.toMillis(1), box));
        }
        Community.logIn("me" + run, "Me " + run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = Community.page(activity, box);
        click(page, "Up poll", R.id.action_up_vote);
        assertTrue(Screens.idleUntil(() -> serverCount("Up poll") == 1));
        // In "Other poll" the user votes only through the option tagged "Yes", with no arrow vote.
        Community.row(page, "Other poll").findViewWithTag("Yes").performClick();
        Screens.idleUntil(() -> true);

        RecyclerView list = page.findViewById(R.id.recycler_view);
        SoapboxAdapter adapter = (SoapboxAdapter) list.getAdapter();
        // The holder that showed the up-voted "Up poll" is bound to the position of "Other poll",
        // so any tint it still had would be stale.
        RecyclerView.ViewHolder holder = list.getChildViewHolder(Community.row(page, "Up poll"));
        adapter.onBindViewHolder(holder, list.getChildAdapterPosition(Community.row(page, "Other poll")));
        // The up arrow must carry the default actions colour as its SRC_IN filter, not the up-vote
        // tint.
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(activity, R.color.comment_actions_default), PorterDuff.Mode.SRC_IN),
                ((ImageView) holder.itemView.findViewById(R.id.action_up_vote)).getColorFilter());
        // A holder fresh from onCreateViewHolder has no adapter position yet; attaching it must
        // not throw, and reaching the end is the check.
        adapter.onViewAttachedToWindow(adapter.onCreateViewHolder(list, holder.getItemViewType()));
    }

    @Test
    public void sheetDeletesReportsBlocksAndEdits() {
        Community.logIn("ann" + run, "Ann " + run);
        SoapboxEntry reported = Community.post("Report me", "Rude", box);
        Community.logIn("bob" + run, "Bob " + run);
        Community.post("Bob one", "First", box);
        Community.post("Bob two", "Second", box);
        Community.logIn("me" + run, "Me " + run);
        SoapboxEntry deleted = Community.post("Delete me", "Gone soon", box);
        SoapboxEntry edited = Community.post("Edit me", "Draft", box);
        Community.create(() -> Community.soapbox().createPoll("My poll", new ArrayList<>(Arrays.asList("Yes", "No")),
                TimeUnit.DAYS.toMillis(1), box));
        // The viewer is "me", who owns "Delete me", "Edit me" and "My poll".
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = Community.page(activity, box);

        // The owner is offered delete and edit (not for a poll), others report and block.
        assertEquals(Arrays.asList(true, false, false, true), actions(activity, page, "Delete me"));
        // Each list is in the order delete, report, block, edit. For the user's own poll only
        // delete is offered.
        assertEquals(Arrays.asList(true, false, false, false), actions(activity, page, "My poll"));
        assertEquals(Arrays.asList(false, true, true, false), actions(activity, page, "Report me"));

        // Each action is taken on a freshly opened sheet, and its row must leave the list.
        sheet(activity, page, "Delete me").findViewById(R.id.action_delete).performClick();
        assertTrue(Screens.idleUntil(() -> Community.row(page, "Delete me") == null));
        sheet(activity, page, "Report me").findViewById(R.id.action_report).performClick();
        assertTrue(Screens.idleUntil(() -> Community.row(page, "Report me") == null));
        // Blocking is taken from one of Bob's entries yet hides both, since it applies to the
        // author.
        sheet(activity, page, "Bob one").findViewById(R.id.action_block).performClick();
        assertTrue(Screens.idleUntil(() -> Community.row(page, "Bob one") == null && Community.row(page, "Bob two") == null));
        // After the block no sheet is left showing.
        assertNull(openSheet(activity));

        sheet(activity, page, "Edit me").findViewById(R.id.action_edit).performClick();
        Intent compose = shadowOf(activity).getNextStartedActivity();
        // Edit opens ComposeSoapboxEntryActivity and passes the entry's ID as "itemID". The -1
        // default makes a missing extra fail the check.
        assertEquals(ComposeSoapboxEntryActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals(edited.getID(), compose.getLongExtra("itemID", -1));

        // The server lost the deleted entry; a refetch keeps reported and blocked ones hidden.
        List<Long> ids = new ArrayList<>();
        // The same blocking fetch of the mailbox that serverCount uses.
        for (SoapboxEntry e : ElnoVikApplication.getInstance().getAppComponent().provideNetworkService()
                .getUserGeneratedContentV3(LocaleManager.getInstance().getCurrentLocale().getSubsystem(), box)
                .blockingFirst().result) {
            ids.add(e.getID());
        }
        assertFalse(ids.contains(deleted.getID()));
        // The reported entry is still on the server, so it is only the app that keeps it hidden.
        assertTrue(ids.contains(reported.getID()));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("event_language_changed"));
        // The row of "Edit me" returning marks the refetch as shown before the texts are read.
        assertTrue(Screens.idleUntil(() -> Community.row(page, "Edit me") != null));
        List<String> shown = Screens.texts(page);
        for (String gone : Arrays.asList("Delete me", "Report me", "Bob one", "Bob two")) {
            assertFalse(gone, shown.contains(gone));
        }
    }

    private static void click(View page, String title, int id) {
        // With no row showing the title, Community.row returns null and this throws, which fails
        // the test.
        Community.row(page, title).findViewById(id).performClick();
    }

    /** The entry's votes, up less down, as the stand-in counts them. */
    private int serverCount(String title) {
        // The first entry whose title matches decides the count.
        for (SoapboxEntry e : ElnoVikApplication.getInstance().getAppComponent().provideNetworkService()
                .getUserGeneratedContentV3(LocaleManager.getInstance().getCurrentLocale().getSubsystem(), box)
                .blockingFirst().result) {
            if (title.equals(e.getTitle())) {
                return e.upVotes - e.downVotes;
            }
        }
        // Integer.MIN_VALUE marks a missing entry, so any wait for a real count stays false.
        return Integer.MIN_VALUE;
    }

    private static String count(View page, String title) {
        // A changed row is drawn anew by an animation that runs on the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View row = Community.row(page, title);
        // Null when no row shows the title; the callers compare with "-1".equals, so a null reads
        // as no match.
        return row == null ? null : ((TextView) row.findViewById(R.id.action_vote_count)).getText().toString();
    }

    /** Opens the entry's sheet from its row and returns the sheet's content. */
    private View sheet(MainActivity activity, View page, String title) {
        click(page, title, R.id.action_expand);
        Screens.idleUntil(() -> openSheet(activity) != null);
        // The sheet's content view, taken from the dialog the fragment shows.
        return openSheet(activity).getDialog().findViewById(R.id.bottom_sheet);
    }

    private DialogFragment openSheet(MainActivity activity) {
        // The sheet is a child of the mailbox's list fragment, under the canonical name of
        // SoapboxBottomSheetFragment as its tag.
        DialogFragment sheet = (DialogFragment) Community.listFragment(activity, box).getChildFragmentManager()
                .findFragmentByTag(SoapboxBottomSheetFragment.class.getCanonicalName());
        // A fragment whose dialog is gone or hidden counts as closed, so a dismissed sheet still
        // in the manager reads as null.
        return sheet != null && sheet.getDialog() != null && sheet.getDialog().isShowing() ? sheet : null;
    }

    /** Which of delete, report, block and edit the entry's sheet offers; the sheet is closed again. */
    private List<Boolean> actions(MainActivity activity, View page, String title) {
        View sheet = sheet(activity, page, title);
        List<Boolean> shown = new ArrayList<>();
        // The order of these ids is the order of the returned list.
        for (int id : new int[]{R.id.action_delete, R.id.action_report, R.id.action_block, R.id.action_edit}) {
            shown.add(sheet.findViewById(id).getVisibility() == View.VISIBLE);
        }
        // Dismissing, then waiting until the sheet reads as closed, keeps the next sheet call from
        // finding this one.
        openSheet(activity).dismiss();
        Screens.idleUntil(() -> openSheet(activity) == null);
        return shown;
    }
}

/*
 * Robolectric tests that drive the soapbox screens (entry detail, question, compose, answer
 * compose, comments, followers and sign-in) against a local HTTP backend on port 8089, started
 * before and stopped after each test. Other people's content is made over plain HTTP through
 * other(), which logs a name in and returns an Other whose author object goes with each create,
 * answer or vote; the app's own user comes from appLogin. Screens open the way the app opens them:
 * an AppNavigator call on a built MainActivity, then the started intent is read from its shadow
 * and built into the target activity. Assertions poll with Screens.idleUntil over a screen's view
 * texts or JSON read back with get.
 */
package com.elnovik.soapbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;

import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.elnovik.ComposeSoapboxEntryActivity;
import com.elnovik.LoginActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.Screens;
import com.elnovik.SoapboxQuestionActivity;
import com.elnovik.data.DataManager;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.soapbox.OpenGraphModel;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxQuestion;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.fragments.DismissAnswerComposeDialog;
import com.elnovik.fragments.SoapboxBottomSheetFragment;
import com.elnovik.model.LoginIdentity;
import com.elnovik.utilities.AppNavigator;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.viewadapters.v2.BaseRecyclerViewAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxAnswerListModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxAutoAnswerListModel;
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

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import static com.elnovik.UserProfileTest.appLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2, J3, J5-J8: the soapbox entry screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SoapboxEntryScreensTest {
    /**
     * Base URL for post and get; the paths they take are appended directly and so start without a
     * slash.
     */
    private static final String C = "http://127.0.0.1:8089/c/";
    private StandInBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = StandInBackend.start(8089);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** J2: a post by another person, opened as the list does, shows its text and takes a comment. */
    @Test
    public void openPostAndComment() throws Exception {
        // Bob creates the post before Ann logs in, so the app shows an entry written by someone
        // else; create returns the server's new id.
        long id = other("Bob").create("post", "{\"title\":\"Garden tools\",\"body\":\"Which spade lasts?\"}");
        appLogin("ann1", "Ann", true);
        // In these tests type 0 opens a poll, 1 a post, 2 a question and 6 a tip.
        Activity screen = open(id, 1);
        assertTrue(shows(screen, "Which spade lasts?"));
        ((EditText) screen.findViewById(R.id.edit_input)).setText("The steel one");
        screen.findViewById(R.id.input_send).performClick();
        // The comment must first appear on the screen, then the poll waits until the backend's
        // comment list holds it as well.
        assertTrue(shows(screen, "The steel one"));
        assertTrue(Screens.idleUntil(() -> commentsOnServer(id).contains("The steel one")));
    }

    /**
     * J7: the bot's found answer opens its link once; its row, bound again for it after another bot
     * answer's search, offers comments, and bound for a not-found answer offers no accept or remove;
     * an answer that turns best is drawn anew.
     */
    @Test
    public void answerRowsShowTheirOwnState() throws Exception {
        // Dan answers Ann's new question before its screen opens, so the screen loads both the
        // bot's found answer and Dan's.
        Intent intent = askAlikeQuestion();
        other("Dan").answer(intent.getLongExtra("itemID", -1), "After the flowers fade");
        SoapboxQuestionActivity screen = Robolectric.buildActivity(SoapboxQuestionActivity.class, intent).setup().get();
        assertTrue(shows(screen, "Cut above an outward bud") && shows(screen, "After the flowers fade"));
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // The first view with id text_accept_answer on the screen belongs to the bot's row, and
        // the cast relies on that.
        SoapboxAutoAnswerListModel.ViewHolder bot = (SoapboxAutoAnswerListModel.ViewHolder)
                list.findContainingViewHolder(screen.findViewById(R.id.text_accept_answer));
        bot.ogCard.performClick();
        // Exactly one activity is started per click: the first read finds the link's activity and
        // the second finds nothing.
        assertNotNull(shadowOf(screen).getNextStartedActivity());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // A second bot model with an empty answer is bound to the same holder in its loading
        // state; the real adapter then rebinds the holder at its own position, and the visible
        // comments show the row took back its own state.
        SoapboxAutoAnswerListModel other = new SoapboxAutoAnswerListModel(screen, screen.getManagerProvider(), null,
                new SoapboxAnswer(), new ImageLoader(screen));
        other.setLoading(true);
        other.onBindViewHolder(bot, 0);
        list.getAdapter().onBindViewHolder(bot, bot.getAdapterPosition());
        assertEquals(View.VISIBLE, bot.comments.getVisibility());
        // Binding the empty answer as not loading stands for a not-found result, and its accept
        // button must be gone.
        other.setLoading(false);
        other.onBindViewHolder(bot, 0);
        assertEquals(View.GONE, bot.acceptAnswer.getVisibility());

        // find returns the model of Dan's answer, the only plain answer row in the list.
        SoapboxAnswerListModel dan = (SoapboxAnswerListModel) ((BaseRecyclerViewAdapter) list.getAdapter())
                .find(m -> m instanceof SoapboxAnswerListModel);
        // The copy differs from Dan's entry only in isAccepted; isSameContent returning false
        // means the list treats the row as changed and draws it again.
        SoapboxAnswer best = new SoapboxAnswer();
        best.copy(((SoapboxViewModel<SoapboxAnswer>) dan.getModel()).entry);
        best.isAccepted = true;
        assertFalse(dan.isSameContent(SoapboxAnswerListModel.create(screen, SoapboxViewModel.create(best), null, null)));
    }

    /** J2: a tip (a post titled [TIP]) opened from the list as type 6 loads as a tip, its title without the prefix. */
    @Test
    public void openTip() throws Exception {
        long id = other("Bob").create("post", "{\"title\":\"[TIP]Water early\",\"body\":\"Before nine, the soil keeps it.\"}");
        appLogin("ann1", "Ann", true);
        Activity screen = open(id, 6);
        assertTrue(shows(screen, "Before nine, the soil keeps it."));
        assertTrue(shows(screen, "Water early"));
    }

    /** J2: an entry that can't be fetched shows the connection error in place of the spinner. */
    @Test
    public void entryThatFailsToLoadShowsTheConnectionError() throws Exception {
        appLogin("ann1", "Ann", true);
        // No entry with this id was created on the backend, so the fetch fails.
        Activity screen = open(987654, 1);
        assertTrue(shows(screen, screen.getString(R.string.connection_error)));
        assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());
    }

    /** J10: the more-actions button of the entry's header, on its own screen, opens the entry's sheet. */
    @Test
    public void headerButtonOpensTheSheet() throws Exception {
        long id = other("Bob").create("post", "{\"title\":\"Compost\",\"body\":\"Turn it weekly.\"}");
        appLogin("ann1", "Ann", true);
        // The cast is needed because the sheet is looked up through the support fragment manager.
        AppCompatActivity screen = (AppCompatActivity) open(id, 1);
        assertTrue(shows(screen, "Compost"));
        View expand = screen.findViewById(R.id.action_expand);
        assertEquals(View.VISIBLE, expand.getVisibility());
        expand.performClick();
        // The sheet is tagged with its class's canonical name; the poll waits until it exists, its
        // dialog is showing and the report action is visible.
        assertTrue(Screens.idleUntil(() -> {
            DialogFragment sheet = (DialogFragment) screen.getSupportFragmentManager()
                    .findFragmentByTag(SoapboxBottomSheetFragment.class.getCanonicalName());
            return sheet != null && sheet.getDialog() != null && sheet.getDialog().isShowing()
                    && sheet.getDialog().findViewById(R.id.action_report).getVisibility() == View.VISIBLE;
        }));
    }

    /** J2, J3, J4, J15 and sign-in: each screen shows its title (none on the followers list) and a back arrow. */
    @Test
    public void screensShowTitleAndBackArrow() throws Exception {
        Other bob = other("Bob");
        long post = bob.create("post", "{\"title\":\"Seeds\",\"body\":\"Soak them.\"}");
        long question = bob.create("question", "{\"title\":\"Why soak?\",\"body\":\"\"}");
        // A title of 0 in hasTitleAndBack means the toolbar title must be empty, as on the
        // followers list.
        hasTitleAndBack(open(post, 1), R.string.community_option_post);
        hasTitleAndBack(open(question, 2), R.string.question);
        hasTitleAndBack(start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("login_activity_action_type", 3)), R.string.sign_in);
        AppNavigator.startCommentsActivity(host(), post, -1, 1);
        hasTitleAndBack(start(shadowOf(host()).getNextStartedActivity()), R.string.comments);
        // The identity uses the userName the backend gave Bob at login, not the name passed to
        // other().
        AppNavigator.startFollowersActivity(host(), new LoginIdentity(bob.author.get("userName").getAsString(), "Twitter", "Bob"));
        hasTitleAndBack(start(shadowOf(host()).getNextStartedActivity()), 0);
    }

    private static void hasTitleAndBack(Activity screen, int title) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // String.valueOf turns a null title into "null", so a screen with no title fails even
        // where 0 asks for an empty one.
        assertEquals(title == 0 ? "" : screen.getString(title), String.valueOf(toolbar.getTitle()));
        assertNotNull(toolbar.getNavigationIcon());
    }

    /** J8: a vote in an open poll shows everybody's results; a closed poll shows results and refuses a vote. */
    @Test
    public void voteInPollAndClosedPoll() throws Exception {
        Other bob = other("Bob");
        // After the 1500 ms sleep below, the poll with expirationDate 1 has closed while the one
        // with 86400 is still open.
        long open = bob.create("poll", "{\"title\":\"Colour?\",\"options\":[\"Red\",\"Blue\"],\"expirationDate\":86400}");
        long closed = bob.create("poll", "{\"title\":\"Size?\",\"options\":[\"Big\",\"Small\"],\"expirationDate\":1}");
        Other carol = other("Carol");
        // Carol votes first, so once Ann picks Blue each option has one vote: two "50%" texts on
        // screen and a totalVotes of 2.
        carol.vote(open, "Red");
        carol.vote(closed, "Big");
        Thread.sleep(1500);
        appLogin("ann1", "Ann", true);
        Activity screen = open(open, 0);
        assertTrue(shows(screen, "Blue"));
        // Each option's view is tagged with its own text, which is how the click finds Blue.
        screen.getWindow().getDecorView().findViewWithTag("Blue").performClick();
        assertTrue(Screens.idleUntil(() -> Screens.texts(screen.getWindow().getDecorView()).stream().filter("50%"::equals).count() == 2));
        assertTrue(get("api/community/poll/" + open + "/results.json?readToken=x").toString().contains("\"totalVotes\":2"));

        Activity closedScreen = open(closed, 0);
        // Carol's single vote for Big makes it 100%; the refused click leaves Small at 0 on the
        // server.
        assertTrue(shows(closedScreen, "100%"));
        closedScreen.getWindow().getDecorView().findViewWithTag("Small").performClick();
        assertTrue(shows(closedScreen, closedScreen.getString(R.string.poll_closed)));
        assertTrue(get("api/community/poll/" + closed + "/results.json").toString().contains("\"Small\":0"));
    }

    /**
     * J5, J3, J7: a new question opens its screen; the bot offers the answer of an alike question,
     * the owner rejects it and picks another person's answer as the best.
     */
    @Test
    public void askQuestionGetAnswersPickBest() throws Exception {
        Intent intent = askAlikeQuestion();
        long question = intent.getLongExtra("itemID", -1);
        // Dan's answer id is kept so the poll below can compare it with the accepted answer on the
        // server.
        long dan = other("Dan").answer(question, "After the flowers fade");
        Activity screen = Robolectric.buildActivity(SoapboxQuestionActivity.class, intent).setup().get();
        assertTrue(shows(screen, "After the flowers fade"));
        assertTrue(shows(screen, "Cut above an outward bud"));
        // The owner removes the bot's answer first, then marks Dan's as best; accepted() is polled
        // until the server reports Dan's id.
        screen.findViewById(R.id.text_remove_answer).performClick();
        screen.getWindow().getDecorView().findViewById(R.id.action_best_answer).performClick();
        assertTrue(Screens.idleUntil(() -> accepted(question) == dan));
    }

    /** J3: the user's answer to the shown question shows once; an answer to another question, and its deletion, change nothing. */
    @Test
    public void questionScreenTakesOnlyItsOwnAnswers() throws Exception {
        long shown = other("Bob").create("question", "{\"title\":\"Shade plants?\",\"body\":\"\"}");
        appLogin("ann1", "Ann", true);
        Activity screen = open(shown, 2);
        assertTrue(shows(screen, "Shade plants?"));
        // The listener keeps the last entry either created or deleted, so each wait below can tell
        // when the matching event has arrived.
        SoapboxManager manager = ElnoVikApplication.getInstance().getAppComponent().provideSoapboxManager();
        AtomicReference<SoapboxEntry> event = new AtomicReference<>();
        manager.addListener(new SoapboxManager.SoapboxListener() {
            @Override
            public void onSoapboxEntryCreated(SoapboxEntry entry) {
                event.set(entry);
            }

            @Override
            public void onEntryDeleted(SoapboxEntry entry) {
                event.set(entry);
            }
        });
        manager.createQuestionAnswer("general", (SoapboxQuestion) DataManager.getInstance().getSoapboxViewModel(2, "general", shown).entry, "Hostas");
        assertTrue(shows(screen, "Hostas"));
        // Counting exact matches shows the answer is drawn once and not added twice by the
        // manager's event.
        assertEquals(1, Screens.texts(screen.getWindow().getDecorView()).stream().filter("Hostas"::equals).count());
        // Cleared so the next wait sees only the event from the question created next.
        event.set(null);
        manager.createQuestion("Sun plants?", "", "general");
        assertTrue(Screens.idleUntil(() -> event.get() != null));
        // getAndSet clears the slot, so the following wait sees only the event for the answer to
        // this other question.
        SoapboxQuestion other = (SoapboxQuestion) event.getAndSet(null);
        manager.createQuestionAnswer("general", other, "Lavender");
        assertTrue(Screens.idleUntil(() -> event.get() != null));
        assertFalse(Screens.texts(screen.getWindow().getDecorView()).contains("Lavender"));
        // Deleting the other question sends its deleted event; the screen must stay open because
        // it shows a different question.
        manager.delete(other);
        assertTrue(Screens.idleUntil(() -> event.get() instanceof SoapboxQuestion));
        assertFalse(screen.isFinishing());
    }

    /** J7: the bot's hidden answer to a fresh question goes to its owner only; another person sees none. */
    @Test
    public void botAnswerOnlyForTheOwner() throws Exception {
        long earlier = other("Bob").create("question", "{\"title\":\"How to prune roses in spring\",\"body\":\"\"}");
        other("Carol").answer(earlier, "Cut above an outward bud");
        Other dan = other("Dan");
        long question = dan.create("question", "{\"title\":\"When to prune climbing roses\",\"body\":\"\"}");
        // The backend does return Carol's answer to Dan as the bot's answer, yet Ann's view of the
        // question must not contain it.
        assertTrue(post("api/community/question/" + question + "/auto_answer.json", dan.author).toString()
                .contains("Cut above an outward bud"));
        appLogin("ann1", "Ann", true);
        Activity screen = open(question, 2);
        assertTrue(shows(screen, "When to prune climbing roses"));
        assertFalse(Screens.texts(screen.getWindow().getDecorView()).contains("Cut above an outward bud"));
    }

    /** J5: the compose screen refuses a one-option poll and bad words, keeps a draft, then posts and edits. */
    @Test
    public void composeRefusalsDraftAndEdit() throws Exception {
        appLogin("ann1", "Ann", true);
        ComposeSoapboxEntryActivity poll = compose(0, -1);
        ((EditText) poll.findViewById(R.id.edit_title)).setText("Lunch?");
        ((EditText) poll.findViewById(R.id.edit_option)).setText("Soup");
        // A poll with a single option cannot be posted: the button is disabled, and the server
        // check further down finds no Lunch? entry.
        assertFalse(poll.findViewById(R.id.button_post).isEnabled());
        poll.findViewById(R.id.button_post).performClick();

        ComposeSoapboxEntryActivity post = compose(1, -1);
        ((EditText) post.findViewById(R.id.edit_title)).setText("What a stupid idea");
        ((EditText) post.findViewById(R.id.edit_body)).setText("Plant in winter");
        // The title contains a word the screen refuses, so posting shows the bad-words error
        // instead of finishing.
        post.findViewById(R.id.button_post).performClick();
        assertTrue(shows(post, post.getString(R.string.error_soapbox_bad_words)));
        post.finish();

        // A new compose screen of the same type reopens the refused text as a draft, with the
        // saved-draft subtitle.
        ComposeSoapboxEntryActivity again = compose(1, -1);
        assertEquals(again.getString(R.string.saved_draft), again.getSupportActionBar().getSubtitle());
        assertEquals("What a stupid idea", ((EditText) again.findViewById(R.id.edit_title)).getText().toString());
        ((EditText) again.findViewById(R.id.edit_title)).setText("What an odd idea");
        again.findViewById(R.id.button_post).performClick();
        assertTrue(Screens.idleUntil(again::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        // The finished compose screen returns RESULT_OK with the new entry's server id under
        // itemID.
        long id = shadowOf(again).getResultIntent().getLongExtra("itemID", -1);
        assertFalse(get("api/community/root/get_user_generated_content.json").toString().contains("Lunch?"));

        // Passing an existing id opens the screen in edit mode; the body is filled in from the
        // server, hence the poll.
        ComposeSoapboxEntryActivity edit = compose(1, id);
        EditText body = edit.findViewById(R.id.edit_body);
        assertTrue(Screens.idleUntil(() -> "Plant in winter".equals(body.getText().toString())));
        body.setText("Plant in autumn");
        edit.findViewById(R.id.button_post).performClick();
        assertTrue(Screens.idleUntil(edit::isFinishing));
        assertTrue(get("api/community/post/" + id + ".json").toString().contains("Plant in autumn"));
    }

    /** J5: a new post is kept in the app's cache under its server id, with the images of its text. */
    @Test
    public void newPostIsCachedWithItsIdAndImages() throws Exception {
        appLogin("ann1", "Ann", true);
        ComposeSoapboxEntryActivity compose = compose(1, -1);
        ((EditText) compose.findViewById(R.id.edit_title)).setText("Seedlings");
        ((EditText) compose.findViewById(R.id.edit_body)).setText("See http://127.0.0.1:8089/s/seedlings.jpg");
        compose.findViewById(R.id.button_post).performClick();
        assertTrue(Screens.idleUntil(compose::isFinishing));
        long id = shadowOf(compose).getResultIntent().getLongExtra("itemID", -1);
        SoapboxViewModel cached = DataManager.getInstance().getSoapboxViewModel(1, "general", id);
        assertEquals(Collections.singletonList("http://127.0.0.1:8089/s/seedlings.jpg"), cached.entry.getImagesUrl());
    }

    /** J5: the feed's compose button gives no type: the screen starts as a post and posts one. */
    @Test
    public void composeFromTheFeedButton() throws Exception {
        appLogin("ann1", "Ann", true);
        // Only the mailbox is given, no type, as the feed's button starts it.
        ComposeSoapboxEntryActivity compose = start(new Intent(RuntimeEnvironment.getApplication(),
                ComposeSoapboxEntryActivity.class).putExtra("mailbox", "general"));
        ((EditText) compose.findViewById(R.id.edit_title)).setText("Seed swap");
        ((EditText) compose.findViewById(R.id.edit_body)).setText("Saturday at the hall");
        compose.findViewById(R.id.button_post).performClick();
        assertTrue(Screens.idleUntil(compose::isFinishing));
        assertTrue(get("api/community/root/get_user_generated_content.json?mailbox=general").toString().contains("Seed swap"));
    }

    /** J5, J6: publishing before the question, or the answer or post to edit, has loaded keeps the screen open. */
    @Test
    public void publishBeforeTheEntryLoads() throws Exception {
        long question = other("Bob").create("question", "{\"title\":\"Best mulch?\",\"body\":\"\"}");
        appLogin("ann1", "Ann", true);
        // Two cases: answering a question that does not exist, and editing an answer that does not
        // exist on an existing question.
        for (long[] ids : new long[][]{{987654, -1}, {question, 987654}}) {
            Activity answer = answerCompose(ids[0], ids[1]);
            ((EditText) answer.findViewById(R.id.edit_body)).setText("Bark");
            answer.findViewById(R.id.text_publish).performClick();
            assertFalse(answer.isFinishing());
        }
        // Editing a post that cannot be fetched must not publish or finish either.
        ComposeSoapboxEntryActivity edit = compose(1, 987654);
        ((EditText) edit.findViewById(R.id.edit_title)).setText("Mulch");
        ((EditText) edit.findViewById(R.id.edit_body)).setText("Bark");
        edit.findViewById(R.id.button_post).performClick();
        assertFalse(edit.isFinishing());
    }

    /** J6: an answer passed through a parcel keeps its question and its link's video details. */
    @Test
    public void answerThroughAParcelKeepsQuestionAndVideo() {
        SoapboxAnswer answer = new SoapboxAnswer();
        answer.questionID = 12;
        answer.extras = new OpenGraphModel();
        answer.extras.videoDuration = 95;
        answer.extras.videoAuthor = "Bob";
        Parcel parcel = Parcel.obtain();
        answer.writeToParcel(parcel, 0);
        // Reading has to restart from position 0, where writeToParcel began.
        parcel.setDataPosition(0);
        SoapboxAnswer back = SoapboxAnswer.CREATOR.createFromParcel(parcel);
        assertEquals(12, back.questionID);
        assertEquals(95, back.extras.videoDuration);
        assertEquals("Bob", back.extras.videoAuthor);
    }

    /** J6: an answer's draft is dropped or kept through the dismiss dialog, then published and edited. */
    @Test
    public void answerWithDraftThenEdit() throws Exception {
        long question = other("Bob").create("question", "{\"title\":\"Best mulch?\",\"body\":\"\"}");
        appLogin("ann1", "Ann", true);
        // The choice is the dialog item index; after choosing 1 then 0, a fresh screen opens with
        // Bark0, so item 0 keeps the draft.
        for (int choice : new int[]{1, 0}) {
            Activity answer = answerCompose(question, -1);
            assertTrue(shows(answer, "Best mulch?"));
            ((EditText) answer.findViewById(R.id.edit_body)).setText("Bark" + choice);
            answer.findViewById(R.id.action_close).performClick();
            // This wait is not asserted: it only gives the dialog time to appear before it is
            // clicked.
            Screens.idleUntil(() -> answer.isFinishing() || dismissDialog(answer) != null);
            dismissDialog(answer).getListView().performItemClick(null, choice, choice);
            assertTrue(Screens.idleUntil(answer::isFinishing));
        }
        Activity answer = answerCompose(question, -1);
        EditText body = answer.findViewById(R.id.edit_body);
        assertTrue(Screens.idleUntil(() -> "Bark0".equals(body.getText().toString())));
        answer.findViewById(R.id.text_publish).performClick();
        assertTrue(Screens.idleUntil(answer::isFinishing));
        // Ann's answer is the question's only one, so it is the first in the server's answers
        // array.
        long id = get("api/community/question/" + question + ".json").getAsJsonArray("answers").get(0)
                .getAsJsonObject().get("answerID").getAsLong();

        // Opening with the answer id loads its text from the server for editing.
        Activity edit = answerCompose(question, id);
        EditText editBody = edit.findViewById(R.id.edit_body);
        assertTrue(Screens.idleUntil(() -> "Bark0".equals(editBody.getText().toString())));
        editBody.setText("Pine bark");
        edit.findViewById(R.id.text_publish).performClick();
        assertTrue(Screens.idleUntil(edit::isFinishing));
        assertTrue(get("api/community/question/" + question + ".json").toString().contains("Pine bark"));
    }

    // ---------------------------------------------------------------- helpers

    private MainActivity host;

    /** The activity that AppNavigator starts screens from (not created: the feed stays out of these tests). */
    private MainActivity host() {
        // JUnit creates a new test instance for each test, so each test gets its own lazily built
        // host.
        if (host == null) host = Robolectric.buildActivity(MainActivity.class).get();
        return host;
    }

    private static boolean shows(Activity screen, String text) {
        // Returns false if the text never shows before idleUntil gives up, so callers assert on
        // the result.
        return Screens.idleUntil(() -> Screens.texts(screen.getWindow().getDecorView()).contains(text));
    }

    private static <T extends Activity> T start(Intent intent) {
        // The target class comes from the intent's component; the unchecked cast means a wrong
        // expected type fails as a ClassCastException at the caller.
        return (T) Robolectric.buildActivity((Class<T>) classOf(intent), intent).setup().get();
    }

    /** Starts the detail screen with the intent that AppNavigator builds for a list tap. */
    private Activity open(long id, int type) {
        AppNavigator.startDetailedSoapbox(host(), id, type, -1, false, "general");
        // AppNavigator only records the intent on the host's shadow; reading it back and building
        // it is what actually opens the screen.
        return start(shadowOf(host()).getNextStartedActivity());
    }

    /** Ann asks a question alike to Bob's earlier one, which Carol answered; gives the intent that opens hers. */
    private Intent askAlikeQuestion() throws Exception {
        // Bob's earlier question with Carol's answer is what the bot can offer for Ann's question
        // with similar wording.
        long earlier = other("Bob").create("question", "{\"title\":\"How to prune roses in spring\",\"body\":\"\"}");
        other("Carol").answer(earlier, "Cut above an outward bud");
        appLogin("ann1", "Ann", true);
        // Type 2 composes a question; once posted, the compose screen starts the question's
        // screen, and that intent, carrying itemID, is returned.
        Activity compose = compose(2, -1);
        ((EditText) compose.findViewById(R.id.edit_title)).setText("When to prune climbing roses");
        compose.findViewById(R.id.button_post).performClick();
        assertTrue(Screens.idleUntil(compose::isFinishing));
        return shadowOf(compose).getNextStartedActivity();
    }

    private ComposeSoapboxEntryActivity compose(int type, long id) {
        AppNavigator.startSoapboxCompose(host(), type, id, "general");
        return start(shadowOf(host()).getNextStartedActivity());
    }

    private Activity answerCompose(long question, long answer) {
        AppNavigator.startAnswerComposeActivity(host(), question, answer);
        return start(shadowOf(host()).getNextStartedActivity());
    }

    private static AlertDialog dismissDialog(Activity screen) {
        // Returns null until the dialog fragment has been added, which lets a caller poll for the
        // dialog.
        DialogFragment f = (DialogFragment) ((AppCompatActivity) screen).getSupportFragmentManager()
                .findFragmentByTag(DismissAnswerComposeDialog.class.getCanonicalName());
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    private static String commentsOnServer(long post) {
        try {
            // Checked exceptions are wrapped so the call can be used inside idleUntil lambdas.
            return get("api/community/post/" + post + "/comments.json").toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static long accepted(long question) {
        try {
            JsonObject q = get("api/community/question/" + question + ".json").getAsJsonObject("question");
            // Returns -1 while the question has no acceptedAnswer.
            return q.has("acceptedAnswer") ? q.getAsJsonObject("acceptedAnswer").get("answerID").getAsLong() : -1;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Another person, on another device: plain HTTP to the stand-in. */
    static Other other(String name) throws Exception {
        JsonObject login = new JsonObject();
        login.addProperty("networkName", "Twitter");
        login.addProperty("userID", name.toLowerCase());
        login.addProperty("displayName", name);
        JsonObject answer = post("api3/login_for_comments.json", login);
        Other o = new Other();
        o.author = new JsonObject();
        o.author.addProperty("networkName", "Twitter");
        o.author.addProperty("userName", answer.get("userName").getAsString());
        o.author.addProperty("serverKey", answer.get("serverKey").getAsString());
        return o;
    }

    /**
     * Holds one outside person's author object, sent with each create, answer and vote request.
     */
    static class Other {
        JsonObject author;

        long create(String type, String data) throws Exception {
            JsonObject body = new JsonObject();
            body.add(type, new JsonParser().parse(data));
            body.add("author", author);
            // The reply names the id after the type: "post" gives postID and "question" gives
            // questionID.
            return post("api/community/root/" + type + "/create.json?mailbox=general", body).get(type + "ID").getAsLong();
        }

        long answer(long question, String text) throws Exception {
            JsonObject body = new JsonObject();
            body.addProperty("answer", text);
            body.add("author", author);
            return post("api/community/question/" + question + "/create_answer.json", body).get("answerID").getAsLong();
        }

        void vote(long poll, String option) throws Exception {
            JsonObject body = new JsonObject();
            JsonObject vote = new JsonObject();
            vote.addProperty("forPoll", poll);
            vote.addProperty("option", option);
            // A vote sends the same author object, but under the key voter.
            body.add("voter", author);
            body.add("vote", vote);
            post("api/community/poll/cast_vote.json", body);
        }
    }

    static JsonObject post(String path, JsonObject body) throws Exception {
        // Every call posts the body as UTF-8 JSON; the output stream is closed before read opens
        // the response.
        HttpURLConnection c = (HttpURLConnection) new URL(C + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return read(c);
    }

    static JsonObject get(String path) throws Exception {
        return read((HttpURLConnection) new URL(C + path).openConnection());
    }

    private static JsonObject read(HttpURLConnection c) throws Exception {
        // The \A delimiter makes Scanner return the whole body as one token; an empty body makes
        // next throw, and an HTTP error status makes getInputStream throw.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JsonParser().parse(s.next()).getAsJsonObject();
        }
    }
}

/*
 * Runs one test per push kind from kinds(). Each run delivers the payload through Pushes.push and
 * then looks up the posted notification by its expected id. Each row gives a label, the payload as
 * key=value pairs, the notification id, the screen a tap should open, the extras that screen must
 * receive and a text that the shown title and body must contain. The test checks that the tap's
 * intents put MainActivity at the bottom, carry the notification action and flag, and hold every
 * listed extra.
 */
package com.elnovik;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J21: each kind of push that ends in a notification opening its screen with MainActivity beneath. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PushKindsTest {
    @Parameters(name = "{0}")
    public static List<Object[]> kinds() {
        // Article and followed-user rows expect the item id as the notification id, and the two
        // question rows expect the hash code of a string built from the question id. Every other
        // row expects its own fixed small number. The extras column spells out the expected
        // mapping: comment_type=post becomes bundle_sp_entry_type=1, polls give 0 and questions
        // give 2.
        return Arrays.asList(new Object[][]{
                {"article", "alert=Big news;item_id=77;summary_id=5", 77, ItemViewActivity.class,
                        "itemID=77;summaryID=5", "Big news"},
                {"comment reply", "comments_alert=Nice!;author=Ann;item_id=101;comment_id=9001;in_reply_to=9000;comment_type=post",
                        1, SoapboxItemActivity.class, "bundle_sp_entry_type=1;itemID=101;bundle_comment_id=9001;bundle_in_reply_to_id=9000",
                        "Ann replied: Nice!"},
                {"comment votes", "comment_voted_alert=My comment;item_id=404;comment_id=9001;upvotes=5;comment_type=answer;question_id=303",
                        2, CommentsListActivity.class, "bundle_comment_type=4;itemID=404;parent_id=303;bundle_comment_id=9001",
                        "5 up votes on your comment: My comment"},
                {"item tagged", "item_tagged_alert=x;item_id=78;upvotes=2;tag=Funny", 3, ItemViewActivity.class,
                        "itemID=78", "An article you tagged got more tags"},
                {"friend installed", "collapse_key=invitee_has_installed;installs_obtained=2", 5, MainActivity.class,
                        "installs_obtained=2;type=5", "2"},
                {"invite challenge won", "collapse_key=won_invite_challenge;installs_obtained=3", 6, MainActivity.class,
                        "installs_obtained=3;type=6", "You completed the invite challenge!"},
                {"post upvoted", "collapse_key=post_vote;post_vote=My post;post_id=101;upvotes=4", 7, SoapboxItemActivity.class,
                        "bundle_sp_entry_type=1;itemID=101", "Your post got 4 up votes"},
                {"poll voted", "collapse_key=poll_vote;poll_vote=Best?;poll_id=202;total_votes=5", 8, SoapboxItemActivity.class,
                        "bundle_sp_entry_type=0;itemID=202", "Your poll got 5 votes"},
                {"poll closed", "collapse_key=poll_closed;poll_closed=Best?;poll_id=202", 9, SoapboxItemActivity.class,
                        "bundle_sp_entry_type=0;itemID=202", "Your poll is closed"},
                {"post commented", "collapse_key=post_commented;post_commented=My post;post_id=101;comment_count=3", 10,
                        SoapboxItemActivity.class, "bundle_sp_entry_type=1;itemID=101", "Your post got 3 comments"},
                {"followed user posted", "collapse_key=followed_user_posted;networkName=Twitter;userName=u2;displayName=U Two;"
                        + "comment_type=question;item_id=303;mailbox=general", 303, SoapboxQuestionActivity.class,
                        "bundle_sp_entry_type=2;itemID=303", "New in general U Two added a new question"},
                {"question answered", "collapse_key=question_answered;question_answered=How?;mailbox=general;question_id=303",
                        "303_14".hashCode(), SoapboxQuestionActivity.class, "bundle_sp_entry_type=2;itemID=303", "New answer in general"},
                {"answer selected", "collapse_key=answer_selected;answer_selected=Do X;mailbox=general;question_id=303",
                        "303_15".hashCode(), SoapboxQuestionActivity.class, "bundle_sp_entry_type=2;itemID=303",
                        "Your answer was chosen as the best: Do X"},
        });
    }

    /**
     * Each field holds one column of the current row.
     */
    private final String payload;
    private final int id;
    private final Class<?> screen;
    private final String extras;
    private final String text;

    /**
     * The kind label is not stored, because it only feeds the test name through {0}.
     */
    public PushKindsTest(String kind, String payload, int id, Class<?> screen, String extras, String text) {
        this.payload = payload;
        this.id = id;
        this.screen = screen;
        this.extras = extras;
        this.text = text;
    }

    @Test
    public void showsItsNotification() {
        Pushes.push(payload);

        // Looking up by id means that a wrong id and a missing notification both give null, and
        // the message names the id that was tried.
        Notification notification = Pushes.posted(id);
        assertNotNull("no notification " + id, notification);
        // The joined title and text, stripped of directional marks, also serve as the failure
        // message, so a mismatch shows what was displayed.
        assertTrue(Pushes.shown(notification), Pushes.shown(notification).contains(text));
        List<Intent> opens = Pushes.opens(notification);
        // The last intent is the screen shown, and any earlier ones form the back stack beneath
        // it.
        Intent target = opens.get(opens.size() - 1);
        assertEquals(screen.getName(), target.getComponent().getClassName());
        // A MainActivity target stands alone, while any other screen comes with MainActivity
        // beneath it, two intents in all.
        assertEquals(screen == MainActivity.class ? 1 : 2, opens.size());
        assertEquals(MainActivity.class.getName(), opens.get(0).getComponent().getClassName());
        assertEquals("com.elnovik.notification", target.getAction());
        assertTrue(target.getBooleanExtra("from_notification", false));
        // Each pair is compared as text: String.valueOf turns an int or long extra into its digits
        // and a missing extra into "null". So itemID=77 matches 77 of either type, and a missing
        // key fails with the pair as the message.
        for (String pair : extras.split(";")) {
            String[] kv = pair.split("=");
            assertEquals(pair, kv[1], String.valueOf(target.getExtras().get(kv[0])));
        }
    }
}

/*
 * Builds explicit intents for the app's screens and starts them, putting the IDs, entry type and
 * mailbox each target reads as extras. The compose and detail screens are started for a result
 * with request codes 6 and 8, so the caller's onActivityResult can react. The comment, profile and
 * follower screens are started without a result.
 */
package com.elnovik.utilities;

import android.app.Activity;
import android.content.Intent;

import com.elnovik.BaseActivity;
import com.elnovik.CommentsListActivity;
import com.elnovik.ComposeSoapboxAnswerActivity;
import com.elnovik.ComposeSoapboxEntryActivity;
import com.elnovik.FollowersFollowingActivity;
import com.elnovik.SoapboxItemActivity;
import com.elnovik.SoapboxQuestionActivity;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.fragments.BaseFragment;
import com.elnovik.model.LoginIdentity;

public class AppNavigator {

    /**
     * Answers open the answer composer with their question and answer IDs, and the cast relies on
     * TYPE_ANSWER entries being SoapboxAnswer instances. Every other type goes to the entry
     * composer.
     */
    public static void startSoapboxCompose(BaseActivity ctx, SoapboxEntry entry,String... inboxes) {
        if (entry.getType() != SoapboxEntry.TYPE_ANSWER) {
            AppNavigator.startSoapboxCompose(ctx, entry.getType(), entry.getID(),inboxes);
        } else {
            SoapboxAnswer answer = (SoapboxAnswer) entry;
            AppNavigator.startAnswerComposeActivity(ctx, answer.questionID, answer.answerID);
        }
    }

    public static void startSoapboxCompose(BaseActivity ctx, int type, long ID,String... inboxes) {
        Intent i = new Intent(ctx, ComposeSoapboxEntryActivity.class);
        i.putExtra("itemID", ID);
        i.putExtra("bundle_sp_entry_type", type);
        // Stored as a String array here, while startComposeActivity stores a single String under
        // the same key, so the compose screen can receive either type.
        i.putExtra("mailbox", inboxes);

        ctx.startActivityForResult(i, 6);
    }

    /**
     * Passes only the mailbox, with no item ID or entry type.
     */
    public static void startComposeActivity(BaseFragment ctx, String mailbox) {
        Intent i = new Intent(ctx.getContext(), ComposeSoapboxEntryActivity.class);
        i.putExtra("mailbox", mailbox);
        ctx.startActivityForResult(i, 6);
    }

    public static void startAnswerComposeActivity(BaseActivity ctx, long parentID, long itemID) {
        Intent i = new Intent(ctx, ComposeSoapboxAnswerActivity.class);
        i.putExtra("parent_id", parentID);
        // An itemID of zero or less is left out, so the answer screen gets only the parent ID.
        if (itemID > 0) {
            i.putExtra("itemID", itemID);
        }
        ctx.startActivity(i);
    }

    public static void startCommentsActivity(Activity ctx, long entryID, long parentID, int commentType) {
        Intent i = new Intent(ctx, CommentsListActivity.class);
        i.putExtra("itemID", entryID);
        i.putExtra("parent_id", parentID);
        i.putExtra("bundle_comment_type", commentType);
        ctx.startActivity(i);
    }

    public static void startDetailedSoapbox(
            BaseActivity activity, SoapboxEntry entry, boolean showKeyboard) {
        // Uses -1 as the comment ID when opening from an entry.
        startDetailedSoapbox(activity, entry.getID(), entry.getType(), -1,
                showKeyboard, entry.mailbox);
    }

    public static void startDetailedSoapbox(
            BaseActivity activity, long entryID, int entryType,
            long commentID, boolean showKeyboard, String mailbox) {
        Class<?> destinationActivity;

        // Questions open the question screen, and every other type opens the item screen.
        if (entryType == SoapboxEntry.TYPE_QUESTION) {
            destinationActivity = SoapboxQuestionActivity.class;
        } else {
            destinationActivity = SoapboxItemActivity.class;
        }
        Intent i = new Intent(activity, destinationActivity);
        i.putExtra("itemID", entryID);
        i.putExtra("mailbox", mailbox);
        i.putExtra("bundle_sp_entry_type", entryType);
        // The showKeyboard argument travels under the scroll-comments key.
        i.putExtra("bundle_scroll_comments", showKeyboard);
        i.putExtra("bundle_comment_id", commentID);
        activity.startActivityForResult(i, 8);
    }

    // to view current user profile
    public static void startUserProfile(BaseActivity activity) {
        Intent intent = CommonUtilities.generateUserProfileIntent(activity);
        activity.startActivity(intent);
    }

    public static void startUserProfile(BaseActivity activity, LoginIdentity ident ) {
        Intent intent = CommonUtilities.generateUserProfileIntent(activity, ident.userName, ident.networkName,
                ident.displayName);

        activity.startActivity(intent);
    }

    /**
     * Followers and following share one screen and differ only in bundle_isfollowing, which is
     * false here and true in startFollowingActivity.
     */
    public static void startFollowersActivity(BaseActivity activity, LoginIdentity id) {
        Intent intent = new Intent(activity, FollowersFollowingActivity.class);
        intent.putExtra("bundle_isfollowing", false);
        intent.putExtra("bundle_id", id);

        activity.startActivity(intent);
    }

    public static void startFollowingActivity(BaseActivity activity, LoginIdentity id) {
        Intent intent = new Intent(activity,FollowersFollowingActivity.class);
        intent.putExtra("bundle_isfollowing", true);
        intent.putExtra("bundle_id",id);

        activity.startActivity(intent);
    }

}

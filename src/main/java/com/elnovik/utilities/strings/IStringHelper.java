package com.elnovik.utilities.strings;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import com.elnovik.R;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.model.Badge;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserEngagementsDetails;
import com.elnovik.social.UserProfileManager;

/**
 * Builds the texts of the engagement (notification) rows from string resources. The resources may
 * hold simple HTML such as bold; the values put into them are escaped.
 */
public class IStringHelper {

    private final Context context;

    public IStringHelper(Context context) {
        this.context = context;
    }

    /**
     * e.g. "Dana replied to your comment: headline".
     */
    public CharSequence getCommentRepliesText(UserEngagement engagement) {
        UserEngagementsDetails details = engagement.getDetails();
        return Html.fromHtml(context.getString(R.string.engagement_comment_replies,
                escape(firstUserName(details)), escape(details.headline)));
    }

    /**
     * e.g. "3 people up voted your comment: headline". upvoted is the verb ("up voted" or
     * "down voted").
     */
    public CharSequence getCommentVotesText(UserEngagement engagement, int voteCount, String upvoted) {
        return Html.fromHtml(context.getString(R.string.engagement_comment_votes,
                voteCount, escape(upvoted), escape(engagement.getDetails().headline)));
    }

    /**
     * e.g. "4 people agreed with your tag on: headline", counting the users who gave the same tag
     * after this user.
     */
    public CharSequence getItemTaggedText(UserEngagement engagement) {
        UserEngagementsDetails details = engagement.getDetails();
        return Html.fromHtml(context.getString(R.string.engagement_item_tagged,
                details.upvotesAfterMe, escape(details.headline)));
    }

    /**
     * e.g. "3 people up voted your poll: headline"; the soapbox entry type (0 poll, 1 post,
     * 2 question, 4 answer) picks the wording, any other type reads as a post.
     */
    public CharSequence getSoapboxVotesText(UserEngagement engagement, int voteCount, String upvoted, int type) {
        int textId;
        if (type == SoapboxEntry.TYPE_POLL) {
            textId = R.string.engagement_soapbox_votes_poll;
        } else if (type == SoapboxEntry.TYPE_QUESTION) {
            textId = R.string.engagement_soapbox_votes_question;
        } else if (type == SoapboxEntry.TYPE_ANSWER) {
            textId = R.string.engagement_soapbox_votes_answer;
        } else {
            textId = R.string.engagement_soapbox_votes_post;
        }
        return Html.fromHtml(context.getString(textId,
                voteCount, escape(upvoted), escape(engagement.getDetails().headline)));
    }

    /**
     * e.g. "You earned the Top Reader Gold badge".
     */
    public CharSequence getBadgeObtainedString(Badge badge) {
        String badgeName = UserProfileManager.getInstance(context).getBadgeNameAndLevel(badge).trim();
        return Html.fromHtml(context.getString(R.string.engagement_badge_obtained, escape(badgeName)));
    }

    private static String firstUserName(UserEngagementsDetails details) {
        return details.firstUser != null ? details.firstUser.getDisplayName() : null;
    }

    private static String escape(String text) {
        return text == null ? "" : TextUtils.htmlEncode(text);
    }
}

package com.elnovik.model;

import android.text.TextUtils;

import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.utilities.ImageLoader;

/**
 * The "details" object of an engagement. Which fields are set depends on the engagement type.
 */
public class UserEngagementsDetails {
    // Title of the entry or article the engagement is about.
    public String headline;
    // What objectID or itemId points at: "article", "post", "poll", "question" or "answer".
    public String objectType;
    public long objectID;
    public long itemId;
    public long pollID;
    // -1 when the engagement is not about a comment.
    public long commentId;
    public int upvotes;
    public int downvotes;
    public int totalVotes;
    public int points;
    // For TAGGED-AN-ITEM: how many users up-voted the tag after this user.
    public int upvotesAfterMe;
    // Image name of the tagged item, shaped like "id_width_height.ext".
    public String imageName;
    // For badge engagements.
    public String badgeType;
    public int ownedLevel;
    public String subsystem;
    public FirstUser firstUser;

    public boolean isArticleComment() {
        return "article".equals(objectType);
    }

    /**
     * The soapbox entry type (0 poll, 1 post, 2 question, 4 answer) of the object. Poll votes
     * are always about a poll; an unknown type counts as a post.
     */
    public int getSoapboxType(String engagementType) {
        if ("POLL-VOTES".equals(engagementType) || "poll".equals(objectType)) {
            return SoapboxEntry.TYPE_POLL;
        } else if ("question".equals(objectType)) {
            return SoapboxEntry.TYPE_QUESTION;
        } else if ("answer".equals(objectType)) {
            return SoapboxEntry.TYPE_ANSWER;
        }
        return SoapboxEntry.TYPE_POST;
    }

    /**
     * The item's image, or null when the engagement has none.
     */
    public Photo getPhoto() {
        if (TextUtils.isEmpty(imageName)) {
            return null;
        }
        int[] resolution = ImageLoader.getImageResolution(imageName);
        return new Photo(ImageLoader.getImageUrl(imageName), resolution[0], resolution[1]);
    }

    /**
     * The first user who engaged: {"displayName", "networkName", "networkUserId"}.
     */
    public static class FirstUser {
        public String displayName;
        public String networkName;
        public String networkUserId;

        public String getDisplayName() {
            return displayName;
        }

        public String getNetworkName() {
            return networkName;
        }

        public String getNetworkUserId() {
            return networkUserId;
        }
    }
}

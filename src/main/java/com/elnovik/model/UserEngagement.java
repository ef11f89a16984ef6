package com.elnovik.model;

/**
 * One entry of the personal engagements feed, filled by Gson:
 * {"engagementType": "POLL-VOTES", "time": <epoch ms>, "details": {...}}.
 */
public class UserEngagement {
    public String engagementType;
    public long time;
    public UserEngagementsDetails details;

    public String getEngagementType() {
        return engagementType;
    }

    public long getTime() {
        return time;
    }

    public UserEngagementsDetails getDetails() {
        return details;
    }
}

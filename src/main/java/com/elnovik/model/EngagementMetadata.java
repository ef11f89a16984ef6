package com.elnovik.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Local seen and clicked state of one engagement. The id is derived from the engagement, so the
 * same engagement always maps to the same row and equal objects.
 */
@DatabaseTable(tableName = "EngagementMetadata")
public class EngagementMetadata {

    @DatabaseField(id = true)
    private int id;

    // The engagement's time in epoch milliseconds; old rows are deleted by it.
    @DatabaseField
    private long time;

    @DatabaseField
    private boolean seen;

    @DatabaseField
    private boolean clicked;

    EngagementMetadata() {
        // for ORMLite
    }

    public EngagementMetadata(UserEngagement engagement) {
        // Rows of one fetch can share their type and time (the badges, say), so what each is about
        // is part of the id too.
        UserEngagementsDetails d = engagement.getDetails();
        this.id = (engagement.getEngagementType() + "_" + engagement.getTime() + "_" + d.objectID + "_" + d.itemId
                + "_" + d.pollID + "_" + d.commentId + "_" + d.headline + "_" + d.badgeType + "_" + d.subsystem).hashCode();
        this.time = engagement.getTime();
    }

    public int getId() {
        return id;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public boolean isClicked() {
        return clicked;
    }

    public void setClicked(boolean clicked) {
        this.clicked = clicked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EngagementMetadata)) return false;
        return id == ((EngagementMetadata) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "EngagementMetadata{id=" + id + ", time=" + time + ", seen=" + seen + ", clicked=" + clicked + "}";
    }
}

/*
 * Stores a topic row through ORMLite and compares topics by name alone, so one name under
 * different locales or follow states is one element in a set.
 */
package com.elnovik.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A news topic the user follows or blocks, per locale. Two topics are equal when their names are.
 */
@DatabaseTable(tableName = "Topic")
public class Topic {

    /**
     * The database assigns this on insert, and equality ignores it.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String topicName;

    @DatabaseField
    private int topicType;

    @DatabaseField
    private String locale;

    @DatabaseField
    private boolean followed;

    public Topic() {
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public void setTopicType(int topicType) {
        this.topicType = topicType;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Topic)) return false;
        Topic topic = (Topic) o;
        // Two topics whose names are both null also count as equal.
        return topicName != null ? topicName.equals(topic.topicName) : topic.topicName == null;
    }

    @Override
    public int hashCode() {
        // Hashes only the name, with 0 for null, to stay consistent with equals.
        return topicName != null ? topicName.hashCode() : 0;
    }
}

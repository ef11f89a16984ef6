package com.elnovik.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A news source the user set a status for, looked up by name.
 */
@DatabaseTable(tableName = "Source")
public class Source {
    public static final int STATUS_DEFAULT = 0;
    public static final int STATUS_BLOCKED = 1;

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField
    private int status;

    Source() {
        // for ORMLite
    }

    public Source(String name) {
        this(name, STATUS_DEFAULT);
    }

    public Source(String name, int status) {
        this.name = name;
        this.status = status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}

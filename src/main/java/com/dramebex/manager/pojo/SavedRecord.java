/*
 * Maps one row of the saved_records table through ORMLite annotations, where each annotated field
 * is a column. The id is filled in by the database on insert; the other fields are set once
 * through the public constructor and only read afterwards.
 */
package com.dramebex.manager.pojo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A record saved on the device until the SyncService has sent it to the server.
 */
@DatabaseTable(tableName = "saved_records")
public class SavedRecord {
    /**
     * Stays 0 until the row is inserted, when ORMLite writes the generated key back into this
     * field.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int type;
    @DatabaseField
    private String poNum;
    /**
     * Free text payload; the tests store JSON objects here, such as one holding remarks.
     */
    @DatabaseField
    private String data;
    @DatabaseField
    private boolean synced;
    @DatabaseField
    private String uniqueCode;

    SavedRecord() {
        // ORMLite needs a no-argument constructor
    }

    public SavedRecord(int type, String poNum, String data, boolean synced, String uniqueCode) {
        this.type = type;
        this.poNum = poNum;
        this.data = data;
        this.synced = synced;
        this.uniqueCode = uniqueCode;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getPoNum() {
        return poNum;
    }

    public String getData() {
        return data;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }
}

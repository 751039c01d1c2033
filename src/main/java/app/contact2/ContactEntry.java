/*
 * Holds a data row's id, its three data columns and an action flag; subclasses fill the columns
 * through the package constructor. toContentValues turns the columns into values to write, and
 * isValid, which subclasses may override, only checks that data is not empty.
 */
package app.contact2;

import android.content.ContentValues;
import android.text.TextUtils;

/**
 * One row of a contacts data table: data1 = data, data2 = dataType, data3 = value. The action
 * tells an update what to do with the row; loaded and new entries start as ACTION_NONE.
 */
public abstract class ContactEntry {
    /**
     * What an update does with the row: insert it, keep it in sync, or delete it.
     */
    public enum Action {
        ACTION_ADD, ACTION_NONE, ACTION_DEL
    }

    /** Data row _id, -1 while the row is not stored. */
    int id;
    String data;
    int dataType;
    String value;
    int type;
    private Action action = Action.ACTION_NONE;

    ContactEntry(int id, String data, int dataType, String value) {
        this.id = id;
        this.data = data;
        this.dataType = dataType;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    /**
     * TextUtils.isEmpty counts both null and a zero-length string as no data.
     */
    boolean hasData() {
        return !TextUtils.isEmpty(data);
    }

    /**
     * True when the row holds something worth storing; a stored row that is no longer valid is
     * deleted on update.
     */
    public boolean isValid() {
        return hasData();
    }

    /**
     * Only the three data columns are written; the row id, type and action stay out of the values.
     */
    ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("data1", data);
        values.put("data2", dataType);
        values.put("data3", value);
        return values;
    }
}

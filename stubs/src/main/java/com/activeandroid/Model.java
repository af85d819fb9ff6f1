// Stands in for the ActiveAndroid ORM (com.activeandroid), which no registry serves: a small working replacement
// over android.database.sqlite with only the members the app calls.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the stored models. A model read by a query or saved once carries its row id, so a later
 * {@link #save()} updates that row.
 */
public abstract class Model {
    private Long id;

    void setId(long id) {
        this.id = id;
    }

    /**
     * Inserts the row, or updates it when this model already has an id. A failed insert (for example a null
     * notNull column) is logged by SQLite and leaves the model without an id.
     */
    public final void save() {
        TableInfo table = TableInfo.get(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase(table);
        ContentValues values = table.toValues(this);
        if (id == null) {
            long rowId = db.insert(TableInfo.quote(table.getTableName()), null, values);
            if (rowId != -1) {
                id = rowId;
            }
        } else {
            db.update(TableInfo.quote(table.getTableName()), values,
                    TableInfo.quote(table.getIdName()) + "=?", new String[] {String.valueOf(id)});
        }
    }
}

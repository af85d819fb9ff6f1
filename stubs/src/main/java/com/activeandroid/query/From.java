// Stands in for the ActiveAndroid ORM (com.activeandroid), which no registry serves: a small working replacement
// over android.database.sqlite with only the members the app calls.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The table part of a {@link Select} or {@link Delete}. The where clause is SQL with {@code ?} placeholders; its
 * arguments are always bound as parameters, never written into the SQL.
 */
public final class From<T extends Model> {
    private final Class<T> type;
    private final boolean delete;
    private String where;
    private String[] whereArgs;

    From(Class<T> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From<T> where(String clause, Object... args) {
        where = clause;
        whereArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            whereArgs[i] = args[i] == null ? null : String.valueOf(args[i]);
        }
        return this;
    }

    /**
     * Runs the query: a select returns its rows (in no promised order), a delete returns an empty list.
     */
    public List<T> execute() {
        TableInfo table = TableInfo.get(type);
        SQLiteDatabase db = ActiveAndroid.getDatabase(table);
        List<T> result = new ArrayList<T>();
        if (delete) {
            db.delete(TableInfo.quote(table.getTableName()), where, whereArgs);
            return result;
        }
        String sql = "SELECT * FROM " + TableInfo.quote(table.getTableName()) + (where != null ? " WHERE " + where : "");
        Cursor cursor = db.rawQuery(sql, whereArgs);
        try {
            while (cursor.moveToNext()) {
                result.add(table.<T>fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}

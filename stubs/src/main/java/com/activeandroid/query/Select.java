// Stands in for the ActiveAndroid ORM (com.activeandroid), which no registry serves: a small working replacement
// over android.database.sqlite with only the members the app calls.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * {@code new Select().from(Type.class)[.where(clause, args)].execute()} returns the matching rows as models.
 */
public final class Select {
    public <T extends Model> From<T> from(Class<T> type) {
        return new From<T>(type, false);
    }
}

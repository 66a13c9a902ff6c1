/*
 * Inserts entities through the reusable compiled statement of SharedSQLiteStatement. A subclass
 * supplies the SQL through createQuery and fills its parameters in bind, and insert runs acquire,
 * bind, executeInsert and release in that order.
 */
package db.statement;

import androidx.room.RoomDatabase;

import androidx.sqlite.db.SupportSQLiteStatement;

public abstract class InsertionAdapter<T>
    extends SharedSQLiteStatement
{
    public InsertionAdapter(RoomDatabase database)
    {
        super(database);
    }

    protected abstract void bind(SupportSQLiteStatement statement, T entity);

    public final void insert(T entity)
    {
        SupportSQLiteStatement stmt = acquire();
        try {
            bind(stmt, entity);
            stmt.executeInsert();
        } finally {
            // Release sits in finally so that a failing bind or insert still frees the cached
            // statement for the next caller.
            release(stmt);
        }
    }
}

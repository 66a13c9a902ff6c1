package db.statement;

import androidx.room.RoomDatabase;

import sqlite.SqliteStatement;

public abstract class InsertionAdapter<T>
    extends SharedSQLiteStatement
{
    public InsertionAdapter(RoomDatabase database)
    {
        super(database);
    }

    protected abstract void bind(SqliteStatement statement, T entity);

    /**
     * The statement is released in finally, even if binding or the insert throws.
     */
    public final void insert(T entity)
    {
        SqliteStatement stmt = acquire();
        try {
            bind(stmt, entity);
            stmt.executeInsert();
        } finally {
            release(stmt);
        }
    }
}

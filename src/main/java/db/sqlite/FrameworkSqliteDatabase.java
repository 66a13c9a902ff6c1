/*
 * Adapts a framework SQLiteDatabase to the androidx support interface. The query overloads go
 * through rawQueryWithFactory with a cursor factory that lets the support query bind its own
 * arguments. The String overloads wrap their SQL in SimpleSQLiteQuery to take that same path.
 * compileStatement wraps the framework statement in FrameworkSqliteStatement, and delete and
 * update build their SQL here and bind through such a statement. Transaction calls pass through
 * unchanged, so the framework's pairing rules apply.
 */
package db.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteTransactionListener;
import android.os.CancellationSignal;
import android.util.Pair;

import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.List;
import java.util.Locale;

/**
 * Forwards every SupportSQLiteDatabase call to one framework SQLiteDatabase. It keeps no state beyond that handle,
 * so close() closes the wrapped database itself.
 */
class FrameworkSqliteDatabase implements SupportSQLiteDatabase {

    /**
     * Indexed directly by the conflictAlgorithm given to update(). Positions 1 to 5 line up with
     * SQLiteDatabase's CONFLICT_ROLLBACK through CONFLICT_REPLACE. A value outside 0 to 5 throws
     * ArrayIndexOutOfBoundsException before any SQL is compiled.
     */
    private static final String[] conflictClauses = {
            "", " OR ROLLBACK ", " OR ABORT ", " OR FAIL ", " OR IGNORE ", " OR REPLACE "
    };

    /**
     * Passed as selectionArgs so the framework binds nothing itself; the real arguments arrive
     * later through the cursor factory.
     */
    private static final String[] noArgs = new String[0];

    /**
     * Set once in the constructor; wrapsDatabase compares against this exact instance.
     */
    private final SQLiteDatabase database;

    FrameworkSqliteDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    @Override
    public Cursor query(final SupportSQLiteQuery supportQuery) {
        // the query binds its own arguments to the compiled program before the cursor is created
        return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery,
                                    String editTable, SQLiteQuery query) {
                // The factory receives the framework's compiled SQLiteQuery. Wrapping it in
                // FrameworkSqliteProgram lets bindTo call bindLong, bindString and the rest on the
                // real program before any row is read.
                supportQuery.bindTo(new FrameworkSqliteProgram(query));
                return new SQLiteCursor(masterQuery, editTable, query);
            }
        }, supportQuery.getSql(), noArgs, null);
    }

    /**
     * Rolls back unless setTransactionSuccessful() ran after the matching beginTransaction().
     */
    @Override
    public void endTransaction() {
        database.endTransaction();
    }

    @Override
    public void beginTransaction() {
        database.beginTransaction();
    }

    @Override
    public void close() {
        database.close();
    }

    /**
     * Same as query(SupportSQLiteQuery), but cancelling the signal aborts the query with OperationCanceledException.
     */
    @Override
    public Cursor query(final SupportSQLiteQuery supportQuery, CancellationSignal signal) {
        return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery,
                                    String editTable, SQLiteQuery query) {
                // Same binding step as the uncancellable overload; a change to how arguments are
                // bound must be made in both factories.
                supportQuery.bindTo(new FrameworkSqliteProgram(query));
                return new SQLiteCursor(masterQuery, editTable, query);
            }
        }, supportQuery.getSql(), noArgs, null, signal);
    }

    @Override
    public List<Pair<String, String>> getAttachedDbs() {
        return database.getAttachedDbs();
    }

    @Override
    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    @Override
    public String getPath() {
        return database.getPath();
    }

    @Override
    public SupportSQLiteStatement compileStatement(String sql) {
        return new FrameworkSqliteStatement(database.compileStatement(sql));
    }

    @Override
    public boolean isOpen() {
        return database.isOpen();
    }

    /**
     * Identity comparison, not equals(): true only for the very SQLiteDatabase object held here.
     */
    boolean wrapsDatabase(SQLiteDatabase other) {
        return database == other;
    }

    @Override
    public boolean inTransaction() {
        return database.inTransaction();
    }

    @Override
    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    @Override
    public void execSQL(String sql, Object[] bindArgs) {
        database.execSQL(sql, bindArgs);
    }

    @Override
    public Cursor query(String query) {
        return query(new SimpleSQLiteQuery(query));
    }

    /**
     * For example, query("SELECT * FROM t WHERE id=?", new Object[]{5}) becomes a
     * SimpleSQLiteQuery whose bindTo binds 5 at index 1 when the factory runs.
     */
    @Override
    public Cursor query(String query, Object[] bindArgs) {
        return query(new SimpleSQLiteQuery(query, bindArgs));
    }

    @Override
    public void beginTransactionNonExclusive() {
        database.beginTransactionNonExclusive();
    }

    @Override
    public void beginTransactionWithListener(SQLiteTransactionListener listener) {
        database.beginTransactionWithListener(listener);
    }

    @Override
    public void beginTransactionWithListenerNonExclusive(SQLiteTransactionListener listener) {
        database.beginTransactionWithListenerNonExclusive(listener);
    }

    @Override
    public boolean isDbLockedByCurrentThread() {
        return database.isDbLockedByCurrentThread();
    }

    @Override
    public boolean yieldIfContendedSafely() {
        return database.yieldIfContendedSafely();
    }

    @Override
    public boolean yieldIfContendedSafely(long sleepAfterYieldDelay) {
        return database.yieldIfContendedSafely(sleepAfterYieldDelay);
    }

    @Override
    public int getVersion() {
        return database.getVersion();
    }

    @Override
    public void setVersion(int version) {
        database.setVersion(version);
    }

    @Override
    public long getMaximumSize() {
        return database.getMaximumSize();
    }

    @Override
    public long setMaximumSize(long numBytes) {
        return database.setMaximumSize(numBytes);
    }

    @Override
    public long getPageSize() {
        return database.getPageSize();
    }

    @Override
    public void setPageSize(long numBytes) {
        database.setPageSize(numBytes);
    }

    /**
     * The support signature puts the conflict algorithm second and the framework method takes it
     * last; nullColumnHack is always passed as null.
     */
    @Override
    public long insert(String table, int conflictAlgorithm, ContentValues values) {
        return database.insertWithOnConflict(table, null, values, conflictAlgorithm);
    }

    @Override
    public int delete(String table, String whereClause, Object[] whereArgs) {
        // The WHERE part is added only for a non-null, non-empty clause; without it the statement
        // removes every row. delete("t", "id=?", new Object[]{3}) yields "DELETE FROM t WHERE
        // id=?" with 3 bound at index 1.
        String sql = "DELETE FROM " + table
                + (whereClause == null || whereClause.isEmpty() ? "" : " WHERE " + whereClause);
        // Compiled through this class, so SimpleSQLiteQuery.bind fills a FrameworkSqliteStatement
        // by position. The result is the affected-row count.
        SupportSQLiteStatement statement = compileStatement(sql);
        SimpleSQLiteQuery.bind(statement, whereArgs);
        return statement.executeUpdateDelete();
    }

    /**
     * Builds "UPDATE [conflict clause] table SET col=?,... [WHERE ...]"; the values and where
     * arguments are bound as parameters.
     */
    @Override
    public int update(String table, int conflictAlgorithm, ContentValues values, String whereClause,
                      Object[] whereArgs) {
        // Rejected before any SQL is built, since a SET list needs at least one column.
        if (values == null || values.size() == 0) {
            throw new IllegalArgumentException("Empty values");
        }
        // conflictClauses supplies the OR clause with its own spaces, so conflict algorithm 5
        // gives "UPDATE  OR REPLACE t SET ...", which SQLite accepts.
        StringBuilder sql = new StringBuilder("UPDATE ").append(conflictClauses[conflictAlgorithm])
                .append(table).append(" SET ");
        int size = values.size();
        // SET values fill the first size slots and the where arguments follow. This matches
        // placeholder order because WHERE comes after SET in the text. With values {a=1, b=2} and
        // whereArgs {7}, the array has length 3.
        Object[] bindArgs = new Object[whereArgs == null ? size : size + whereArgs.length];
        int i = 0;
        // Column and value are read in the same pass, so each "?" lines up with its value whatever
        // order keySet returns.
        for (String column : values.keySet()) {
            // A comma goes before every column except the first: two columns give "a=?,b=?".
            sql.append(i > 0 ? "," : "").append(column).append("=?");
            bindArgs[i++] = values.get(column);
        }
        if (whereArgs != null) {
            // Continuing the example, 7 lands at index 2, giving bindArgs [1, 2, 7] for "SET
            // a=?,b=? WHERE id=?".
            System.arraycopy(whereArgs, 0, bindArgs, size, whereArgs.length);
        }
        // A null or empty clause adds no WHERE, so every row in the table is updated.
        if (whereClause != null && !whereClause.isEmpty()) {
            sql.append(" WHERE ").append(whereClause);
        }
        SupportSQLiteStatement statement = compileStatement(sql.toString());
        SimpleSQLiteQuery.bind(statement, bindArgs);
        return statement.executeUpdateDelete();
    }

    @Override
    public boolean isReadOnly() {
        return database.isReadOnly();
    }

    @Override
    public boolean needUpgrade(int newVersion) {
        return database.needUpgrade(newVersion);
    }

    @Override
    public void setLocale(Locale locale) {
        database.setLocale(locale);
    }

    @Override
    public void setMaxSqlCacheSize(int cacheSize) {
        database.setMaxSqlCacheSize(cacheSize);
    }

    @Override
    public void setForeignKeyConstraintsEnabled(boolean enable) {
        database.setForeignKeyConstraintsEnabled(enable);
    }

    @Override
    public boolean enableWriteAheadLogging() {
        return database.enableWriteAheadLogging();
    }

    @Override
    public void disableWriteAheadLogging() {
        database.disableWriteAheadLogging();
    }

    @Override
    public boolean isWriteAheadLoggingEnabled() {
        return database.isWriteAheadLoggingEnabled();
    }

    @Override
    public boolean isDatabaseIntegrityOk() {
        return database.isDatabaseIntegrityOk();
    }
}

package db.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.os.CancellationSignal;
import android.util.Pair;

import g0.a_2;
import g0.b_2;
import g0.e_2;
import g0.f_2;

import java.util.List;

/**
 * Forwards every b_2 call to one framework SQLiteDatabase. It keeps no state beyond that handle,
 * so close() closes the wrapped database itself.
 */
class FrameworkSqliteDatabase implements b_2 {

    /**
     * Indexed by SQLiteDatabase's CONFLICT_* values 0..5, e.g. CONFLICT_IGNORE (4) gives " OR
     * IGNORE ", and CONFLICT_NONE (0) adds nothing.
     */
    private static final String[] conflictClauses = {
            "", " OR ROLLBACK ", " OR ABORT ", " OR FAIL ", " OR IGNORE ", " OR REPLACE "
    };

    /**
     * rawQueryWithFactory gets no selection args because the factory binds arguments onto the
     * SQLiteQuery itself.
     */
    private static final String[] noArgs = new String[0];

    private final SQLiteDatabase database;

    FrameworkSqliteDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    @Override
    public Cursor a(final e_2 supportQuery) {
        // the query binds its own arguments to the compiled program before the cursor is created
        return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery,
                                    String editTable, SQLiteQuery query) {
                supportQuery.m(new FrameworkSqliteProgram(query));
                return new SQLiteCursor(masterQuery, editTable, query);
            }
        }, supportQuery.l(), noArgs, null);
    }

    /**
     * Rolls back unless p() ran after the matching c().
     */
    @Override
    public void b() {
        database.endTransaction();
    }

    @Override
    public void c() {
        database.beginTransaction();
    }

    @Override
    public void close() {
        database.close();
    }

    /**
     * Same as a(), but cancelling the signal aborts the query with OperationCanceledException.
     */
    @Override
    public Cursor d(final e_2 supportQuery, CancellationSignal signal) {
        return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery,
                                    String editTable, SQLiteQuery query) {
                supportQuery.m(new FrameworkSqliteProgram(query));
                return new SQLiteCursor(masterQuery, editTable, query);
            }
        }, supportQuery.l(), noArgs, null, signal);
    }

    @Override
    public List<Pair<String, String>> e() {
        return database.getAttachedDbs();
    }

    @Override
    public void f(String sql) {
        database.execSQL(sql);
    }

    @Override
    public String getPath() {
        return database.getPath();
    }

    @Override
    public f_2 i(String sql) {
        return new FrameworkSqliteStatement(database.compileStatement(sql));
    }

    @Override
    public boolean isOpen() {
        return database.isOpen();
    }

    /**
     * Compares by reference, so another SQLiteDatabase on the same file does not match.
     */
    boolean wrapsDatabase(SQLiteDatabase other) {
        return database == other;
    }

    @Override
    public boolean n() {
        return database.inTransaction();
    }

    @Override
    public void p() {
        database.setTransactionSuccessful();
    }

    @Override
    public void q(String sql, Object[] bindArgs) {
        database.execSQL(sql, bindArgs);
    }

    @Override
    public Cursor u(String query) {
        return a(new a_2(query));
    }
}

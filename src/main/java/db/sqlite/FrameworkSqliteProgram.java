/*
 * Adapts a framework SQLiteProgram to the androidx support program interface by handing each bind,
 * clear and close call to the wrapped program. The database wrapper's cursor factory binds query
 * arguments through it, and FrameworkSqliteStatement builds on it.
 */
package db.sqlite;

import android.database.sqlite.SQLiteProgram;

import androidx.sqlite.db.SupportSQLiteProgram;

class FrameworkSqliteProgram implements SupportSQLiteProgram {

    /**
     * Bind indices are SQLite's, starting at 1.
     */
    private final SQLiteProgram program;

    FrameworkSqliteProgram(SQLiteProgram program) {
        this.program = program;
    }

    @Override
    public void close() {
        program.close();
    }

    /**
     * bindString rejects null with IllegalArgumentException; use bindNull() to bind null.
     */
    @Override
    public void bindString(int index, String value) {
        program.bindString(index, value);
    }

    @Override
    public void bindNull(int index) {
        program.bindNull(index);
    }

    @Override
    public void bindDouble(int index, double value) {
        program.bindDouble(index, value);
    }

    @Override
    public void bindLong(int index, long value) {
        program.bindLong(index, value);
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        program.bindBlob(index, value);
    }

    @Override
    public void clearBindings() {
        program.clearBindings();
    }
}

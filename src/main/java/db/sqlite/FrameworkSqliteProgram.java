package db.sqlite;

import android.database.sqlite.SQLiteProgram;

import g0.d_2;

/**
 * Passes bindings straight to the framework program. Indices start at 1, so the first '?' is index
 * 1.
 */
class FrameworkSqliteProgram implements d_2 {

    private final SQLiteProgram program;

    FrameworkSqliteProgram(SQLiteProgram program) {
        this.program = program;
    }

    @Override
    public void close() {
        program.close();
    }

    /**
     * bindString rejects null with IllegalArgumentException; use j() to bind null.
     */
    @Override
    public void g(int index, String value) {
        program.bindString(index, value);
    }

    @Override
    public void j(int index) {
        program.bindNull(index);
    }

    @Override
    public void k(int index, double value) {
        program.bindDouble(index, value);
    }

    @Override
    public void o(int index, long value) {
        program.bindLong(index, value);
    }

    @Override
    public void r(int index, byte[] value) {
        program.bindBlob(index, value);
    }
}

package db.sqlite;

import android.database.sqlite.SQLiteStatement;

import g0.f_2;

/**
 * Keeps the statement typed as SQLiteStatement because the execute calls are not on SQLiteProgram.
 */
class FrameworkSqliteStatement extends FrameworkSqliteProgram implements f_2 {
    private final SQLiteStatement statement;

    FrameworkSqliteStatement(SQLiteStatement statement) {
        super(statement);
        this.statement = statement;
    }

    @Override
    public int h() {
        return statement.executeUpdateDelete();
    }

    /**
     * Returns the new row id, or -1 when the insert fails.
     */
    @Override
    public long t() {
        return statement.executeInsert();
    }
}

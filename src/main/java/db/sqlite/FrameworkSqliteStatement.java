/*
 * Extends the program wrapper with the execute and simple-query calls of a framework
 * SQLiteStatement, each forwarded unchanged with the framework's result returned.
 */
package db.sqlite;

import android.database.sqlite.SQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

class FrameworkSqliteStatement extends FrameworkSqliteProgram implements SupportSQLiteStatement {
    private final SQLiteStatement statement;

    FrameworkSqliteStatement(SQLiteStatement statement) {
        // The same object goes to the superclass, so bind, clear and close calls reach this
        // statement through FrameworkSqliteProgram.
        super(statement);
        this.statement = statement;
    }

    @Override
    public int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }

    @Override
    public long executeInsert() {
        return statement.executeInsert();
    }

    @Override
    public void execute() {
        statement.execute();
    }

    @Override
    public long simpleQueryForLong() {
        return statement.simpleQueryForLong();
    }

    @Override
    public String simpleQueryForString() {
        return statement.simpleQueryForString();
    }
}

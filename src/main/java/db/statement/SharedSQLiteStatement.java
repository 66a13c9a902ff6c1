/*
 * Reuses one compiled statement per instance across calls. acquire hands out the cached statement
 * when it can claim the inUse flag and compiles a fresh one otherwise; release clears the flag
 * only for the cached statement. The cached statement is compiled lazily from the subclass's
 * createQuery the first time it is needed.
 */
package db.statement;

import androidx.room.RoomDatabase;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SharedSQLiteStatement
{
    private final RoomDatabase database;
    private final AtomicBoolean inUse = new AtomicBoolean(false);

    private volatile SupportSQLiteStatement stmt;

    public SharedSQLiteStatement(RoomDatabase database) {
        this.database = database;
    }

    protected abstract String createQuery();

    protected void assertNotMainThread() {
        this.database.assertNotMainThread();
    }

    private SupportSQLiteStatement createNewStatement() {
        String query = createQuery();
        return this.database.compileStatement(query);
    }

    // The cached statement is only handed out while no one else holds it.
    private SupportSQLiteStatement getStatement(boolean canUseCached) {
        SupportSQLiteStatement statement;
        if (canUseCached) {
            if (this.stmt == null) {
                this.stmt = createNewStatement();
            }
            statement = this.stmt;
        } else {
            statement = createNewStatement();
        }
        return statement;
    }

    public SupportSQLiteStatement acquire() {
        assertNotMainThread();
        // compareAndSet claims the cached statement atomically; a second caller that loses the
        // race gets a newly compiled statement instead of waiting.
        return getStatement(this.inUse.compareAndSet(false, true));
    }

    public void release(SupportSQLiteStatement statement) {
        // Statements compiled for competing callers are never cached, so releasing them leaves the
        // flag untouched.
        if (statement == this.stmt) {
            this.inUse.set(false);
        }
    }
}

/*
 * Holds a SQL string plus typed arguments that bindTo replays onto a real statement, and recycles
 * instances through a static pool keyed by argument capacity. acquire takes the smallest pooled
 * query that fits or makes a new one. The bind methods record a type code and a value for each
 * 1-based index, and release returns the query to the pool, which trimPool keeps small. All access
 * to POOL is synchronized on the map itself.
 */
package db.statement;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class RoomSQLiteQuery
    implements SupportSQLiteQuery, SupportSQLiteProgram
{
    // Reusable queries, keyed by their argument capacity.
    static final TreeMap<Integer, RoomSQLiteQuery> POOL = new TreeMap();
    private volatile String sql;
    final int capacity;
    final long[] longArgs;
    final double[] doubleArgs;

    private RoomSQLiteQuery(int capacity) { this.capacity = capacity;

        // Arguments are 1-based like SQLite parameters, so slot 0 is unused and each array gets
        // capacity + 1 slots.
        int argCount = capacity + 1;
        this.argTypes = new int[argCount];
        this.longArgs = new long[argCount];
        this.doubleArgs = new double[argCount];
        this.stringArgs = new String[argCount];
        this.blobArgs = new byte[argCount][];
    }
    // Type codes in argTypes: 1 null, 2 long, 3 double, 4 string, 5 blob.
    final String[] stringArgs; final byte[][] blobArgs; private final int[] argTypes; int argCount;

    public static RoomSQLiteQuery acquire(String query, int argumentCount) {
        synchronized (POOL) {
            // ceilingEntry picks the smallest capacity not below the request; with pooled
            // capacities 2 and 8, a request for 5 reuses the 8-slot query and sets argCount to 5.
            Map.Entry<Integer, RoomSQLiteQuery> entry = POOL.ceilingEntry(Integer.valueOf(argumentCount));
            if (entry != null) {
                // The entry is removed while the lock is still held, so two threads cannot receive
                // the same instance.
                POOL.remove(entry.getKey());
                RoomSQLiteQuery sqliteQuery = entry.getValue();
                sqliteQuery.init(query, argumentCount);
                return sqliteQuery;
            }
        }
        // Created outside the lock, since a new instance is not yet shared with anyone.
        RoomSQLiteQuery sqLiteQuery = new RoomSQLiteQuery(argumentCount);
        sqLiteQuery.init(query, argumentCount);
        return sqLiteQuery;
    }

    // Shrinks the pool to 10 entries once it holds more than 15, dropping the largest.
    private static void trimPool() {
        if (POOL.size() > 15) {
            // For example, 16 pooled queries give 6 to remove, taken from the largest capacities
            // downward.
            int toBeRemoved = POOL.size() - 10;
            Iterator<Integer> iterator = POOL.descendingKeySet().iterator();
            while (toBeRemoved-- > 0) {
                iterator.next();
                iterator.remove();
            }
        }
    }

    @Override
    public void close()
    {
    }

    @Override
    public void bindString(int index, String value)
    {
        this.argTypes[index] = 4;
        this.stringArgs[index] = value;
    }

    @Override
    public void bindNull(int index)
    {
        this.argTypes[index] = 1;
    }

    @Override
    public void bindDouble(int index, double value)
    {
        this.argTypes[index] = 3;
        this.doubleArgs[index] = value;
    }

    @Override
    public String getSql()
    {
        return this.sql;
    }

    @Override
    public void bindTo(SupportSQLiteProgram statement)
    {
        // Only indexes 1..argCount are replayed; a slot whose type code is still 0, as in a fresh
        // instance never bound, matches no case and is skipped.
        for (int index = 1; index <= this.argCount; index++) {
            switch (this.argTypes[index]) {
            case 1:
                statement.bindNull(index);
                break;
            case 2:
                statement.bindLong(index, this.longArgs[index]);
                break;
            case 3:
                statement.bindDouble(index, this.doubleArgs[index]);
                break;
            case 4:
                statement.bindString(index, this.stringArgs[index]);
                break;
            case 5:
                statement.bindBlob(index, this.blobArgs[index]);
                break;
            }

        }
    }

    @Override
    public void bindLong(int index, long value)
    {
        this.argTypes[index] = 2;
        this.longArgs[index] = value;
    }

    @Override
    public void bindBlob(int index, byte[] value)
    {
        this.argTypes[index] = 5;
        this.blobArgs[index] = value;
    }

    public void release() {
        synchronized (POOL) {
            // Keyed by capacity rather than argCount, so a later acquire sees the full size; a
            // pooled query of the same capacity is replaced by this one.
            POOL.put(Integer.valueOf(this.capacity), this);
            trimPool();
        }
    }

    void init(String query, int argumentCount) {
        this.sql = query;
        this.argCount = argumentCount;
    }

    @Override
    public int getArgCount()
    {
        return this.argCount;
    }

    @Override
    public void clearBindings()
    {
        // Every slot is reset to type 1, so unbound indexes replay as null; the long and double
        // arrays keep their old values, which bindTo ignores because their type codes were
        // cleared.
        Arrays.fill(this.argTypes, 1);
        Arrays.fill(this.stringArgs, null);
        Arrays.fill(this.blobArgs, null);
        this.sql = null;
    }
}

/*
 * Owns the SQLite schema and every statement on the hourly table. Callers pass in an open
 * database, so transactions and closing stay with them. Reads return raw Cursors that the caller
 * must close. Writes return the new rowid or the number of affected rows.
 */
package storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The hourly table: one row per record id (a day number) and hour 0..23, with count (steps) and
 * sum (walking time in ms). Rows are not unique, so the store can find and repair extra rows.
 */
public class StatsDbHelper extends SQLiteOpenHelper {
    private static final String TABLE = "hourly";

    public StatsDbHelper(Context context, int version) {
        super(context, "stats.db", null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER NOT NULL, hour INTEGER NOT NULL,"
                + " count INTEGER NOT NULL, sum INTEGER NOT NULL)");
        // The index is not unique, matching the table, and serves the id and id-plus-hour lookups
        // used by the queries and updates below.
        db.execSQL("CREATE INDEX hourly_id ON " + TABLE + " (id, hour)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Turns long values into the String selection arguments that rawQuery, update and delete take.
     */
    private static String[] args(long... values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = String.valueOf(values[i]);
        }
        return result;
    }

    // count, sum by hour
    public Cursor queryRecord(SQLiteDatabase db, long id) {
        // Ordering by rowid after hour keeps duplicate rows of one hour in insertion order.
        return db.rawQuery("SELECT count, sum FROM " + TABLE + " WHERE id = ? ORDER BY hour, rowid", args(id));
    }

    // hour, count, sum by hour
    public Cursor queryRecordRows(SQLiteDatabase db, long id) {
        return db.rawQuery("SELECT hour, count, sum FROM " + TABLE + " WHERE id = ? ORDER BY hour, rowid", args(id));
    }

    // the stored record ids, ascending
    public Cursor queryRecordIds(SQLiteDatabase db) {
        return db.rawQuery("SELECT DISTINCT id FROM " + TABLE + " ORDER BY id", null);
    }

    public Cursor queryStoredIds(SQLiteDatabase db) {
        return queryRecordIds(db);
    }

    public Cursor queryPendingIds(SQLiteDatabase db) {
        return queryRecordIds(db);
    }

    // id, hour, count, sum by id
    public Cursor queryAllSlots(SQLiteDatabase db) {
        return db.rawQuery("SELECT id, hour, count, sum FROM " + TABLE + " ORDER BY id, hour", null);
    }

    // day, steps, duration per day in [start, end]
    public Cursor queryDailyTotals(SQLiteDatabase db, long start, long end) {
        // Only days with at least one row appear. BETWEEN includes both ends, so start 100 and end
        // 106 cover seven day numbers.
        return db.rawQuery("SELECT id, SUM(count), SUM(sum) FROM " + TABLE
                + " WHERE id BETWEEN ? AND ? GROUP BY id ORDER BY id", args(start, end));
    }

    // one row: number of days, steps in [start, end]
    public Cursor queryMonthTotals(SQLiteDatabase db, long start, long end) {
        // IFNULL makes an empty range return 0 steps instead of null; the day count is the number
        // of distinct ids that have any row.
        return db.rawQuery("SELECT COUNT(DISTINCT id), IFNULL(SUM(count), 0) FROM " + TABLE
                + " WHERE id BETWEEN ? AND ?", args(start, end));
    }

    public long insertSlot(SQLiteDatabase db, long id, int hour, long count, long sum) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("hour", hour);
        values.put("count", count);
        values.put("sum", sum);
        // insertOrThrow raises SQLException on failure instead of returning -1.
        return db.insertOrThrow(TABLE, null, values);
    }

    public int updateSlot(SQLiteDatabase db, long id, int hour, long count, long sum) {
        ContentValues values = new ContentValues();
        values.put("count", count);
        values.put("sum", sum);
        // Changes every row of that id and hour, duplicates included, and returns how many it
        // changed; 0 means the hour has no row yet.
        return db.update(TABLE, values, "id = ? AND hour = ?", args(id, hour));
    }

    public int deleteRecord(SQLiteDatabase db, long id) {
        return db.delete(TABLE, "id = ?", args(id));
    }

    public int deleteAll(SQLiteDatabase db) {
        return db.delete(TABLE, null, null);
    }

    public int deleteUpTo(SQLiteDatabase db, long maxId) {
        // Inclusive: every record whose id is at most maxId is removed.
        return db.delete(TABLE, "id <= ?", args(maxId));
    }
}

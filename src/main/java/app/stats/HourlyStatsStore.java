/*
 * Stores statistics for each record id as 24 hourly rows, each holding a count and a sum, in a
 * SQLite database reached through StatsDbHelper. Each public method holds the shared static lock
 * while it touches the database, opens the database with a retrying transaction, reads through
 * cursors, and ends the transaction and closes the database in a finally block before returning.
 * Writers first repair records that do not have exactly 24 rows and then update them. Readers fold
 * hourly or daily rows into fixed-size HourlySlot arrays. The CSV export and import move whole
 * records as lines holding an id, 24 counts and 24 sums.
 */
package app.stats;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import timeutil.TimeUtils;

import model.HourlySlot;

import storage.StatsDbHelper;

import analytics.Analytics;

public class HourlyStatsStore {

    private StatsDbHelper dbHelper;
    /**
     * Static, so every instance serializes on the same monitor. Java monitors are reentrant, so
     * deleteOtherRecords and the getPendingIds call inside importCsv can take it again while the
     * caller already holds it.
     */
    private final static Object lock = new Object();

    public HourlyStatsStore(Context context) {
        synchronized (lock) {
            dbHelper = new StatsDbHelper(context, 1);
        }
    }

    // create 24 empty hourly rows for the record if it has none or an incomplete set
    private void initRows(SQLiteDatabase db, long id) {
        // Called by addToSlot when a record has no rows and by getSlots when it does not have
        // exactly 24. With 0 rows it inserts hours 0 to 23 with zero count and sum. With any count
        // other than 0 or 24, it first deletes the record's rows, so stored values are replaced by
        // zeros. A null cursor leaves the record untouched. The cursor is closed before any write.
        Cursor c = dbHelper.queryRecord(db, id);
        if (c != null) {
            c.moveToFirst();
            int count = c.getCount();
            if (!c.isClosed()) {
                c.close();
            }
            if (0 == count) {
                for (int i = 0; i < 24; i++) {
                    dbHelper.insertSlot(db, id, i, 0, 0);
                }
            } else if (24 != count) {
                dbHelper.deleteRecord(db, id);
                for (int i = 0; i < 24; i++) {
                    dbHelper.insertSlot(db, id, i, 0, 0);
                }
            }
        }
    }

    // open the database and begin a transaction, retrying up to 20 times
    private SQLiteDatabase openTransaction(boolean writable) {
        // Both opening the database and beginning the transaction sit inside the try, so a failure
        // in either is retried. Twenty attempts with 10 ms sleeps give about 200 ms of waiting
        // before giving up.
        for (int i = 0; i < 20; i++) {
            try {
                SQLiteDatabase db;
                if (writable) {
                    db = dbHelper.getWritableDatabase();
                } else {
                    db = dbHelper.getReadableDatabase();
                }
                db.beginTransaction();
                return db;
            } catch (Exception e) {
                //ignore
                try {
                    Thread.sleep(10);
                } catch (Exception e2) {
                    //ignore
                }
            }
        }
        // Reached only after all 20 attempts have thrown. Callers treat the null as failure and
        // return -1, false, an empty list or zeroed slots.
        Analytics.getInstance().logEvent("error_begin_transaction");
        return null;
    }

    // delete all records except for given id
    private void deleteOtherRecords(SQLiteDatabase db, long id) {
        synchronized (lock) {
            // Walks the stored ids and deletes every record whose id differs from the one given.
            // It runs inside the caller's transaction, so the deletes are rolled back if the
            // caller does not mark that transaction successful.
            Cursor c = dbHelper.queryStoredIds(db);
            if (c != null) {
                c.moveToFirst();
                int count = c.getCount();
                for (int i = 0; i < count; i++) {
                    // Guards against the cursor ending before getCount rows have been read.
                    if (c.isAfterLast()) {
                        break;
                    }
                    long _id = c.getLong(0);
                    if (id != _id) {
                        dbHelper.deleteRecord(db, c.getLong(0));
                    }
                    c.moveToNext();
                }
                if (!c.isClosed()) {
                    c.close();
                }
            }
        }
    }

    // rewrite the record's 24 rows from their current values
    private boolean rebuildRows(SQLiteDatabase db, long id) {
        // Reads columns 1 and 2 of queryRecordRows as count and sum. It gives up with false unless
        // that query returns exactly 24 rows, and then deletes and reinserts them as hours 0 to 23
        // in cursor order.
        HourlySlot[] data = new HourlySlot[24];
        for (int i = 0; i < 24; i++) {
            data[i] = new HourlySlot();
        }
        // query data
        Cursor c = dbHelper.queryRecordRows(db, id);
        if (c != null) {
            c.moveToFirst();
            int count = c.getCount();
            if (24 != count) {
                if (!c.isClosed()) {
                    c.close();
                }
                return false;
            }
            for (int i = 0; i < 24; i++) {
                if (c.isAfterLast()) {
                    break;
                }
                data[i].count = c.getLong(1);
                data[i].sum = c.getLong(2);
                c.moveToNext();
            }
            c.close();
        } else {
            return false;
        }
        // The delete and inserts use the caller's transaction. On an exception the method returns
        // false, and the caller's -1 path ends the transaction without marking it successful,
        // which rolls back a partial rewrite.
        try {
            // remove all rows
            dbHelper.deleteRecord(db, id);
            // insert complete records
            for (int i = 0; i < 24; i++) {
                dbHelper.insertSlot(db, id, i, data[i].count, data[i].sum);
            }
            return true;
        } catch (Exception e) {
            Log.e(getClass().getName(), "Exception", e);
            Analytics.getInstance().logException(getClass().getName(), e);
            return false;
        }
    }

    /**
     * Returns the result of updateSlot, or -1 when the database cannot be opened, the record
     * cannot be repaired or read, or the new totals would be lower than the stored ones. The hour
     * must be 0 to 23. Any other value throws from the array index after the finally block has
     * closed the database.
     */
    public int addToSlot(long id, int hour, long count, long sum) {
        synchronized (lock) {
            SQLiteDatabase db = openTransaction(true);
            if (db != null) {
                try {
                    Cursor c = dbHelper.queryRecord(db, id);
                    if (c != null) {
                        int recCount = c.getCount();
                        // A record without exactly 24 rows is repaired before updating: an empty
                        // one gets zero rows from initRows, and any other count goes through
                        // rebuildRows.
                        if (24 != recCount) {
                            if (!c.isClosed()) {
                                c.close();
                            }
                            if (0 == recCount) {
                                initRows(db, id);
                            } else {
                                if (!rebuildRows(db, id)) {
                                    return -1;
                                }
                            }
                            // Queried again because the repair changed the rows and the first
                            // cursor is already closed.
                            c = dbHelper.queryRecord(db, id);
                            if (c != null) {
                                recCount = c.getCount();
                            } else {
                                db.setTransactionSuccessful();
                                return -1;
                            }
                        }
                        HourlySlot[] data = new HourlySlot[24];
                        for (int j = 0; j < 24; j++) {
                            data[j] = new HourlySlot();
                        }
                        c.moveToFirst();
                        // Columns 0 and 1 of queryRecord are read as count and sum. recCount comes
                        // from the latest query, so fewer than 24 rows leave the remaining slots
                        // at zero.
                        for (int j = 0; j < recCount; j++) {
                            if (c.isAfterLast()) {
                                break;
                            }
                            data[j].count = c.getLong(0);
                            data[j].sum = c.getLong(1);
                            c.moveToNext();
                        }
                        if (!c.isClosed()) {
                            c.close();
                        }
                        // sum
                        long sumCount = 0;
                        long sumSum = 0;
                        for (int j = 0; j < 24; j++) {
                            sumCount += data[j].count;
                            sumSum += data[j].sum;
                        }
                        // validate nothing drops below 0
                        long diffCount = count - sumCount;
                        long diffSum = sum - sumSum;
                        if (diffCount < 0 || diffSum < 0) {
                            // The transaction is committed even though nothing is updated here, so
                            // a repair done above is kept.
                            db.setTransactionSuccessful();
                            return -1;
                        }

                        int result = dbHelper.updateSlot(db, id, hour, data[hour].count + diffCount, data[hour].sum + diffSum);
                        db.setTransactionSuccessful();
                        return result;
                    }
                } finally {
                    db.endTransaction();
                    db.close();
                }
            }
        }
        return -1;
    }

    // construct overall statistics per recordId
    public boolean exportCsv(OutputStream stream) {
        // Writes one CSV line per record id. Each line is a newline, the id, 24 ",count" fields
        // and then 24 ",sum" fields, which is the 49-field form importCsv accepts. Cursor rows are
        // summed per hour until the id changes. Rows of one id must therefore come consecutively
        // to end up on one line.
        synchronized (lock) {
            SQLiteDatabase db = openTransaction(false);
            if (db != null) {
                try {
                    Cursor c = dbHelper.queryAllSlots(db);
                    // construct csv
                    if (c != null) {
                        c.moveToFirst();
                        long currentId = 0;

                        long id = -1;
                        StringBuilder countRow = new StringBuilder();
                        StringBuilder sumRow = new StringBuilder();
                        HourlySlot slots[] = new HourlySlot[24];
                        for (int i = 0; i < 24; i++) {
                            slots[i] = new HourlySlot();
                        }
                        while (!c.isAfterLast()) {
                            currentId = c.getLong(0);
                            // if current record is different
                            if (currentId != id) {
                                // if not the first row, add previous row
                                if (id > 0) {
                                    // The check id > 0 skips the flush on the first cursor row,
                                    // while id still holds -1. The hour totals are reset after
                                    // writing so the next record starts from zero.
                                    stream.write(("\n" + id).getBytes());
                                    for (int i = 0; i < 24; i++) {
                                        // add count
                                        countRow.append(",");
                                        countRow.append(slots[i].count);

                                        // add sum
                                        sumRow.append(",");
                                        sumRow.append(slots[i].sum);

                                        // clear
                                        slots[i].count = 0;
                                        slots[i].sum = 0;
                                    }
                                    stream.write(countRow.toString().getBytes());
                                    stream.write(sumRow.toString().getBytes());

                                    countRow = new StringBuilder();
                                    sumRow = new StringBuilder();
                                }
                                id = currentId;
                            }
                            // Column 1 is the hour index. A value outside 0 to 23 throws, is
                            // caught below, and makes the export return false.
                            int hour = (int) c.getLong(1);
                            slots[hour].count += c.getLong(2);
                            slots[hour].sum += c.getLong(3);
                            c.moveToNext();
                        }
                        if (!c.isClosed()) {
                            c.close();
                        }
                        // write last row
                        if (0 != currentId) {
                            // The loop only flushes a record when the next id appears, so the
                            // final record is written here. When the cursor was empty, currentId
                            // stays 0 and nothing is written.
                            stream.write(("\n" + currentId).getBytes());
                            for (int i = 0; i < 24; i++) {
                                // add count
                                countRow.append(",");
                                countRow.append(slots[i].count);

                                // add sum
                                sumRow.append(",");
                                sumRow.append(slots[i].sum);
                            }
                            stream.write(countRow.toString().getBytes());
                            stream.write(sumRow.toString().getBytes());
                        }
                        // Returns true with the finally block still ending the read transaction. A
                        // null cursor instead falls through to false.
                        return true;
                    }
                } catch (Exception e) {
                    Log.e(getClass().getName(), "IOException", e);
                    Analytics.getInstance().logException(getClass().getName(), e);
                } finally {
                    db.endTransaction();
                    db.close();
                }
            }
        }
        return false;
    }

    /**
     * Deletes the record's rows inside a committed transaction. If the database cannot be opened,
     * nothing happens and no error is reported.
     */
    public void deleteRecord(long id) {
        synchronized (lock) {
            SQLiteDatabase db = openTransaction(true);
            if (db != null) {
                try {
                    dbHelper.deleteRecord(db, id);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }

    // replace the record's 24 hourly slots with the given ones
    public boolean replaceSlots(long recordId, HourlySlot[] slots) {
        // Accepts exactly 24 slots and returns false for any other length. A null array throws.
        // Existing records with 1, 24 or 48 rows are deleted and rewritten with the given slots,
        // and an empty record is simply inserted.
        synchronized (lock) {
            if (24 == slots.length) {
                boolean fail = false;

                SQLiteDatabase db = openTransaction(true);
                if (db != null) {
                    try {
                        Cursor c = dbHelper.queryRecord(db, recordId);
                        if (c != null) {
                            c.moveToFirst();
                            int recordCount = c.getCount();
                            if (!c.isClosed()) {
                                c.close();
                            }

                            if (recordCount == 0) {
                                // no rows yet, insert the given slots
                                for (int i = 0; i < 24; i++) {
                                    dbHelper.insertSlot(db, recordId, i, slots[i].count, slots[i].sum);
                                }
                            } else if (recordCount == 1 || recordCount == 24 || recordCount == 48) {
                                // remove all rows
                                dbHelper.deleteRecord(db, recordId);
                                // insert complete records
                                for (int i = 0; i < 24; i++) {
                                    dbHelper.insertSlot(db, recordId, i, slots[i].count, slots[i].sum);
                                }
                            } else {
                                // Any other stored row count leaves the record unchanged. The
                                // transaction is still committed, but nothing has been written,
                                // and the method reports false.
                                fail = true;
                            }
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                        db.close();
                    }
                    return !fail;
                }
            }
        }
        return false;
    }

    /**
     * Read-only transaction that is never marked successful. Since nothing is written, ending it
     * changes nothing. The list is empty when the database cannot be opened or the cursor is null.
     */
    public ArrayList<Long> getRecordIds() {
        synchronized (lock) {
            ArrayList<Long> recordIds = new ArrayList<>();
            SQLiteDatabase db = openTransaction(false);
            if (db != null) {
                try {
                    Cursor c = dbHelper.queryRecordIds(db);
                    if (c != null) {
                        c.moveToFirst();
                        int count = c.getCount();
                        for (int i = 0; i < count; i++) {
                            recordIds.add(c.getLong(0));
                            c.moveToNext();
                        }
                        if (!c.isClosed()) {
                            c.close();
                        }
                    }
                } finally {
                    db.endTransaction();
                    db.close();
                }
            }
            return recordIds;
        }
    }

    /**
     * Same pattern as getRecordIds but over queryPendingIds. importCsv uses this list to decide
     * which ids already exist.
     */
    public ArrayList<Long> getPendingIds() {
        synchronized (lock) {
            ArrayList<Long> pendingIds = new ArrayList<>();
            SQLiteDatabase db = openTransaction(false);
            if (db != null) {
                try {
                    Cursor c = dbHelper.queryPendingIds(db);
                    if (c != null) {
                        c.moveToFirst();
                        int count = c.getCount();
                        for (int i = 0; i < count; i++) {
                            pendingIds.add(c.getLong(0));
                            c.moveToNext();
                        }
                        if (!c.isClosed()) {
                            c.close();
                        }
                    }
                } finally {
                    db.endTransaction();
                    db.close();
                }
            }
            return pendingIds;
        }
    }

    // get the average over the given month
    public long getAverage(int year, int month) {
        // Queries the range from day 1 to day 31 of the month. The query must return exactly one
        // row of day count and total sum, otherwise the method returns 0.
        long start = TimeUtils.toDay(year, month, 1);
        long end = TimeUtils.toDay(year, month, 31);
        long avg = 0;

        synchronized (lock) {
            SQLiteDatabase db = openTransaction(false);
            if (db != null) {
                try {
                    Cursor c = dbHelper.queryMonthTotals(db, start, end);
                    if (c != null) {
                        c.moveToFirst();
                        int count = c.getCount();
                        if (count != 1) {
                            c.close();
                            return 0;
                        }
                        long dayCount = c.getLong(0);
                        long totalSum = c.getLong(1);
                        if (dayCount != 0) {
                            // Integer division truncates, so a total of 100 over 3 days gives 33.
                            // A zero day count leaves the average at 0.
                            avg = totalSum / dayCount;
                        }
                        if (!c.isClosed()) {
                            c.close();
                        }
                    }
                } finally {
                    db.endTransaction();
                    db.close();
                }
            }
        }
        return avg;
    }

    /**
     * Uses a write transaction because it first deletes every other record, leaving only this id
     * stored. If the record does not have exactly 24 rows, it is reset by initRows, the change is
     * committed and all-zero slots are returned.
     */
    public HourlySlot[] getSlots(long id) {
        HourlySlot[] slots;
        synchronized (lock) {
            slots = new HourlySlot[24];
            for (int i = 0; i < 24; i++) {
                slots[i] = new HourlySlot();
            }
            SQLiteDatabase db = openTransaction(true);
            if (db != null) {
                try {
                    // remove all records but this one
                    deleteOtherRecords(db, id);

                    Cursor c = dbHelper.queryRecord(db, id);
                    if (c != null) {
                        c.moveToFirst();
                        int count = c.getCount();
                        if (24 != count) {
                            // init rows
                            if (!c.isClosed()) {
                                c.close();
                            }
                            initRows(db, id);
                            db.setTransactionSuccessful();
                            return slots;
                        }
                        // Rows map to hours in cursor order, using columns 0 and 1 as count and
                        // sum.
                        for (int j = 0; j < count; j++) {
                            if (c.isAfterLast()) {
                                break;
                            }
                            slots[j].count = c.getLong(0);
                            slots[j].sum = c.getLong(1);
                            c.moveToNext();
                        }
                        if (!c.isClosed()) {
                            c.close();
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    db.close();
                }
            }
        }
        return slots;
    }

    /**
     * Accepts records with 24 or 48 rows and returns all-zero slots for any other count. Unlike
     * getSlots, it only reads and never repairs.
     */
    public HourlySlot[] loadSlots(long id, boolean includeActual) {
        HourlySlot[] slots;
        synchronized (lock) {
            slots = new HourlySlot[24];
            for (int i = 0; i < 24; i++) {
                slots[i] = new HourlySlot();
            }

            SQLiteDatabase db = openTransaction(false);
            if (db != null) {
                try {
                    Cursor c = dbHelper.queryRecord(db, id);
                    if (c != null) {
                        c.moveToFirst();
                        int count = c.getCount();
                        if (count != 24 && count != 48) {
                            if (!c.isClosed()) {
                                c.close();
                            }
                            return slots;
                        }
                        // With 48 rows, each hour takes two consecutive cursor rows. The second is
                        // added only when includeActual is set, and is skipped otherwise. After 24
                        // passes the cursor is past its last row, so the isAfterLast check ends
                        // the loop before j passes 23.
                        for (int j = 0; j < count; j++) {
                            if (c.isAfterLast()) {
                                break;
                            }
                            slots[j].count = c.getLong(0);
                            slots[j].sum = c.getLong(1);
                            c.moveToNext();
                            // with 48 rows each hour has a second row, added only when requested
                            if (count == 48) {
                                if (includeActual) {
                                    slots[j].count += c.getLong(0);
                                    slots[j].sum += c.getLong(1);
                                }
                                c.moveToNext();
                            }
                        }
                        if (!c.isClosed()) {
                            c.close();
                        }
                    }
                } finally {
                    db.endTransaction();
                    db.close();
                }
            }
        }
        return slots;
    }

    /**
     * Returns one slot per day of the month, sized by TimeUtils.daysInMonth. Days without a cursor
     * row keep zero count and sum.
     */
    public HourlySlot[] getMonthSlots(int year, int month) {
        synchronized (lock) {
            long monthStart = TimeUtils.toDay(year, month, 1);
            long monthEnd = TimeUtils.toDay(year, month, 31);

            // iterate days of month
            int days = TimeUtils.daysInMonth(monthStart);
            HourlySlot[] slots = new HourlySlot[days];
            for (int i = 0; i < days; i++) {
                slots[i] = new HourlySlot();
            }
            SQLiteDatabase db = openTransaction(false);
            if (db != null) {
                try {
                    Cursor c = dbHelper.queryDailyTotals(db, monthStart, monthEnd);
                    if (c != null) {
                        c.moveToFirst();

                        // Merge walk that assumes rows arrive in ascending day order. A row
                        // earlier than the expected day is skipped, and i is decremented so the
                        // same slot is tried again. A row later than the expected day leaves that
                        // slot empty without advancing the cursor. With rows for monthStart and
                        // monthStart + 2, slot 0 is loaded, slot 1 stays zero and slot 2 is
                        // loaded.
                        for (int i = 0; i < days; i++) {
                            if (c.isAfterLast()) {
                                break;
                            }
                            long day = c.getLong(0);
                            if (day == monthStart + i) {
                                // load
                                slots[i].count = c.getLong(1);
                                slots[i].sum = c.getLong(2);
                                c.moveToNext();
                            } else if (day < monthStart + i) {
                                // loop until record found
                                c.moveToNext();
                                i--;
                            }
                        }
                        if (!c.isClosed()) {
                            c.close();
                        }
                    }
                } finally {
                    db.endTransaction();
                    db.close();
                }
            }
            return slots;
        }
    }

    /**
     * Returns 7 daily slots. Each cursor row is placed at the column TimeUtils.dayOffset gives
     * relative to start. At most 7 rows are read.
     */
    public HourlySlot[] getWeekSlots(long start, long end) {
        HourlySlot[] slots;
        synchronized (lock) {
            int days = 7;
            slots = new HourlySlot[days];
            for (int i = 0; i < days; i++) {
                slots[i] = new HourlySlot();
            }
            SQLiteDatabase db = openTransaction(false);
            if (db != null) {
                try {
                    Cursor c = dbHelper.queryDailyTotals(db, start, end);
                    if (c != null) {
                        c.moveToFirst();
                        for (int i = 0; i < days; i++) {
                            if (c.isAfterLast()) {
                                break;
                            }
                            int column = TimeUtils.dayOffset(c.getLong(0), start, days);
                            // A negative column means the day falls outside the week. The row is
                            // skipped but still counts toward the 7 reads.
                            if (0 <= column) {
                                slots[column].count = c.getLong(1);
                                slots[column].sum = c.getLong(2);
                            }
                            c.moveToNext();
                        }
                        if (!c.isClosed()) {
                            c.close();
                        }
                    }
                } finally {
                    db.endTransaction();
                    db.close();
                }
            }
        }
        return slots;
    }

    /**
     * Deletes all stored data in one committed transaction. If the database cannot be opened,
     * nothing is deleted and nothing is reported.
     */
    public void deleteAll() {
        synchronized (lock) {
            SQLiteDatabase db = openTransaction(true);
            if (db != null) {
                try {
                    dbHelper.deleteAll(db);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }

    /**
     * Parses the whole reader before touching the database. Any read or number-format error
     * returns false before any write. Lines with neither 49 nor 73 comma-separated fields are
     * ignored silently.
     */
    public boolean importCsv(BufferedReader br, int strategy) {
        String line;

        /*
         * 0 : clear the stored records first
         * 1 : only add records that are not stored yet
         * 2 : replace stored records with the imported ones
         */

        HashMap<Long, ArrayList<HourlySlot>> lines = new HashMap<>();

        while (true) {
            try {
                line = br.readLine();
                if (line != null) {
                    String[] valueArray = line.split(",");
                    // Field 0 is the id, fields 1 to 24 are hourly counts and fields 25 to 48 are
                    // hourly sums. In a 73-field line, the last 24 fields are not read.
                    if (valueArray.length == 49 || valueArray.length == 73) {
                        // parse basic fields
                        long recordId = Long.valueOf(valueArray[0]);

                        // parse into slots
                        ArrayList<HourlySlot> slots = new ArrayList<>();

                        for (int i = 0; i < 24; i++) {
                            HourlySlot slot = new HourlySlot();
                            slot.count = Long.valueOf(valueArray[i + 1]);
                            slot.sum = Long.valueOf(valueArray[24 + i + 1]);

                            slots.add(slot);
                        }

                        // Repeated ids are merged by adding the counts and sums hour by hour into
                        // a new list. Two lines for id 7 with hour 3 counts of 2 and 5 import as
                        // 7.
                        if (lines.containsKey(recordId)) { // sum up multiple entries for the same record
                            // make copy
                            ArrayList<HourlySlot> slots2 = new ArrayList<>();
                            ArrayList<HourlySlot> slotsOld = lines.get(recordId);
                            // add
                            for (int i = 0; i < 24; i++) {
                                HourlySlot slot = new HourlySlot();
                                slot.count = slotsOld.get(i).count + slots.get(i).count;
                                slot.sum = slotsOld.get(i).sum + slots.get(i).sum;
                                slots2.add(slot);
                            }
                            // replace
                            lines.remove(recordId);
                            lines.put(recordId, slots2);
                        } else {
                            lines.put(recordId, slots);
                        }
                    }
                } else {
                    break;
                }
            } catch (Exception e) {
                Log.e(getClass().getName(), "Exception", e);
                Analytics.getInstance().logException(getClass().getName(), e);
                return false;
            }
        }

        // at this point we should have all the data inserted into the list with multiple same entries
        synchronized (lock) {
            // existing record ids, used by strategies 1 and 2
            ArrayList<Long> recordIds = getPendingIds();
            // The pending ids are read before this transaction opens, since getPendingIds opens
            // and closes its own database.
            SQLiteDatabase db = openTransaction(true);
            if (db != null) {
                try {
                    // Strategy 0 clears stored data through deleteUpTo with Long.MAX_VALUE before
                    // inserting. Any strategy value other than 0, 1 or 2 inserts every parsed
                    // record without deleting anything first.
                    if (strategy == 0) {
                        // delete existing
                        dbHelper.deleteUpTo(db, Long.MAX_VALUE);
                    }

                    Iterator<Long> it = lines.keySet().iterator();

                    while (it.hasNext()) {
                        long id = it.next();
                        ArrayList<HourlySlot> slots = lines.get(id);
                        // decide whether to import based on strategy
                        if (strategy == 1 && recordIds.contains(id)) {
                            // skip
                            continue;
                        } else if (strategy == 2) {
                            // Strategy 2 deletes an existing record so that the 24 inserts below
                            // replace it instead of adding to its rows.
                            if (recordIds.contains(id)) {
                                // remove
                                dbHelper.deleteRecord(db, id);
                            }
                        }
                        // save
                        for (int j = 0; j < 24; j++) {
                            // Inserts hours 0 to 23 for each record inside the one transaction, so
                            // the whole import is committed together.
                            dbHelper.insertSlot(db, id, j, slots.get(j).count, slots.get(j).sum);
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    Log.e(getClass().getName(), "Exception", e);
                    Analytics.getInstance().logException(getClass().getName(), e);
                    // The transaction was not marked successful, so ending it in finally rolls
                    // back every delete and insert of this import.
                    return false;
                } finally {
                    db.endTransaction();
                    db.close();
                }
                return true;
            }
        }
        return false;
    }
}

/*
 * Static helpers for reading and writing rows of the table named by the string resource
 * table_alarm, through a DatabaseHelper the caller supplies. Rows are found by their _id column.
 * getRow returns one row as ContentValues, or null when none matches, and getAll wraps every row
 * in an AlarmRow. The methods close the cursors they open but never the helper, so the caller owns
 * its lifetime.
 */
package app.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public abstract class LocationTable {

    /**
     * Primary key column name used by getRow's selection and by getAll's id read; deleteRow and
     * updateRow write the same name inline.
     */
    static String idColumn = "_id";
    /**
     * Returns the new row id from insertOrThrow, which throws an SQLException instead of returning
     * -1 when the insert fails, for example on a duplicate _id.
     */
    public static long insertRow (ContentValues values, Context context, DatabaseHelper db) {
        String tableName = context.getResources().getString(R.string.table_alarm);
        return db.getWritableDatabase().insertOrThrow(tableName, null, values);
    }
    /**
     * Always returns true, even when no row matched rowId, because the count that delete returns
     * is discarded.
     */
    public static boolean deleteRow (long rowId, Context context, DatabaseHelper db) {
        String tableName = context.getResources().getString(R.string.table_alarm);
        String selection = "_id = ?";
        String[] selectionArgs = { "" + rowId };
        db.getWritableDatabase().delete(tableName, selection, selectionArgs);
        return true;
    }
    /**
     * Only the columns present in values are changed; returns true whatever number of rows was
     * updated, including zero.
     */
    public static boolean updateRow (long rowId, ContentValues values, Context context, DatabaseHelper db) {
        String tableName = context.getResources().getString(R.string.table_alarm);
        String selection = "_id = ?";
        String[] selectionArgs = { "" + rowId };
        db.getWritableDatabase().update(tableName, values, selection, selectionArgs);
        return true;
    }
    /**
     * Selects every column of the row whose _id equals id and copies five named columns into a
     * fresh ContentValues.
     */
    public static ContentValues getRow (long id, Context context, DatabaseHelper db) {
        ContentValues values = new ContentValues();
        String tableName = context.getResources().getString(R.string.table_alarm);
        String[] columnsToReturn = new String[]{"*"};
        String selection = idColumn + " = ?";
        String[] selectionArgs = { "" + id };
        Cursor cursor = db.getWritableDatabase().query(tableName, columnsToReturn, selection, selectionArgs, null, null, null, null);
        if (cursor.moveToFirst()) {
            // The value stored under alarm_column_id comes from that column, read as an int, and
            // not from _id, so a row inserted without it returns the column's table default.
            values.put(context.getResources().getString(R.string.alarm_column_id), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.alarm_column_id))));
            values.put(context.getResources().getString(R.string.alarm_column_name), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.alarm_column_name))));
            values.put(context.getResources().getString(R.string.alarm_column_time), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.alarm_column_time))));
            values.put(context.getResources().getString(R.string.alarm_column_longitude), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.alarm_column_longitude))));
            values.put(context.getResources().getString(R.string.alarm_column_latitude), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.alarm_column_latitude))));
        } else {
            // A missing row yields null rather than an empty ContentValues, so callers must check
            // for null before reading keys.
            values = null;
        }
        cursor.close();
        return values;
    }
    /**
     * Returns a raw ArrayList of AlarmRow, one per table row in the order the query yields them;
     * an empty table gives an empty list, not null.
     */
    public static ArrayList getAll (Context context, DatabaseHelper db) {
        ArrayList allAlarmRows = new ArrayList();
        String tableName = context.getResources().getString(R.string.table_alarm);
        String[] columnsToReturn = new String[]{"*"};
        Cursor cursor = db.getWritableDatabase().query(tableName, columnsToReturn, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                // Unlike getRow, the id stored here is _id itself, read as a long, and it is also
                // passed separately to the AlarmRow constructor.
                Long rowId = cursor.getLong(cursor.getColumnIndex(idColumn));
                values.put(idColumn, rowId);
                values.put(context.getResources().getString(R.string.alarm_column_name), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.alarm_column_name))));
                values.put(context.getResources().getString(R.string.alarm_column_time), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.alarm_column_time))));
                values.put(context.getResources().getString(R.string.alarm_column_longitude), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.alarm_column_longitude))));
                values.put(context.getResources().getString(R.string.alarm_column_latitude), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.alarm_column_latitude))));
                allAlarmRows.add(new AlarmRow(rowId, values));
                } while (cursor.moveToNext());
        }
        cursor.close();

        return allAlarmRows;

    }
}

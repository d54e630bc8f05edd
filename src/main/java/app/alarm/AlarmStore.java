/*
 * Reads and writes alarm rows in one SQLite table whose table and column names all come from
 * string resources. readAlarm and both list methods copy cursor columns into ContentValues keyed
 * by those names. findMatchingAlarm then narrows a query by decrypting one stored column. The
 * status methods go through readAlarm and updateAlarm. Every method except findMatchingAlarm uses
 * the DatabaseHelper the caller supplies; findMatchingAlarm opens and closes its own.
 */
package app.alarm;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;

import app.wifidirect.AesCipher;

import gmin.app.personalradar.free.R;

import java.util.ArrayList;

public abstract class AlarmStore {

	/**
	 * Must match the literal "_id = ?" used in the delete and update clauses.
	 */
	static String idColumn = "_id";

	/**
	 * Returns true whatever the number of rows deleted, including zero.
	 */
	public static boolean deleteAlarm(long id, Activity activity, DatabaseHelper databaseHelper) {
		String table = activity.getResources().getString(R.string.db_table_name);
		String idArg = "" + id;
		String where = "_id = ?";
		String[] params = new String[]{idArg};
		databaseHelper.getWritableDatabase().delete(table, where, params);
		return true;
	}

	/**
	 * Returns 0 when no row has this id. The column was read with getInt, so the stored value is
	 * an Integer and unboxes without a null.
	 */
	public static int getStatus(Context context, long _id, DatabaseHelper databaseHelper){
		ContentValues contentValues = readAlarm(_id, context, databaseHelper);
		if (contentValues == null) return 0;
		Resources res = context.getResources();
		return contentValues.getAsInteger(res.getString(R.string.db_python_stat));

	}

	/**
	 * Returns null when no row matches. Otherwise it returns a fixed set of columns that does not
	 * include _id; findMatchingAlarm adds _id itself.
	 */
	public static ContentValues readAlarm(long _id, Context context, DatabaseHelper databaseHelper) {

		ContentValues rset = new ContentValues();

		Resources res = context.getResources();
		String column_to_return = "*";
		String db_table_name = res.getString(R.string.db_table_name);
		String select = idColumn + " = ?";
		String selectArgs[] = {"" + _id};

		Cursor cursor = databaseHelper.getReadableDatabase().query(db_table_name, new String[]{column_to_return}, select, selectArgs, null, null, null, null);

		// Only the first row of the cursor is copied.
		if (cursor.moveToFirst()) {

			String pys = cursor.getString(cursor.getColumnIndex(res.getString(R.string.db_python_string)));
			rset.put(res.getString(R.string.db_python_string), pys);

			String dateTime = cursor.getString(cursor.getColumnIndex(res.getString(R.string.db_date_time)));
			rset.put(res.getString(R.string.db_date_time), dateTime);

			long time = cursor.getLong(cursor.getColumnIndex(res.getString(R.string.db_time)));
			rset.put(res.getString(R.string.db_time), time);

			String name = cursor.getString(cursor.getColumnIndex(res.getString(R.string.db_name)));
			rset.put(res.getString(R.string.db_name), name);

			String ssid = cursor.getString(cursor.getColumnIndex(res.getString(R.string.db_wifi_ssid)));
			rset.put(res.getString(R.string.db_wifi_ssid), ssid);

			String whatToCheck = cursor.getString(cursor.getColumnIndex(res.getString(R.string.db_what_to_check)));
			rset.put(res.getString(R.string.db_what_to_check), whatToCheck);

			String iid = cursor.getString(cursor.getColumnIndex(res.getString(R.string.db_iid)));
			rset.put(res.getString(R.string.db_iid), iid);

			int enabled = cursor.getInt(cursor.getColumnIndex(res.getString(R.string.db_enabled)));
			rset.put(res.getString(R.string.db_enabled), enabled);

			int status = cursor.getInt(cursor.getColumnIndex(res.getString(R.string.db_python_stat)));
			rset.put(res.getString(R.string.db_python_stat), status);

			int fromGps = cursor.getInt(cursor.getColumnIndex(res.getString(R.string.db_gps_from_position)));
			rset.put(res.getString(R.string.db_gps_from_position), fromGps);

			float lat = cursor.getFloat(cursor.getColumnIndex(res.getString(R.string.db_gps_lat)));
			rset.put(res.getString(R.string.db_gps_lat), lat);

			float lon = cursor.getFloat(cursor.getColumnIndex(res.getString(R.string.db_gps_lon)));
			rset.put(res.getString(R.string.db_gps_lon), lon);

			long gpsMinDist = cursor.getLong(cursor.getColumnIndex(res.getString(R.string.db_gps_min_dist)));
			rset.put(res.getString(R.string.db_gps_min_dist), gpsMinDist);

		} else {
			rset = null;
		}

		// Closed on both the found and the empty path before returning.
		cursor.close();

		return rset;
	}

	/**
	 * Returns every row sorted case-insensitively by name. It returns null, not an empty list,
	 * when the table has no rows, so callers must check for null.
	 */
	public static ArrayList listAlarms(Context context, DatabaseHelper databaseHelper) {
		ArrayList<AlarmRow> list = new ArrayList<AlarmRow>();
		Resources res = context.getResources();
		String column_to_return = "*";
		String db_table_name = res.getString(R.string.db_table_name);
		// Backticks quote the name column so the resource value is taken as an identifier.
		String sortBy = "`" + res.getString(R.string.db_name) + "` COLLATE NOCASE";
		Cursor cursor = databaseHelper.getReadableDatabase().query(db_table_name, new String[]{column_to_return}, null, null, null, null, sortBy, null);

		if (cursor.moveToFirst()) {
			int idx = 0;
			do {
				Long _id = cursor.getLong(cursor.getColumnIndex(idColumn));
				ContentValues contentValues = new ContentValues();

				String pys = cursor.getString(cursor.getColumnIndex(res.getString(R.string.db_python_string)));
				contentValues.put(res.getString(R.string.db_python_string), pys);

				String dateTime = cursor.getString(cursor.getColumnIndex(res.getString(R.string.db_date_time)));
				contentValues.put(res.getString(R.string.db_date_time), dateTime);

				long time = cursor.getLong(cursor.getColumnIndex(res.getString(R.string.db_time)));
				contentValues.put(res.getString(R.string.db_time), time);

				String name = cursor.getString(cursor.getColumnIndex(res.getString(R.string.db_name)));
				contentValues.put(res.getString(R.string.db_name), name);

				String ssid = cursor.getString(cursor.getColumnIndex(res.getString(R.string.db_wifi_ssid)));
				contentValues.put(res.getString(R.string.db_wifi_ssid), ssid);

				String whatToCheck = cursor.getString(cursor.getColumnIndex(res.getString(R.string.db_what_to_check)));
				contentValues.put(res.getString(R.string.db_what_to_check), whatToCheck);

				String iid = cursor.getString(cursor.getColumnIndex(res.getString(R.string.db_iid)));
				contentValues.put(res.getString(R.string.db_iid), iid);

				int enabled = cursor.getInt(cursor.getColumnIndex(res.getString(R.string.db_enabled)));
				contentValues.put(res.getString(R.string.db_enabled), enabled);

				int status = cursor.getInt(cursor.getColumnIndex(res.getString(R.string.db_python_stat)));
				contentValues.put(res.getString(R.string.db_python_stat), status);

				int fromGps = cursor.getInt(cursor.getColumnIndex(res.getString(R.string.db_gps_from_position)));
				contentValues.put(res.getString(R.string.db_gps_from_position), fromGps);

				float lat = cursor.getFloat(cursor.getColumnIndex(res.getString(R.string.db_gps_lat)));
				contentValues.put(res.getString(R.string.db_gps_lat), lat);

				float lon = cursor.getFloat(cursor.getColumnIndex(res.getString(R.string.db_gps_lon)));
				contentValues.put(res.getString(R.string.db_gps_lon), lon);

				long gpsMinDist = cursor.getLong(cursor.getColumnIndex(res.getString(R.string.db_gps_min_dist)));
				contentValues.put(res.getString(R.string.db_gps_min_dist), gpsMinDist);

				AlarmRow alarmRow = new AlarmRow(_id, contentValues);
				// idx always equals the list size, so add(idx++, ...) appends in cursor order.
				list.add(idx++, alarmRow);
			} while (cursor.moveToNext());
		} else {
			list = null;
		}

		cursor.close();

		return list;
	}

	/**
	 * Selects rows with enabled = 1 and latitude other than 0, keeping only the name, state and
	 * GPS columns. Unlike listAlarms, it returns an empty list when nothing matches.
	 */
	public static ArrayList listActiveAlarms(Context context, DatabaseHelper databaseHelper) {
		ArrayList<AlarmRow> list = new ArrayList<AlarmRow>();
		Resources res = context.getResources();
		String column_to_return = "*";
		String db_table_name = res.getString(R.string.db_table_name);
		String select = "";
		select += res.getString(R.string.db_enabled) + " = ?";
		select += " AND ";
		select += res.getString(R.string.db_gps_lat) + " <> ? ";
		String[] selectArgs = {"1", "0"};
		Cursor cursor = databaseHelper.getReadableDatabase().query(db_table_name, new String[]{column_to_return}, select, selectArgs, null, null, null, null);

		if (cursor.moveToFirst()) {
			int idx = 0;
			do {
				Long _id = cursor.getLong(cursor.getColumnIndex(idColumn));
				ContentValues contentValues = new ContentValues();

				String name = cursor.getString(cursor.getColumnIndex(res.getString(R.string.db_name)));
				contentValues.put(res.getString(R.string.db_name), name);

				int enabled = cursor.getInt(cursor.getColumnIndex(res.getString(R.string.db_enabled)));
				contentValues.put(res.getString(R.string.db_enabled), enabled);

				int status = cursor.getInt(cursor.getColumnIndex(res.getString(R.string.db_python_stat)));
				contentValues.put(res.getString(R.string.db_python_stat), status);

				int fromGps = cursor.getInt(cursor.getColumnIndex(res.getString(R.string.db_gps_from_position)));
				contentValues.put(res.getString(R.string.db_gps_from_position), fromGps);

				float lat = cursor.getFloat(cursor.getColumnIndex(res.getString(R.string.db_gps_lat)));
				contentValues.put(res.getString(R.string.db_gps_lat), lat);

				float lon = cursor.getFloat(cursor.getColumnIndex(res.getString(R.string.db_gps_lon)));
				contentValues.put(res.getString(R.string.db_gps_lon), lon);

				long gpsMinDist = cursor.getLong(cursor.getColumnIndex(res.getString(R.string.db_gps_min_dist)));
				contentValues.put(res.getString(R.string.db_gps_min_dist), gpsMinDist);

				AlarmRow alarmRow = new AlarmRow(_id, contentValues);
				list.add(idx++, alarmRow);
			} while (cursor.moveToNext());
		}

		cursor.close();

		return list;
	}

	/**
	 * insertOrThrow throws SQLException on failure, so a returned value is always the new row id.
	 */
	public static long insertAlarm(ContentValues values, Activity activity, DatabaseHelper databaseHelper) {
		String table = activity.getResources().getString(R.string.db_table_name);
		return databaseHelper.getWritableDatabase().insertOrThrow(table, null, values);
	}

	/**
	 * Finds the first enabled row whose python-string column equals tmac and whose date-time
	 * column, decrypted with key, also equals tmac. It returns that row from readAlarm with _id
	 * added, or null when none qualifies.
	 */
	public static ContentValues findMatchingAlarm(Context context, String tmac, String key) {
		ContentValues rset = null;
		SettingsStore s = new SettingsStore(context);
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		String db_table_name = context.getResources().getString(R.string.db_table_name);
		// Only these columns are fetched, because the full row is re-read through readAlarm once a
		// match is found.
		String column_to_return[] = {idColumn, context.getString(R.string.db_enabled), context.getString(R.string.db_python_string), context.getString(R.string.db_name), context.getString(R.string.db_date_time)};
		String selectArgs[] = {"1", tmac};
		String select = context.getString(R.string.db_enabled) + " = ? AND " + context.getString(R.string.db_python_string) + " = ?";
		Long _id;
		Cursor cursor = databaseHelper.getReadableDatabase().query(db_table_name, column_to_return, select, selectArgs, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				_id = cursor.getLong(cursor.getColumnIndex(idColumn));
				String encrIid = cursor.getString(cursor.getColumnIndex(context.getString(R.string.db_date_time)));
				boolean match = false;

				// a failing decryption (or a missing value) counts as no match
				try {
					String decIid = AesCipher.decrypt(encrIid, key);
					if (tmac.equals(decIid)) {
						match = true;
					}
				} catch (Exception e) {
				}

				if (match) {
					// readAlarm runs on the same helper before it is closed below. The break stops
					// at the first match.
					rset = readAlarm(_id, context, databaseHelper);
					rset.put(idColumn, _id);
					break;
				}

			} while (cursor.moveToNext());
		}

		cursor.close();
		// This helper was opened here, so it is closed here; the caller's helpers are left alone.
		databaseHelper.close();

		return rset;
	}

	/**
	 * Writes just the status column of the row with this id, through updateAlarm.
	 */
	public static void setStatus(Context context, long _id, DatabaseHelper databaseHelper, int status) {
		ContentValues alarmRowValues = new ContentValues();
		alarmRowValues.put(context.getResources().getString(R.string.db_python_stat), status);
		AlarmStore.updateAlarm(_id, alarmRowValues, context, databaseHelper);
	}

	/**
	 * Updates only the columns present in values. Returns true even when no row has this id.
	 */
	public static boolean updateAlarm(long id, ContentValues values, Context context, DatabaseHelper databaseHelper) {
		String table = context.getResources().getString(R.string.db_table_name);
		String idArg = "" + id;
		String where = "_id = ?";
		String[] params = new String[]{idArg};
		databaseHelper.getWritableDatabase().update(table, values, where, params);
		return true;
	}

}

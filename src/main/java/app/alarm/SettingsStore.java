/*
 * Creates and seeds the app's SQLite tables and offers a key/value store over the settings table.
 * initDatabase reads the context that the constructor saves in a static field. It probes each
 * table with a query, creates any that are missing and fills some with default rows, then calls
 * insertDefaults to add settings keys and contact columns that older databases may lack. readAll,
 * getValue and setValue are static, take their own Context, and open and close a new
 * DatabaseHelper on each call. setValue only updates keys that already exist, so every key must
 * first be created by initDatabase or putDefault.
 */
package app.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

public class SettingsStore {

   // constructor
   public SettingsStore( Context context )
   {
     // The field is static, so the context passed to the most recently constructed instance is
     // shared by all instances and is what initDatabase uses.
     appContext = context;
   }

    private static Context appContext;

    /**
     * Inserts keyName with value only when readAll shows the key absent, so a value already stored
     * is never overwritten. Each call rereads the whole settings table and opens a helper of its
     * own. Always returns true; insertOrThrow throws if the insert fails.
     */
    private static boolean putDefault (Context context, String keyName, String value) {
        ContentValues data = readAll(context);
        if (!data.containsKey(keyName)) {
            ContentValues values = new ContentValues();
            String table = context.getResources().getString(R.string.table_settings);
            DatabaseHelper db = new DatabaseHelper(context);
            values.clear();
            values.put(context.getResources().getString(R.string.settings_column_key), keyName);
            values.put(context.getResources().getString(R.string.settings_column_value), value);
            db.getWritableDatabase().insertOrThrow(table, null, values);
            db.close();
        }
        return true;
    }

    private static boolean addColumnIfMissing(Context context, String table, String newColumn, String typeColumn, String defaultValue) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        // table_info returns one row per column, with the column name at index 1. The table name
        // is concatenated into the SQL, so it must be a plain identifier.
        Cursor cursor = dbHelper.getWritableDatabase().rawQuery("PRAGMA table_info(" + table + ")", null);
        if (cursor.moveToFirst()) {
            do {
                String name = cursor.getString(1);
                if (name.equals(newColumn)) {
                    cursor.close();
                    dbHelper.close();
                    return true;
                }
            } while (cursor.moveToNext());
            dbHelper.getWritableDatabase().execSQL("ALTER TABLE " + table + " ADD COLUMN " + newColumn + " " + typeColumn + " DEFAULT " + defaultValue);
        }
        cursor.close();
        dbHelper.close();
        return true;
    }

    /**
     * Returns every setting as a key-to-value string map. On an empty table or a failed query,
     * such as one on a missing table, the result is empty, never null.
     */
    public static ContentValues readAll (Context context) {
        ContentValues aValues = new ContentValues();
        String tableName = context.getResources().getString(R.string.table_settings);
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        Cursor cursor = null;
        boolean success = true;
        String columnKey = context.getResources().getString(R.string.settings_column_key);
        String columnValue = context.getResources().getString(R.string.settings_column_value);
        String[] columnsArray = {context.getString(R.string.settings_column_key), context.getString(R.string.settings_column_value)};

        try {
            // A missing settings table makes query throw. The exception is caught, so readAll can
            // run before initDatabase has created the table.
            cursor = dbHelper.getWritableDatabase().query(tableName, columnsArray, null, null, null, null, null, null);
        } catch ( Exception e ) {
            success = false;
        }

        if ( success == true ) {
            if (cursor.moveToFirst()) {  // there are entries in db
                do {
                    // Keys are the table's primary key, so each appears once; if one were
                    // repeated, the later put would overwrite the earlier.
                    aValues.put(cursor.getString(cursor.getColumnIndex(columnKey)), cursor.getString(cursor.getColumnIndex(columnValue)));
                } while (cursor.moveToNext());
            }
        }

        // cursor stays null when query threw, hence the check before closing.
        if ( cursor != null )  cursor.close();
        dbHelper.close();
        return aValues;
    }


    /**
     * Returns the stored string for keyName, or null when the key is absent, its value is SQL
     * NULL, or the query throws.
     */
    public static String getValue (Context context, String keyName) {
        String tableName = context.getResources().getString(R.string.table_settings);
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        String value = null;
        ContentValues values = new ContentValues();
        String columnValue = context.getResources().getString(R.string.settings_column_value);
        String[] columnsArray = {context.getString(R.string.settings_column_key), context.getString(R.string.settings_column_value)};
        String selection = context.getString(R.string.settings_column_key) + " = ?";
        String[] selectionArgs = {keyName};
        Cursor cursor = null;
        try {
            cursor = dbHelper.getWritableDatabase().query(tableName, columnsArray, selection, selectionArgs, null, null, null, null);
            if (cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndex(columnValue));
            }
        } catch ( Exception e ) {
            value = null;
        }
        if ( cursor != null )   cursor.close();
        dbHelper.close();
        return value;
    }

    /**
     * Writes value only into an existing row for keyName. When no row matches, update changes
     * nothing and the key stays absent, with no error.
     */
    public static void setValue (Context context, String keyName, String value) {
        DatabaseHelper db = new DatabaseHelper(context);
        SQLiteDatabase dbWritable;
        ContentValues values = new ContentValues();
        String selection = context.getString(R.string.settings_column_key) + " = ?";
        String[] selectionArgs = {keyName};

        String table = context.getResources().getString(R.string.table_settings);
        values.clear();
        // Concatenating with an empty string turns a null value into the four-letter text null
        // rather than storing SQL NULL.
        values.put(context.getString(R.string.settings_column_value), value + "");
        dbWritable = db.getWritableDatabase();
        dbWritable.update(table, values, selection, selectionArgs);
        db.close();
    }

    // makes sure newer settings and contact columns exist
    private static void insertDefaults(Context context) {
        // These nine keys and values repeat the last nine that initDatabase seeds into a new
        // settings table. For such a table putDefault skips them all; for a table created with
        // fewer keys it adds the missing ones.
        putDefault(context, context.getString(R.string.setting_name_mail_subject), "");
        putDefault(context, context.getString(R.string.setting_name_mail_track), "0");
        putDefault(context, context.getString(R.string.setting_name_mail_track_interval), "0.0");
        putDefault(context, context.getString(R.string.setting_name_mail_until), "1.0");
        putDefault(context, context.getString(R.string.setting_name_mail_img_width), "150");
        putDefault(context, context.getString(R.string.setting_name_location_found), "1");
        putDefault(context, context.getString(R.string.setting_name_mail_latlon), "52.235136,13.782740");
        putDefault(context, context.getString(R.string.setting_name_setup_complete), "0");
        putDefault(context, context.getString(R.string.setting_name_mail_body), "");
        addColumnIfMissing(context, context.getString(R.string.table_contacts), context.getString(R.string.contact_column_lastping_lat), "REAL", "-1.0");
        addColumnIfMissing(context, context.getString(R.string.table_contacts), context.getString(R.string.contact_column_lastping_lon), "REAL", "-1.0");
        addColumnIfMissing(context, context.getString(R.string.table_contacts), context.getString(R.string.contact_column_lastping_time), "INTEGER", "-1");
    }


    /**
     * Creates whichever of the settings, location, contacts, whitelist and alarm tables is
     * missing, seeds new settings, contacts and alarm tables with default rows, then runs
     * insertDefaults. It reuses one helper and one cursor variable for all probes, and it returns
     * true in every case.
     */
    public  boolean initDatabase() {

        Resources resources = appContext.getApplicationContext().getResources();

        // get helper object
        DatabaseHelper databaseHelper = new DatabaseHelper(appContext);

        // used at queries
        String[] selectionArgs = {};
        // Every table except settings is probed through this _id column.
        String[] columns = {"_id"};
        Cursor cursor = null;

        // create table SETTINGS, which contains some general settings
        // if it doesnt exist yet
        String tableName = appContext.getResources().getString(R.string.table_settings);
        // A table is judged to exist when a query on it does not throw; sqlite_master is not
        // consulted.
        boolean exists = true;

        // try to select all entries of the first column. If table does not exists - catch exception
        try {
            // Empty strings for the selection, grouping, ordering and limit clauses count as
            // absent, so this selects every key. Only whether an exception is thrown matters here.
            cursor = databaseHelper.getWritableDatabase().
                    query(tableName, new String[]{appContext.getString(R.string.settings_column_key)}, "", selectionArgs, "", "", "", "");
        } catch (Exception e) {
            exists = false;
        }

        if (!exists) {
            // provide query string

            String theQuery = "CREATE TABLE " + tableName + "(" + resources.getString(R.string.settings_column_key) +
                    " TEXT PRIMARY KEY," + resources.getString(R.string.settings_column_value) +
                    " TEXT DEFAULT '')";
            // execute query; the default values are only written if the table could be created
            boolean created = true;
            // The key column is TEXT PRIMARY KEY, so each setting name is unique and a second
            // insertOrThrow of the same key would throw.
            try {
                databaseHelper.getWritableDatabase().execSQL(theQuery);
            } catch (Exception e) {
                created = false;
            }
            // Seeding runs only when CREATE succeeded, so a failed CREATE leaves the table
            // unfilled instead of failing on the inserts.
            if (created) {
                // Sets the database's user version to 1 and its locale to the device default.
                databaseHelper.getWritableDatabase().setVersion(1);
                databaseHelper.getWritableDatabase().setLocale(Locale.getDefault());

                // fill some default values into table settings
                ContentValues values = new ContentValues();
                // Each block clears values so no column carries over from the previous row, then
                // inserts one setting. Values are stored as text, so numeric settings such as 8 or
                // 0.0 are kept as strings.
                values.clear();
                values.put(resources.getString(R.string.settings_column_key), resources.getString(R.string.setting_name_alarm_status));
                values.put(resources.getString(R.string.settings_column_value), "" + "0");
                databaseHelper.getWritableDatabase().insertOrThrow(tableName, null, values);
                values.clear();
                values.put(resources.getString(R.string.settings_column_key), resources.getString(R.string.setting_name_alarm_time));
                values.put(resources.getString(R.string.settings_column_value), "" + "");
                databaseHelper.getWritableDatabase().insertOrThrow(tableName, null, values);
                values.clear();
                values.put(resources.getString(R.string.settings_column_key), resources.getString(R.string.setting_name_alarm_next));
                values.put(resources.getString(R.string.settings_column_value), "" + "");
                databaseHelper.getWritableDatabase().insertOrThrow(tableName, null, values);
                values.clear();
                values.put(resources.getString(R.string.settings_column_key), resources.getString(R.string.setting_name_alarm_refresh));
                values.put(resources.getString(R.string.settings_column_value), "" + "8");
                databaseHelper.getWritableDatabase().insertOrThrow(tableName, null, values);
                values.clear();
                values.put(resources.getString(R.string.settings_column_key), resources.getString(R.string.setting_name_alarm_http_url));
                values.put(resources.getString(R.string.settings_column_value), "" + "0");
                databaseHelper.getWritableDatabase().insertOrThrow(tableName, null, values);
                values.clear();
                values.put(resources.getString(R.string.settings_column_key), resources.getString(R.string.setting_name_alarm_http_username));
                values.put(resources.getString(R.string.settings_column_value), "" + "");
                databaseHelper.getWritableDatabase().insertOrThrow(tableName, null, values);
                values.clear();
                values.put(resources.getString(R.string.settings_column_key), resources.getString(R.string.setting_name_alarm_http_password));
                values.put(resources.getString(R.string.settings_column_value), "" + "");
                databaseHelper.getWritableDatabase().insertOrThrow(tableName, null, values);
                values.clear();
                values.put(resources.getString(R.string.settings_column_key), resources.getString(R.string.setting_name_alarm_http_timeout));
                values.put(resources.getString(R.string.settings_column_value), "" + "8");
                databaseHelper.getWritableDatabase().insertOrThrow(tableName, null, values);
                values.clear();
                values.put(resources.getString(R.string.settings_column_key), resources.getString(R.string.setting_name_alarm_http_mailing));
                values.put(resources.getString(R.string.settings_column_value), "" + "1");
                databaseHelper.getWritableDatabase().insertOrThrow(tableName, null, values);
                values.clear();
                values.put(resources.getString(R.string.settings_column_key), resources.getString(R.string.setting_name_alarm_http_texting));
                values.put(resources.getString(R.string.settings_column_value), "" + "1");
                databaseHelper.getWritableDatabase().insertOrThrow(tableName, null, values);
                values.clear();
                values.put(resources.getString(R.string.settings_column_key), resources.getString(R.string.setting_name_mail_subject));
                values.put(resources.getString(R.string.settings_column_value), "" + "");
                databaseHelper.getWritableDatabase().insertOrThrow(tableName, null, values);
                values.clear();
                values.put(resources.getString(R.string.settings_column_key), resources.getString(R.string.setting_name_mail_body));
                values.put(resources.getString(R.string.settings_column_value), "" + "");
                databaseHelper.getWritableDatabase().insertOrThrow(tableName, null, values);
                values.clear();
                values.put(resources.getString(R.string.settings_column_key), resources.getString(R.string.setting_name_mail_track));
                values.put(resources.getString(R.string.settings_column_value), "" + "0");
                databaseHelper.getWritableDatabase().insertOrThrow(tableName, null, values);
                values.clear();
                values.put(resources.getString(R.string.settings_column_key), resources.getString(R.string.setting_name_mail_track_interval));
                values.put(resources.getString(R.string.settings_column_value), "" + "0.0");
                databaseHelper.getWritableDatabase().insertOrThrow(tableName, null, values);
                values.clear();
                values.put(resources.getString(R.string.settings_column_key), resources.getString(R.string.setting_name_mail_until));
                values.put(resources.getString(R.string.settings_column_value), "" + "1.0");
                databaseHelper.getWritableDatabase().insertOrThrow(tableName, null, values);
                values.clear();
                values.put(resources.getString(R.string.settings_column_key), resources.getString(R.string.setting_name_mail_img_width));
                values.put(resources.getString(R.string.settings_column_value), "" + "150");
                databaseHelper.getWritableDatabase().insertOrThrow(tableName, null, values);
                values.clear();
                values.put(resources.getString(R.string.settings_column_key), resources.getString(R.string.setting_name_location_found));
                values.put(resources.getString(R.string.settings_column_value), "" + "1");
                databaseHelper.getWritableDatabase().insertOrThrow(tableName, null, values);
                values.clear();
                values.put(resources.getString(R.string.settings_column_key), resources.getString(R.string.setting_name_mail_latlon));
                values.put(resources.getString(R.string.settings_column_value), "" + "52.235136,13.782740");
                databaseHelper.getWritableDatabase().insertOrThrow(tableName, null, values);
                values.clear();
                values.put(resources.getString(R.string.settings_column_key), resources.getString(R.string.setting_name_setup_complete));
                values.put(resources.getString(R.string.settings_column_value), "" + "0");
                databaseHelper.getWritableDatabase().insertOrThrow(tableName, null, values);

                // Only when the settings table is newly created, a private shared-preferences file
                // is given an int set to 0. commit writes synchronously and returns once it is
                // stored.
                SharedPreferences preferences = appContext.getSharedPreferences("japf", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed;
                ed = preferences.edit();
                ed.putInt("scs", 0);
                ed.commit();
            }
        }

        // create table LOCATION, which contains all locations of actual alarms
        tableName = resources.getString(R.string.table_location);
        exists = true;

        // check if table exists
        try {
            // Closes the previous probe cursor before the variable is reused; if the settings
            // probe threw, cursor is still null here.
            if (cursor != null) cursor.close();
            // The final argument is a LIMIT of 1, so the probe reads at most one row.
            cursor = databaseHelper.getWritableDatabase().
                    query(tableName, columns, "", selectionArgs, "", "", "", "1");
        } catch (Exception e) {
            exists = false;
        }

        // if it does not exists, create a new one
        if (!exists) {

            // create columns as defined in strings.xml
            String theQuery = "CREATE TABLE " + tableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    resources.getString(R.string.location_column_name) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.location_column_address) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.location_column_polygons) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.location_column_fence) + " INTEGER DEFAULT -1," +
                    resources.getString(R.string.settings_column_alarm) + " INTEGER DEFAULT -1 )";

            // execute query
            try {
                // A failed CREATE is swallowed. The table then stays missing, and the next call to
                // initDatabase probes and tries again.
                databaseHelper.getWritableDatabase().execSQL(theQuery);
            } catch (Exception e) {
            }

        }

        // create table contact, which contains the contacts
        tableName = resources.getString(R.string.table_contacts);
        exists = true;

        // check if table exists
        try {
            // The same close-then-probe step as for the location table, here for the contacts
            // table.
            if (cursor != null) cursor.close();
            cursor = databaseHelper.getWritableDatabase().
                    query(tableName, columns, "", selectionArgs, "", "", "", "1");
        } catch (Exception e) {
            exists = false;
        }

        // if it does not exists, create a new one
        if (!exists) {

            // create columns as defined in strings.xml
            String theQuery = "CREATE TABLE " + tableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    resources.getString(R.string.contact_column_name) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.contact_column_surname) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.contact_column_lastcall) + " INTEGER," +
                    resources.getString(R.string.contact_column_note) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.contact_column_number) + " TEXT DEFAULT '', " +
                    resources.getString(R.string.contact_column_mail) + " TEXT DEFAULT '', " +
                    resources.getString(R.string.contact_column_address) + " TEXT DEFAULT ''," +
                    resources.getString(R.string.contact_column_selected) + " INTEGER DEFAULT 1," +
                    resources.getString(R.string.contact_column_mailalways) + " INTEGER DEFAULT 0," +
                    resources.getString(R.string.contact_column_textalways) + " INTEGER DEFAULT 0," +
                    resources.getString(R.string.settings_column_alarm) + " INTEGER DEFAULT -1," +
                    resources.getString(R.string.contact_column_lastping_lat) + " REAL DEFAULT -1.0," +
                    resources.getString(R.string.contact_column_lastping_lon) + " REAL DEFAULT -1.0," +
                    resources.getString(R.string.contact_column_lastping_time) + " DATE DEFAULT -1 )";

            // execute query
            try {
                // Errors are swallowed here too, but the version, locale and insert steps below
                // run whenever the probe failed, so a failed CREATE surfaces as an exception from
                // the first insertOrThrow.
                databaseHelper.getWritableDatabase().execSQL(theQuery);
            } catch (Exception e) {
            }


            // Repeats the version and locale settings from the settings branch, here after a new
            // contacts table is created.
            databaseHelper.getWritableDatabase().setVersion(1);
            databaseHelper.getWritableDatabase().setLocale(Locale.getDefault());

            // push values into the created table
            ContentValues values = new ContentValues();
            // Two sample contacts are added. Columns left out take their declared defaults:
            // selected 1, mailalways and textalways 0, the alarm column -1, and the last-ping
            // fields -1.0 or -1.
            values.clear();
            values.put(resources.getString(R.string.contact_column_name), resources.getString(R.string.contact_default_name_one));
            values.put(resources.getString(R.string.contact_column_surname), resources.getString(R.string.contact_default_surname_one));
            values.put(resources.getString(R.string.contact_column_lastcall), -1);
            values.put(resources.getString(R.string.contact_column_note), resources.getString(R.string.contact_default_note_one));
            values.put(resources.getString(R.string.contact_column_number), "+41601601601");
            values.put(resources.getString(R.string.contact_column_mail), "contact@one.example");
            values.put(resources.getString(R.string.contact_column_address), resources.getString(R.string.contact_default_address_one));
            databaseHelper.getWritableDatabase().insertOrThrow(tableName, null, values);

            values.clear();
            values.put(resources.getString(R.string.contact_column_name), resources.getString(R.string.contact_default_name_two));
            values.put(resources.getString(R.string.contact_column_surname), resources.getString(R.string.contact_default_surname_two));
            values.put(resources.getString(R.string.contact_column_lastcall), -1);
            values.put(resources.getString(R.string.contact_column_note), resources.getString(R.string.contact_default_note_two));
            values.put(resources.getString(R.string.contact_column_number), "+41602602602");
            values.put(resources.getString(R.string.contact_column_mail), "contact@two.example");
            values.put(resources.getString(R.string.contact_column_address), resources.getString(R.string.contact_default_address_two));
            databaseHelper.getWritableDatabase().insertOrThrow(tableName, null, values);
        }

        // create table whitelist, which contains whitelisted numbers
        tableName = resources.getString(R.string.table_whitelist);
        exists = true;

        // check if table exists
        try {
            if (cursor != null) cursor.close();
            cursor = databaseHelper.getWritableDatabase().
                    query(tableName, columns, "", selectionArgs, "", "", "", "1");
        } catch (Exception e) {
            exists = false;
        }

        // if it does not exists, create a new one
        if (!exists) {

            // create columns as defined in strings.xml
            String theQuery = "CREATE TABLE " + tableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    resources.getString(R.string.whitelist_column_number) + " TEXT DEFAULT -1," +
                    resources.getString(R.string.whitelist_column_name) + " INTEGER DEFAULT 0," +
                    resources.getString(R.string.settings_column_alarm) + " INTEGER DEFAULT -1 )";

            // execute query
            try {
                // As elsewhere, a failed CREATE is ignored. The whitelist table gets no seed rows.
                databaseHelper.getWritableDatabase().execSQL(theQuery);
            } catch (Exception e) {
            }
        }

        // create table alarm, which contains all actual alarms
        tableName = resources.getString(R.string.table_alarm);
        exists = true;

        // check if table exists
        try {
            if (cursor != null) cursor.close();
            cursor = databaseHelper.getWritableDatabase().
                    query(tableName, columns, "", selectionArgs, "", "", "", "1");
        } catch (Exception e) {
            exists = false;
        }

        // if it does not exists, create a new one
        if (!exists) {

            // create columns as defined in strings.xml
            String theQuery = "CREATE TABLE " + tableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    resources.getString(R.string.alarm_column_id) +
                    " INTEGER DEFAULT -1," + resources.getString(R.string.alarm_column_name) +
                    " STRING DEFAULT ''," + resources.getString(R.string.alarm_column_time) +
                    " STRING DEFAULT ''," + resources.getString(R.string.alarm_column_longitude) +
                    " REAL DEFAULT -1.0," + resources.getString(R.string.alarm_column_latitude) +
                    " REAL DEFAULT -1.0 )";

            // execute query
            try {
                // If this CREATE fails, the sample inserts below still run, and insertOrThrow
                // inside LocationTable.insertRow throws.
                databaseHelper.getWritableDatabase().execSQL(theQuery);
            } catch (Exception e) {
            }

            // push values into the created table
            ContentValues values = new ContentValues();
            // alarm_column_id is never set here, so both sample rows take its default of -1, which
            // LocationTable.getRow then returns under that key.
            values.clear();

            // The _id values are set explicitly, so on a new table the sample rows get ids 1 and
            // 2.
            values.put("_id", 1);
            values.put(resources.getString(R.string.alarm_column_name), appContext.getString(R.string.alarm_default_name_one));
            values.put(resources.getString(R.string.alarm_column_time), "15:30 !");
            values.put(resources.getString(R.string.alarm_column_latitude), 52.237688);
            values.put(resources.getString(R.string.alarm_column_longitude), 13.783475);
            // LocationTable.insertRow writes to the table named by table_alarm, the same table
            // created just above.
            LocationTable.insertRow(values, appContext, databaseHelper);

            // values is reused without clearing, but every key set for the first row is
            // overwritten here, so nothing from the first row carries over.
            values.put("_id", 2);
            values.put(resources.getString(R.string.alarm_column_name), appContext.getString(R.string.alarm_default_name_two));
            values.put(resources.getString(R.string.alarm_column_time), "7:45 pm !");
            values.put(resources.getString(R.string.alarm_column_latitude), 52.372031);
            values.put(resources.getString(R.string.alarm_column_longitude), 13.520069);
            LocationTable.insertRow(values, appContext, databaseHelper);
        }

        // fill in default values
        insertDefaults(appContext);

        // cleanup
        if (cursor != null)
            cursor.close();
        // insertDefaults, called just above on every run, opens and closes its own helpers for
        // each key. This helper's connection is released only here, after the last probe cursor is
        // closed.
        databaseHelper.close();

        // Returns true whether or not any CREATE or insert step failed.
        return true;
    }

}

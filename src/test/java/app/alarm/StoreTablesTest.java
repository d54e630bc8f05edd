/*
 * Checks the SQLite stores on the tables SettingsStore.initDatabase builds: LocationTable for
 * places and AlarmStore for peers. Each goes through insert, read, update or status change, and
 * delete. makeTables runs before each test: it initialises the database, then opens a
 * DatabaseHelper over the same file for the store calls. Column keys are string resources read
 * through s, and rows come back as ContentValues. The last test encrypts a radar id the way
 * AesCipher.decrypt reverses it and checks that AlarmStore.findMatchingAlarm finds a peer only
 * under the right key.
 */
package app.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.ContentValues;
import android.util.Base64;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import gmin.app.personalradar.free.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Places (LocationTable) and peers (AlarmStore) in the tables SettingsStore.initDatabase makes. */
@RunWith(RobolectricTestRunner.class)
public class StoreTablesTest {
    private Activity activity;
    private DatabaseHelper db;

    @Before
    public void makeTables() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This call must come first: DatabaseHelper.onCreate makes no tables, so without it every
        // store call would find no table.
        new SettingsStore(activity).initDatabase();
        db = new DatabaseHelper(activity);
    }

    private String s(int id) {
        return activity.getString(id);
    }

    @Test
    public void placeRoundTrip() {
        assertEquals(2, LocationTable.getAll(activity, db).size());   // the two default places
        ContentValues v = new ContentValues();
        v.put(s(R.string.location_name), "Home");
        v.put(s(R.string.location_latitudeValue), 52.5);
        v.put(s(R.string.location_longitudeValue), 13.4);
        long id = LocationTable.insertRow(v, activity, db);
        // The row comes back under other keys than it was put with: the name under nameplace and
        // the latitude under an_latitude, plus a type of -1 that the insert never set.
        ContentValues row = LocationTable.getRow(id, activity, db);
        assertEquals("Home", row.getAsString(s(R.string.nameplace)));
        assertEquals(52.5, row.getAsDouble(s(R.string.an_latitude)), 1e-9);
        assertEquals(-1, (int) row.getAsInteger(s(R.string.app_TblLocations_Row_type)));
        // A value put under an_share_url is read back under alarm_column_time after the update.
        v.put(s(R.string.an_share_url), "desc");
        LocationTable.updateRow(id, v, activity, db);
        assertEquals("desc", LocationTable.getRow(id, activity, db).getAsString(s(R.string.alarm_column_time)));
        // After a delete, getRow returns null rather than an empty row.
        LocationTable.deleteRow(id, activity, db);
        assertNull(LocationTable.getRow(id, activity, db));
    }

    @Test
    public void peerRoundTrip() {
        assertEquals(2, AlarmStore.listAlarms(activity, db).size());   // the two default peers
        ContentValues v = new ContentValues();
        // The radar id (name/address, the form WifiDirectPresence announces) goes in under
        // activity_area_id and comes back under db_python_string. Enabled defaults to 1, latitude
        // to -1 and status to 0.
        v.put(s(R.string.activity_area_id), "Ann/a2:c4:53:7f:56");
        v.put(s(R.string.activity_name), "Ann");
        long id = AlarmStore.insertAlarm(v, activity, db);
        ContentValues row = AlarmStore.readAlarm(id, activity, db);
        assertEquals("Ann", row.getAsString(s(R.string.db_name)));
        assertEquals("Ann/a2:c4:53:7f:56", row.getAsString(s(R.string.db_python_string)));
        assertEquals(1, (int) row.getAsInteger(s(R.string.db_enabled)));
        assertEquals(-1f, row.getAsFloat(s(R.string.db_gps_lat)), 0f);
        assertEquals(0, AlarmStore.getStatus(activity, id, db));
        AlarmStore.setStatus(activity, id, db, -1);
        assertEquals(-1, AlarmStore.getStatus(activity, id, db));
        AlarmStore.deleteAlarm(id, activity, db);
        assertNull(AlarmStore.readAlarm(id, activity, db));
    }

    /** As AesCipher.decrypt documents: AES/ECB/PKCS5Padding, key from SHA-256 of the key string, Base64. */
    public static String encrypt(String text, String key) throws Exception {
        // The key is the same as decrypt uses: the first 16 bytes of SHA-256, so AES-128. The
        // 18-byte id used below pads to two blocks, 32 bytes, which is 44 Base64 characters.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /**
     * Stores a peer with its radar id in plain text and, under db_date_time, the stored text that
     * findMatchingAlarm will try to decrypt.
     */
    private long storePeer(String radarId, String storedId) {
        ContentValues v = new ContentValues();
        v.put(s(R.string.db_name), "Bob");
        v.put(s(R.string.db_python_string), radarId);
        v.put(s(R.string.db_date_time), storedId);
        return AlarmStore.insertAlarm(v, activity, db);
    }

    @Test
    public void findMatchingAlarmNeedsTheIdThatDecryptsUnderTheKey() throws Exception {
        String tmac = "Bob/0a:1b:2c:3d:4e";
        // findMatchingAlarm takes no helper. It returns the row, with its _id, when the stored
        // text decrypts under the key to the radar id asked for; a different key gives null.
        long id = storePeer(tmac, encrypt(tmac, "k1"));
        ContentValues found = AlarmStore.findMatchingAlarm(activity, tmac, "k1");
        assertEquals(id, (long) found.getAsLong("_id"));
        assertEquals("Bob", found.getAsString(s(R.string.db_name)));
        assertNull(AlarmStore.findMatchingAlarm(activity, tmac, "k2"));   // wrong key

        String other = "Eve/0a:1b:2c:3d:4f";
        storePeer(other, "not encrypted");
        // Text that was never encrypted makes decrypt throw, and the test expects null here rather
        // than an exception.
        assertNull(AlarmStore.findMatchingAlarm(activity, other, "k1"));   // garbage
    }
}

/*
 * Reads a single contact's details from the Android Contacts provider and lists all contacts for
 * selection. buildContactValues runs four separate queries on the Data table, each filtered by the
 * contact id and one MIME type, and keeps only the first row of each. It then splits the display
 * name into a first word and the rest, and packs the five fields into ContentValues under short
 * keys. getContactList builds sorted "name cxn:id" strings from the Contacts table.
 */
package app.alarm;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// ContactsHelper - small functions for working with the address book
public abstract class ContactsHelper {
    /**
     * Querying the provider needs the READ_CONTACTS permission, which PermissionHelper requests
     * for permission type 1. A field with no matching row, or whose cursor comes back null, stays
     * an empty string.
     */
    public static ContentValues buildContactValues(Activity activity, int id) {
        List<ContentProviderOperation> ops = new ArrayList<>();
        String contactIdString = "" + id;

        ContentValues cv = new ContentValues();

        // Stays empty when the contact has no structured-name row; the split below then gives one
        // empty piece, so both name fields stay empty.
        String displayName = "";

        /* Name */
        Cursor nameCursor = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {
            ContactsContract.Data._ID,
            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME },
            ContactsContract.Data.CONTACT_ID
            + "=?"
            + " AND "
            + ContactsContract.Data.MIMETYPE
            + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
            + "'", new String[] {
            String.valueOf(
                id
            ),
        }, null);
        // Only the first matching row is read. With several name rows, the provider's row order
        // decides which one is used.
        if (nameCursor != null) {
            if (nameCursor.moveToNext())
                displayName = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
        }
        if (nameCursor != null)
            nameCursor.close ();

        /* Phone numbers */
        Cursor phoneCursor = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {
            ContactsContract.Data._ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER },
            ContactsContract.Data.CONTACT_ID
            + "=?"
            + " AND "
            + ContactsContract.Data.MIMETYPE
            + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
            + "'", new String[] {
            String.valueOf(
                id
            ),
        }, null);
        // A contact with several numbers yields only the first row the query returns, not a chosen
        // type such as mobile.
        String phone = "";
        if (phoneCursor != null) {
            if (phoneCursor.moveToNext())
                phone = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        }
        if (phoneCursor != null)
            phoneCursor.close ();

        /* Email addresses */
        Cursor emailCursor = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {
            ContactsContract.Data._ID,
            ContactsContract.CommonDataKinds.Email.DATA },
            ContactsContract.Data.CONTACT_ID
            + "=?"
            + " AND "
            + ContactsContract.Data.MIMETYPE
            + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
            + "'", new String[] {
            String.valueOf(
                id
            ),
        }, null);
        // Like the phone number, only the first email row is kept.
        String emailAddress = "";
        if (emailCursor != null) {
            if (emailCursor.moveToNext())
                emailAddress = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
        }
        if (emailCursor != null)
            emailCursor.close ();

        /* Postal address (street) */
        Cursor postalCursor = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {
            ContactsContract.Data._ID,
            ContactsContract.CommonDataKinds.StructuredPostal.STREET },
            ContactsContract.Data.CONTACT_ID
            + "=?"
            + " AND "
            + ContactsContract.Data.MIMETYPE
            + "='" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
            + "'", new String[] {
            String.valueOf(
                id
            ),
        }, null);
        // Only the street part of the first postal row is read; city and postcode are not fetched.
        String postalAddress = "";
        if (postalCursor != null) {
            if (postalCursor.moveToNext())
                postalAddress = postalCursor.getString(postalCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
        }
        if (postalCursor != null)
            postalCursor.close ();

        // Split displayName into contact field (first name) and nickName (everything else)
        String contact = "";
        String nickName = "";
        // Splits on each single space or tab, so "Ann Marie Smith" gives contact "Ann" and
        // nickName "Marie Smith". Runs of blanks leave empty pieces: "Ann  Smith" becomes ["Ann",
        // "", "Smith"], and the empty piece adds nothing, so nickName ends up "Smith".
        String[] splitDisplayNames = displayName.split("[ \t]");
        for (int i = 0; i < splitDisplayNames.length; i++)
            if (i == 0)
                contact = splitDisplayNames[i];
            else {
                // The space goes in only between pieces already kept, so nickName never starts
                // with a space.
                if (nickName.length () > 0)
                    nickName += " ";
                nickName += splitDisplayNames[i];
            }

        // The keys are fn (first word), nm (rest of name), tn (phone), em (email) and ad (street).
        cv.put ("fn", contact);
        cv.put ("nm", nickName);
        cv.put ("tn", phone);
        cv.put ("em", emailAddress);
        cv.put ("ad", postalAddress);

        if (postalCursor != null)
            postalCursor.close ();

        return cv;
    }

    /**
     * Any exception raised while querying is swallowed. The list built up to that point, possibly
     * empty, is still returned.
     */
    public static String[] getContactList(Activity activity, DatabaseHelper db) {
        ArrayList<String> contactArrayList = new ArrayList<>();
        try {
            ContentResolver cr = activity.getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, null);

            // The getCount check skips the loop for an empty cursor. The cursor is still closed
            // below.
            if (cur != null && cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    String id = cur.getString(
                            cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur.getString(cur.getColumnIndex(
                            ContactsContract.Contacts.DISPLAY_NAME));
                    // The id follows the " cxn:" marker, so the text after the last marker is the
                    // contact id. A contact with a null display name becomes "null cxn:<id>".
                    contactArrayList.add(name + " cxn:" + id);
                }
            }
            if (cur != null)
                cur.close ();
        } catch (Exception e) {
        }

        String[] contactIdAndName = new String [contactArrayList.size()];
        for (int i = 0; i < contactArrayList.size(); i ++)
            contactIdAndName [i] = contactArrayList.get(i);
        // Uses natural String order, which is case-sensitive: "bob" sorts after "Zed". Equal names
        // fall back to comparing the id text character by character, so "cxn:10" comes before
        // "cxn:9".
        Arrays.sort(contactIdAndName);

        return contactIdAndName;
    }
}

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
    public static ContentValues buildContactValues(Activity activity, int id) {
        List<ContentProviderOperation> ops = new ArrayList<>();
        String contactIdString = "" + id;

        ContentValues cv = new ContentValues();

        String displayName = "";

        /* Name */
        Cursor result2 = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {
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
        if (result2 != null) {
            if (result2.moveToNext())
                displayName = result2.getString(result2.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
        }
        if (result2 != null)
            result2.close ();

        /* Phone numbers */
        Cursor result3 = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {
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
        String phone = "";
        if (result3 != null) {
            if (result3.moveToNext())
                phone = result3.getString(result3.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        }
        if (result3 != null)
            result3.close ();

        /* Email addresses */
        Cursor result4 = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {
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
        String emailAddress = "";
        if (result4 != null) {
            if (result4.moveToNext())
                emailAddress = result4.getString(result4.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
        }
        if (result4 != null)
            result4.close ();

        /* Postal address (street) */
        Cursor result5 = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {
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
        String postalAddress = "";
        if (result5 != null) {
            if (result5.moveToNext())
                postalAddress = result5.getString(result5.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
        }
        if (result5 != null)
            result5.close ();

        // Split displayName into contact field (first name) and nickName (everything else)
        String contact = "";
        String nickName = "";
        String[] splitDisplayNames = displayName.split("[ \t]");
        for (int i = 0; i < splitDisplayNames.length; i++)
            if (i == 0)
                contact = splitDisplayNames[i];
            else {
                if (nickName.length () > 0)
                    nickName += " ";
                nickName += splitDisplayNames[i];
            }

        cv.put ("fn", contact);
        cv.put ("nm", nickName);
        cv.put ("tn", phone);
        cv.put ("em", emailAddress);
        cv.put ("ad", postalAddress);

        if (result5 != null)
            result5.close ();

        return cv;
    }

    public static String[] getContactList(Activity activity, DatabaseHelper db) {
        ArrayList<String> contactArrayList = new ArrayList<>();
        try {
            ContentResolver cr = activity.getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, null);

            if (cur != null && cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    String id = cur.getString(
                            cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur.getString(cur.getColumnIndex(
                            ContactsContract.Contacts.DISPLAY_NAME));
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
        Arrays.sort(contactIdAndName);

        return contactIdAndName;
    }
}

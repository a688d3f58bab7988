/*
 * Builds the static contactList from the device contacts provider, with one Contacts entry for
 * each mobile number of each contact. The constructor clears the lists, reads and sorts
 * synchronously on the calling thread, so it can take as long as the contact queries.
 * HelloContacts calls it from a background task. Contacts without a phone number, and numbers of
 * any type other than mobile, produce no entry.
 */
package com.selridex.hello;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GetContacts {
	private ArrayList<String> displayName = new ArrayList<String>();
	private ArrayList<String> displayNo = new ArrayList<String>();
	private Context context;
	public static ArrayList<Contacts> contactList = new ArrayList<Contacts>();

	public GetContacts(Context context) {
		this.context = context;
		clearContactList();
		// Reading must come after clearing, because contactList is static and would otherwise keep
		// entries from an earlier construction.
		readContacts(this.context);
		sortedContacts();
	}

	private void clearContactList() {
		displayName.removeAll(displayName);
		displayNo.removeAll(displayNo);
		contactList.removeAll(contactList);
	}

	private void readContacts(Context context) {
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		while(cursor.moveToNext()) {
			displayName.add(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
			String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			String ids = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			// HAS_PHONE_NUMBER is read as a string and parsed, so only contacts with a value above
			// zero get the second query.
			if(Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0 ) {
				// The contact id is bound to the "?" placeholder, which limits this cursor to the
				// Phone rows of this one contact.
				Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{ids}, null);
				while(pCur.moveToNext()) {
					if(pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)) == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
						displayNo.add(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
						String no = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						// Entries are built without a server id, and a contact with two mobile
						// numbers gives two entries with the same name.
						Contacts contacs = new Contacts(no, name, false); 
						contactList.add(contacs);
					}
				}
				// Each per-contact cursor is closed before the outer cursor moves to the next
				// contact.
				pCur.close();
			}
		}
		cursor.close();
	}

	private void sortedContacts() {
		Collections.sort(contactList, new Comparator<Contacts>() {

			@Override
			public int compare(Contacts lhs, Contacts rhs) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});
	}
}

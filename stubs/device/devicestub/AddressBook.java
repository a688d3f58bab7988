// Part of the phone stand-in (not app code): the address book as a contacts provider, read from a
// text file with one "name,mobile number" a line. Every number is a mobile number.
package devicestub;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Rereads the file on each query; unlike Android's contacts provider, it ignores the projection,
 * selection and sort order, and filters phone rows only by matching the first argument against the
 * row id.
 */
public class AddressBook extends QueryOnlyProvider {

	private final File file;

	public AddressBook(File file) {
		this.file = file;
	}

	private List<String[]> entries() {
		List<String[]> entries = new ArrayList<>();
		try {
			if (file != null && file.exists()) {
				for (String line : Files.readAllLines(file.toPath())) {
					int comma = line.lastIndexOf(',');
					if (comma > 0) {
						entries.add(new String[] { line.substring(0, comma).trim(), line.substring(comma + 1).trim() });
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return entries;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		List<String[]> entries = entries();
		if (uri.getPath().startsWith("/contacts")) {
			MatrixCursor c = new MatrixCursor(new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER });
			for (int i = 0; i < entries.size(); i++) {
				c.addRow(new Object[] { String.valueOf(i + 1), entries.get(i)[0], "1" });
			}
			return c;
		}
		MatrixCursor c = new MatrixCursor(new String[] { Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE });
		for (int i = 0; i < entries.size(); i++) {
			String id = String.valueOf(i + 1);
			if (args == null || args.length == 0 || id.equals(args[0])) {
				c.addRow(new Object[] { id, id, entries.get(i)[0], entries.get(i)[1], Phone.TYPE_MOBILE });
			}
		}
		return c;
	}
}

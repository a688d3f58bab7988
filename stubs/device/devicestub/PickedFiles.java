// Part of the phone stand-in (not app code): answers the app's MediaStore DATA query for a file
// picked with the "pick PATH" command; the content URI's path is the file's path.
package devicestub;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

public class PickedFiles extends QueryOnlyProvider {

	public static final String AUTHORITY = "devicestub.files";

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
		c.addRow(new Object[] { uri.getPath() });
		return c;
	}
}

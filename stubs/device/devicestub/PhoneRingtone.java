// Part of the phone stand-in (not app code): the phone's notification sound. getRingtone hands
// back a ringtone whose play() is counted, for the screen print.
package devicestub;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

public class PhoneRingtone {

	public static int played;

	@Implements(RingtoneManager.class)
	public static class Manager {
		@Implementation
		protected static Ringtone getRingtone(Context context, Uri uri) {
			return Shadow.newInstanceOf(Ringtone.class);
		}
	}

	@Implements(Ringtone.class)
	public static class Sound {
		@Implementation
		protected void play() {
			played++;
		}
	}
}

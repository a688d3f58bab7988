// Part of the phone stand-in (not app code): the phone's SMS, splitting long texts and keeping
// every SMS the app sends, for the screen print.
package devicestub;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class SentSms extends ShadowSmsManager {

	public static final List<String> sent = new ArrayList<>();

	/** The phone's own split of a long text, 153 characters a part. */
	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		ArrayList<String> parts = new ArrayList<>();
		for (int i = 0; i < text.length(); i += 153) {
			parts.add(text.substring(i, Math.min(text.length(), i + 153)));
		}
		return parts;
	}

	@Implementation
	@Override
	protected void sendMultipartTextMessage(String destination, String scAddress, ArrayList<String> parts,
			ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
		sent.add("to " + destination + ": " + String.join("", parts));
		super.sendMultipartTextMessage(destination, scAddress, parts, sentIntents, deliveryIntents);
	}
}

// The phone stand-in's session (not app code): launches the app and runs the commands read from
// standard input, printing the screen after each one.
package devicestub;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceSession {

	@Test
	public void session() throws Exception {
		Device phone = new Device(new File(System.getProperty("device.contacts", "stubs/device/contacts.txt")),
				new File("target/sdcard"));
		phone.launch();
		System.out.print(phone.screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			try {
				if (!phone.command(line)) {
					System.out.println("unknown command");
				}
			} catch (Exception e) {
				System.out.println("error: " + e);
				e.printStackTrace();
			}
			System.out.print(phone.screen());
		}
	}
}

// Starts the program on this machine (not app code): the web service and FTP stand-ins on
// localhost, then the app on the phone stand-in, reading one command a line from standard input.
// Arguments: [http port] [ftp port] [ftp folder]; 0 picks a free port.
package devicestub;

import java.net.ServerSocket;

import mailstub.MailServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Main {

	public static void main(String[] args) throws Exception {
		int http = port(args, 0);
		int ftp = port(args, 1);
		String folder = args.length > 2 ? args[2] : "target/ftp";
		System.setProperty("hello.ftp.user", System.getProperty("hello.ftp.user", "mail"));
		System.setProperty("hello.ftp.pass", System.getProperty("hello.ftp.pass", "mail"));
		MailServer.main(new String[] { String.valueOf(http), String.valueOf(ftp), folder });
		System.setProperty("hello.server", "http://127.0.0.1:" + http);
		System.setProperty("hello.ftp.host", "127.0.0.1");
		System.setProperty("hello.ftp.port", String.valueOf(ftp));
		Result result = JUnitCore.runClasses(DeviceSession.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private static int port(String[] args, int i) throws Exception {
		int port = args.length > i ? Integer.parseInt(args[i]) : 0;
		if (port == 0) {
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
		}
		return port;
	}
}

package com.selridex.hello;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import devicestub.Device;
import devicestub.SentSms;
import mailstub.MailServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Shared set-up: the stand-ins on the ports the build's settings name, and a phone running the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	static MailServer server;
	static int numbers = 100;
	Device phone;

	@BeforeClass
	public static void startServers() throws Exception {
		if (server == null) {
			server = new MailServer();
			server.start(18181, 18121, Files.createTempDirectory("ftp").toFile(), "mail", "mail");
		}
	}

	@Before
	public void startPhone() throws Exception {
		File contacts = File.createTempFile("contacts", ".txt");
		Files.write(contacts.toPath(), "Ann Lee,5551000001\nBob Ray,+1 555-100-0002\n".getBytes());
		phone = new Device(contacts, Files.createTempDirectory("sdcard").toFile());
		phone.launch();
	}

	static String newNumber() {
		return "5552000" + (numbers++);
	}

	/** Runs the commands, one a line, and returns the screen after the last. */
	String run(String commands) throws Exception {
		for (String line : commands.split("\n")) {
			assertTrue(line, phone.command(line));
		}
		return phone.screen();
	}

	String lastCode() {
		Matcher m = Pattern.compile("code is (\\d{4})").matcher(SentSms.sent.get(SentSms.sent.size() - 1));
		assertTrue(m.find());
		return m.group(1);
	}

	/** Signs up from LogIn and confirms the code that arrives by SMS: ends in the mailbox. */
	void signUp(String number, String first, String password) throws Exception {
		run("type etpno " + number + "\ntap tvsignup\ntype etfname " + first + "\ntype etlname Test\ntype etpassword "
				+ password + "\ntap bsignup");
		run("type etcode " + lastCode() + "\ntap bsubmit");
	}
}

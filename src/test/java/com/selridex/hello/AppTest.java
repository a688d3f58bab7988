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
	static File ftpFolder;
	static int numbers = 100;
	Device phone;
	File contacts, sdcard;
	String ann, bob;

	@BeforeClass
	public static void startServers() throws Exception {
		if (server == null) {
			server = new MailServer();
			ftpFolder = Files.createTempDirectory("ftp").toFile();
			server.start(18181, 18121, ftpFolder, "mail", "mail");
		}
	}

	@Before
	public void startPhone() throws Exception {
		contacts = File.createTempFile("contacts", ".txt");
		sdcard = Files.createTempDirectory("sdcard").toFile();
		phone = new Device(contacts, sdcard);
		phone.launch();
	}

	/** The server stand-in's record of the user with that number. */
	static MailServer.User user(String number) {
		return server.users.values().stream().filter(u -> u.mobile.equals(number)).findFirst().get();
	}

	static String newNumber() {
		return "5552000" + (numbers++);
	}

	/** The phone's address book, one "name,number" a line. */
	void addressBook(String lines) throws Exception {
		Files.write(contacts.toPath(), lines.getBytes());
	}

	String signIn(String number, String password) throws Exception {
		return run("type etpno " + number + "\ntype etpassword " + password + "\ntap blogin");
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


	/** Ann and Bob registered, both in the address book under other names than they signed up with; Bob signed in. */
	void annAndBob() throws Exception {
		ann = newNumber();
		bob = newNumber();
		addressBook("Ann Lee," + ann + "\nBob Ray,+1 " + bob.substring(0, 3) + "-" + bob.substring(3) + "\n");
		signUp(ann, "Ann", "pw");
		run("menu menu_signout");
		signUp(bob, "Bob", "pw");
	}

	String send(String to, String subject) throws Exception {
		return run("menu action_compose_mail\ntype multiAutoCompleteTextView1 " + to + "\ntype etsubject " + subject
				+ "\ntype etmailbody Body of " + subject + "\nmenu action_send");
	}

	static void has(String screen, String... parts) {
		for (String part : parts) {
			assertTrue(part + " in\n" + screen, screen.contains(part));
		}
	}
}

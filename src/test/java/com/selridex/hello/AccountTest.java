/*
 * These tests drive the app through AppTest's run commands and check the resulting screen text,
 * toasts, the SentSms log, the server's user records and the default shared preferences. They
 * cover sign-up with SMS confirmation, the sign-up and sign-in checks, a forgotten password,
 * settings changes and sign-out.
 */
package com.selridex.hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import devicestub.SentSms;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Account jobs against the stand-ins. */
public class AccountTest extends AppTest {

	@Test
	public void createAccountConfirmAndResumeAtLaunch() throws Exception {
		String number = newNumber();
		// Passing the checks on the sign-up screen leads to ConfirmCode and not yet to the
		// mailbox.
		String screen = run("type etpno " + number + "\ntap tvsignup\ntype etfname Cy\ntype etlname Tan\ntype etpassword pw\ntap bsignup");
		assertTrue(screen, screen.startsWith("== ConfirmCode"));
		String code = lastCode();
		// The last SMS in the log must be the code sent to the new number.
		assertTrue(SentSms.sent.get(SentSms.sent.size() - 1).startsWith("to " + number));

		// Picks a code that is surely wrong: 4321 if the real code is 1234, otherwise 1234.
		screen = run("type etcode " + (code.equals("1234") ? "4321" : "1234") + "\ntap bsubmit");
		assertTrue(screen, screen.contains("toast: Incorrect confirmation code."));
		screen = run("type etcode " + code + "\ntap bsubmit");
		assertTrue(screen, screen.startsWith("== Default: Inbox"));

		// startPhone builds and launches a new Device, so reaching Inbox shows that the signed-in
		// state survives a relaunch.
		startPhone();
		assertTrue(phone.screen().startsWith("== Default: Inbox"));
	}

	/** Each case's commands, then the tap, show its toast. */
	void toasts(String[][] cases, String tap) throws Exception {
		for (String[] c : cases) {
			// c[0] holds the commands and c[1] the toast text; has looks for "toast: " plus that
			// text.
			has(run(c[0] + "\n" + tap), "toast: " + c[1]);
		}
	}

	@Test
	public void signUpChecksAndNumberTaken() throws Exception {
		String number = newNumber();
		signUp(number, "Dee", "pw");
		// Signing out returns to LogIn, where the sign-up screen is opened again.
		run("menu menu_signout");
		// The rows build on each other because the screen stays on sign-up after each failed tap:
		// each row fills the field the last row blanked and then breaks the next one. The last row
		// is valid in every field, so only the taken number is left to report.
		String[][] cases = { { "type etfname ", "Please enter your first name." },
				{ "type etfname Eve\ntype etlname ", "Please enter your last name." },
				{ "type etlname Ng\ntype etrpno 5550009999", "Mismatch your mobile number." },
				{ "type etrpno " + number + "\ntype etpassword ", "Please enter your password." },
				{ "type etpassword pw", "User already registered with this mobile number once." } };
		run("type etpno " + number + "\ntap tvsignup");
		toasts(cases, "tap bsignup");
	}

	@Test
	public void signInChecksAndUnconfirmedAccount() throws Exception {
		String number = newNumber();
		// Signs up but backs out of ConfirmCode, which leaves an unconfirmed account.
		run("type etpno " + number + "\ntap tvsignup\ntype etfname Fay\ntype etlname Oz\ntype etpassword pw\ntap bsignup\nback");
		// In turn: empty number, a five-digit number, blank password, a number with no account,
		// and a wrong password.
		String[][] cases = { { "type etpno ", "Please enter your registered mobile number." },
				{ "type etpno 12345", "Please enter your valid mobile number." },
				{ "type etpno " + number + "\ntype etpassword ", "Please enter your password." },
				{ "type etpno " + newNumber() + "\ntype etpassword pw", "To login into your account, First you should create new account." },
				{ "type etpno " + number + "\ntype etpassword bad", "Incorrect password." } };
		toasts(cases, "tap blogin");
		// The right password on an unconfirmed account leads to ConfirmCode, not to the mailbox.
		assertTrue(run("type etpassword pw\ntap blogin").startsWith("== ConfirmCode"));
		// The code is read from the server's record, so the resent SMS must carry that same code.
		String code = user(number).code;
		String screen = run("tap tvresendcode\ndialog positive");
		assertTrue(screen, screen.contains("sms to " + number + ": Your Mobile Mail confirmation code is " + code));
		screen = run("back");
		assertTrue(screen, screen.startsWith("== LogIn"));
	}

	@Test
	public void forgottenPasswordBySms() throws Exception {
		String number = newNumber();
		signUp(number, "Gus", "secret9");
		run("menu menu_signout");
		// The password reset dialog's positive button sends the stored password by SMS.
		String screen = run("type etpno " + number + "\ntap tvforgotpass\ndialog positive");
		assertTrue(screen, screen.contains("sms to " + number + ": Your Mobile Mail password is secret9"));
		screen = run("type etpno " + newNumber() + "\ntap tvforgotpass\ndialog positive");
		assertTrue(screen, screen.contains("toast: You are not registered with this mobile number yet."));
	}

	@Test
	public void settingsChangeNameAndPassword() throws Exception {
		String number = newNumber();
		signUp(number, "Hal", "old");
		// Settings keeps the typed fields across the three taps; only the current and confirm
		// passwords are changed between them.
		run("menu menu_settings\ntap llaccount\ntype etfname Hank\ntype etcpass wrong\ntype etnewpass new\ntype etnewcpass new");
		assertTrue(run("tap bchange").contains("toast: Current password is wrong."));
		assertTrue(run("type etcpass old\ntype etnewcpass other\ntap bchange").contains("toast: Mismatch your new password."));
		String screen = run("type etnewcpass new\ntap bchange");
		assertTrue(screen, screen.contains("toast: User information updated successfully."));
		// After success the name keeps its new value and the current-password field is empty.
		assertTrue(screen, screen.contains("etfname = Hank") && screen.contains("etcpass = \n"));
		// The new password must not appear as any value in the default preferences.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getAll().containsValue("new"));
		screen = run("back\nmenu menu_signout\ntype etpno " + number + "\ntype etpassword new\ntap blogin");
		assertTrue(screen, screen.startsWith("== Default"));
	}

	@Test
	public void soundAndVibrationSwitchesAreKept() throws Exception {
		signUp(newNumber(), "Ida", "pw");
		run("menu menu_settings\ntap llapp\ntap cbnotification\ntap cbvibrate");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Both are read with a default of true, so false proves the taps stored the switches off.
		assertEquals(false, prefs.getBoolean("nsound", true));
		assertEquals(false, prefs.getBoolean("nvibrate", true));
		assertTrue(run("back\nmenu menu_settings\ntap llapp").contains("cbnotification [ ] "));
	}

	@Test
	public void signOutForgetsTheDeviceAndStaysSignedOut() throws Exception {
		String number = newNumber();
		signUp(number, "Jo", "pw");
		assertTrue(run("menu menu_signout").startsWith("== LogIn"));
		// Signing out makes the server drop the device's registration id.
		assertNull(user(number).regid);
		startPhone();
		assertTrue(phone.screen().startsWith("== LogIn"));
	}
}

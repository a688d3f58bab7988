/*
 * These tests check picking registered users into compose, inviting address-book contacts by SMS
 * and the push notification with its counter. Each starts from annAndBob, so Bob is signed in and
 * both users are in the address book.
 */
package com.selridex.hello;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Picking registered contacts, inviting phone contacts and the push notification. */
public class ContactsPushTest extends AppTest {

	@Test
	public void pickRegisteredContactsIntoCompose() throws Exception {
		annAndBob();
		// Registered users are listed under their address-book names, with boxes unticked.
		has(run("menu action_compose_mail\ntap ibcontacts"), "== PopupContacts", "lvcontacts: 2 rows",
				"[0] cbData [ ]  | tvname: Ann Lee | tvcode: " + ann, "tvname: Bob Ray");
		has(run("type action_search bob"), "lvcontacts: 1 rows", "tvname: Bob Ray");
		// Clearing the search brings back both rows.
		has(run("type action_search \ntap cbData 0"), "lvcontacts: 2 rows", "menu: action_search action_done");
		// Done writes the picked user into the recipient field; the bracketed text is the chip.
		has(run("menu action_done"), "== ComposeMail", "[Ann Lee<" + ann + ">,]");
		addressBook("Sam," + ann + "\nSam," + bob + "\nTom," + bob + "\n");
		// The new book holds Sam twice with different numbers and Tom on Bob's number; row 1 is
		// tapped twice, so only rows 0 and 2 end up picked.
		has(run("menu menu_discard\ndialog positive\nmenu action_refresh\nmenu action_compose_mail\ntap ibcontacts"
				+ "\ntap cbData 0\ntap cbData 2\ntap cbData 1\ntap cbData 1\nmenu action_done"), "= Sam<" + ann + ">, Tom<" + bob + ">,");
	}

	@Test
	public void invitePhoneContactsBySms() throws Exception {
		annAndBob();
		addressBook("Ann Lee," + ann + "\nBob Ray," + bob + "\nCy Tan,5553330000\nDi Fox,5554440000\n");
		// The search typed on the registered list does not carry over: the phone list still shows
		// all four contacts.
		String screen = run("menu action_compose_mail\ntap ibcontacts\ntype action_search ann\nback\ntap ibcontactsphone");
		has(screen, "== HelloContacts", "lvpersons: 4 rows", "tvpname: Ann Lee | tvpgsm: " + ann + " | ivappicon (Registered)",
				"tvpname: Bob Ray | tvpgsm: " + bob + " | ivappicon (Registered)", "cbData [ ]  | tvpname: Cy Tan");
		// A search on the phone list likewise leaves the registered list whole.
		has(run("type action_search cy\nback\ntap ibcontacts"), "lvcontacts: 2 rows");
		has(run("back\ntap ibcontactsphone\ntype action_search di"), "lvpersons: 1 rows", "tvpname: Di Fox");
		has(run("tap cbData 0\nmenu action_send_invitation"), "dialog: Invitation message will be charged");
		// Confirming the charge dialog sends the invitation text to the ticked contact only.
		has(run("dialog positive"), "toast: Invitation message sent successfully.", "sms to 5554440000: Hi there, I am using Mobile Mail");
	}

	@Test
	public void pushBecomesCountedNotification() throws Exception {
		annAndBob();
		// The first push is counted as one and both vibrates and plays sound.
		has(run("push Hello"), "notification: Mobile Mail - 1 new message (opens .LogIn)", "vibrated 500 ms", "sound played");
		has(run("push Again"), "notification: Mobile Mail - 2 new messages");
		// A new Device starts counting again from one.
		startPhone();
		has(run("push Third"), "notification: Mobile Mail - 1 new message");
		run("menu menu_settings\ntap llapp\ntap cbnotification\ntap cbvibrate");
		String screen = run("push Quiet");
		has(screen, "notification: Mobile Mail - 2 new messages");
		// With both switches off the push is still counted, but there is no vibration or sound.
		assertFalse(screen, screen.contains("vibrated") || screen.contains("sound played"));
	}
}

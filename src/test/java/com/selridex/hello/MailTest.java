/*
 * These tests send, read, reply, attach, save drafts and move mail through Trash on the two-user
 * set-up from annAndBob. They check screen text and toasts, the files saved on the phone's sdcard
 * and the files kept in the FTP folder. The last test also posts a mail straight to the server
 * with JSONParser.
 */
package com.selridex.hello;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import org.junit.Test;

/** Mailbox, mail list, mail screen and compose jobs against the stand-ins. */
public class MailTest extends AppTest {

	@Test
	public void sendListReadAndReply() throws Exception {
		annAndBob();
		has(send("Ann Lee<" + ann + ">,", "Hello"), "toast: Mail sent.", "== Default");
		run("menu menu_signout");
		// Ann sees the sender under her address-book name for Bob, not under the name he signed up
		// with.
		has(signIn(ann, "pw"), "lvinbox: 1 rows", "tvsender: Bob Ray | tvsubject: Hello");
		// The To line shows Ann's own sign-up name, Ann Test, which signUp builds with the last
		// name Test.
		has(run("item lvinbox 0"), "== TemplateInbox", "tvsubject: Hello", "tvfrom: Bob Ray [" + bob + "]",
				"tvreceiver: To : Ann Test<" + ann + ">", "tvbody: Body of Hello");
		// Reply fills the recipient field with the sender as one chip.
		has(run("tap ibreply"), "== ComposeMail", "multiAutoCompleteTextView1 = Bob Ray<" + bob + ">,", "[Bob Ray<" + bob + ">,]");
	}

	@Test
	public void composeChecksRecipients() throws Exception {
		annAndBob();
		// An empty field is refused, and so is an entry with no trailing comma.
		has(send("", "A"), "toast: Add at least one recipient.");
		has(run("type multiAutoCompleteTextView1 Ann Lee<" + ann + ">\nmenu action_send"), "toast: Invalid address.");
		// An unregistered number keeps the user in compose, but next to a registered recipient the
		// mail is sent.
		has(run("type multiAutoCompleteTextView1 Nobody<5559990000>,\nmenu action_send"),
				"toast: Number 5559990000 not yet registered.", "== ComposeMail");
		has(run("type multiAutoCompleteTextView1 Nobody<5559990000>, Ann Lee<" + ann + ">,\nmenu action_send"),
				"== Default", "toast: Mail sent.");
	}

	@Test
	public void suggestionsFromRegisteredContacts() throws Exception {
		annAndBob();
		has(run("menu action_compose_mail\ntype multiAutoCompleteTextView1 An"), "suggestions: [Ann Lee<" + ann + ">]");
	}

	/** A file of the given size and content in a new folder. */
	static File file(String name, String content, long size) throws Exception {
		File f = new File(Files.createTempDirectory("files").toFile(), name);
		Files.write(f.toPath(), content.getBytes());
		// setLength pads with zero bytes up to the size, never below the content's length, so size
		// 0 keeps the content: "attached bytes" stays 14 bytes.
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			r.setLength(Math.max(size, content.length()));
		}
		return f;
	}

	String sendWithFile(String to, String subject, File attached) throws Exception {
		run("menu action_compose_mail\ntype multiAutoCompleteTextView1 " + to + "\ntype etsubject " + subject
				+ "\nmenu menu_attach_file\npick " + attached);
		return run("menu action_send");
	}

	@Test
	public void attachSendDownloadAndForward() throws Exception {
		annAndBob();
		File doc = file("notes.txt", "attached bytes", 0);
		run("menu action_compose_mail\ntype multiAutoCompleteTextView1 Ann Lee<" + ann + ">,\ntype etsubject Files");
		has(run("menu menu_attach_file\npick " + file("tool.exe", "", 0)), "toast: Invalid file type.");
		// 26L << 20 is 26 MiB, or 27262976 bytes.
		has(run("menu menu_attach_file\npick " + file("big.bin", "", 26L << 20)), "toast: Too large file.");
		((ComposeMail) phone.top()).onActivityResult(101, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://cloud.docs/1")));
		// A result for request 101 carrying a content URI rather than a picked file is refused
		// with a toast, and no attachment is added.
		has(run("screen"), "toast: Unable to attach this file.", "lvattachments: 0 rows");
		has(run("menu menu_attach_file\npick " + file("extra.txt", "x", 0) + "\nmenu menu_attach_file\npick " + doc),
				"lvattachments: 2 rows", "tvfilename: notes.txt | 14.00 BYTES");
		// Removing row 0, extra.txt, leaves notes.txt alone.
		has(run("tap ivcattachicon 0\npopup remove"), "lvattachments: 1 rows\n  [0] tvfilename: notes.txt");
		has(run("menu action_send"), "toast: Mail sent.");

		run("menu menu_signout");
		has(signIn(ann, "pw"), "tvsubject: Files | ivattachment (Attachment)");
		has(run("item lvinbox 0"), "lvattachments: 1 rows");
		has(run("tap ivcattachicon 0\npopup save"), "tvfiles: 1 files downloaded");
		File saved = new File(sdcard, "Mobile Mail/" + Utils.getDate() + "/notes.txt");
		// The saved copy lands under Mobile Mail/<today>/ on the sdcard and must match the sent
		// bytes exactly.
		assertArrayEquals(Files.readAllBytes(doc.toPath()), Files.readAllBytes(saved.toPath()));
		saved.delete();
		has(run("tap ivcattachicon 0\npopup saveall"), "tvfiles: 1 files downloaded");
		assertTrue(saved.exists());

		has(run("tap ibforward"), "etsubject = Files", "tvfilename: notes.txt");
		has(run("type multiAutoCompleteTextView1 Bob Ray<" + bob + ">,\nmenu action_send"), "toast: Mail sent.");
		// Forwarding adds no second copy on the server: the folder still holds one file.
		assertEquals(1, new File(ftpFolder, "Mobile Mail").list().length);
		new File(ftpFolder, "Mobile Mail").listFiles()[0].delete();
		has(run("back\nmenu home\nitem list_slidermenu 1\nitem lvsent 0\ntap ivcattachicon 0\npopup save"), "toast: Error in file download.");
		// With the server file deleted, saving from Sent fails with a toast and leaves no local
		// file.
		assertFalse(saved.exists());
	}

	@Test
	public void draftSavedEditedAndSent() throws Exception {
		annAndBob();
		// A recipient with no <number> is refused for drafts as well.
		has(run("menu action_compose_mail\ntype multiAutoCompleteTextView1 Ann,\ntype etsubject Draft one\nmenu menu_save_draft"),
				"toast: Invalid address.");
		has(run("type multiAutoCompleteTextView1 Ann Lee<" + ann + ">,\nmenu menu_save_draft"), "toast: Draft saved.");
		has(run("menu home\nitem list_slidermenu 2"), "== Default: Drafts", "tvreceiver: Ann Lee | tvsubject: Draft one");
		has(run("item lvdraft 0\ntap ibedit"), "== ComposeMail", "etsubject = Draft one", "[Ann Lee<" + ann + ">,]");
		// Saving the edited draft replaces it, so Drafts still has one row.
		has(run("type etsubject Draft two\nmenu menu_save_draft"), "== Default: Drafts", "lvdraft: 1 rows", "tvsubject: Draft two");
		// Sending the draft removes it, which leaves Drafts empty.
		has(run("item lvdraft 0\ntap ibedit\nmenu action_send"), "toast: Mail sent.", "ivnomsg");
		has(run("menu home\nitem list_slidermenu 1"), "lvsent: 1 rows", "tvreceiver: Ann Lee | tvsubject: Draft two");
		has(run("item lvsent 0\ntap ibreply"), "== ComposeMail", "multiAutoCompleteTextView1 = Ann Lee<" + ann + ">,");
	}

	@Test
	public void trashRestoreDeleteAndEmpty() throws Exception {
		annAndBob();
		File doc = file("plan.txt", "plan", 0);
		sendWithFile("Ann Lee<" + ann + ">,", "One", doc);
		send("Ann Lee<" + ann + ">,", "Two");
		// Row 1 of Sent is the older mail, One, which is the one that moves to Trash.
		has(run("menu home\nitem list_slidermenu 1\nitem lvsent 1\nmenu action_discard_mail"), "lvsent: 1 rows");
		has(run("menu home\nitem list_slidermenu 3"), "lvtrash: 1 rows", "tvsndrrcvr: Ann Lee | tvsubject: One");
		// Deleting from Trash leaves the attachment on the server, since Ann's copy still holds
		// it.
		has(run("item lvtrash 0\nmenu action_discard_mail"), "== Default: Trash", "ivnomsg");
		assertEquals(1, new File(ftpFolder, "Mobile Mail").list((d, n) -> n.endsWith("plan.txt")).length);

		run("menu menu_signout");
		signIn(ann, "pw");
		has(run("tap cbdata 0"), "menu: action_compose_mail action_refresh action_discard_mail");
		has(run("menu action_discard_mail"), "lvinbox: 1 rows", "tvsubject: One");
		// A mail in Trash offers a button labelled with its home box, and tapping it restores the
		// mail.
		has(run("menu home\nitem list_slidermenu 3\nitem lvtrash 0"), "blabel: Inbox", "tvsubject: Two");
		has(run("tap blabel"), "== Default: Trash", "ivnomsg");
		// Both of Ann's mails are discarded; one of them is then deleted from Trash, and one
		// stays.
		has(run("menu home\nitem list_slidermenu 0\ntap cbdata 0\ntap cbdata 1\nmenu action_discard_mail"), "ivnomsg");
		has(run("menu home\nitem list_slidermenu 3\ntap cbdata 1\nmenu action_discard_mail"), "lvtrash: 1 rows");
		has(run("menu Empty Trash"), "dialog: Empty Trash? / 1 conversation will be permanently deleted.");
		String screen = run("dialog positive");
		has(screen, "ivnomsg");
		assertFalse(screen, screen.contains("Empty Trash"));
		// Emptying Trash removed the last copy that held the file, and then the server file is
		// gone.
		assertEquals(0, new File(ftpFolder, "Mobile Mail").list((d, n) -> n.endsWith("plan.txt")).length);
	}

	/** Mail lists with two users on one phone: each list is the signed-in user's, also where the last one had as many mails. */
	@Test
	public void listsAreTheSignedInUsers() throws Exception {
		annAndBob();
		send("Ann Lee<" + ann + ">,", "From Bob");
		has(run("menu home\nitem list_slidermenu 1"), "tvsubject: From Bob");
		run("menu menu_signout");
		signIn(ann, "pw");
		send("Bob Ray<" + bob + ">,", "From Ann");
		has(run("menu home\nitem list_slidermenu 1"), "tvsubject: From Ann");
		run("tap cbdata 0\nmenu action_discard_mail\nmenu home\nitem list_slidermenu 3");
		run("menu menu_signout");
		has(signIn(bob, "pw"), "tvsubject: From Ann");
		// Bob's Trash shows Ann's mail under her address-book name, not Ann's list from the last
		// session.
		has(run("tap cbdata 0\nmenu action_discard_mail\nmenu home\nitem list_slidermenu 3"), "tvsndrrcvr: Ann Lee | tvsubject: From Ann");
	}

	@Test
	public void discardAndRefresh() throws Exception {
		annAndBob();
		has(run("menu action_compose_mail\ntype etsubject Never mind\nmenu menu_discard"), "dialog: Delete this mail?");
		has(run("dialog positive"), "== Default: Inbox", "ivnomsg");
		run("menu menu_signout");
		has(signIn(ann, "pw"), "ivnomsg");
		// Appending "" turns the server's id into the string the request needs.
		String bobId = user(bob).id + "";
		List<NameValuePair> mail = new ArrayList<NameValuePair>();
		for (String[] p : new String[][] { { "from", bobId }, { "to", SessionMgt.S_ID }, { "subject", "Late" }, { "body", "b" },
				{ "attachFlg", "0" }, { "iDate", Utils.getDateTime() } }) {
			mail.add(new BasicNameValuePair(p[0], p[1]));
		}
		// Posted directly, behind the app's back, so the open inbox does not show it yet.
		new JSONParser().makeHttpRequest(URL.urlMailCompose, "POST", mail);
		// A refresh reloads the list from the server and picks up the new mail.
		has(run("menu action_refresh"), "lvinbox: 1 rows", "tvsubject: Late");
	}
}

/*
 * Shows one mail message handed over through Intent extras, lets the user restore it, delete it
 * permanently, reply, forward, or download its attachments. onCreate binds the views, then getData
 * reads the extras, matches sender and recipients against GetCommonUsers.commonUserList and fills
 * the screen. Reply and forward write static fields of TemplateReplyForward and then open
 * ComposeMail. Restore and delete post to server URLs through the shared jsonParser; a delete may
 * chain a DeleteFileFromServer task that removes files over FTP. Attachment rows come from a
 * newline- and comma-separated string, and their popup starts FTP downloads into a per-date folder
 * on external storage.
 */
package com.selridex.hello;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateTrash extends Activity implements OnClickListener {

	private TextView tvfrom, tvreceiver, tvsubject, tvbody, tvdate, tvfiles,
			tvfilesopen;
	/**
	 * Every one of these is set once in getData from an Intent extra. isTrash is used as a number:
	 * it indexes the box labels, chooses which reply list mailReply uses, and is sent as "type"
	 * when restoring.
	 */
	private String mid, from, fromNumber, receiver, receiverId, receiverName,
			receiverNo, subject, body, type, attachno, attachment, isTrash,
			consmall, conbig, uon;
	private LinearLayout llattachments;
	private ListView lvattachments;
	/**
	 * Both hold addresses as "name<number>, " entries with a trailing separator. The first holds
	 * the sender and the second all recipients; mailReply copies one of them into
	 * TemplateReplyForward.replyReceiver.
	 */
	private String replyReceiverForInbox, replyReceiverForSentDraft;
	private ImageView ivprogress;
	/**
	 * Shared by RestoreFromTrash and DeleteFromTrash for their POST requests.
	 */
	JSONParser jsonParser = new JSONParser();
	private Button blabel;
	private ImageButton ibreply, ibforward;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.template_trash);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		// getViews must run first, because getData writes into the views it looks up.
		getViews();
		getData();
	}

	private void getViews() {
		tvsubject = (TextView) findViewById(R.id.tvsubject);
		tvfrom = (TextView) findViewById(R.id.tvfrom);
		tvreceiver = (TextView) findViewById(R.id.tvreceiver);
		tvdate = (TextView) findViewById(R.id.tvdate);
		tvbody = (TextView) findViewById(R.id.tvbody);
		blabel = (Button) findViewById(R.id.blabel);

		ibreply = (ImageButton) findViewById(R.id.ibreply);
		ibforward = (ImageButton) findViewById(R.id.ibforward);

		lvattachments = (ListView) findViewById(R.id.lvattachments);
		tvfiles = (TextView) findViewById(R.id.tvfiles);
		tvfilesopen = (TextView) findViewById(R.id.tvfilesopen);
		llattachments = (LinearLayout) findViewById(R.id.llattachments);
		// The download status row stays hidden until a download task reports at least one saved
		// file.
		llattachments.setVisibility(View.GONE);
		ivprogress = (ImageView) findViewById(R.id.ivprogress);
		ivprogress.setVisibility(View.INVISIBLE);
		// The progress image holds a frame animation. It is attached to the view and started here,
		// so showing the view later is enough to display a running spinner.
		AnimationDrawable frameAnimation = (AnimationDrawable) ivprogress
				.getDrawable();
		frameAnimation.setCallback(ivprogress);
		frameAnimation.setVisible(true, true);

		// All three buttons go to this activity's onClick, which tells them apart by view id.
		blabel.setOnClickListener(this);
		ibreply.setOnClickListener(this);
		ibforward.setOnClickListener(this);
	}

	private void getData() {
		Intent intentTrash = getIntent();

		// getCharSequenceExtra returns null for a missing key, so each extra read here must be
		// present or the toString call throws and the activity fails to start.
		mid = intentTrash.getCharSequenceExtra("mid").toString().trim();
		from = intentTrash.getCharSequenceExtra("from").toString().trim();
		fromNumber = intentTrash.getCharSequenceExtra("noF").toString().trim();
		receiver = intentTrash.getCharSequenceExtra("to").toString().trim();
		receiverId = intentTrash.getCharSequenceExtra("mTo").toString().trim();
		receiverName = intentTrash.getCharSequenceExtra("mToName").toString()
				.trim();
		receiverNo = intentTrash.getCharSequenceExtra("mToNo").toString()
				.trim();
		subject = intentTrash.getCharSequenceExtra("subject").toString().trim();
		body = intentTrash.getCharSequenceExtra("body").toString().trim();
		type = intentTrash.getCharSequenceExtra("type").toString().trim();
		attachno = intentTrash.getCharSequenceExtra("attachno").toString()
				.trim();
		isTrash = intentTrash.getCharSequenceExtra("isTrash").toString().trim();
		consmall = intentTrash.getCharSequenceExtra("consmall").toString()
				.trim();
		conbig = intentTrash.getCharSequenceExtra("conbig").toString().trim();
		uon = intentTrash.getCharSequenceExtra("uon").toString().trim();
		attachment = intentTrash.getCharSequenceExtra("attachment").toString()
				.trim();

		String sender = "", sName, sNo;
		replyReceiverForInbox = "";
		sNo = fromNumber;
		sName = from;
		// Linear scan of the contact list by phone number; the first match gives both the display
		// text and the reply address. For example, number 555 saved as Name gives "Name [555]" and
		// "Name<555>, ".
		for (int j = 0; j < GetCommonUsers.commonUserList.size(); j++) {
			String cno = GetCommonUsers.commonUserList.get(j).getPno()
					.toString().trim();
			String cname = GetCommonUsers.commonUserList.get(j).getName()
					.toString().trim();
			if (sNo.equals(cno)) {
				sender = cname + " [" + sNo + "]";
				replyReceiverForInbox = cname + "<" + sNo + ">, ";
				break;
			}
		}
		// No contact matched, so the name that came with the Intent is used in the same two
		// formats.
		if (sender.equalsIgnoreCase("")) {
			sender = sName + " [" + sNo + "]";
			replyReceiverForInbox = sName + "<" + sNo + ">, ";
		}

		// Numbers and names arrive as comma-separated lists. The fallback pass below pairs them by
		// position, so entry j of one list goes with entry j of the other.
		String[] tmpReceiverNo = receiverNo.split(",");
		String[] tmpReceiverName = receiverName.split(",");

		tmpReceiverNo = Utils.removeNull(tmpReceiverNo);
		tmpReceiverName = Utils.removeNull(tmpReceiverName);
		int rlen = tmpReceiverNo.length;
		receiver = "To : ";
		replyReceiverForSentDraft = "";

		// Recipients are added in two passes. First, every number found among the contacts is
		// added with the contact's name. Then every number whose text is not yet in receiver is
		// added with the name at the same position in the name list. Each pass handles indices
		// 0..rlen-2 in its loop and the last index after it; the loop leaves i (or k) at rlen-1.
		if (rlen > 0) {
			int i, j, k;
			String no, rno, rname, cno, cname;
			for (i = 0; i < rlen - 1; i++) {
				no = tmpReceiverNo[i].toString().trim();
				for (j = 0; j < GetCommonUsers.commonUserList.size(); j++) {
					cno = GetCommonUsers.commonUserList.get(j).getPno()
							.toString().trim();
					cname = GetCommonUsers.commonUserList.get(j).getName()
							.toString().trim();
					if (no.equals(cno)) {
						receiver = receiver + cname + "<" + no + ">, ";
						replyReceiverForSentDraft = replyReceiverForSentDraft
								+ cname + "<" + no + ">, ";
						break;
					}
				}
			}

			no = tmpReceiverNo[i].toString().trim();

			for (j = 0; j < GetCommonUsers.commonUserList.size(); j++) {
				cno = GetCommonUsers.commonUserList.get(j).getPno().toString()
						.trim();
				cname = GetCommonUsers.commonUserList.get(j).getName()
						.toString().trim();
				if (no.equals(cno)) {
					receiver = receiver + cname + "<" + no + ">, ";
					replyReceiverForSentDraft = replyReceiverForSentDraft
							+ cname + "<" + no + ">, ";
					break;
				}
			}

			for (k = 0; k < rlen - 1; k++) {
				no = tmpReceiverNo[k].toString().trim();
				// This is a substring test on the whole display text, so a number already added by
				// the contact pass is skipped here. A number that appears inside another entry's
				// text is skipped as well.
				if (!receiver.contains(no)) {
					for (j = 0; j < tmpReceiverName.length; j++) {
						rno = tmpReceiverNo[j].toString().trim();
						rname = tmpReceiverName[j].toString().trim();
						if (no.equals(rno)) {
							receiver = receiver + rname + "<" + rno + ">, ";
							replyReceiverForSentDraft = replyReceiverForSentDraft
									+ rname + "<" + rno + ">, ";
							break;
						}
					}
				}
			}

			no = tmpReceiverNo[k].toString().trim();
			if (!receiver.contains(no)) {
				for (j = 0; j < tmpReceiverName.length; j++) {
					rno = tmpReceiverNo[j].toString().trim();
					rname = tmpReceiverName[j].toString().trim();
					if (no.equals(rno)) {
						receiver = receiver + rname + "<" + rno + ">, ";
						replyReceiverForSentDraft = replyReceiverForSentDraft
								+ rname + "<" + rno + ">, ";
						break;
					}
				}
			}
			// Every address ends with ", ", the last one's is dropped.
			if (receiver.endsWith(", ")) {
				// Traced example: numbers "111,222", names "A,B", and only 111 saved as Name. The
				// first pass gives "To : Name<111>, ". The second pass skips 111 and adds "B<222>,
				// ". Trimming leaves "To : Name<111>, B<222>". replyReceiverForSentDraft keeps the
				// trailing ", ".
				receiver = receiver.substring(0, receiver.length() - 2);
			}
		}

		// isTrash must parse to 0..3; any other value throws here. The chosen label goes on
		// blabel, and tapping it restores the mail.
		String[] BOX = { "Draft", "Sent", "Inbox", "Trash" };
		String boxLabel = BOX[Integer.parseInt(isTrash)];
		String ion = "Date : " + conbig;

		blabel.setText(boxLabel);
		tvsubject.setText(subject);
		tvfrom.setText(sender);
		tvreceiver.setText(receiver);
		tvdate.setText(ion);
		tvbody.setText(body);

		// An empty attachment string leaves the list without an adapter, so no rows are shown.
		if (!attachment.equalsIgnoreCase("")) {
			lvattachments.setAdapter(new AttachmentAdapter(this, attachment));
			Utils.getListViewSize(lvattachments);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.template_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_discard_mail:
			discardMail();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	private void discardMail() {
		String mailId = mid.toString().trim();
		// On success DeleteFromTrash finishes this activity; on failure it only shows a toast.
		new DeleteFromTrash(this, mailId).execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibreply:
			mailReply();
			break;
		case R.id.ibforward:
			mailForward();
			break;
		case R.id.blabel:
			mailRestore();
			break;
		}
	}

	private void mailRestore() {
		// The current box index goes to the server as "type", "0" is the new isTrash value, and
		// Utils.getDateTime supplies the update time.
		String mailId = this.mid;
		String type = this.isTrash;
		String isTrash = String.valueOf(0);
		String uDate = Utils.getDateTime();

		new RestoreFromTrash(this, mailId, type, isTrash, uDate).execute();
	}

	private void mailReply() {
		// The forward fields are cleared first so ComposeMail opens as a reply. For index 3, no
		// case matches and replyReceiver keeps whatever value it already held.
		TemplateReplyForward.forwardSubject = "";
		TemplateReplyForward.forwardBody = "";
		TemplateReplyForward.forwardAttachment = "";
		switch (Integer.parseInt(isTrash)) {
		case 0:
			mailReplyForDraftandSent();
			break;
		case 1:
			mailReplyForDraftandSent();
			break;
		case 2:
			mailReplyForInbox();
			break;
		}
		Intent intentComposeMail = new Intent(this, ComposeMail.class);
		startActivity(intentComposeMail);
	}

	private void mailReplyForInbox() {
		TemplateReplyForward.replyReceiver = this.replyReceiverForInbox;
	}

	private void mailReplyForDraftandSent() {
		TemplateReplyForward.replyReceiver = this.replyReceiverForSentDraft;
	}

	private void mailForward() {
		// A forward clears the recipient and passes subject, body and the raw attachment string
		// unchanged.
		TemplateReplyForward.replyReceiver = "";
		TemplateReplyForward.forwardSubject = this.subject.toString().trim();
		TemplateReplyForward.forwardBody = this.body.toString().trim();
		TemplateReplyForward.forwardAttachment = this.attachment.toString().trim();
		Intent intentComposeMail = new Intent(this, ComposeMail.class);
		startActivity(intentComposeMail);
	}

	/**
	 * Counts single-file downloads shown in the status text. It is static, so all instances share
	 * it, and onResume sets it back to 0.
	 */
	private static int n = 0;

	/**
	 * Compares canonical paths, so "..", "." and links in the file name are resolved before the
	 * check. With folder F, ".../App/F/a.pdf" passes, but ".../App/F/../a.pdf" resolves to
	 * ".../App/a.pdf" and fails. The added separator also rejects a path equal to the folder
	 * itself, and a sibling such as ".../App/F2/x".
	 */
	private boolean isInsideDownloadFolder(File file, String foldername)
			throws IOException {
		File base = new File(Environment.getExternalStorageDirectory()
				+ File.separator + getResources().getString(R.string.app_name)
				+ File.separator + foldername);
		return file.getCanonicalPath().startsWith(
				base.getCanonicalPath() + File.separator);
	}

	@Override
	protected void onResume() {
		super.onResume();
		n = 0;
	}

	/**
	 * Keeps three lists indexed by row: server name, name shown to the user, and size text. Row i
	 * of each list describes the same attachment.
	 */
	private class AttachmentAdapter extends BaseAdapter {
		LayoutInflater myInflater;
		ArrayList<String> UserFile = new ArrayList<String>();
		ArrayList<String> ServerFile = new ArrayList<String>();
		ArrayList<String> SizeFile = new ArrayList<String>();
		private String attachment;

		public AttachmentAdapter(Context context, String attachment) {
			myInflater = LayoutInflater.from(context);
			this.attachment = attachment;
			fillList();
		}

		private void fillList() {
			// Removing a list's elements from itself empties it, so refilling never keeps old
			// rows.
			UserFile.removeAll(UserFile);
			ServerFile.removeAll(ServerFile);
			SizeFile.removeAll(SizeFile);

			// Each line must be "server,user,size". A line with fewer than three comma-separated
			// fields throws ArrayIndexOutOfBoundsException while the adapter is being built.
			String[] attachList = attachment.split("\n");
			for (int i = 0; i < attachList.length; i++) {
				String[] recordList = attachList[i].toString().trim()
						.split(",");
				ServerFile.add(recordList[0].toString().trim());
				UserFile.add(recordList[1].toString().trim());
				SizeFile.add(recordList[2].toString().trim());
			}
		}

		@Override
		public int getCount() {
			return UserFile.size();
		}

		@Override
		public Object getItem(int position) {
			return UserFile.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final viewHolder holder = new viewHolder();
			// A new row is inflated on every call and convertView is never reused; the holder only
			// groups the two views for the click listener below.
			convertView = myInflater.inflate(R.layout.attachment_list, null);
			holder.tvdata = (TextView) convertView
					.findViewById(R.id.tvfilename);
			holder.ivcattachicon = (ImageView) convertView
					.findViewById(R.id.ivcattachicon);
			holder.tvdata.setText(UserFile.get(position) + "\n"
					+ SizeFile.get(position));
			// Tapping the icon opens a popup. "save" downloads this row; "saveall" hands the whole
			// three lists to one task.
			holder.ivcattachicon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PopupMenu popup = new PopupMenu(TemplateTrash.this,
							holder.ivcattachicon);
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.popup_menu_server,
							popup.getMenu());
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId()) {
							case R.id.save:
								String user_file = UserFile.get(position)
										.toString().trim();
								String server_file = ServerFile.get(position)
										.toString().trim();
								String file_size = SizeFile.get(position)
										.toString().trim();
								new downloadAttachments(user_file, server_file,
										file_size).execute();
								break;
							case R.id.saveall:
								new downloadAllAttachments(UserFile,
										ServerFile, SizeFile).execute();
								break;
							}
							return true;
						}
					});
					popup.show();
				}
			});
			return convertView;
		}

		final class viewHolder {
			TextView tvdata;
			ImageView ivcattachicon;
		}
	}

	private class downloadAttachments extends AsyncTask<Void, Void, Void> {
		private String user_file, server_file, file_size, foldername, fpath;
		/**
		 * Both flags are written on the background thread and read in onPostExecute, which runs on
		 * the UI thread after it.
		 */
		private Boolean isNetConnected = false, isFileDownloaded = false;

		public downloadAttachments(String user_file, String server_file,
				String file_size) {
			this.user_file = user_file;
			this.server_file = server_file;
			this.file_size = file_size;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the spinner is visible for the whole
			// transfer.
			ivprogress
					.setVisibility(android.view.View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (Utils.isConnectingToInternet(TemplateTrash.this)) {
				isNetConnected = true;
				FTPClient con = null;
				try {
					con = new FTPClient();
					// The client connects, logs in, switches to passive mode and sets binary type
					// before any transfer, so files are copied byte for byte.
					con.connect(FTPInfo.FTP_HOST, FTPInfo.port);
					con.login(FTPInfo.FTP_USER, FTPInfo.FTP_PASS);
					con.enterLocalPassiveMode();
					con.setFileType(FTP.BINARY_FILE_TYPE);
					String state = Environment.getExternalStorageState();
					// When storage is not mounted, only a log line is written and foldername stays
					// unset. The path built below then uses "null" as its folder name.
					if (!Environment.MEDIA_MOUNTED.equals(state)) {
						Log.d("MyApp", "No SDCARD");
					} else {
						File directory = new File(
								Environment.getExternalStorageDirectory()
										+ File.separator
										+ getResources().getString(
												R.string.app_name));
						if (!directory.exists()) {
							directory.mkdirs();
						}

						// Downloads go into a subfolder named by Utils.getDate(), created under
						// the app-named folder if it is missing.
						foldername = Utils.getDate();
						File folder = new File(
								Environment.getExternalStorageDirectory()
										+ File.separator
										+ getResources().getString(
												R.string.app_name)
										+ File.separator + foldername);
						if (!folder.exists()) {
							folder.mkdirs();
						}
					}
					// The remote path is the app name taken from the string resources, followed by
					// the server-side file name.
					String remoteFile = File.separator
							+ getResources().getString(R.string.app_name)
							+ File.separator + server_file;
					File downloadFile = new File(
							Environment.getExternalStorageDirectory()
									+ File.separator
									+ getResources().getString(
											R.string.app_name)
									+ File.separator + foldername
									+ File.separator + user_file);
					// A name that escapes the dated folder throws. The catch below handles it,
					// isFileDownloaded stays false, and the user sees the download-error toast.
					if (!isInsideDownloadFolder(downloadFile, foldername)) {
						throw new IOException("Invalid file name: "
								+ user_file);
					}
					boolean retrieved = Utils.download(con, remoteFile, downloadFile);
					fpath = Environment.getExternalStorageDirectory()
							+ File.separator
							+ getResources().getString(R.string.app_name)
							+ File.separator + foldername + File.separator;
					isFileDownloaded = retrieved;
					// Logout and disconnect run only on the success path; the catch block repeats
					// them after a failure.
					con.logout();
					con.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
					try {
						// con is null here only if the FTPClient constructor itself threw; that
						// NullPointerException is caught by the inner catch.
						con.logout();
						con.disconnect();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			} else {
				isNetConnected = false;
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ivprogress
					.setVisibility(android.view.View.INVISIBLE);
			// Three outcomes: no network, a failed transfer, or success, which shows the status
			// row with the folder path.
			if (isNetConnected) {
				if (isFileDownloaded) {
					llattachments
							.setVisibility(android.view.View.VISIBLE);
					// The pre-increment advances the shared counter, so repeated single saves show
					// 1, 2, 3 until onResume resets it.
					tvfiles.setText(Html.fromHtml(++n + " files downloaded"
							+ "<br />" + "<small>" + fpath + "</small>"));
					tvfilesopen.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The saved folder path is passed as a parsed Uri with any MIME type,
							// and a chooser lets the user pick an app to open it.
							Intent intent = new Intent(
									Intent.ACTION_GET_CONTENT);
							Uri uri = Uri.parse(fpath);
							intent.setDataAndType(uri, "*/*");
							startActivity(Intent.createChooser(intent,
									"Open folder"));
						}
					});
				} else {
					Toast.makeText(TemplateTrash.this,
							"Error in file download.", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(TemplateTrash.this, "No internet connection.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class downloadAllAttachments extends AsyncTask<Void, Void, Void> {
		private ArrayList<String> user_file = new ArrayList<String>(), server_file = new ArrayList<String>(), file_size = new ArrayList<String>();
		private String foldername, fpath;
		private int downloaded = 0;
		private Boolean isNetConnected = false;

		public downloadAllAttachments(ArrayList<String> UserFile,
				ArrayList<String> ServerFile, ArrayList<String> SizeFile) {
			// The task copies the adapter's lists into its own at creation time, so it works from
			// a snapshot of the rows.
			this.user_file.removeAll(this.user_file);
			this.server_file.removeAll(this.server_file);
			this.file_size.removeAll(this.file_size);
			this.user_file.addAll(UserFile);
			this.server_file.addAll(ServerFile);
			this.file_size.addAll(SizeFile);
		}

		protected void onPreExecute() {
			super.onPreExecute();
			ivprogress
					.setVisibility(android.view.View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (Utils.isConnectingToInternet(TemplateTrash.this)) {
				isNetConnected = true;
				FTPClient con = null;
				try {
					con = new FTPClient();
					con.connect(FTPInfo.FTP_HOST, FTPInfo.port);
					con.login(FTPInfo.FTP_USER, FTPInfo.FTP_PASS);
					con.enterLocalPassiveMode();
					con.setFileType(FTP.BINARY_FILE_TYPE);
					String state = Environment.getExternalStorageState();
					if (!Environment.MEDIA_MOUNTED.equals(state)) {
						Log.d("MyApp", "No SDCARD");
					} else {
						File directory = new File(
								Environment.getExternalStorageDirectory()
										+ File.separator
										+ getResources().getString(
												R.string.app_name));
						if (!directory.exists()) {
							directory.mkdirs();
						}

						foldername = Utils.getDate();
						File folder = new File(
								Environment.getExternalStorageDirectory()
										+ File.separator
										+ getResources().getString(
												R.string.app_name)
										+ File.separator + foldername);
						if (!folder.exists()) {
							folder.mkdirs();
						}
					}
					fpath = Environment.getExternalStorageDirectory()
							+ File.separator
							+ getResources().getString(R.string.app_name)
							+ File.separator + foldername + File.separator;
					// Files that fail the folder check or whose download returns false are skipped
					// without stopping the loop. Any exception, however, ends the loop, and the
					// remaining files are not tried.
					for (int i = 0; i < user_file.size(); i++) {
						String user = user_file.get(i).toString().trim();
						String server = server_file.get(i).toString()
								.trim();
						String size = file_size.get(i).toString().trim();
						String remoteFile = File.separator
								+ getResources().getString(
										R.string.app_name) + File.separator
								+ server;
						File downloadFile = new File(
								Environment.getExternalStorageDirectory()
										+ File.separator
										+ getResources().getString(
												R.string.app_name)
										+ File.separator + foldername
										+ File.separator + user);
						if (!isInsideDownloadFolder(downloadFile, foldername)) {
							continue;
						}
						if (!Utils.download(con, remoteFile, downloadFile)) {
							continue;
						}
						downloaded++;
					}
					con.logout();
					con.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
					try {
						con.logout();
						con.disconnect();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			} else {
				isNetConnected = false;
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ivprogress
					.setVisibility(android.view.View.INVISIBLE);
			if (isNetConnected) {
				// Success means at least one file was saved. The count shown is this task's own
				// count, not the shared n.
				if (downloaded > 0) {
					llattachments
							.setVisibility(android.view.View.VISIBLE);
					tvfiles.setText(Html.fromHtml(downloaded
							+ " files downloaded" + "<br />" + "<small>" + fpath
							+ "</small>"));
					tvfilesopen.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(
									Intent.ACTION_GET_CONTENT);
							Uri uri = Uri.parse(fpath);
							intent.setDataAndType(uri, "*/*");
							startActivity(Intent.createChooser(intent,
									"Open folder"));
						}
					});
				} else {
					Toast.makeText(TemplateTrash.this,
							"Error in file download.", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(TemplateTrash.this, "No internet connection.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Posts the mail id, old box, new trash value and time to the restore URL. A "success" value
	 * of 1 counts as restored.
	 */
	class RestoreFromTrash extends AsyncTask<Void, Void, Void> {
		private Context context;
		private String mailId, type, isTrash, uDate;
		private Boolean isNetConnected = false, isMailRestored = false;
		private int success;

		public RestoreFromTrash(Context context, String mailId, String type,
				String isTrash, String uDate) {
			this.context = context;
			this.mailId = mailId;
			this.type = type;
			this.isTrash = isTrash;
			this.uDate = uDate;
		}

		protected Void doInBackground(Void... args) {
			if (Utils.isConnectingToInternet(context)) {
				isNetConnected = true;
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("mailId", mailId));
				params.add(new BasicNameValuePair("type", type));
				params.add(new BasicNameValuePair("isTrash", isTrash));
				params.add(new BasicNameValuePair("uDate", uDate));
				JSONObject json = jsonParser.makeHttpRequest(
						URL.urlMailRestoreFromTrash, "POST", params);
				try {
					// A missing or non-integer "success" key throws JSONException. isMailRestored
					// then stays false, and the user gets the error toast.
					success = json.getInt(TAG_SUCCESS);
					if (success == 1) {
						isMailRestored = true;
					} else {
						isMailRestored = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				isNetConnected = false;
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isNetConnected) {
				if (isMailRestored) {
					// After a restore the activity closes and sets the string flag "true" on
					// TemplateReplyForward.
					finish();
					TemplateReplyForward.isMailRestored = "true";
				} else {
					Toast.makeText(context,
							"Error in restoring mail. Please try later.",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, "No internet connection.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The response key checked by both the restore and delete tasks.
	 */
	private static final String TAG_SUCCESS = "success";

	/**
	 * Posts the mail id to the delete URL. If the reply also has removefilefromserver equal to 1,
	 * the file list under removefidfromserver is handed to a DeleteFileFromServer task.
	 */
	class DeleteFromTrash extends AsyncTask<Void, Void, Void> {
		private Context context;
		private String mailId;
		private Boolean isNetConnected = false, isMailDeleted = false;
		private int success, deleteFileFromServer;
		private static final String TAG_DELETE_FILE_FROM_SERVER = "removefilefromserver";

		public DeleteFromTrash(Context context, String mailId) {
			this.context = context;
			this.mailId = mailId;
		}

		protected Void doInBackground(Void... args) {
			if (Utils.isConnectingToInternet(context)) {
				isNetConnected = true;
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("mailId", mailId));
				JSONObject json = jsonParser.makeHttpRequest(
						URL.urlMailDeleteFromTrash, "POST", params);
				try {
					success = json.getInt(TAG_SUCCESS);
					if (success == 1) {
						isMailDeleted = true;
						// A JSONException here comes after isMailDeleted was set to true, so the
						// activity still closes even though the file cleanup is skipped.
						deleteFileFromServer = json
								.getInt(TAG_DELETE_FILE_FROM_SERVER);
						if (deleteFileFromServer == 1) {
							deleteFidFromServer = json
									.getString(TAG_DELETE_FID_FROM_SERVER);
							// The cleanup task is started from this task's background thread and
							// runs on its own. Its result is never reported to the user.
							new DeleteFileFromServer(context,
									deleteFidFromServer).execute();
						}
					} else {
						isMailDeleted = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				isNetConnected = false;
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isNetConnected) {
				if (isMailDeleted) {
					finish();
					TemplateReplyForward.isMailDeleted = "true";
				} else {
					Toast.makeText(context,
							"Error in deleting mail. Please try later.",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, "No internet connection.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * A comma-separated list of server file names, written by DeleteFromTrash just before it
	 * starts the cleanup task.
	 */
	private String deleteFidFromServer;
	private static final String TAG_DELETE_FID_FROM_SERVER = "removefidfromserver";

	/**
	 * Deletes each listed file under the app-named remote folder over one FTP session.
	 * isFileDeleted only reflects the last deletion, and onPostExecute shows nothing.
	 */
	private class DeleteFileFromServer extends AsyncTask<Void, Void, Void> {
		private Context context;
		private Boolean isNetConnected = false, isFileDeleted = false;
		private String sfname;

		public DeleteFileFromServer(Context context, String fname) {
			this.sfname = fname;
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (Utils.isConnectingToInternet(context)) {
				isNetConnected = true;
				FTPClient con = null;
				try {
					con = new FTPClient();
					con.connect(FTPInfo.FTP_HOST, FTPInfo.port);
					con.login(FTPInfo.FTP_USER, FTPInfo.FTP_PASS);
					con.enterLocalPassiveMode();
					con.setFileType(FTP.BINARY_FILE_TYPE);

					// Names are split on commas; Utils.removeNull is applied before each one is
					// trimmed and joined to the folder path.
					String[] sfnmchips = sfname.split(",");
					sfnmchips = Utils.removeNull(sfnmchips);

					for (int i = 0; i < sfnmchips.length; i++) {
						String file_path = File.separator
								+ getResources().getString(R.string.app_name)
								+ File.separator;
						String server_file = file_path
								+ sfnmchips[i].toString().trim();
						isFileDeleted = con.deleteFile(server_file);
					}
					// Every delete in the loop uses this one login, which is closed only after the
					// last file.
					con.logout();
					con.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
					try {
						con.logout();
						con.disconnect();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			} else {
				isNetConnected = false;
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
}

/*
 * Shows one sent mail whose fields arrive as intent extras, and lets the user reply to it, forward
 * it, discard it or save its attachments. onCreate binds the views in getViews, then getData fills
 * them, builds the receiver line from comma-separated numbers and names, and hands the attachment
 * text to AttachmentAdapter. The adapter's popup menu starts downloadAttachments or
 * downloadAllAttachments, which fetch files over FTP into a dated folder on external storage and
 * report through the shared progress image and the llattachments panel. Reply and forward pass
 * data to ComposeMail through static fields of TemplateReplyForward, and discard posts to the
 * server through DeleteFromSent.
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
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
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

/**
 * Implements OnClickListener itself, so the reply and forward buttons share one onClick that
 * switches on the view id.
 */
public class TemplateSent extends Activity implements OnClickListener {
	/**
	 * The panel is hidden in getViews and shown only after a download writes at least one file;
	 * tvfiles then holds the count and folder path, and tvfilesopen opens that path.
	 */
	private LinearLayout llattachments;
	/**
	 * Shared busy indicator: each download task shows it in onPreExecute and hides it again in
	 * onPostExecute.
	 */
	private ImageView ivprogress;
	private TextView tvfiles, tvfilesopen;

	// get views
	private ListView lvattachments;
	private TextView tvsubject, tvfrom, tvreceiver, tvdate, tvbody;
	private ImageButton ibreply, ibforward;

	// json response
	private static final String TAG_SUCCESS = "success";

	/**
	 * Copied from intent extras in getData; mid feeds discardMail, and subject, body and
	 * attachment feed mailForward.
	 */
	private String mid, from, fromNumber, subject, body, type,
			attachno, isTrash, consmall, conbig, uon, attachment;

	/**
	 * receiver is rebuilt into the displayed "To : " line, and replyReceiver collects the same
	 * entries without that prefix for mailReply to hand on.
	 */
	private String replyReceiver, receiver, receiverId, receiverName,
			receiverNo;

	// json parser
	JSONParser jsonParser = new JSONParser();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.template_sent);

		// keep screen awake
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Enabling the home button lets android.R.id.home reach onOptionsItemSelected, where it
		// acts as back.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		// getViews must run before getData, because getData writes into the views and the list
		// that getViews looks up.
		getViews();
		getData();
	}

	private void getViews() {
		// textview
		tvsubject = (TextView) findViewById(R.id.tvsubject);
		tvfrom = (TextView) findViewById(R.id.tvfrom);
		tvreceiver = (TextView) findViewById(R.id.tvreceiver);
		tvdate = (TextView) findViewById(R.id.tvdate);
		tvbody = (TextView) findViewById(R.id.tvbody);
		// button
		ibreply = (ImageButton) findViewById(R.id.ibreply);
		ibforward = (ImageButton) findViewById(R.id.ibforward);
		// listview
		lvattachments = (ListView) findViewById(R.id.lvattachments);

		tvfiles = (TextView) findViewById(R.id.tvfiles);
		tvfilesopen = (TextView) findViewById(R.id.tvfilesopen);

		llattachments = (LinearLayout) findViewById(R.id.llattachments);
		llattachments.setVisibility(View.GONE);

		// imageview
		ivprogress = (ImageView) findViewById(R.id.ivprogress);
		// INVISIBLE rather than GONE keeps the image's space in the layout, so showing it during a
		// download does not shift the other views.
		ivprogress.setVisibility(View.INVISIBLE);

		// animation for image
		AnimationDrawable frameAnimation = (AnimationDrawable) ivprogress
				.getDrawable();
		// The cast requires the image's drawable to be an AnimationDrawable; setVisible with
		// restart true plays its frames from the first one.
		frameAnimation.setCallback(ivprogress);
		frameAnimation.setVisible(true, true);

		// onclick
		ibreply.setOnClickListener(this);
		ibforward.setOnClickListener(this);
	}

	private void getData() {
		Intent intentSent = getIntent();
		// Every extra read here must be present: getCharSequenceExtra gives null for a missing
		// key, and the toString call would then throw.
		mid = intentSent.getCharSequenceExtra("mid").toString().trim();
		from = intentSent.getCharSequenceExtra("from").toString().trim();
		fromNumber = intentSent.getCharSequenceExtra("noF").toString().trim();
		receiver = intentSent.getCharSequenceExtra("to").toString().trim();
		receiverId = intentSent.getCharSequenceExtra("mTo").toString().trim();
		receiverName = intentSent.getCharSequenceExtra("mToName").toString()
				.trim();
		receiverNo = intentSent.getCharSequenceExtra("mToNo").toString().trim();
		subject = intentSent.getCharSequenceExtra("subject").toString().trim();
		body = intentSent.getCharSequenceExtra("body").toString().trim();
		type = intentSent.getCharSequenceExtra("type").toString().trim();
		attachno = intentSent.getCharSequenceExtra("attachno").toString()
				.trim();
		isTrash = intentSent.getCharSequenceExtra("isTrash").toString().trim();
		consmall = intentSent.getCharSequenceExtra("consmall").toString()
				.trim();
		conbig = intentSent.getCharSequenceExtra("conbig").toString().trim();
		uon = intentSent.getCharSequenceExtra("uon").toString().trim();
		attachment = intentSent.getCharSequenceExtra("attachment").toString()
				.trim();

		// For example, from "Sam" and noF "555" give "Sam [555]".
		from = from + " [" + fromNumber + "]";

		// Numbers and names are comma-separated and paired by position; both arrays pass through
		// Utils.removeNull before use.
		String[] tmpReceiverNo = receiverNo.split(",");
		String[] tmpReceiverName = receiverName.split(",");

		tmpReceiverNo = Utils.removeNull(tmpReceiverNo);
		tmpReceiverName = Utils.removeNull(tmpReceiverName);

		int j;
		int rlen = tmpReceiverNo.length;
		// Both strings are rebuilt from scratch here, discarding the "to" extra read above.
		receiver = "To : ";
		replyReceiver = "";
		// With no numbers, the line stays "To : " and replyReceiver stays empty.
		if (rlen > 0) {
			// known users first
			int i = 0;
			// Every entry gets a trailing ", ", the last one's is dropped at the end. After the loop
			// i equals rlen - 1, which is the index the next lines read. For numbers "1,2" both known
			// as A and B, receiver becomes "To : A<1>, B<2>" and replyReceiver becomes "A<1>, B<2>, ".
			for (i = 0; i < rlen - 1; i++) {
				String no = tmpReceiverNo[i].toString().trim();
				// Stops at the first common user whose number matches; a number with no match adds
				// nothing in this pass and is left for the second pass.
				for (j = 0; j < GetCommonUsers.commonUserList.size(); j++) {
					String cno = GetCommonUsers.commonUserList.get(j).getPno()
							.toString().trim();
					String cname = GetCommonUsers.commonUserList.get(j)
							.getName().toString().trim();
					if (no.equals(cno)) {
						receiver = receiver + cname + "<" + no + ">, ";
						replyReceiver = replyReceiver + cname + "<" + no
								+ ">, ";
						break;
					}
				}
			}
			// Handles index rlen - 1 separately; with a single receiver the loop above never runs,
			// and this block alone matches index 0.
			String no = tmpReceiverNo[i].toString().trim();
			for (j = 0; j < GetCommonUsers.commonUserList.size(); j++) {
				String cno = GetCommonUsers.commonUserList.get(j).getPno()
						.toString().trim();
				String cname = GetCommonUsers.commonUserList.get(j).getName()
						.toString().trim();
				if (no.equals(cno)) {
					receiver = receiver + cname + "<" + no + ">, ";
					replyReceiver = replyReceiver + cname + "<" + no + ">, ";
					break;
				}
			}

			// then receivers not yet listed, with their names from the mail
			for (i = 0; i < rlen - 1; i++) {
				no = tmpReceiverNo[i].toString().trim();
				// Second pass: numbers not yet in the text get the name at the matching index of
				// the mail's own name list. For example, numbers "1,2" and names "A,B", with only
				// 1 a common user, add "B<2>".
				if (!receiver.contains(no)) {
					for (j = 0; j < tmpReceiverName.length; j++) {
						String rno = tmpReceiverNo[j].toString().trim();
						String rname = tmpReceiverName[j].toString().trim();
						if (no.equals(rno)) {
							receiver = receiver + rname + "<" + rno + ">, ";
							replyReceiver = replyReceiver + rname + "<" + rno
									+ ">, ";
							break;
						}
					}
				}
			}
			// Applies the same check to the last index, which the loop above stops short of.
			no = tmpReceiverNo[i].toString().trim();
			if (!receiver.contains(no)) {
				for (j = 0; j < tmpReceiverName.length; j++) {
					String rno = tmpReceiverNo[j].toString().trim();
					String rname = tmpReceiverName[j].toString().trim();
					if (no.equals(rno)) {
						receiver = receiver + rname + "<" + rno + ">, ";
						replyReceiver = replyReceiver + rname + "<" + rno
								+ ">, ";
						break;
					}
				}
			}
			// Only the displayed line loses its final separator; replyReceiver keeps it.
			if (receiver.endsWith(", ")) {
				receiver = receiver.substring(0, receiver.length() - 2);
			}
		}

		// The date line shows conbig as passed in the intent.
		String ion = "Date : " + conbig;

		tvsubject.setText(subject);
		tvfrom.setText(from);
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
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.template_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// flag starts true, so the two handled items report the event as consumed; any other item
		// returns whatever the superclass decides.
		boolean flag = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_discard_mail:
			discardMail();
			break;
		default:
			flag = super.onOptionsItemSelected(item);
			break;
		}
		return flag;
	}

	private void discardMail() {
		String mailId = mid.toString().trim();
		// Sends fixed type and trash values along with the mail id and the current time from
		// Utils.getDateTime; the screen closes only after the server confirms, in
		// DeleteFromSent.onPostExecute.
		String type = String.valueOf(3);
		String isTrash = String.valueOf(1);
		String uDate = Utils.getDateTime();
		new DeleteFromSent(this, mailId, type, isTrash, uDate).execute();
	}

	// on forward and reply button click
	@Override
	public void onClick(View v) {
		// Only the two image buttons register this listener, so any other id falls through with no
		// action.
		switch (v.getId()) {
		case R.id.ibreply:
			mailReply();
			break;
		case R.id.ibforward:
			mailForward();
			break;
		}
	}

	private void mailReply() {
		// ComposeMail reads its data from these static fields, so all of them must be set before
		// startActivity; reply fills only the receiver and blanks the forward fields, so content
		// from an earlier forward is not carried over.
		TemplateReplyForward.replyReceiver = replyReceiver;
		TemplateReplyForward.forwardSubject = "";
		TemplateReplyForward.forwardBody = "";
		TemplateReplyForward.forwardAttachment = "";

		Intent intentsent = new Intent(this, ComposeMail.class);
		startActivity(intentsent);
	}

	private void mailForward() {
		// Forward does the reverse: it leaves the receiver empty and passes this mail's subject,
		// body and raw attachment text.
		TemplateReplyForward.replyReceiver = "";
		TemplateReplyForward.forwardSubject = subject.toString().trim();
		TemplateReplyForward.forwardBody = body.toString().trim();
		TemplateReplyForward.forwardAttachment = attachment.toString().trim();

		Intent intentsent = new Intent(this, ComposeMail.class);
		startActivity(intentsent);
	}

	/**
	 * Counts single-file downloads that succeeded since the last onResume. It is static, so every
	 * instance of this activity shares it, and only downloadAttachments increments it.
	 */
	private static int downloadCount = 0;

	/**
	 * Compares canonical paths, which resolve ".." and links, and appends the separator so a
	 * sibling folder with the same prefix does not match. Folder /a/b gives base "/a/b/", so
	 * /a/b/x.pdf passes while /a/bc/x.pdf fails, as does a user file name like "../x" that
	 * resolves above the folder.
	 */
	private static boolean isInsideFolder(File folder, File file)
			throws IOException {
		String base = folder.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resetting here restarts the downloaded-count text each time the screen returns to the
		// front.
		downloadCount = 0;
	}

	// class for attachment
	private class AttachmentAdapter extends BaseAdapter {
		LayoutInflater myInflater;
		/**
		 * Three parallel lists that fillList keeps index-aligned: entry i of each list describes
		 * the same attachment.
		 */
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
			// Clears the lists first, so a repeated call rebuilds them instead of appending.
			UserFile.removeAll(UserFile);
			ServerFile.removeAll(ServerFile);
			SizeFile.removeAll(SizeFile);

			// each line: server file, user file, size
			String[] attachList = attachment.split("\n");
			// Each line needs at least three comma fields, or the index reads throw. For example,
			// "a1.dat, report.pdf, 12 KB" adds server "a1.dat", user "report.pdf" and size "12
			// KB".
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
			// The row count is the number of attachment lines.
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
			// Inflates a fresh row on every call and ignores convertView, so the holder belongs to
			// this row alone and is captured by the listener below.
			final viewHolder holder = new viewHolder();
			convertView = myInflater.inflate(R.layout.attachment_list, null);
			holder.tvdata = (TextView) convertView
					.findViewById(R.id.tvfilename);
			holder.ivcattachicon = (ImageView) convertView
					.findViewById(R.id.ivcattachicon);
			holder.tvdata.setText(UserFile.get(position) + "\n"
					+ SizeFile.get(position));
			// The icon opens a popup whose save item fetches this row's file and whose saveall
			// item fetches every attachment in the list.
			holder.ivcattachicon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					PopupMenu popup = new PopupMenu(TemplateSent.this,
							holder.ivcattachicon);
					popup.getMenuInflater().inflate(R.menu.popup_menu_server,
							popup.getMenu());
					popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId()) {
							case R.id.save:
								String user_file = UserFile.get(position)
										.toString().trim();
								String server_file = ServerFile.get(position)
										.toString().trim();
								String file_size = SizeFile.get(position)
										.toString().trim();

								// position is final and captured, so the menu acts on the row
								// whose icon was tapped.
								new downloadAttachments(user_file, server_file,
										file_size).execute();
								break;
							case R.id.saveall:
								// Passes the adapter's own lists; the task copies their entries in
								// its constructor.
								new downloadAllAttachments(UserFile,
										ServerFile, SizeFile).execute();
								break;
							}
							// Returns true for any item, marking the click as handled.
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

	// class to download from ftp server
	private class downloadAttachments extends AsyncTask<Void, Void, Void> {
		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
		 * UI thread.
		 */
		private Boolean isNetConnected = false;
		private Boolean isFileDownloaded = false;
		/**
		 * foldername is the date from Utils.getDate, so files saved on one day share a subfolder;
		 * fpath is that folder's path with a trailing separator, shown and opened after a success.
		 */
		private String foldername;
		private String fpath;
		private String user_file, server_file, file_size;

		public downloadAttachments(String user_file, String server_file,
				String file_size) {
			super();
			this.user_file = user_file;
			this.server_file = server_file;
			this.file_size = file_size;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ivprogress.setVisibility(View.VISIBLE);
		}

		@SuppressWarnings("resource")
		@Override
		protected Void doInBackground(Void... params) {
			// Without a connection nothing is attempted, and onPostExecute shows the no-connection
			// toast.
			if (Utils.isConnectingToInternet(TemplateSent.this)) {
				isNetConnected = true;
				FTPClient con = null;

				try {
					con = new FTPClient();
					// Connecting, logging in, choosing passive mode and setting binary type must
					// all happen before the transfer; binary type keeps the file bytes free of
					// line-ending conversion.
					con.connect(FTPInfo.FTP_HOST, FTPInfo.port);
					con.login(FTPInfo.FTP_USER, FTPInfo.FTP_PASS);
					con.enterLocalPassiveMode();
					con.setFileType(FTP.BINARY_FILE_TYPE);

					// check sdcard for availability and create app folder
					if (!Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						Log.d("MyApp", "No SDCARD");
					} else {
						File mainFolderName = new File(Environment
								.getExternalStorageDirectory()
								+ File.separator
								+ TemplateSent.this.getResources().getString(
										R.string.app_name));
						if (!mainFolderName.exists()) {
							mainFolderName.mkdirs();
						}
						// foldername is set only when storage is mounted; the paths below embed
						// it.
						foldername = Utils.getDate();
						File folderName = new File(Environment
								.getExternalStorageDirectory()
								+ File.separator
								+ TemplateSent.this.getResources().getString(
										R.string.app_name)
								+ File.separator + foldername);
						if (!folderName.exists()) {
							folderName.mkdirs();
						}
					}

					// The server path is the app-name folder plus the stored server name, for
					// example "/" + app name + "/a1.dat"; the local copy keeps the user's original
					// file name.
					String remoteFile = File.separator
							+ TemplateSent.this.getResources().getString(
									R.string.app_name) + File.separator
							+ server_file;
					File downloadFile = new File(Environment
							.getExternalStorageDirectory()
							+ File.separator
							+ TemplateSent.this.getResources().getString(
									R.string.app_name)
							+ File.separator
							+ foldername
							+ File.separator + user_file);
					File downloadFolder = new File(Environment
							.getExternalStorageDirectory()
							+ File.separator
							+ TemplateSent.this.getResources().getString(
									R.string.app_name)
							+ File.separator + foldername);
					// A name that leaves the dated folder throws here; the catch below turns this
					// into the error toast without writing anything.
					if (!isInsideFolder(downloadFolder, downloadFile)) {
						throw new IOException("Invalid file name: "
								+ user_file);
					}
					// isFileDownloaded takes Utils.download's result, so a false return also ends
					// in the error toast.
					boolean retrieved = Utils.download(con, remoteFile, downloadFile);
					fpath = Environment.getExternalStorageDirectory()
							+ File.separator
							+ TemplateSent.this.getResources().getString(
									R.string.app_name)
							+ File.separator + foldername + File.separator;
					isFileDownloaded = retrieved;
					// On failure the catch repeats logout and disconnect and swallows any error
					// from them, so a failed close does not escape doInBackground.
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

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ivprogress.setVisibility(View.INVISIBLE);
			if (isNetConnected) {
				if (isFileDownloaded) {
					llattachments.setVisibility(View.VISIBLE);

					// The pre-increment runs before formatting, so the first success shows "1
					// files downloaded", and later single saves before the next onResume show 2, 3
					// and so on.
					tvfiles.setText(Html.fromHtml(String
							.valueOf(++downloadCount)
							+ " files downloaded"
							+ "<br />"
							+ "<small>"
							+ fpath
							+ "</small>"));

					tvfilesopen.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Asks a picker app for content, passing the folder path as the data
							// URI with any type.
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							Uri uri = Uri.parse(fpath);
							intent.setDataAndType(uri, "*/*");
							startActivity(Intent.createChooser(intent,
									"Open folder"));
						}
					});

				} else {
					Toast.makeText(TemplateSent.this,
							"Error in file download.", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(TemplateSent.this, "No internet connection.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	// class to download from ftp server

	private class downloadAllAttachments extends AsyncTask<Void, Void, Void> {
		private Boolean isNetConnected = false;
		private String foldername;
		private String fpath;
		/**
		 * Counts files actually written in this run; onPostExecute uses it in place of a success
		 * flag.
		 */
		private int downloaded = 0;
		private ArrayList<String> user_file = new ArrayList<String>();
		private ArrayList<String> server_file = new ArrayList<String>();
		private ArrayList<String> file_size = new ArrayList<String>();

		public downloadAllAttachments(ArrayList<String> UserFile,
				ArrayList<String> ServerFile, ArrayList<String> SizeFile) {
			super();
			// Copies the caller's list entries, so the task iterates its own snapshot.
			this.user_file.removeAll(this.user_file);
			this.server_file.removeAll(this.server_file);
			this.file_size.removeAll(this.file_size);

			this.user_file.addAll(UserFile);
			this.server_file.addAll(ServerFile);
			this.file_size.addAll(SizeFile);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ivprogress.setVisibility(View.VISIBLE);
		}

		@SuppressWarnings("resource")
		@Override
		protected Void doInBackground(Void... params) {
			if (Utils.isConnectingToInternet(TemplateSent.this)) {
				isNetConnected = true;
				FTPClient con = null;

				try {
					con = new FTPClient();
					con.connect(FTPInfo.FTP_HOST, FTPInfo.port);
					con.login(FTPInfo.FTP_USER, FTPInfo.FTP_PASS);
					con.enterLocalPassiveMode();
					con.setFileType(FTP.BINARY_FILE_TYPE);

					// check sdcard for availability and create app folder
					if (!Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						Log.d("MyApp", "No SDCARD");
					} else {
						File mainFolderName = new File(Environment
								.getExternalStorageDirectory()
								+ File.separator
								+ TemplateSent.this.getResources().getString(
										R.string.app_name));
						if (!mainFolderName.exists()) {
							mainFolderName.mkdirs();
						}
						foldername = Utils.getDate();
						File folderName = new File(Environment
								.getExternalStorageDirectory()
								+ File.separator
								+ TemplateSent.this.getResources().getString(
										R.string.app_name)
								+ File.separator + foldername);
						if (!folderName.exists()) {
							folderName.mkdirs();
						}
					}
					// fpath is set once for the whole batch, since every file goes to the same
					// dated folder.
					fpath = Environment.getExternalStorageDirectory()
							+ File.separator
							+ TemplateSent.this.getResources().getString(
									R.string.app_name)
							+ File.separator + foldername + File.separator;
					for (int i = 0; i < user_file.size(); i++) {
						// These locals shadow the fields inside the loop, which is why the lists
						// are reached through this.
						String user_file = this.user_file.get(i).toString()
								.trim();
						String server_file = this.server_file.get(i)
								.toString().trim();
						String file_size = this.file_size.get(i).toString()
								.trim();

						String remoteFile = File.separator
								+ TemplateSent.this.getResources().getString(
										R.string.app_name) + File.separator
								+ server_file;
						File downloadFile = new File(Environment
								.getExternalStorageDirectory()
								+ File.separator
								+ TemplateSent.this.getResources().getString(
										R.string.app_name)
								+ File.separator
								+ foldername
								+ File.separator + user_file);
						File downloadFolder = new File(Environment
								.getExternalStorageDirectory()
								+ File.separator
								+ TemplateSent.this.getResources().getString(
										R.string.app_name)
								+ File.separator + foldername);
						// Unlike the single download, a bad name or a failed transfer skips only
						// that file, and the loop goes on to the next one.
						if (!isInsideFolder(downloadFolder, downloadFile)) {
							Log.d("MyApp", "Invalid file name: " + user_file);
							continue;
						}
						if (!Utils.download(con, remoteFile, downloadFile)) {
							continue;
						}
						// Counts the files written, so the success text appears even if later
						// files were skipped.
						downloaded++;
					}
					con.logout();
					con.disconnect();
				} catch (Exception e) {
					// An exception mid-batch ends the loop, but files already counted still
					// produce the success text.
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

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ivprogress.setVisibility(View.INVISIBLE);
			if (isNetConnected) {
				// Zero means no file was written, whether every file was skipped or the connection
				// failed first.
				if (downloaded > 0) {
					llattachments.setVisibility(View.VISIBLE);

					// The count is the number of files written.
					tvfiles.setText(Html.fromHtml(downloaded
							+ " files downloaded" + "<br />" + "<small>"
							+ fpath + "</small>"));

					tvfilesopen.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							Uri uri = Uri.parse(fpath);
							intent.setDataAndType(uri, "*/*");
							startActivity(Intent.createChooser(intent,
									"Open folder"));
						}
					});

				} else {
					Toast.makeText(TemplateSent.this,
							"Error in file download.", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(TemplateSent.this, "No internet connection.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	// to delete mail from box on http server
	class DeleteFromSent extends AsyncTask<Void, Void, Void> {
		/**
		 * Holds the server's "success" field; only the value 1 counts as deleted.
		 */
		private int success;
		private Boolean isNetConnected = false;
		private Context context;
		private String mailId, type, isTrash, uDate;
		private Boolean isMailDeleted = false;

		public DeleteFromSent(Context context, String mailId, String type,
				String isTrash, String uDate) {
			this.context = context;
			this.mailId = mailId;
			this.type = type;
			this.isTrash = isTrash;
			this.uDate = uDate;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (Utils.isConnectingToInternet(context)) {
				isNetConnected = true;
				// Building parameters
				List<NameValuePair> params1 = new ArrayList<NameValuePair>();
				// These four form fields are posted to URL.urlMailDeleteFromBox, and the JSON
				// reply is read below.
				params1.add(new BasicNameValuePair("mailId", mailId));
				params1.add(new BasicNameValuePair("type", type));
				params1.add(new BasicNameValuePair("isTrash", isTrash));
				params1.add(new BasicNameValuePair("uDate", uDate));

				// getting JSON Object
				JSONObject json = jsonParser.makeHttpRequest(
						URL.urlMailDeleteFromBox, "POST", params1);

				try {
					// A reply without an integer success field throws here and leaves
					// isMailDeleted false, which gives the error toast.
					success = json.getInt(TAG_SUCCESS);
					if (success == 1) {
						isMailDeleted = true;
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

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isNetConnected) {
				if (isMailDeleted) {
					// Closes this screen and leaves the string flag "true" on
					// TemplateReplyForward.isMailDeleted.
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
}

/*
 * Shows one received mail passed in by intent extras, and lets the user reply, forward, discard it
 * or save its attachments. onCreate binds the views, then getData reads the extras, resolves the
 * sender's display name from GetCommonUsers.commonUserList and fills the attachment list. Reply
 * and forward hand their data to ComposeMail through static fields of TemplateReplyForward, while
 * discard posts to the server in DeleteFromInbox and closes the screen on success. Attachment
 * saves run in AsyncTasks that fetch files over FTP into a folder under external storage and
 * report the result in the llattachments panel.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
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

/**
 * Acts as the click listener for the reply and forward buttons, which getViews registers.
 */
public class TemplateInbox extends Activity implements View.OnClickListener {

	/**
	 * Mail fields copied from the intent extras in getData; subject, body, attachment and
	 * replyReceiver are reused later by the reply, forward and attachment code.
	 */
	private String mid,from,receiver,subject,body,type,attachno,attachment,consmall,
				 isTrash,receiverId,receiverName,receiverNo,conbig,uon,fromNumber,replyReceiver;

	private TextView tvsubject,tvfrom,tvreceiver,tvdate,tvbody,tvfiles,tvfilesopen;
	
	private ImageButton ibreply,ibforward;
	private LinearLayout llattachments;
	private ListView lvattachments;
	private ImageView ivprogress;

	private static final String TAG_SUCCESS = "success";
	JSONParser jsonParser = new JSONParser();	

	/**
	 * Count of single-attachment saves shown in the result panel; it is static, so every instance
	 * of this activity shares it, and onResume resets it to zero.
	 */
	private static int downloadCount = 0;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.template_inbox);

		// Keeps the screen on while this mail is open, including while a download runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		
		// Views must be bound before getData, which writes into them.
		getViews();
		getData();
	}

	private void getViews() {
		tvsubject = (TextView) findViewById(R.id.tvsubject);
		tvfrom = (TextView) findViewById(R.id.tvfrom);
		tvreceiver = (TextView) findViewById(R.id.tvreceiver);
		tvdate = (TextView) findViewById(R.id.tvdate);
		tvbody = (TextView) findViewById(R.id.tvbody);
		ibreply = (ImageButton) findViewById(R.id.ibreply);
		ibforward = (ImageButton) findViewById(R.id.ibforward);
		lvattachments = (ListView) findViewById(R.id.lvattachments);
		tvfiles = (TextView) findViewById(R.id.tvfiles);
		tvfilesopen = (TextView) findViewById(R.id.tvfilesopen);
		llattachments = (LinearLayout) findViewById(R.id.llattachments);
		llattachments.setVisibility(View.GONE);
		ivprogress = (ImageView) findViewById(R.id.ivprogress);
		// The spinner stays hidden until a download task's onPreExecute shows it.
		ivprogress.setVisibility(View.INVISIBLE);
		
		// The cast requires ivprogress's drawable to be an AnimationDrawable; setVisible(true,
		// true) restarts it from the first frame, so it animates once the view becomes visible.
		AnimationDrawable frameAnimation = (AnimationDrawable) ivprogress.getDrawable();
		frameAnimation.setCallback(ivprogress);
		frameAnimation.setVisible(true, true);
		
		ibreply.setOnClickListener(this);
		ibforward.setOnClickListener(this);
	}

	private void getData() {
		Intent intentInbox = getIntent();

		// Every extra read here must be present, because toString is called on each result; all
		// values are trimmed before use.
		mid = intentInbox.getCharSequenceExtra("mid").toString().trim();
		from = intentInbox.getCharSequenceExtra("from").toString().trim();
		fromNumber = intentInbox.getCharSequenceExtra("noF").toString().trim();
		receiver = intentInbox.getCharSequenceExtra("to").toString().trim();
		receiverId = intentInbox.getCharSequenceExtra("mTo").toString().trim();
		receiverName = intentInbox.getCharSequenceExtra("mToName").toString().trim();
		receiverNo = intentInbox.getCharSequenceExtra("mToNo").toString().trim();
		subject = intentInbox.getCharSequenceExtra("subject").toString().trim();
		body = intentInbox.getCharSequenceExtra("body").toString().trim();
		type = intentInbox.getCharSequenceExtra("type").toString().trim();
		attachno = intentInbox.getCharSequenceExtra("attachno").toString().trim();
		isTrash = intentInbox.getCharSequenceExtra("isTrash").toString().trim();
		consmall = intentInbox.getCharSequenceExtra("consmall").toString().trim();
		conbig = intentInbox.getCharSequenceExtra("conbig").toString().trim();
		uon = intentInbox.getCharSequenceExtra("uon").toString().trim();
		attachment = intentInbox.getCharSequenceExtra("attachment").toString().trim();
		
		// replyReceiver is the address string that a reply hands to ComposeMail, in the form
		// name<number> followed by a comma and a space.
		replyReceiver = "";
		String sender = "";
		String sNo = fromNumber;
		String sName = from;
		// Looks up the sender's number in the shared contact list, and the first entry whose
		// trimmed number matches supplies the name. Example: fromNumber "555" and an entry named
		// Desk with number 555 give sender "Desk [555]" and replyReceiver "Desk<555>, ".
		for (int j = 0; j < GetCommonUsers.commonUserList.size(); j++) {
			String cno = GetCommonUsers.commonUserList.get(j).getPno().toString().trim();
			String cname = GetCommonUsers.commonUserList.get(j).getName().toString().trim();
			if (sNo.equals(cno)) {
				sender = cname + " [" + sNo + "]";
				replyReceiver = cname + "<" + sNo + ">, ";
				break;
			}
		}
		// If no entry matched, the name from the "from" extra is used in the same two formats.
		if (sender.equalsIgnoreCase("")) {
			sender = sName + " [" + sNo + "]";
			replyReceiver = sName + "<" + sNo + ">, ";
		}
		
		// The receiver line is built from the mToName and mToNo extras, not from the "to" extra
		// read above.
		String recipient = "To : " + receiverName + "<" + receiverNo + ">";
		String ion = "Date : " + conbig;

		tvsubject.setText(subject);
		tvfrom.setText(sender);
		tvreceiver.setText(recipient);
		tvdate.setText(ion);
		tvbody.setText(body);

		// An empty attachment extra leaves the list without an adapter; llattachments stays hidden
		// in either case until a download succeeds.
		if (!attachment.equalsIgnoreCase("")) {
			AttachmentAdapter adapter = new AttachmentAdapter(this, attachment);
			lvattachments.setAdapter(adapter);
			Utils.getListViewSize(lvattachments);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.template_menu, menu);
		return true;
	}

	/**
	 * Home acts like Back, discard starts the server delete, and any other item goes to the
	 * default handling.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_discard_mail:
			discardMail();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Posts the delete with the fixed values 3 for type and 2 for isTrash, plus the time from
	 * Utils.getDateTime; the screen stays open until the server answers.
	 */
	private void discardMail() {
		String mailId = mid.toString().trim();
		String type = String.valueOf(3);
		String isTrash = String.valueOf(2);
		String uDate = Utils.getDateTime();
		new DeleteFromInbox(this,mailId,type,isTrash,uDate).execute();
	}

	/**
	 * Runs the delete request off the UI thread and reports the outcome on it: the screen closes
	 * on success, otherwise a toast appears.
	 */
	class DeleteFromInbox extends AsyncTask<Void, Void, Void> {

		private int success;
		private String mailId,type,isTrash,uDate;
		private Boolean isNetConnected = false;
		private Boolean isMailDeleted = false;
		private Context context;

		public DeleteFromInbox(Context context, String mailId, String type, String isTrash, String uDate) {
			this.context = context;
			this.mailId = mailId;
			this.type = type;
			this.isTrash = isTrash;
			this.uDate = uDate;
		}

		@Override
		protected Void doInBackground(Void... args) {
			// Without a connection no request is made, and onPostExecute shows the no-internet
			// toast.
			if (Utils.isConnectingToInternet(context)) {
				isNetConnected = true;
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("mailId", mailId));
				params.add(new BasicNameValuePair("type", type));
				params.add(new BasicNameValuePair("isTrash", isTrash));
				params.add(new BasicNameValuePair("uDate", uDate));
				JSONObject json = jsonParser.makeHttpRequest(URL.urlMailDeleteFromBox, "POST", params);
				try {
					// Only a success value of 1 counts as deleted; a response without that key
					// throws JSONException, which leaves isMailDeleted false and leads to the
					// error toast.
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
					// After finishing, records the deletion in the shared flag
					// TemplateReplyForward.isMailDeleted, stored as the string "true".
					TemplateInbox.this.finish();
					TemplateReplyForward.isMailDeleted = "true";
				} else {
					Toast.makeText(context, "Error in deleting mail. Please try later.", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, "No internet connection.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Routes the two buttons registered in getViews; other ids are ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibreply:
			mailReply();
			break;
		case R.id.ibforward:
			mailForward();
			break;
		default:
			break;
		}
	}

	/**
	 * Sets up a reply by filling only the receiver and clearing the forward fields, so values left
	 * from an earlier forward don't carry into ComposeMail.
	 */
	private void mailReply() {
		TemplateReplyForward.replyReceiver = replyReceiver;
		TemplateReplyForward.forwardSubject = "";
		TemplateReplyForward.forwardBody = "";
		TemplateReplyForward.forwardAttachment = "";
		startActivity(new Intent(this, ComposeMail.class));
	}

	/**
	 * Sets up a forward, the mirror of mailReply: subject, body and the raw attachment string are
	 * passed on, and the reply receiver is cleared.
	 */
	private void mailForward() {
		TemplateReplyForward.replyReceiver = "";
		TemplateReplyForward.forwardSubject = subject.toString().trim();
		TemplateReplyForward.forwardBody = body.toString().trim();
		TemplateReplyForward.forwardAttachment = attachment.toString().trim();
		startActivity(new Intent(this, ComposeMail.class));
	}

	/**
	 * Lists the mail's attachments from the raw attachment string; the three lists are parallel,
	 * so index i in each describes the same file.
	 */
	private class AttachmentAdapter extends BaseAdapter {
		LayoutInflater myInflater;
		private String attachment;

		ArrayList<String> UserFile = new ArrayList<String>();
		ArrayList<String> ServerFile = new ArrayList<String>();
		ArrayList<String> SizeFile = new ArrayList<String>();

		public AttachmentAdapter(Context context, String attachment) {
			myInflater = LayoutInflater.from(context);
			this.attachment = attachment;
			fillList();
		}

		/**
		 * Each line of the string is one attachment, given as server name, user name and size
		 * separated by commas and trimmed; a line needs at least three fields, and extra fields
		 * are ignored. Example: "a1.pdf, Report.pdf, 12 KB" gives ServerFile "a1.pdf", UserFile
		 * "Report.pdf" and SizeFile "12 KB".
		 */
		private void fillList() {
			UserFile.removeAll(UserFile);
			ServerFile.removeAll(ServerFile);
			SizeFile.removeAll(SizeFile);
			String[] attachList = attachment.split("\n");
			for (int i = 0; i < attachList.length; i++) {
				String[] recordList = attachList[i].toString().trim().split(",");
				ServerFile.add(recordList[0].toString().trim());
				UserFile.add(recordList[1].toString().trim());
				SizeFile.add(recordList[2].toString().trim());
			}
		}

		public int getCount() {
			return UserFile.size();
		}

		public Object getItem(int position) {
			return UserFile.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * The holder is rebuilt on each call and only keeps the row's views for the click
		 * listener.
		 */
		final class viewHolder {
			TextView tvdata;
			ImageView ivcattachicon;
		}

		/**
		 * Inflates a fresh row for each position, showing the user name above the size; tapping
		 * the icon opens a menu to save this file or all of them.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			final viewHolder holder = new viewHolder();
			convertView = myInflater.inflate(R.layout.attachment_list, null);
			holder.tvdata = (TextView) convertView.findViewById(R.id.tvfilename);
			holder.ivcattachicon = (ImageView) convertView.findViewById(R.id.ivcattachicon);

			holder.tvdata.setText(UserFile.get(position) + "\n" + SizeFile.get(position));

			holder.ivcattachicon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PopupMenu popup = new PopupMenu(TemplateInbox.this, holder.ivcattachicon);
					popup.getMenuInflater().inflate(R.menu.popup_menu_server, popup.getMenu());
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

						public boolean onMenuItemClick(MenuItem item) {
							int menuId = item.getItemId();
							String user_file;
							String server_file;
							String file_size;
							switch (menuId) {
							case R.id.save:
								// Save passes this row's entries, while save all passes the whole
								// lists, which the task copies.
								user_file = UserFile.get(position).toString().trim();
								server_file = ServerFile.get(position).toString().trim();
								file_size = SizeFile.get(position).toString().trim();
								downloadAttachments downloadindividualAttachment = new downloadAttachments(user_file, server_file,file_size);
								downloadindividualAttachment.execute();
								break;
							case R.id.saveall:								
								downloadAllAttachments downloadAllAttachment = new downloadAllAttachments(UserFile,ServerFile,SizeFile);
								downloadAllAttachment.execute();
								break;
							default:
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
	}

	/**
	 * Downloads every attachment over one FTP session into a folder under external storage and
	 * counts the files saved; names that resolve outside that folder, and files that
	 * Utils.download reports as failed, are skipped.
	 */
	private class downloadAllAttachments extends AsyncTask<Void, Void, Void> {
		private ArrayList<String> user_file = new ArrayList<String>();
		private ArrayList<String> server_file = new ArrayList<String>();
		private ArrayList<String> file_size = new ArrayList<String>();
		private Boolean isNetConnected = false;
		private String foldername;
		private String fpath;
		private int downloaded = 0;

		protected void onPreExecute() {
			super.onPreExecute();
			ivprogress.setVisibility(View.VISIBLE);
		}

		/**
		 * Copies the adapter's lists so the task works on its own snapshot.
		 */
		public downloadAllAttachments(ArrayList<String> UserFile, ArrayList<String> ServerFile, ArrayList<String> SizeFile) {
			user_file.removeAll(user_file);
			server_file.removeAll(server_file);
			file_size.removeAll(file_size);

			user_file.addAll(UserFile);
			server_file.addAll(ServerFile);
			file_size.addAll(SizeFile);
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (Utils.isConnectingToInternet(TemplateInbox.this)) {
				isNetConnected = true;

				FTPClient mFtp = new FTPClient();
				try {
					// In passive mode the client opens the data connection; binary type keeps the
					// file bytes free of line-ending conversion.
					mFtp.connect(FTPInfo.FTP_HOST, FTPInfo.port);
					mFtp.login(FTPInfo.FTP_USER, FTPInfo.FTP_PASS);
					mFtp.enterLocalPassiveMode();
					mFtp.setFileType(FTP.BINARY_FILE_TYPE);

					// Create Folder
					String state = Environment.getExternalStorageState();
					// With no mounted storage the folders are not created, and only a log line is
					// written.
					if (!Environment.MEDIA_MOUNTED.equals(state)) {
						Log.d("MyApp", "No SDCARD");
					} else {
						File root = new File(Environment.getExternalStorageDirectory() + File.separator + TemplateInbox.this.getResources().getString(R.string.app_name));
						if (!root.exists()) {
							root.mkdirs();
						}
						// The save folder is named from Utils.getDate() and sits under the
						// app-name folder; mkdirs creates either level if it is missing.
						foldername = Utils.getDate();
						File folder = new File(Environment.getExternalStorageDirectory() + File.separator + TemplateInbox.this.getResources().getString(R.string.app_name) + File.separator + foldername);
						if (!folder.exists()) {
							folder.mkdirs();
						}
					}
					// download files and save in Folder
					fpath = Environment.getExternalStorageDirectory() + File.separator + TemplateInbox.this.getResources().getString(R.string.app_name) + File.separator + foldername + File.separator;
					// fpath, the folder shown in the result panel, ends with a separator. For each
					// attachment the remote path is /<app name>/<server name>, and the local file
					// is the user name inside the save folder.
					for (int i = 0; i < user_file.size(); i++) {
						String user = user_file.get(i).toString().trim();
						String server = server_file.get(i).toString().trim();
						String size = file_size.get(i).toString().trim();

						String remote = File.separator + TemplateInbox.this.getResources().getString(R.string.app_name) + File.separator + server;
						File dir = new File(Environment.getExternalStorageDirectory() + File.separator + TemplateInbox.this.getResources().getString(R.string.app_name) + File.separator + foldername);
						File file = new File(Environment.getExternalStorageDirectory() + File.separator + TemplateInbox.this.getResources().getString(R.string.app_name) + File.separator + foldername + File.separator + user);
						// The canonical-path check keeps names such as "../x" from writing outside
						// the save folder; such files are logged and skipped, not counted.
						if (!isInsideFolder(dir, file)) {
							Log.d("MyApp", "Skipping file outside download folder: " + user);
							continue;
						}
						// When Utils.download returns false, the file is skipped without being
						// counted.
						if (!Utils.download(mFtp, remote, file)) {
							continue;
						}
						// Counts the files written. An exception ends the loop, but files already
						// saved remain.
						downloaded++;
					}
					// Logs out and disconnects after the loop; the catch does the same after any
					// exception, inside its own try so that a failing close does not escape the
					// task.
					mFtp.logout();
					mFtp.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
					try {
						mFtp.logout();
						mFtp.disconnect();
					} catch (Exception e2) {
						e2.printStackTrace();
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
			// The spinner is hidden first, whatever the outcome.
			ivprogress.setVisibility(View.INVISIBLE);
			if (isNetConnected) {
				// The panel appears only when at least one file was saved, and its count covers
				// this run alone, unlike downloadCount.
				if (downloaded > 0) {
					llattachments.setVisibility(View.VISIBLE);
					tvfiles.setText(Html.fromHtml(downloaded + " files downloaded" + "<br />" + "<small>" + fpath + "</small>"));

					// The open link sends an ACTION_GET_CONTENT chooser with the folder path as
					// the URI and any MIME type.
					tvfilesopen.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							Uri uri = Uri.parse(fpath);
							intent.setDataAndType(uri, "*/*");
							startActivity(Intent.createChooser(intent, "Open folder"));
						}
					});
				} else {
					Toast.makeText(TemplateInbox.this, "Error in file download.", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(TemplateInbox.this, "No internet connection.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Downloads one attachment, using the same connection, folder and path rules as
	 * downloadAllAttachments.
	 */
	private class downloadAttachments extends AsyncTask<Void, Void, Void> {
		private String user_file;
		private String server_file;
		private String file_size;
		private Boolean isNetConnected = false;
		private Boolean isFileDownloaded = false;
		private String foldername;
		private String fpath;

		protected void onPreExecute() {
			super.onPreExecute();
			ivprogress.setVisibility(View.VISIBLE);
		}

		public downloadAttachments(String UserFile, String ServerFile, String SizeFile) {
			user_file = UserFile;
			server_file = ServerFile;
			file_size = SizeFile;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (Utils.isConnectingToInternet(TemplateInbox.this)) {
				isNetConnected = true;
				FTPClient mFtp = new FTPClient();
				try {
					mFtp.connect(FTPInfo.FTP_HOST, FTPInfo.port);
					mFtp.login(FTPInfo.FTP_USER, FTPInfo.FTP_PASS);
					mFtp.enterLocalPassiveMode();
					mFtp.setFileType(FTP.BINARY_FILE_TYPE);

					// Create Folder
					String state = Environment.getExternalStorageState();
					if (!Environment.MEDIA_MOUNTED.equals(state)) {
						Log.d("MyApp", "No SDCARD");
					} else {
						File root = new File(Environment.getExternalStorageDirectory() + File.separator + TemplateInbox.this.getResources().getString(R.string.app_name));
						if (!root.exists()) {
							root.mkdirs();
						}
						foldername = Utils.getDate();
						File folder = new File(Environment.getExternalStorageDirectory() + File.separator + TemplateInbox.this.getResources().getString(R.string.app_name) + File.separator + foldername);
						if (!folder.exists()) {
							folder.mkdirs();
						}
					}
					String remote = File.separator + TemplateInbox.this.getResources().getString(R.string.app_name) + File.separator + server_file;
					File dir = new File(Environment.getExternalStorageDirectory() + File.separator + TemplateInbox.this.getResources().getString(R.string.app_name) + File.separator + foldername);
					File file = new File(Environment.getExternalStorageDirectory() + File.separator + TemplateInbox.this.getResources().getString(R.string.app_name) + File.separator + foldername + File.separator + user_file);
					// A name that resolves outside the save folder throws here, so the catch
					// closes the session, isFileDownloaded stays false, and the error toast
					// appears.
					if (!isInsideFolder(dir, file)) {
						throw new IOException("Invalid file name: " + user_file);
					}
					// isFileDownloaded takes Utils.download's result, and fpath is set only when
					// that call returns without throwing.
					boolean retrieved = Utils.download(mFtp, remote, file);
					fpath = Environment.getExternalStorageDirectory() + File.separator + TemplateInbox.this.getResources().getString(R.string.app_name) + File.separator + foldername + File.separator;
					isFileDownloaded = retrieved;
					mFtp.logout();
					mFtp.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
					try {
						mFtp.logout();
						mFtp.disconnect();
					} catch (Exception e2) {
						e2.printStackTrace();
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
					// Each successful single save adds one, so repeated saves since the last
					// onResume show a running total; for example, two saves show "2 files
					// downloaded".
					downloadCount++;
					tvfiles.setText(Html.fromHtml(downloadCount + " files downloaded" + "<br />" + "<small>" + fpath + "</small>"));
					tvfilesopen.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							Uri uri = Uri.parse(fpath);
							intent.setDataAndType(uri, "*/*");
							startActivity(Intent.createChooser(intent, "Open folder"));
						}
					});
				} else {
					Toast.makeText(TemplateInbox.this, "Error in file download.", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(TemplateInbox.this, "No internet connection.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Restarts the single-save count each time the activity comes to the foreground.
	 */
	protected void onResume() {
		super.onResume();
		downloadCount = 0;
	}

	/**
	 * True only if the file's canonical path starts with the folder's canonical path plus a
	 * separator. Example: with folder /sd/App/d, the name "../x" resolves to /sd/App/x, which
	 * lacks the prefix /sd/App/d/, so the result is false; the added separator also keeps a
	 * sibling such as /sd/App/d2 from matching. getCanonicalPath may throw IOException.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
}

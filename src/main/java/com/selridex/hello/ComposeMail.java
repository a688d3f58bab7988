/*
 * Runs the mail compose screen. It gathers recipients, subject, body and attachments, and can
 * prefill them from TemplateReplyForward for a reply, a forward or an edit. It then sends the mail
 * or saves a draft by posting form fields through JSONParser. Recipient chips of the form
 * name<number> are reduced to phone numbers and mapped to user ids through FragmentInbox.userList.
 * Attachments live in five static parallel lists that the activity, its list adapter and the
 * background tasks all share. Each network step is an AsyncTask whose flags, read in
 * onPostExecute, choose the toast and whether the screen finishes.
 */
package com.selridex.hello;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity handles clicks on the two contact buttons itself, while the options menu drives
 * send, draft, attach and discard.
 */
public class ComposeMail extends Activity implements View.OnClickListener
{
	// json
	JSONParser jsonParser = new JSONParser();
	
	// json node
	private static final String TAG_SUCCESS = "success";
	/**
	 * Key under which compose and update responses return the comma-separated server names for the
	 * attachments; uploadAttachments pairs them with local paths.
	 */
	private static final String TAG_ATTACH_ID = "fileIds";
	/**
	 * Update responses carry an int under this key, and 1 means some files should be deleted from
	 * the FTP folder.
	 */
	private static final String TAG_DELETE_FILE_FROM_SERVER = "removefilefromserver";
	/**
	 * Comma-separated names of the files to delete, handed to DeleteFileFromServer.
	 */
	private static final String TAG_DELETE_FID_FROM_SERVER = "removefidfromserver";
	private static final String TAG_ROW_ID = "rowId";

	// ftp server
	private static final String FTP_HOST = FTPInfo.FTP_HOST;
	/**
	 * Connection values come from FTPInfo and are used by both FTP tasks.
	 */
	private static final int FTP_PORT = FTPInfo.port;
	private static final String FTP_USER = FTPInfo.FTP_USER;
	private static final String FTP_PASS = FTPInfo.FTP_PASS;

	// global variables
	private ImageButton ibcontacts, ibcontactsphone;
	/**
	 * Animated progress image, shown in each send or draft task's onPreExecute and hidden in its
	 * onPostExecute.
	 */
	private ImageView ivprogress;
	/**
	 * etsrcno is filled in onCreate with the sender's name and phone from SessionMgt.
	 */
	private EditText etsrcno, etsubject, etmailbody;
	/**
	 * The recipient text is a comma-separated list of name<number> chips, which sendMail and
	 * saveDraft parse.
	 */
	private ChipsMultiAutoCompleteTextview multiAutoTo;
	private ListView lvattachments;

	// constants [intent]
	private static final int PICK_FILE = 101;
	
	// global variables [file upload]
	private static String file_path = null;
	/**
	 * Name of the picked file, taken from file_path after its last slash in onActivityResult.
	 */
	private static String user_file = null;
	private static String server_file = null;

	// for file size
	private double bytes;
	/**
	 * Scratch values for the size label built in onActivityResult.
	 */
	private double kilobytes;
	private double megabytes;
	private String size;
	private int columnIndex;
	
	/**
	 * The five lists are parallel: index i in each refers to the same file, so every add and every
	 * remove must touch all five at the same position. attachedFilename holds the row label, which
	 * is the name, a newline and the size. The lists are static, so they outlive the activity, and
	 * onCreate clears them.
	 */
	public static ArrayList<String> attachedFilename = new ArrayList<String>();
	/**
	 * Original file names, joined into the fname field.
	 */
	public static ArrayList<String> userFile = new ArrayList<String>();
	/**
	 * Names under which files are known on the server; for a newly picked file this is its local
	 * file name.
	 */
	public static ArrayList<String> serverFile = new ArrayList<String>();
	/**
	 * Size labels, joined into the fsize field.
	 */
	public static ArrayList<String> sizeFile = new ArrayList<String>();
	/**
	 * Local paths that uploadAttachments reads the files from.
	 */
	public static ArrayList<String> pathFile = new ArrayList<String>();
	/**
	 * Server names of attachments removed in this session, sent as attachremove when an existing
	 * mail or draft is updated.
	 */
	public static ArrayList<String> removedFileId = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compose_mail);
		// The flag keeps the display awake while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// --------------------------------------------------------------------------------
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		// initialisation
		initialise();
		 
		// progress
		ivprogress.setVisibility(View.INVISIBLE);
		// The cast requires the image's drawable to be an AnimationDrawable. Setting the callback
		// and making it visible with restart starts the frames, so later only the view's
		// visibility has to change.
		AnimationDrawable frameAnimation = (AnimationDrawable) ivprogress.getDrawable();
		frameAnimation.setCallback(ivprogress);
		frameAnimation.setVisible(true, true);

		// check session
		checkSession();
		
		// user name
		etsrcno.setText(SessionMgt.S_FIRSTNAME + " " + SessionMgt.S_LASTNAME + " [" + SessionMgt.S_PHONE + "]");
		
		// clear attachments
		clearAttachments();
		
		// text changed listener
		textChangedEvent();
		
		// chips autocompletetextview
		multiAutoTo.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, GetCommonUsers.userList));
		// The comma tokenizer splits recipients at commas and completes a picked suggestion with
		// ", ". A threshold of 1 shows suggestions from GetCommonUsers.userList after the first
		// typed character.
		multiAutoTo.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		multiAutoTo.setThreshold(1);

		// onclick event
		onclickdata();
		
		// replying
		if (!TemplateReplyForward.replyReceiver.equalsIgnoreCase(""))
		{
			// Reply: the receiver text is put in the field and turned into chips, and focus moves
			// on to the subject.
			multiAutoTo.setText(TemplateReplyForward.replyReceiver);
			ChipsMultiAutoCompleteTextview.setChips(multiAutoTo);
			etsubject.requestFocus();
		}
		
		// forwarding
		if (!TemplateReplyForward.forwardSubject.equalsIgnoreCase(""))
		{
			// Forward: the subject and body are copied, and focus goes to the recipient field.
			etsubject.setText(TemplateReplyForward.forwardSubject.toString().trim());
			multiAutoTo.requestFocus();
		}
		if (!TemplateReplyForward.forwardBody.equalsIgnoreCase(""))
		{
			etmailbody.setText(TemplateReplyForward.forwardBody.toString().trim());
			multiAutoTo.requestFocus();
		}
		if (!TemplateReplyForward.forwardAttachment.equalsIgnoreCase(""))
		{
			// Each line is read as server name, user file name and size, separated by commas. For
			// example, "a1.pdf, report.pdf, 1.20 KB" gives serverFile a1.pdf, userFile report.pdf
			// and the label report.pdf, newline, 1.20 KB. A line with fewer than three fields
			// throws ArrayIndexOutOfBoundsException. clearAttachments ran earlier in onCreate, so
			// nothing left in the static lists from a previous compose is mixed in.
			String[] attachList = TemplateReplyForward.forwardAttachment.split("\n");
			
			for (int i = 0; i < attachList.length; i++)
			{
				String[] recordList = (attachList[i].toString().trim()).split(",");
				
				String filename = recordList[1].toString().trim() + "\n" + recordList[2].toString().trim();
				// The path entry is a fixed folder string built with the platform separator, not
				// the location of a local file.
				String filepath = File.separator + "Easy Mail" + File.separator;
				
				attachedFilename.add(filename);
				serverFile.add(recordList[0].toString().trim());
				userFile.add(recordList[1].toString().trim());
				sizeFile.add(recordList[2].toString().trim());
				pathFile.add(filepath);
			}
			// A new adapter snapshots the lists, and the view is resized. The menu is refreshed so
			// Save draft reflects the attachments.
			lvattachments.setAdapter(new AttachmentAdapter(this));
			Utils.getListViewSize(lvattachments);
			invalidateOptionsMenu();
			multiAutoTo.requestFocus();
		}
	}
	
	/**
	 * Loads the session into SessionMgt's static fields, which onCreate reads next for the sender
	 * line. When the session has expired, the login screen opens and this activity finishes, but
	 * onCreate still runs its remaining steps.
	 */
	private void checkSession()
	{
		// session
		SessionMgt.getSessionData(this);

		// check session expired or not
		if (SessionMgt.isSessionExpired(this))
		{
			startActivity(new Intent(this, LogIn.class));
			finish();
		}
	}
	
	/**
	 * Each of the three fields calls invalidateOptionsMenu after every edit. That reruns
	 * onPrepareOptionsMenu, so the enabled state of Save draft follows the content.
	 */
	private void textChangedEvent()
	{
		multiAutoTo.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void afterTextChanged(Editable s)
			{
				invalidateOptionsMenu();
			}
		});
		
		etsubject.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void afterTextChanged(Editable s)
			{
				invalidateOptionsMenu();
			}
		});
		
		etmailbody.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void afterTextChanged(Editable s)
			{
				invalidateOptionsMenu();
			}
		});
	}
	
	/**
	 * Calling removeAll with the list itself empties it completely; the removed-id list is reset
	 * along with the five attachment lists.
	 */
	private void clearAttachments()
	{
		attachedFilename.removeAll(attachedFilename);
		userFile.removeAll(userFile);
		serverFile.removeAll(serverFile);
		pathFile.removeAll(pathFile);
		sizeFile.removeAll(sizeFile);
		removedFileId.removeAll(removedFileId);
	}

	/**
	 * Must run before any other onCreate step touches a view, because every view field stays null
	 * until it is assigned here.
	 */
	private void initialise()
	{
		// image buttons
		ibcontacts = (ImageButton) findViewById(R.id.ibcontacts);
		ibcontactsphone = (ImageButton) findViewById(R.id.ibcontactsphone);
		
		// autocompletetextviews
		multiAutoTo = (ChipsMultiAutoCompleteTextview) findViewById(R.id.multiAutoCompleteTextView1);
		
		// edit texts
		etsrcno = (EditText) findViewById(R.id.etsrcno);
		etsubject = (EditText) findViewById(R.id.etsubject);
		etmailbody = (EditText) findViewById(R.id.etmailbody);
		
		// list views
		lvattachments = (ListView) findViewById(R.id.lvattachments);
		
		// image view
		ivprogress = (ImageView) findViewById(R.id.ivprogress);
	}

	private void onclickdata()
	{
		// image button clicks
		ibcontacts.setOnClickListener(this);
		ibcontactsphone.setOnClickListener(this);
	}
	
	/**
	 * The menu is inflated once; the enabled state of Save draft is decided later in
	 * onPrepareOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.compose_mail, menu);
		return true;
	}
	
	/**
	 * Save draft is disabled only when the recipient text has no comma, the trimmed subject and
	 * body are empty, and there are no attachments. A recipient typed without a completing comma
	 * therefore leaves it disabled, while one finished chip such as "A<123>, " enables it.
	 * onBackPressed uses the same test.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// check for empty fields
		String cname = multiAutoTo.getText().toString().trim();
		String subject = etsubject.getText().toString().trim();
		String mail = etmailbody.getText().toString().trim();
		
		if (cname != null && !cname.contains(",") && subject != null && subject.length() == 0 && 
				mail != null && mail.length() == 0 && attachedFilename.size() == 0)
		{
			menu.findItem(R.id.menu_save_draft).setEnabled(false);
		}
		else
		{
			menu.findItem(R.id.menu_save_draft).setEnabled(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handled items return true, and any other id falls through to the superclass.
		boolean result = true;

		// action
		switch (item.getItemId())
		{
		// The action bar up button takes the same path as the back key, including the discard
		// prompt.
		case android.R.id.home:
			onBackPressed();
			break;
			
		case R.id.action_send:
			// send & upload mail
			sendMail();
			break;
			
		case R.id.menu_attach_file:
			// attaching files
			attachments();
			break;

		case R.id.menu_save_draft:
			// saving draft mail
			saveDraft();
			break;

		case R.id.menu_discard:
			// discard mail
			discardMail();
			break;
		
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	/**
	 * Asks before throwing the mail away. Ok clears the fields, attachment lists and template,
	 * then calls onBackPressed, which now finds everything empty and leaves without asking again.
	 * Cancel only closes the dialog.
	 */
	private void discardMail()
	{
		AlertDialog.Builder dMail = new AlertDialog.Builder(this);
		dMail.setMessage("Delete this mail?");
		dMail.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					multiAutoTo.setText("");
					etsubject.setText("");
					etmailbody.setText("");
					clearAttachments();
					clearTemplate();
					onBackPressed();
				}
			});

		dMail.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			});
		Dialog d = dMail.create();
		d.show();
	}

	/**
	 * Builds the draft fields from the form and starts SaveAsDraft, or UpdateAsDraft when
	 * TemplateReplyForward.editMailId names an existing mail. The recipient text must be empty or
	 * contain a comma, and must not both start and end with a comma. Otherwise the method shows
	 * "Invalid address." and keeps focus on the recipient field. Unlike sendMail, numbers that
	 * match no user are dropped without any message, and the draft goes out with whatever ids did
	 * match.
	 */
	private void saveDraft()
	{
		// from
		String draftFrom = SessionMgt.S_ID;
		
		// subject
		String draftSubject = etsubject.getText().toString().trim();
		
		// body
		String draftMail = etmailbody.getText().toString().trim();
		
		// to
		String draftTo = "";
		String draftFname = "";
		String draftFsize = "";
		String draftFSname = "";
		String draftAttachRemove ="";
		// The count stays "0" unless attachments exist, and it is sent as attachFlg.
		String draftAttachCount ="0";
		String draftDt = "";
		
		// get recipients
		draftTo = multiAutoTo.getText().toString().trim();
		if (draftTo.length() == 0 || draftTo.contains(","))
		{
			// checking for wrong number
			if (draftTo.length() == 0 || !draftTo.startsWith(",") || !draftTo.endsWith(","))
			{
				// seperating to
				String[] chips = draftTo.split(",");
				
				// removing duplicate
				chips = Utils.removeDuplicate(chips);
				
				// removing null
				chips = Utils.removeNull(chips);
				
				// getting phone no.
				String chipsNo[] = new String[chips.length];
				// Each chip must contain ">", and the number is the text between "<" and ">". For
				// "A<98765>, B<12345>," the split gives "A<98765>" and " B<12345>", because
				// String.split drops the trailing empty piece, and the numbers are 98765 and
				// 12345. A chip with ">" but no "<" keeps its text from the start, since indexOf
				// returns -1 and adding 1 gives 0.
				for (int i = 0; i < chips.length; i++)
				{
					// choose number only
					String s = chips[i];
					if (!s.contains(">"))
					{
						Toast.makeText(ComposeMail.this, "Invalid address.", Toast.LENGTH_SHORT).show();
						multiAutoTo.requestFocus();
						return;
					}
					s = s.substring(s.indexOf("<") + 1);
					s = s.substring(0, s.indexOf(">"));
					chipsNo[i] = s;
				}
				
				// removing duplicate
				chipsNo = Utils.removeDuplicate(chipsNo);

				// removing null
				chipsNo = Utils.removeNull(chipsNo);
				
				// Numbers are matched against FragmentInbox.userList by exact equality of the
				// trimmed phone, and each match puts the user's id in the next free slot. The
				// array is sized to the user list, so slots without a match stay null before the
				// array goes through Utils.removeNull.
				String chipsId[] = new String[FragmentInbox.userList.size()];
				int k = 0;
				String uno, uid;
				for (int i = 0; i < chipsNo.length; i++)
				{
					String number = chipsNo[i].toString().trim();
					for (int j = 0; j < FragmentInbox.userList.size(); j++)
					{
						uno = FragmentInbox.userList.get(j).getPno().toString().trim();
						uid = FragmentInbox.userList.get(j).getId().toString().trim();

						if (number.equals(uno))
						{
							chipsId[k] = uid;
							k++;
							break;
						}
					}
				}
				
				// removing duplicate
				chipsId = Utils.removeDuplicate(chipsId);
				
				// removing null
				chipsId = Utils.removeNull(chipsId);
				
				int temp;
				// getting ids
				draftTo = "";
				// Ids are joined with ", ", so [7, 9] becomes "7, 9"; with no matches, draftTo
				// stays empty.
				if (chipsId.length > 0)
				{
					for (temp = 0; temp < chipsId.length - 1; temp++)
					{
						draftTo += chipsId[temp].toString().trim() + ", ";
					}
					draftTo += chipsId[temp].toString().trim();
				}
				
				int i;
				
				// attachments
				draftAttachCount = String.valueOf(attachedFilename.size());
				if (Integer.parseInt(draftAttachCount) > 0)
				{
					for (i = 0; i < userFile.size() - 1; i++)
					{
						draftFname += userFile.get(i).toString().trim() + ", ";
						draftFsize += sizeFile.get(i).toString().trim() + ", ";
						draftFSname += serverFile.get(i).toString().trim() + ", ";
					}
					draftFname += userFile.get(i).toString().trim();
					draftFsize += sizeFile.get(i).toString().trim();
					draftFSname += serverFile.get(i).toString().trim();
				}
				
				// remove attachments
				if (removedFileId.size() > 0)
				{
					// Removed server names are joined the same way, and only UpdateAsDraft sends
					// them.
					for (i = 0; i < removedFileId.size() - 1; i++)
					{
						draftAttachRemove += removedFileId.get(i).toString().trim() + ", ";
					}
					draftAttachRemove += removedFileId.get(i).toString().trim();
				}
				
				// datetime
				draftDt = Utils.getDateTime();

				// A non-empty editMailId means the draft already exists on the server and is
				// updated in place under mId; an empty one creates a new draft.
				String mId = TemplateReplyForward.editMailId.toString().trim();
				
				if (mId.equalsIgnoreCase(""))
				{
					// draft upload
					new SaveAsDraft(draftFrom, draftTo, draftSubject, draftMail, draftFname, draftFsize, draftFSname, draftAttachCount, draftDt)
							.execute();
				}
				else
				{
					// draft update
					new UpdateAsDraft(draftFrom, draftTo, draftSubject, draftMail, draftFname, draftFsize, draftFSname, draftAttachRemove,	draftAttachCount, draftDt, mId).execute();
				}
			}
			else
			{
				Toast.makeText(ComposeMail.this, "Invalid address.", Toast.LENGTH_SHORT).show();
				multiAutoTo.requestFocus();
			}
		}
		else
		{
			Toast.makeText(ComposeMail.this, "Invalid address.", Toast.LENGTH_SHORT).show();
			multiAutoTo.requestFocus();
		}
	}

	/**
	 * Posts a new draft to urlMailComposeForDraft off the main thread. doInBackground only sets
	 * flags. onPostExecute then turns them into a toast on the main thread and, on success, clears
	 * the template and finishes. The field values are captured in the constructor, so form edits
	 * made after it starts do not change what is sent.
	 */
	private class SaveAsDraft extends AsyncTask<Void, Void, Void>
	{
		/**
		 * The flags start false, so any path that leaves them unset, such as a JSONException, ends
		 * in an error toast.
		 */
		private Boolean isNetConnected = false;
		private Boolean isMailDone = false;
		private Boolean isAttachDone = false;
		private int success;
		private String attachId;
		private String mailId;
		private String ufile;
		private String fpath;
		private String fsize;
		private String draftFrom, draftTo, draftSubject, draftMail, draftFname, draftFsize, draftFSname, draftAttachCount, draftDt;
		
		public SaveAsDraft(String draftFrom, String draftTo, String draftSubject, String draftMail, String draftFname, String draftFsize, String draftFSname, String draftAttachCount, String draftDt)
		{
			this.draftFrom = draftFrom;
			this.draftTo = draftTo;
			this.draftSubject = draftSubject;
			this.draftMail = draftMail;
			this.draftFname = draftFname;
			this.draftFsize = draftFsize;
			this.draftFSname = draftFSname;
			this.draftAttachCount = draftAttachCount;
			this.draftDt = draftDt;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			ivprogress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... arg0)
		{
			// Connectivity is checked first; without it no request is made, and onPostExecute
			// reports no connection.
			if (Utils.isConnectingToInternet(ComposeMail.this))
			{
				isNetConnected = true;

				// parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("from",  draftFrom));
				params.add(new BasicNameValuePair("to",  draftTo));
				params.add(new BasicNameValuePair("subject",  draftSubject));
				params.add(new BasicNameValuePair("body",  draftMail));
				params.add(new BasicNameValuePair("fname",  draftFname));
				params.add(new BasicNameValuePair("fsize",  draftFsize));
				params.add(new BasicNameValuePair("fsname",  draftFSname));
				params.add(new BasicNameValuePair("attachFlg",  draftAttachCount));
				params.add(new BasicNameValuePair("iDate",  draftDt));

				// make http request
				JSONObject json = jsonParser.makeHttpRequest(URL.urlMailComposeForDraft, "POST", params);

				try
				{
					// A success value of 1 is the only one treated as saved; a missing key throws
					// JSONException and leaves isMailDone false.
					success = json.getInt(TAG_SUCCESS);

					if (success == 1)
					{
						isMailDone = true;
						
						int fcount = Integer.parseInt(draftAttachCount);
						if (fcount > 0)
						{
							// The returned names are used in the same order as pathFile and are
							// handed to uploadAttachments with the current static lists.
							// isAttachDone is set as soon as that task is started, so this task's
							// result does not wait for the FTP transfer, and upload errors are
							// toasted by uploadAttachments itself.
							attachId = json.getString(TAG_ATTACH_ID);

							// file upload
							new uploadAttachments(attachId, pathFile, serverFile).execute();
							isAttachDone = true;
						}
						else
						{
							// no attachments
							isAttachDone = true;
						}
					}
					else
					{
						isMailDone = false;
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				isNetConnected = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// The progress image is hidden before any outcome is reported.
			ivprogress.setVisibility(View.INVISIBLE);

			if (isNetConnected)
			{
				if (isMailDone)
				{
					if (isAttachDone)
					{
						// clearTemplate runs before finish so the reply and forward values do not
						// prefill the next compose screen.
						Toast.makeText(ComposeMail.this, "Draft saved.", Toast.LENGTH_SHORT).show();
						clearTemplate();
						finish();
					}
					else
					{
						Toast.makeText(ComposeMail.this, "Error in file attachment. Please try later.", Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Toast.makeText(ComposeMail.this, "Error in saving draft. Please try later.", Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				Toast.makeText(ComposeMail.this, "No internet connection.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Validates the recipients, maps each chip's phone number to a registered user id and starts
	 * SendMail, or UpdateMail when editMailId is set. The text must be non-empty, contain a comma
	 * and not both start and end with one, so "A<98765>," passes while "A<98765>" fails. Any
	 * exception raised during parsing is printed, and nothing is sent.
	 */
	private void sendMail()
	{
		// from
		String sendFrom = SessionMgt.S_ID;
		
		// subject
		String sendSubject = etsubject.getText().toString().trim();

		// body
		String sendMail = etmailbody.getText().toString().trim();

		// to
		String sendTo = "";
		String sendFname = "";
		String sendFsize = "";
		String sendFSname = "";
		String sendAttachRemove ="";
		String sendAttachCount ="0";
		String sendDt = "";

		// get recipients
		sendTo = multiAutoTo.getText().toString().trim();
		if (sendTo != null && sendTo.length() == 0)
		{
			Toast.makeText(ComposeMail.this, "Add at least one recipient.", Toast.LENGTH_SHORT).show();
			multiAutoTo.requestFocus();
		}
		else if (sendTo != null && !sendTo.contains(","))
		{
			Toast.makeText(ComposeMail.this, "Invalid address.", Toast.LENGTH_SHORT).show();
			multiAutoTo.requestFocus();
		}
		else if (sendTo != null && sendTo.startsWith(",") && sendTo.endsWith(","))
		{
			Toast.makeText(ComposeMail.this, "Invalid address.", Toast.LENGTH_SHORT).show();
			multiAutoTo.requestFocus();
		}
		else
		{
			try
			{
				// seperating to
				String[] chips = sendTo.split(",");
				
				// removing duplicate
				chips = Utils.removeDuplicate(chips);
				
				// removing null
				chips = Utils.removeNull(chips);

				// getting phone no.
				String chipsNo[] = new String[chips.length];
				// Same extraction as in saveDraft: a chip without ">" aborts with "Invalid
				// address." before any request is made.
				for (int i = 0; i < chips.length; i++)
				{
					// choose number only
					String s = chips[i];
					if (!s.contains(">"))
					{
						Toast.makeText(ComposeMail.this, "Invalid address.", Toast.LENGTH_SHORT).show();
						multiAutoTo.requestFocus();
						return;
					}
					s = s.substring(s.indexOf("<") + 1);
					s = s.substring(0, s.indexOf(">"));
					chipsNo[i] = s;
				}

				// removing duplicate
				chipsNo = Utils.removeDuplicate(chipsNo);
				
				// removing null
				chipsNo = Utils.removeNull(chipsNo);

				// userNo records the matched phone next to each id, so numbers that found no user
				// can be picked out afterwards.
				String chipsId[] = new String[FragmentInbox.userList.size()];
				String userNo[] = new String[FragmentInbox.userList.size()];
				int k = 0;
				String uno, uid;
				for (int i = 0; i < chipsNo.length; i++)
				{
					String number = chipsNo[i].toString().trim();
					for (int j = 0; j < FragmentInbox.userList.size(); j++)
					{
						uno = FragmentInbox.userList.get(j).getPno().toString().trim();
						uid = FragmentInbox.userList.get(j).getId().toString().trim();

						if (number.equals(uno))
						{
							chipsId[k] = uid;
							userNo[k] = uno;
							k++;
							break;
						}
					}
				}
				
				// removing duplicate
				chipsId = Utils.removeDuplicate(chipsId);
				userNo = Utils.removeDuplicate(userNo);
				
				// removing null
				chipsId = Utils.removeNull(chipsId);
				userNo = Utils.removeNull(userNo);

				int temp;
				// Sending goes ahead when at least one number matched a user; unmatched numbers do
				// not block it and are only reported.
				if (chipsId.length > 0 && userNo.length > 0)
				{
					// for invalid phone numbers
					String invalidNo[] = new String[chipsNo.length];
					
					// if registered users count mismatch
					if (chipsId.length != chipsNo.length)
					{
						int p;
						
						String userMNo = "";
						for (p = 0; p < userNo.length - 1; p++)
						{
							userMNo += userNo[p] + ", ";
						}
						userMNo += userNo[p];
						
						// no ids [chips] yet
						for (int i = 0; i < chipsNo.length; i++)
						{
							String number = chipsNo[i].toString().trim();
							if (!userMNo.contains(number))
							{
								invalidNo[i] = number;
							}
						}
					}
					
					// removing duplicate
					invalidNo = Utils.removeDuplicate(invalidNo);
					
					// removing null
					invalidNo = Utils.removeNull(invalidNo);
					
					// getting ids
					if (chipsId.length > 0)
					{
						// Ids replace the chip text as the to field, joined with ", " just as in
						// saveDraft.
						sendTo = "";
						for (temp = 0; temp < chipsId.length - 1; temp++)
						{
							sendTo += chipsId[temp].toString().trim() + ", ";
						}
						sendTo += chipsId[temp].toString().trim();
					}
					
					int i;

					// attachments
					sendAttachCount = String.valueOf(attachedFilename.size());
					if (Integer.parseInt(sendAttachCount) > 0)
					{
						for (i = 0; i < userFile.size() - 1; i++)
						{
							sendFname += userFile.get(i).toString().trim() + ", ";
							sendFsize += sizeFile.get(i).toString().trim() + ", ";
							sendFSname += serverFile.get(i).toString().trim() + ", ";
						}
						sendFname += userFile.get(i).toString().trim();
						sendFsize += sizeFile.get(i).toString().trim();
						sendFSname += serverFile.get(i).toString().trim();
					}

					// remove attachments
					if (removedFileId.size() > 0)
					{
						for (i = 0; i < removedFileId.size() - 1; i++)
						{
							sendAttachRemove += removedFileId.get(i).toString().trim() + ", ";
						}
						sendAttachRemove += removedFileId.get(i).toString().trim();
					}

					// datetime
					sendDt = Utils.getDateTime();

					// A non-empty editMailId sends the mail as an update of that id; an empty one
					// creates a new mail.
					String mId = TemplateReplyForward.editMailId.toString().trim();

					if (mId.equalsIgnoreCase(""))
					{
						// mail upload
						new SendMail(sendFrom, sendTo, sendSubject, sendMail, sendFname, sendFsize, sendFSname, sendAttachCount, sendDt).execute();
					}
					else
					{
						// mail update
						new UpdateMail(sendFrom, sendTo, sendSubject, sendMail, sendFname, sendFsize, sendFSname, sendAttachRemove,	sendAttachCount, sendDt, mId).execute();
					}

					// invalid numbers from contacts
					if (invalidNo.length > 0)
					{
						// The not-registered toast is shown right after the task starts, so it can
						// appear next to that task's own result toast.
						String invalidMNo = "";
						int p;
						for (p = 0; p < invalidNo.length - 1; p++)
						{
							invalidMNo += invalidNo[p] + ", ";
						}
						invalidMNo += invalidNo[p];
						Toast.makeText(ComposeMail.this, "Number " + invalidMNo + " not yet registered.", Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					// No number matched, so every extracted number is listed as not registered and
					// nothing is sent.
					String invalidNo = "";
					int p;
					for (p = 0; p < chipsNo.length - 1; p++)
					{
						invalidNo += chipsNo[p] + ", ";
					}
					invalidNo += chipsNo[p];
					Toast.makeText(ComposeMail.this, "Number " + invalidNo + " not yet registered.", Toast.LENGTH_SHORT).show();
					multiAutoTo.requestFocus();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same flow as SaveAsDraft, but it posts to urlMailCompose and reports "Mail sent." on
	 * success.
	 */
	private class SendMail extends AsyncTask<Void, Void, Void>
	{
		private Boolean isNetConnected = false;
		private Boolean isMailDone = false;
		private Boolean isAttachDone = false;
		private int success;
		private String attachId;
		private String mailId;
		private String ufile;
		private String fpath;
		private String fsize;
		private String sendFrom, sendTo, sendSubject, sendMail, sendFname, sendFsize, sendFSname, sendAttachCount, sendDt;
		
		public SendMail(String sendFrom, String sendTo, String sendSubject, String sendMail, String sendFname, String sendFsize, String sendFSname, String sendAttachCount, String sendDt)
		{
			this.sendFrom = sendFrom;
			this.sendTo = sendTo;
			this.sendSubject = sendSubject;
			this.sendMail = sendMail;
			this.sendFname = sendFname;
			this.sendFsize = sendFsize;
			this.sendFSname = sendFSname;
			this.sendAttachCount = sendAttachCount;
			this.sendDt = sendDt;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			ivprogress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... arg0)
		{
			if (Utils.isConnectingToInternet(ComposeMail.this))
			{
				isNetConnected = true;

				// parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("from",  sendFrom));
				params.add(new BasicNameValuePair("to",  sendTo));
				params.add(new BasicNameValuePair("subject",  sendSubject));
				params.add(new BasicNameValuePair("body",  sendMail));
				params.add(new BasicNameValuePair("fname",  sendFname));
				params.add(new BasicNameValuePair("fsize",  sendFsize));
				params.add(new BasicNameValuePair("fsname",  sendFSname));
				params.add(new BasicNameValuePair("attachFlg",  sendAttachCount));
				params.add(new BasicNameValuePair("iDate",  sendDt));

				// make http request
				JSONObject json = jsonParser.makeHttpRequest(URL.urlMailCompose, "POST", params);
				try
				{
					success = json.getInt(TAG_SUCCESS);

					if (success == 1)
					{
						isMailDone = true;
						
						int fcount = Integer.parseInt(sendAttachCount);
						if (fcount > 0)
						{
							attachId = json.getString(TAG_ATTACH_ID);

							// file upload
							new uploadAttachments(attachId, pathFile, serverFile).execute();
							isAttachDone = true;
						}
						else
						{
							// no attachments
							isAttachDone = true;
						}
					}
					else
					{
						isMailDone = false;
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				isNetConnected = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			ivprogress.setVisibility(View.INVISIBLE);

			if (isNetConnected)
			{
				if (isMailDone)
				{
					if (isAttachDone)
					{
						Toast.makeText(ComposeMail.this, "Mail sent.", Toast.LENGTH_SHORT).show();
						clearTemplate();
						finish();
					}
					else
					{
						Toast.makeText(ComposeMail.this, "Error in file attachment. Please try later.", Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Toast.makeText(ComposeMail.this, "Error in sending mail. Please try later.", Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				Toast.makeText(ComposeMail.this, "No internet connection.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Posts an edited mail under its id mId to urlMailUpdate. It sends removed attachment names as
	 * attachremove and the time as uDate instead of iDate. After a successful update it may also
	 * start DeleteFileFromServer. On overall success it sets TemplateReplyForward.isDraftUpdated
	 * to the string "true".
	 */
	private class UpdateMail extends AsyncTask<Void, Void, Void>
	{
		private Boolean isNetConnected = false;
		private Boolean isMailDone = false;
		private Boolean isAttachDone = false;
		private int deleteFileFromServer;
		private int success;
		private String attachId;
		private String deleteFidFromServer;
		private String mailId;
		private String ufile;
		private String fpath;
		private String fsize;
		private String sendFrom, sendTo, sendSubject, sendMail, sendFname, sendFsize, sendFSname, sendAttachRemove, sendAttachCount, sendDt, mId;
		
		public UpdateMail(String sendFrom, String sendTo, String sendSubject, String sendMail, String sendFname, String sendFsize, String sendFSname, String sendAttachRemove, String sendAttachCount, String sendDt, String mId)
		{
			this.sendFrom = sendFrom;
			this.sendTo = sendTo;
			this.sendSubject = sendSubject;
			this.sendMail = sendMail;
			this.sendFname = sendFname;
			this.sendFsize = sendFsize;
			this.sendFSname = sendFSname;
			this.sendAttachRemove = sendAttachRemove;
			this.sendAttachCount = sendAttachCount;
			this.sendDt = sendDt;
			this.mId = mId;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			ivprogress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... arg0)
		{
			if (Utils.isConnectingToInternet(ComposeMail.this))
			{
				isNetConnected = true;

				// parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				
				params.add(new BasicNameValuePair("from",  sendFrom));
				params.add(new BasicNameValuePair("to",  sendTo));
				params.add(new BasicNameValuePair("subject",  sendSubject));
				params.add(new BasicNameValuePair("body",  sendMail));
				params.add(new BasicNameValuePair("fname",  sendFname));
				params.add(new BasicNameValuePair("fsize",  sendFsize));
				params.add(new BasicNameValuePair("fsname",  sendFSname));
				params.add(new BasicNameValuePair("attachremove",  sendAttachRemove));
				params.add(new BasicNameValuePair("attachFlg",  sendAttachCount));
				params.add(new BasicNameValuePair("uDate",  sendDt));
				params.add(new BasicNameValuePair("mId",  mId));

				// make http request
				JSONObject json = jsonParser.makeHttpRequest(URL.urlMailUpdate, "POST", params);
				try
				{
					success = json.getInt(TAG_SUCCESS);

					if (success == 1)
					{
						isMailDone = true;
						
						int fcount = Integer.parseInt(sendAttachCount);
						if (fcount > 0)
						{
							attachId = json.getString(TAG_ATTACH_ID);

							// file upload
							new uploadAttachments(attachId, pathFile, serverFile).execute();
							isAttachDone = true;
						}
						else
						{
							// no attachments
							isAttachDone = true;
						}
						
						// Read only after success. If the key is missing, getInt throws
						// JSONException after both flags are already set, so the outcome is still
						// reported as success.
						deleteFileFromServer = json.getInt(TAG_DELETE_FILE_FROM_SERVER);
						if (deleteFileFromServer == 1)
						{
							deleteFidFromServer = json.getString(TAG_DELETE_FID_FROM_SERVER);
							// The listed names are deleted over FTP in a separate task whose
							// result is not shown.
							new DeleteFileFromServer(deleteFidFromServer).execute();
						}
					}
					else
					{
						isMailDone = false;
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				isNetConnected = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			ivprogress.setVisibility(View.INVISIBLE);

			if (isNetConnected)
			{
				if (isMailDone)
				{
					if (isAttachDone)
					{
						TemplateReplyForward.isDraftUpdated = "true";
						Toast.makeText(ComposeMail.this, "Mail sent.", Toast.LENGTH_SHORT).show();
						clearTemplate();
						finish();
					}
					else
					{
						Toast.makeText(ComposeMail.this, "Error in file attachment. Please try later.", Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Toast.makeText(ComposeMail.this, "Error in sending mail. Please try later.", Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				Toast.makeText(ComposeMail.this, "No internet connection.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Draft counterpart of UpdateMail: it sends the same parameters and triggers the same
	 * follow-up deletion, but posts to urlMailUpdateForDraft and reports "Draft saved.".
	 */
	private class UpdateAsDraft extends AsyncTask<Void, Void, Void>
	{
		private Boolean isNetConnected = false;
		private Boolean isMailDone = false;
		private Boolean isAttachDone = false;
		private int deleteFileFromServer;
		private int success;
		private String attachId;
		private String deleteFidFromServer;
		private String mailId;
		private String ufile;
		private String fpath;
		private String fsize;
		private String draftFrom, draftTo, draftSubject, draftMail, draftFname, draftFsize, draftFSname, draftAttachRemove, draftAttachCount, draftDt, mId;
		
		public UpdateAsDraft(String draftFrom, String draftTo, String draftSubject, String draftMail, String draftFname, String draftFsize, String draftFSname, String draftAttachRemove, String draftAttachCount, String draftDt, String mId)
		{
			this.draftFrom = draftFrom;
			this.draftTo = draftTo;
			this.draftSubject = draftSubject;
			this.draftMail = draftMail;
			this.draftFname = draftFname;
			this.draftFsize = draftFsize;
			this.draftFSname = draftFSname;
			this.draftAttachRemove = draftAttachRemove;
			this.draftAttachCount = draftAttachCount;
			this.draftDt = draftDt;
			this.mId = mId;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			ivprogress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... arg0)
		{
			if (Utils.isConnectingToInternet(ComposeMail.this))
			{
				isNetConnected = true;

				// parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("from",  draftFrom));
				params.add(new BasicNameValuePair("to",  draftTo));
				params.add(new BasicNameValuePair("subject",  draftSubject));
				params.add(new BasicNameValuePair("body",  draftMail));
				params.add(new BasicNameValuePair("fname",  draftFname));
				params.add(new BasicNameValuePair("fsize",  draftFsize));
				params.add(new BasicNameValuePair("fsname",  draftFSname));
				params.add(new BasicNameValuePair("attachremove",  draftAttachRemove));
				params.add(new BasicNameValuePair("attachFlg",  draftAttachCount));
				params.add(new BasicNameValuePair("uDate",  draftDt));
				params.add(new BasicNameValuePair("mId",  mId));

				// make http request
				JSONObject json = jsonParser.makeHttpRequest(URL.urlMailUpdateForDraft, "POST", params);
				try
				{
					success = json.getInt(TAG_SUCCESS);

					if (success == 1)
					{
						isMailDone = true;
						
						int fcount = Integer.parseInt(draftAttachCount);
						if (fcount > 0)
						{
							attachId = json.getString(TAG_ATTACH_ID);

							// file upload
							new uploadAttachments(attachId, pathFile, serverFile).execute();
							isAttachDone = true;
						}
						else
						{
							// no attachments
							isAttachDone = true;
						}
						
						deleteFileFromServer = json.getInt(TAG_DELETE_FILE_FROM_SERVER);
						if (deleteFileFromServer == 1)
						{
							deleteFidFromServer = json.getString(TAG_DELETE_FID_FROM_SERVER);
							new DeleteFileFromServer(deleteFidFromServer).execute();
						}
					}
					else
					{
						isMailDone = false;
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				isNetConnected = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			ivprogress.setVisibility(View.INVISIBLE);

			if (isNetConnected)
			{
				if (isMailDone)
				{
					if (isAttachDone)
					{
						TemplateReplyForward.isDraftUpdated = "true";
						Toast.makeText(ComposeMail.this, "Draft saved.", Toast.LENGTH_SHORT).show();
						clearTemplate();
						finish();
					}
					else
					{
						Toast.makeText(ComposeMail.this, "Error in file attachment. Please try later.", Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Toast.makeText(ComposeMail.this, "Error in saving draft. Please try later.", Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				Toast.makeText(ComposeMail.this, "No internet connection.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Opens a chooser for any content type; the pick comes back to onActivityResult under request
	 * code PICK_FILE.
	 */
	private void attachments()
	{
		// choosing attachment
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		startActivityForResult(Intent.createChooser(intent, "Pick a file"), PICK_FILE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// comparing request codes
		switch (requestCode)
		{
		case PICK_FILE:
			if (resultCode == Activity.RESULT_OK)
			{
				if (data != null)
				{
					Uri selectedFile = data.getData();
					// The local path is read from the MediaStore DATA column of the returned uri.
					// A provider with no such column, no row or a null value cannot be attached.
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					// Get the cursor
					Cursor cursor = getContentResolver().query(selectedFile, filePathColumn, null, null, null);

					// Move to first row; a provider that gives no file path leaves nothing to attach
					if (cursor == null || !cursor.moveToFirst() || cursor.getColumnIndex(filePathColumn[0]) < 0
							|| cursor.isNull(cursor.getColumnIndex(filePathColumn[0])))
					{
						if (cursor != null)
						{
							cursor.close();
						}
						Toast.makeText(this, "Unable to attach this file.", Toast.LENGTH_SHORT).show();
						// break leaves the switch, so nothing is added.
						break;
					}

					columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					file_path = cursor.getString(columnIndex);

					// Get the file name
					user_file = file_path.substring(file_path.lastIndexOf('/') + 1, file_path.length());
					// The extension is the text after the last ".", so "/sdcard/docs/report.pdf"
					// gives the name report.pdf and the extension pdf. A name without a dot yields
					// the whole name as its extension. Extensions in the list below are rejected
					// with "Invalid file type.".
					String extens = user_file.substring(user_file.lastIndexOf('.') + 1, user_file.length());
					cursor.close();

					// file type
					if (!(extens.equalsIgnoreCase("ade") ||
							extens.equalsIgnoreCase("adp") ||
							extens.equalsIgnoreCase("bat") ||
							extens.equalsIgnoreCase("chm") ||
							extens.equalsIgnoreCase("cmd") ||
							extens.equalsIgnoreCase("com") ||
							extens.equalsIgnoreCase("cpl") ||
							extens.equalsIgnoreCase("exe") ||
							extens.equalsIgnoreCase("hta") ||
							extens.equalsIgnoreCase("ins") ||
							extens.equalsIgnoreCase("isp") ||
							extens.equalsIgnoreCase("jse") ||
							extens.equalsIgnoreCase("mde") ||
							extens.equalsIgnoreCase("msc") ||
							extens.equalsIgnoreCase("pif") ||
							extens.equalsIgnoreCase("scr") ||
							extens.equalsIgnoreCase("sct") ||
							extens.equalsIgnoreCase("shb") ||
							extens.equalsIgnoreCase("sys") ||
							extens.equalsIgnoreCase("vb") ||
							extens.equalsIgnoreCase("vbe") ||
							extens.equalsIgnoreCase("vbs") ||
							extens.equalsIgnoreCase("vxd") ||
							extens.equalsIgnoreCase("wsc") ||
							extens.equalsIgnoreCase("wsf") ||
							extens.equalsIgnoreCase("wsh") ||
							extens.equalsIgnoreCase("lib") ||
							extens.equalsIgnoreCase("lnk")
							))
					{
						// getting size of attachment
						File f = new File(file_path);
						// File.length returns 0 for a path it cannot read, so such a file gets the
						// label "0.00 BYTES".
						bytes = f.length();

						// size calculation
						size = String.valueOf(String.format("%.2f", bytes)) + " BYTES";
						// The label uses the largest unit reached. 1536 bytes give 1.5 kilobytes
						// and "1.50 KB", and 3,145,728 bytes give "3.00 MB". String.format uses
						// the default locale, so the decimal separator can vary.
						kilobytes = (bytes / 1024);
						megabytes = (kilobytes / 1024);

						if (bytes >= 1024)
						{
							size = String.valueOf(String.format("%.2f", kilobytes)) + " KB";
						}

						if (kilobytes >= 1024)
						{
							size = String.valueOf(String.format("%.2f", megabytes)) + " MB";
						}

						// Files above 25 MB are refused, and exactly 25 MB is accepted. The picked
						// file's name serves both as the user name and as the initial server name.
						if (megabytes <= 25)
						{
							String filename = user_file.toString() + "\n" + size;
							String ufile = user_file.toString().trim();
							String sfile = user_file.toString().trim();
							String usize = size.toString().trim();
							String upath = file_path.toString().trim();

							addingDynamicAttachments(filename, ufile, sfile, usize, upath);
						}
						else
						{
							Toast.makeText(this, "Too large file.", Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						Toast.makeText(this, "Invalid file type.", Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;
		}
	}

	/**
	 * Appends one entry to all five parallel lists at the same index, then rebuilds the adapter
	 * and refreshes the menu so Save draft becomes enabled.
	 */
	private void addingDynamicAttachments(String filename, String ufile, String sfile, String usize, String upath)
	{
		// adding attachments
		attachedFilename.add(filename);
		userFile.add(ufile);
		serverFile.add(sfile);
		sizeFile.add(usize);
		pathFile.add(upath);

		// attachments listview
		lvattachments.setAdapter(new AttachmentAdapter(this));
		
		Utils.getListViewSize(lvattachments);

		invalidateOptionsMenu();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.ibcontacts:
			openContacts();
			break;
			
		case R.id.ibcontactsphone:
			openContactsPhone();
			break;
		}
	}
	
	/**
	 * Contacts chosen in PopupContacts are picked up in onRestart when this screen comes back to
	 * the front.
	 */
	private void openContacts()
	{
		startActivity(new Intent(ComposeMail.this, PopupContacts.class));
	}
	
	private void openContactsPhone()
	{
		startActivity(new Intent(ComposeMail.this, HelloContacts.class));
	}
	
	/**
	 * Turns every contact selected in PopupContacts into a "name<number>, " chip appended to the
	 * recipient field, so two picks give "A<98765>, B<12345>, ". The trailing comma satisfies the
	 * comma check in sendMail and saveDraft. The selected name and number lists are read by the
	 * same index, so they must be equal in length.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// from PopupContacts
		int count = PopupContacts.selectedNoList.size();
		
		if (count > 0)
		{
			String chips = "";
			for (int i = 0; i < count; i++)
			{
				chips += PopupContacts.selectedNameList.get(i).toString().trim() + "<" +
						PopupContacts.selectedNoList.get(i).toString().trim() + ">, ";
			}
			multiAutoTo.append(chips);
			ChipsMultiAutoCompleteTextview.setChips(multiAutoTo);
			// PopupContacts.clearSelection is called only after the chips have been appended.
			PopupContacts.clearSelection();
		}
	}
	
	/**
	 * Leaves directly, clearing the template, only when nothing worth keeping was entered (the
	 * same test as onPrepareOptionsMenu). Otherwise it asks through discardMail.
	 */
	@Override
	public void onBackPressed()
	{
		String cname = multiAutoTo.getText().toString().trim();
		String subject = etsubject.getText().toString().trim();
		String mail = etmailbody.getText().toString().trim();
		
		if (cname != null && !cname.contains(",") && subject != null && subject.length() == 0 && 
				mail != null && mail.length() == 0 && attachedFilename.size() == 0)
		{
			clearTemplate();
			super.onBackPressed();
		}
		else
		{
			discardMail();
		}
	}
	
	/**
	 * Resets the shared reply, forward and edit values, so the next compose screen opens blank and
	 * saves or sends as a new mail.
	 */
	private void clearTemplate()
	{
		TemplateReplyForward.replyReceiver = "";
		TemplateReplyForward.forwardSubject = "";
		TemplateReplyForward.forwardBody = "";
		TemplateReplyForward.forwardAttachment = "";
		TemplateReplyForward.editMailId = "";
	}
	
	/**
	 * Shows one row per attachment label. Because it copies the static lists when it is built, the
	 * activity sets a new adapter after each change.
	 */
	private class AttachmentAdapter extends BaseAdapter
	{
		LayoutInflater myInflater;
		ArrayList<String> AttachedFilename = new ArrayList<String>();
		ArrayList<String> UserFile = new ArrayList<String>();
		ArrayList<String> ServerFile = new ArrayList<String>();
		ArrayList<String> SizeFile = new ArrayList<String>();
		ArrayList<String> PathFile = new ArrayList<String>();

		public AttachmentAdapter(Context context)
		{
			myInflater = LayoutInflater.from(context);
			fillList();
		}

		/**
		 * The copies are cleared first. attachedFilename drives the row count, while the other
		 * four lists are copied up to userFile's length.
		 */
		private void fillList()
		{
			AttachedFilename.removeAll(AttachedFilename);
			UserFile.removeAll(UserFile);
			ServerFile.removeAll(ServerFile);
			SizeFile.removeAll(SizeFile);
			PathFile.removeAll(PathFile);

			int i;
			for (i = 0; i < attachedFilename.size(); i++)
			{
				AttachedFilename.add(attachedFilename.get(i).toString());
			}

			for (i = 0; i < userFile.size(); i++)
			{
				UserFile.add(userFile.get(i).toString());
				ServerFile.add(serverFile.get(i).toString());
				SizeFile.add(sizeFile.get(i).toString());
				PathFile.add(pathFile.get(i).toString());
			}
		}

		public int getCount()
		{
			return AttachedFilename.size();
		}

		public Object getItem(int position)
		{
			return AttachedFilename.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * A new row is inflated on every call, and convertView is not reused. The icon opens a
		 * popup whose remove item edits the static lists at this row's position.
		 */
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			final viewHolder holder;
			holder = new viewHolder();

			convertView = myInflater.inflate(R.layout.attachment_list, null);

			holder.tvdata = (TextView) convertView.findViewById(R.id.tvfilename);
			holder.ivcattachicon = (ImageView) convertView.findViewById(R.id.ivcattachicon);

			holder.tvdata.setText(AttachedFilename.get(position));

			// popup menu
			holder.ivcattachicon.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					PopupMenu popup = new PopupMenu(ComposeMail.this, holder.ivcattachicon);
					popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());

					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
					{
						public boolean onMenuItemClick(MenuItem item)
						{
							switch (item.getItemId())
							{
							case R.id.remove:
								// The server name goes into removedFileId before the entry is
								// dropped, so an update request can send it as attachremove. All
								// five lists lose the same index to stay aligned, and a fresh
								// adapter redraws the rows.
								String removeFid = serverFile.get(position);
								removedFileId.add(removeFid);
								
								// removing attachment
								attachedFilename.remove(position);
								userFile.remove(position);
								serverFile.remove(position);
								sizeFile.remove(position);
								pathFile.remove(position);
								
								// adater update
								lvattachments.setAdapter(new AttachmentAdapter( ComposeMail.this));
								Utils.getListViewSize(lvattachments);
								
								invalidateOptionsMenu();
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

		final class viewHolder
		{
			TextView tvdata;
			ImageView ivcattachicon;
		}
	}
	
	/**
	 * Stores the local files over FTP in a folder named after the app, using the server names
	 * returned by the mail request. The constructor copies the path and server-name lists, so
	 * later changes to the static lists do not affect this upload.
	 */
	private class uploadAttachments extends AsyncTask<Void, Void, Void>
	{
		private ArrayList<String> file_path = new ArrayList<String>();
		private ArrayList<String> file_server = new ArrayList<String>();
		private Boolean isNetConnected = false;
		private Boolean isFileUploaded = false;
		private String sname, fpath, foldername;
		
		public uploadAttachments(String sname, ArrayList<String> pathFile, ArrayList<String> serverFile)
		{
			file_path.removeAll(file_path);
			file_server.removeAll(file_server);
			
			this.sname = sname;
			file_path.addAll(pathFile);
			file_server.addAll(serverFile);
		}

		@Override
		protected Void doInBackground(Void... arg0)
		{
			if (Utils.isConnectingToInternet(ComposeMail.this))
			{
				isNetConnected = true;
				
				FTPClient client = new FTPClient();

				try
				{
					// Passive mode and binary type are set before any transfer, so the files are
					// sent byte for byte.
					client.connect(FTP_HOST, FTP_PORT);
					client.login(FTP_USER, FTP_PASS);
					client.enterLocalPassiveMode();
					client.setFileType(FTP.BINARY_FILE_TYPE);
					
					// app main directory
					String appName = getResources().getString(R.string.app_name);
					// Moves into /appName/ and creates it when that change fails. If creation also
					// fails, the files are stored in the login directory.
					Boolean existed = client.changeWorkingDirectory(File.separator + appName + File.separator);
					if (!existed)
					{
						Boolean created = client.makeDirectory(appName);
						if (created)
						{
							// move into the new directory
							client.changeWorkingDirectory(File.separator + appName + File.separator);
						}
					}
					
					// file upload
					String snmchips[] = sname.split(",");
					
					// removing null
					snmchips = Utils.removeNull(snmchips);

					// The i-th returned name is paired with the i-th local path, so fileIds
					// "x1.pdf,x2.jpg" store the first path as x1.pdf. An entry is skipped when its
					// returned name already appears in the server-name list. If fewer names than
					// paths came back, indexing throws and the catch below ends the upload.
					for (int i = 0; i < file_path.size(); i++)
					{
						String server_file = snmchips[i].toString().trim();
						String file_path = this.file_path.get(i).toString().trim();

						// files already stored under this name are not uploaded again
						if (!file_server.contains(server_file))
						{
							// try-with-resources closes the input stream even when storeFile
							// throws.
							try (FileInputStream in = new FileInputStream(file_path))
							{
								client.storeFile(server_file, in);
							}
						}
						// The flag becomes true once any iteration is reached, whatever storeFile
						// returned, so the error toast shows only when no iteration completes.
						isFileUploaded = true;
					}

					client.logout();
					client.disconnect();
				}

				catch (Exception e)
				{
					e.printStackTrace();
					// On any failure the connection is still logged out and closed, and errors
					// from that step are printed too.
					try
					{
						client.logout();
						client.disconnect();
					}
					catch (Exception e1)
					{
						e1.printStackTrace();
					}
				}
			}
			else
			{
				isNetConnected = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			// A successful upload shows nothing; only failure and missing connection are toasted.
			if (isNetConnected)
			{
				if (!isFileUploaded)
				{
					Toast.makeText(ComposeMail.this, "Error in file uploading. Please try later.", Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				Toast.makeText(ComposeMail.this, "No internet connection.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Deletes each comma-separated name from the /appName/ folder over FTP, with one deleteFile
	 * call per name.
	 */
	private class DeleteFileFromServer extends AsyncTask<Void, Void, Void>
	{
		private Boolean isNetConnected = false;
		private Boolean isFileDeleted = false;
		private String sfname, server_file, file_path;
		
		public DeleteFileFromServer(String fname)
		{
			sfname = fname;
		}

		@Override
		protected Void doInBackground(Void... arg0)
		{
			if (Utils.isConnectingToInternet(ComposeMail.this))
			{
				isNetConnected = true;
				
				FTPClient client = new FTPClient();

				try
				{
					client.connect(FTP_HOST, FTP_PORT);
					client.login(FTP_USER, FTP_PASS);
					client.enterLocalPassiveMode();
					client.setFileType(FTP.BINARY_FILE_TYPE);
					
					// file delete
					String sfnmchips[] = sfname.split(",");
					
					// removing null
					sfnmchips = Utils.removeNull(sfnmchips);

					for (int i = 0; i < sfnmchips.length; i++)
					{
						file_path = File.separator + getResources().getString(R.string.app_name) + File.separator;
						server_file = file_path + sfnmchips[i].toString().trim();

						// isFileDeleted holds only the result of the most recent call.
						isFileDeleted = client.deleteFile(server_file);
					}

					client.logout();
					client.disconnect();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					try
					{
						client.logout();
						client.disconnect();
					}
					catch (Exception e1)
					{
						e1.printStackTrace();
					}
				}
			}
			else
			{
				isNetConnected = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Completes without any visible report to the user.
			super.onPostExecute(result);
		}
	}
}

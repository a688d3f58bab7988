/*
 * Shows the user's trashed mails in a list, lets the user tick rows, and deletes the ticked rows
 * or the whole trash on the server. GetTrashList first shows the list stored in the default
 * SharedPreferences as Gson JSON. It then posts the user id to the server and reparses the reply
 * only when it differs from the stored one, stores the result, and rebuilds the adapter, which
 * copies trashMailList and attachList. Ticked rows are tracked in the static selectedMailIdList
 * and the counter nr, which decide which menu actions show. DeleteFromTrash posts the comma-joined
 * ids, may start DeleteFileFromServer to remove files over FTP, and on success reloads the list.
 */
package com.selridex.hello;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the views, the two loaded lists and the selection state; both AsyncTasks are inner classes
 * that read and replace these fields directly.
 */
public class FragmentTrash extends Fragment {

	/**
	 * Used both as the item id given to menu.add and as the switch case in onOptionsItemSelected,
	 * so no other item in this menu may use id 0.
	 */
	private static final int EMPTY_TRASH = 0;
	/**
	 * Static, so the ticked ids are shared by every instance of this fragment; each entry is a
	 * trimmed mail id, added on tick and removed on untick by the row checkbox listener.
	 */
	private static final ArrayList<String> selectedMailIdList = new ArrayList<String>();
	/**
	 * Counts ticked rows in step with selectedMailIdList; onPrepareOptionsMenu shows the discard
	 * action only while it is non-zero, and clearArrayLists and GetTrashList reset it to 0.
	 */
	private static int nr = 0;
	private SharedPreferences appSharedPrefs;
	private SharedPreferences.Editor prefsEditor;
	private ListView lvtrash;
	private ImageView ivnomsg, ivprogress;
	private LinearLayout lltrash;
	/**
	 * Both lists are replaced by new Gson-built objects in GetTrashList, not only cleared, so code
	 * must read the field again rather than keep an old reference.
	 */
	private ArrayList<Mail> trashMailList = new ArrayList<Mail>();
	private ArrayList<Attachment> attachList = new ArrayList<Attachment>();
	/**
	 * One parser is shared by GetTrashList and DeleteFromTrash.
	 */
	JSONParser jsonParser = new JSONParser();
	/**
	 * Null until onCreateOptionsMenu runs; refresh() checks for that.
	 */
	private Menu optionsMenu;

	/**
	 * Keys read from each mail object in the trash list reply.
	 */
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_TRASH_MAIL = "mail";
	private static final String TAG_MID = "mailId";
	private static final String TAG_FROM = "from";
	private static final String TAG_NOF = "noF";
	private static final String TAG_TO = "to";
	private static final String TAG_MTO = "mTo";
	private static final String TAG_MTO_NAME = "mToName";
	private static final String TAG_MTO_NO = "mToNo";
	private static final String TAG_SUBJECT = "subject";
	private static final String TAG_BODY = "body";
	private static final String TAG_TYPE = "type";
	private static final String TAG_ATTACHMENTS = "attachFiles";
	private static final String TAG_FILE_INFO = "fileInfo";
	private static final String TAG_IS_TRASH = "isTrash";
	private static final String TAG_CON_SMALL = "insertedSmall";
	private static final String TAG_CON_BIG = "insertedBig";
	private static final String TAG_UON = "updatedOn";

	/**
	 * Keys in the delete reply: an int flag, and the comma-separated file names to remove over FTP
	 * when the flag is 1.
	 */
	private static final String TAG_DELETE_FILE_FROM_SERVER = "removefilefromserver";
	private static final String TAG_DELETE_FID_FROM_SERVER = "removefidfromserver";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_trash, container,
				false);

		// Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
		// fragment.
		setHasOptionsMenu(true);

		appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// One editor kept for the fragment's life; GetTrashList writes through it from its
		// background thread.
		prefsEditor = appSharedPrefs.edit();

		lvtrash = (ListView) rootView.findViewById(R.id.lvtrash);
		ivnomsg = (ImageView) rootView.findViewById(R.id.ivnomsg);
		lltrash = (LinearLayout) rootView.findViewById(R.id.lltrash);

		// ivprogress is visible while a task runs and its visibility also serves as the busy check
		// for the refresh action.
		ivprogress = (ImageView) rootView.findViewById(R.id.ivprogress);
		ivprogress.setVisibility(View.INVISIBLE);
		// The image's drawable must be an AnimationDrawable, or this cast throws.
		AnimationDrawable frameAnimation = (AnimationDrawable) ivprogress
				.getDrawable();
		frameAnimation.setCallback(ivprogress);
		frameAnimation.setVisible(true, true);

		// The session is checked before the first load so the task reads the current
		// SessionMgt.S_ID.
		checkSession();

		loadMailList();

		setRowClickListener();

		return rootView;
	}

	/**
	 * Clears the lists and selection, redraws the menu so the discard action hides, and starts
	 * GetTrashList; execute returns at once, so the list is filled later in onPostExecute.
	 */
	private void loadMailList() {

		refresh(true);

		clearArrayLists();

		getActivity().invalidateOptionsMenu();

		new GetTrashList(getActivity()).execute();

		refresh(false);
	}

	/**
	 * Opening a row copies every field of its mail, trimmed, plus its attachments, into extras of
	 * an Intent for TemplateTrash.
	 */
	private void setRowClickListener() {
		lvtrash.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The mail and its attachments come from the adapter's copy, which is what the row
				// shows; a reload refills trashMailList off the UI thread.
				TrashListviewAdapter adapter = (TrashListviewAdapter) parent.getAdapter();
				Mail mail = (Mail) adapter.getItem(position);
				String mid = mail.getMId().toString().trim();
				String from = mail.getFrom().toString().trim();
				String noF = mail.getNoF().toString().trim();
				String to = mail.getTo().toString().trim();
				String mTo = mail.getMTo().toString().trim();
				String mToName = mail.getMToName().toString().trim();
				String mToNo = mail.getMToNo().toString().trim();
				String subject = mail.getSubject().toString().trim();
				String body = mail.getBody().toString().trim();
				String type = mail.getType().toString().trim();
				String attachno = mail.getAttachNo().toString().trim();
				String isTrash = mail.getIsTrash().toString().trim();
				String consmall = mail.getConSmall().toString().trim();
				String conbig = mail.getConBig().toString().trim();
				String uon = mail.getUON().toString().trim();
				String attachment = "";

				// Collects one line per attachment whose mail id equals this row's id; for a mail
				// with two files the extra holds two lines, each ending in a newline.
				for (int i = 0; i < adapter.AttachList.size(); i++) {
					Attachment attach = adapter.AttachList.get(i);
					String refId = attach.getMailid().toString().trim();

					if (mid.equals(refId)) {
						String sname = attach.getFsname().toString().trim();
						String uname = attach.getFuname().toString().trim();
						String size = attach.getFsize().toString().trim();

						// Format per line is "server name, user name, size", matching the order in
						// which GetTrashList built each Attachment.
						attachment += sname + ", " + uname + ", " + size + "\n";
					}
				}

				Intent intentTrash = new Intent(getActivity(),
						TemplateTrash.class);
				intentTrash.putExtra("mid", mid);
				intentTrash.putExtra("from", from);
				intentTrash.putExtra("noF", noF);
				intentTrash.putExtra("to", to);
				intentTrash.putExtra("mTo", mTo);
				intentTrash.putExtra("mToName", mToName);
				intentTrash.putExtra("mToNo", mToNo);
				intentTrash.putExtra("subject", subject);
				intentTrash.putExtra("body", body);
				intentTrash.putExtra("type", type);
				intentTrash.putExtra("attachno", attachno);
				intentTrash.putExtra("isTrash", isTrash);
				intentTrash.putExtra("consmall", consmall);
				intentTrash.putExtra("conbig", conbig);
				intentTrash.putExtra("uon", uon);
				intentTrash.putExtra("attachment", attachment);

				startActivity(intentTrash);
			}
		});
	}

	/**
	 * If the session has expired, the login screen is started and the hosting activity finished.
	 */
	private void checkSession() {
		// get user data from session
		SessionMgt.getSessionData(getActivity());

		if (SessionMgt.isSessionExpired(getActivity())) {
			startActivity(new Intent(getActivity(), LogIn.class));
			getActivity().finish();
		}
	}

	private void clearArrayLists() {
		// removeAll with the list itself empties it; the static selection is emptied too, so the
		// count nr must go back to 0 with it.
		trashMailList.removeAll(trashMailList);
		attachList.removeAll(attachList);
		selectedMailIdList.removeAll(selectedMailIdList);

		nr = 0;
	}

	/**
	 * Relies on the menu holding both the EMPTY_TRASH item and action_discard_mail; findItem
	 * returns null for a missing id.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The shown rows decide, not trashMailList, which a reload refills off the UI thread.
		if (Utils.getListViewSizeCount(lvtrash) == 0) {
			menu.findItem(EMPTY_TRASH).setVisible(false);
		} else {
			menu.findItem(EMPTY_TRASH).setVisible(true);
		}

		// Discard shows only while at least one row is ticked, e.g. nr 2 after ticking two rows.
		if (nr == 0) {
			menu.findItem(R.id.action_discard_mail).setVisible(false);
		} else {
			menu.findItem(R.id.action_discard_mail).setVisible(true);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Added here with a fixed id rather than from a menu resource, before the superclass call.
		menu.add(Menu.NONE, EMPTY_TRASH, Menu.NONE, "Empty Trash").setIcon(
				R.drawable.ic_action_discard);

		super.onCreateOptionsMenu(menu, inflater);

		optionsMenu = menu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle item selection
		switch (item.getItemId()) {
		// Handles the three actions; anything else goes to the superclass.
		case EMPTY_TRASH:
			this.emptyTrash();
			return true;

		case R.id.action_refresh:
			// A load or delete in progress keeps ivprogress visible, so pressing refresh then does
			// nothing.
			if (ivprogress.getVisibility() == View.INVISIBLE) {
				this.loadMailList();
			}

			// Offline, the load still runs and shows the stored list; this toast is the only
			// offline notice on that path.
			if (!Utils.isConnectingToInternet(getActivity())) {
				Toast.makeText(getActivity(), "No internet connection.",
						Toast.LENGTH_SHORT).show();
			}

			return true;

		case R.id.action_discard_mail:
			this.discardMail();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Joins the ticked ids with ", ", e.g. ["12","15","20"] gives "12, 15, 20"; the loop stops one
	 * short so the last id gets no separator, and an empty selection sends nothing.
	 */
	private void discardMail() {
		int count = selectedMailIdList.size();

		if (count > 0) {
			String mailId = "";
			int i;

			for (i = 0; i < count - 1; i++) {
				mailId += selectedMailIdList.get(i).toString().trim() + ", ";
			}
			mailId += selectedMailIdList.get(i).toString().trim();

			new DeleteFromTrash(getActivity(), mailId).execute();
		}
	}

	/**
	 * Asks for confirmation with the row count, then sends every shown mail id in one
	 * DeleteFromTrash request.
	 */
	private void emptyTrash() {
		// The shown rows, not the field, which a reload refills off the UI thread.
		final ArrayList<Mail> trashMailList = ((TrashListviewAdapter) lvtrash.getAdapter()).TrashMailList;
		AlertDialog.Builder dMail = new AlertDialog.Builder(getActivity());
		dMail.setTitle("Empty Trash?");

		// One row reads "1 conversation", any other count uses the plural.
		if (trashMailList.size() == 1) {
			dMail.setMessage(trashMailList.size()
					+ " conversation will be permanently deleted.");
		} else {
			dMail.setMessage(trashMailList.size()
					+ " conversations will be permanently deleted.");
		}

		// Same join as discardMail; with a single mail "9" the loop does not run, i stays 0 and
		// the id is "9". The read at index 0 needs at least one row, and onPrepareOptionsMenu
		// hides this action when the list shows none.
		dMail.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String mailId = "";
				int i;

				for (i = 0; i < trashMailList.size() - 1; i++) {
					mailId += trashMailList.get(i).getMId().toString().trim()
							+ ", ";
				}
				mailId += trashMailList.get(i).getMId().toString().trim();

				new DeleteFromTrash(getActivity(), mailId).execute();
			}
		});

		dMail.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		Dialog d = dMail.create();
		d.show();
	}

	// Shows or hides the progress view in the refresh action item.
	private void refresh(Boolean refreshing) {
		if (optionsMenu != null) {
			MenuItem refreshItem = optionsMenu.findItem(R.id.action_refresh);
			if (refreshItem != null) {
				if (refreshing) {
					refreshItem
							.setActionView(R.layout.actionbar_indeterminate_progress);
				} else {
					refreshItem.setActionView(null);
				}
			}
		}
	}

	/**
	 * Loads the trash list in three steps: onPreExecute shows the stored list, doInBackground
	 * fetches or reuses it, and onPostExecute shows the result. The three flags pick the outcome;
	 * each starts false.
	 */
	class GetTrashList extends AsyncTask<Void, Void, Void> {

		private Context context;
		private String userId;
		private int success;
		private Boolean isNetConnected = false, isGetTrashListDone = false,
				isGetAttachedFile = false;

		public GetTrashList(Context context) {
			this.context = context;
			// The user id is taken when the task is built, not when it runs.
			userId = SessionMgt.S_ID;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ivprogress.setVisibility(View.VISIBLE);

			// The stored JSON is decoded before the network call so the list shows at once; a
			// missing key leaves the lists as they are.
			String trashlist = appSharedPrefs.getString("trashMailList", null);

			if (trashlist != null) {
				trashMailList = new Gson().fromJson(trashlist,
						new TypeToken<List<Mail>>() {
						}.getType());
			}

			String attachlist = appSharedPrefs
					.getString("trashAttachList", null);

			if (attachlist != null) {
				attachList = new Gson().fromJson(attachlist,
						new TypeToken<List<Attachment>>() {
						}.getType());
			}

			// Each new adapter copies the current lists at construction, so the adapter must be
			// rebuilt after the lists change.
			lvtrash.setAdapter(new TrashListviewAdapter(this.context));
			// An empty list hides the ListView and centres the empty-state image instead.
			if (Utils.getListViewSizeCount(lvtrash) == 0) {
				lvtrash.setVisibility(View.GONE);
				ivnomsg.setVisibility(View.VISIBLE);
				lltrash.setGravity(Gravity.CENTER);
			} else {
				ivnomsg.setVisibility(View.GONE);
				lvtrash.setVisibility(View.VISIBLE);
				lltrash.setGravity(Gravity.NO_GRAVITY);
			}
		}

		@Override
		protected Void doInBackground(Void... args) {
			// Online: posts the user id and reads "success"; 1 means the reply holds a "mail"
			// array.
			if (Utils.isConnectingToInternet(context)) {
				isNetConnected = true;

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userId", userId));

				JSONObject json = jsonParser.makeHttpRequest(
						URL.urlGetTrashList, "POST", params);

				try {
					// A JSONException on any read leaves isGetTrashListDone false, which
					// onPostExecute turns into the mail-loading error toast.
					success = json.getInt(TAG_SUCCESS);
					if (success == 1) {
						isGetTrashListDone = true;
						JSONArray trashMail = json.getJSONArray(TAG_TRASH_MAIL);

						int mailSize = trashMail.length();
						// The size and raw reply text stored by the last rebuild; 0 and null when
						// nothing was stored yet, so the first reply always rebuilds.
						int pmsize = appSharedPrefs.getInt("trashSize", 0);

						// The cached list is reused only when the server list is the very one it
						// was made from.
						if (mailSize != pmsize || !trashMail.toString().equals(
								appSharedPrefs.getString("trashReply", null))) {
							// Rebuild path: every mail is parsed again and both lists are
							// rewritten into preferences below.
							trashMailList.removeAll(trashMailList);
							attachList.removeAll(attachList);

							for (int i = 0; i < trashMail.length(); i++) {
								JSONObject c = trashMail.getJSONObject(i);

								// Storing each json item in variable
								String mid = c.getString(TAG_MID);

								String from = c.getString(TAG_FROM);
								String noF = c.getString(TAG_NOF);
								String to = c.getString(TAG_TO);
								String mto = c.getString(TAG_MTO);
								String mtoname = c.getString(TAG_MTO_NAME);
								String mtono = c.getString(TAG_MTO_NO);
								String subject = c.getString(TAG_SUBJECT);
								String body = c.getString(TAG_BODY);
								String type = c.getString(TAG_TYPE);
								String attachno = c.getString(TAG_ATTACHMENTS);
								String isTrash = c.getString(TAG_IS_TRASH);
								String consmall = c.getString(TAG_CON_SMALL);
								String conbig = c.getString(TAG_CON_BIG);
								String uon = c.getString(TAG_UON);

								Mail mail = new Mail(mid, from, noF, to, mto,
										mtoname, mtono, subject, body, type,
										attachno, isTrash, consmall, conbig,
										uon, false);

								trashMailList.add(mail);

								// attachFiles "0" means no files; otherwise fileInfo holds one
								// line per file, e.g. "a1.jpg,photo.jpg,120" becomes
								// Attachment("a1.jpg","photo.jpg","120", mid).
								if (!attachno.equalsIgnoreCase("0")) {
									String finfo = c.getString(TAG_FILE_INFO);

									String fileinfo[] = finfo.split("\n");
									fileinfo = Utils.removeNull(fileinfo);

									for (int j = 0; j < fileinfo.length; j++) {
										// Each line must give at least three comma-separated
										// parts, since fpart[2] is read.
										String fpart[] = fileinfo[j].split(",");
										fpart = Utils.removeNull(fpart);

										String fsname = fpart[0].toString()
												.trim();
										String funame = fpart[1].toString()
												.trim();
										String fsize = fpart[2].toString()
												.trim();

										Attachment attach = new Attachment(
												fsname, funame, fsize, mid);
										attachList.add(attach);
										isGetAttachedFile = true;
									}
								} else {
									isGetAttachedFile = true;
								}

							}

							// Set after the loop as well, so a reply with no mails still counts as
							// loaded.
							isGetAttachedFile = true;

							// Stores the rebuilt lists as Gson JSON together with their sizes and
							// the raw reply text that the next load compares against.
							JsonArray jsTrashMailListArray = new Gson()
									.toJsonTree(trashMailList)
									.getAsJsonArray();

							prefsEditor.putString("trashMailList",
									jsTrashMailListArray.toString());

							prefsEditor.putInt("trashSize",
									trashMailList.size());
							prefsEditor.putString("trashReply", trashMail.toString());

							JsonArray jsAttachListArray = new Gson()
									.toJsonTree(attachList).getAsJsonArray();

							prefsEditor.putString("trashAttachList",
									jsAttachListArray.toString());
							prefsEditor.putInt("trashAttachSize",
									attachList.size());

							// commit writes synchronously, which is fine here on the background
							// thread.
							prefsEditor.commit();
						} else {
							// Unchanged reply: the lists are reloaded from preferences instead of
							// being parsed again.
							trashMailList.removeAll(trashMailList);
							attachList.removeAll(attachList);

							isGetAttachedFile = true;

							String trashlist = appSharedPrefs.getString(
									"trashMailList", null);

							if (trashlist != null) {
								trashMailList = new Gson().fromJson(trashlist,
										new TypeToken<List<Mail>>() {
										}.getType());
							}

							String attachlist = appSharedPrefs.getString(
									"trashAttachList", null);

							if (attachlist != null) {
								attachList = new Gson().fromJson(attachlist,
										new TypeToken<List<Attachment>>() {
										}.getType());
							}

						}
					} else {
						// The server answered but without success 1, so the mail error toast is
						// shown.
						isGetTrashListDone = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					isGetTrashListDone = false;
				}
			} else {
				// Offline: loads the stored lists and sets all three flags true, so onPostExecute
				// shows them rather than the offline toast.
				trashMailList.removeAll(trashMailList);
				attachList.removeAll(attachList);

				isNetConnected = true;
				isGetTrashListDone = true;
				isGetAttachedFile = true;

				String trashlist = appSharedPrefs.getString("trashMailList",
						null);

				if (trashlist != null) {
					trashMailList = new Gson().fromJson(trashlist,
							new TypeToken<List<Mail>>() {
							}.getType());
				}

				String attachlist = appSharedPrefs.getString("trashAttachList",
						null);

				if (attachlist != null) {
					attachList = new Gson().fromJson(attachlist,
							new TypeToken<List<Attachment>>() {
							}.getType());
				}

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The flags are checked in order and the first false one picks the toast; only when
			// all are true is the list rebuilt. ivprogress is hidden on every branch.
			if (isNetConnected) {
				if (isGetTrashListDone) {
					if (isGetAttachedFile) {
						// The reloaded rows show unticked, so the selection is dropped with them.
						selectedMailIdList.removeAll(selectedMailIdList);
						nr = 0;
						// The new adapter copies the lists just loaded; the menu is then redrawn
						// so the empty-trash and discard actions match.
						lvtrash.setAdapter(new TrashListviewAdapter(
								this.context));
						if (Utils.getListViewSizeCount(lvtrash) == 0) {
							lvtrash.setVisibility(View.GONE);
							ivnomsg.setVisibility(View.VISIBLE);
							lltrash.setGravity(Gravity.CENTER);
						} else {
							ivnomsg.setVisibility(View.GONE);
							lvtrash.setVisibility(View.VISIBLE);
							lltrash.setGravity(Gravity.NO_GRAVITY);
						}

						ivprogress.setVisibility(View.INVISIBLE);
						((Activity) this.context).invalidateOptionsMenu();
					} else {
						ivprogress.setVisibility(View.INVISIBLE);
						Toast.makeText(this.context,
								"Error in loading attachments. Please try later.",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					ivprogress.setVisibility(View.INVISIBLE);
					Toast.makeText(this.context,
							"Error in loading user mails. Please try later.",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				ivprogress.setVisibility(View.INVISIBLE);
				Toast.makeText(this.context, "No internet connection.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Holds its own copies of the two lists, taken when it is built, so rows stay stable while a
	 * later load replaces the fragment's fields.
	 */
	private class TrashListviewAdapter extends BaseAdapter {

		private ArrayList<Mail> TrashMailList = new ArrayList<Mail>();
		private ArrayList<Attachment> AttachList = new ArrayList<Attachment>();
		private Context context;

		public TrashListviewAdapter(Context context) {
			this.context = context;
			fillTrashList();
		}

		/**
		 * Copies the Mail references, not the objects, so ticking a row's Mail also marks the same
		 * object in trashMailList.
		 */
		private void fillTrashList() {
			TrashMailList.removeAll(TrashMailList);
			AttachList.removeAll(AttachList);

			for (int i = 0; i < trashMailList.size(); i++) {
				TrashMailList.add(trashMailList.get(i));
			}

			for (int i = 0; i < attachList.size(); i++) {
				AttachList.add(attachList.get(i));
			}
		}

		@Override
		public int getCount() {
			return TrashMailList.size();
		}

		@Override
		public Object getItem(int position) {
			return TrashMailList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids; no stable id comes from the mail.
			return position;
		}

		/**
		 * Reuses rows through viewHolder; the checkbox listener is set once per new row and reads
		 * its Mail from the checkbox tag, which is reset on every bind below.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Log.v("ConvertView", String.valueOf(position));

			final viewHolder holder;

			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.trash_list, null);

				holder = new viewHolder();
				holder.tvsndrrcvr = (TextView) convertView
						.findViewById(R.id.tvsndrrcvr);
				holder.tvsubject = (TextView) convertView
						.findViewById(R.id.tvsubject);
				holder.tvdate = (TextView) convertView.findViewById(R.id.tvdate);
				holder.cbdata = (CheckBox) convertView.findViewById(R.id.cbdata);
				holder.ivattachicon = (ImageView) convertView
						.findViewById(R.id.ivattachment);

				convertView.setTag(holder);

				holder.cbdata.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						Mail mail = (Mail) cb.getTag();

						// Ticking adds the id and increments nr, unticking removes the first equal
						// id and decrements nr; each change redraws the menu.
						mail.setSelected(cb.isChecked());

						if (mail.isSelected()) {
							selectedMailIdList.add(mail.getMId().toString()
									.trim());
							nr++;

							// invalidate menu call will provoke a call to
							// onPrepareOptionsMenu.
							getActivity().invalidateOptionsMenu();
						} else {
							selectedMailIdList.remove(mail.getMId().toString()
									.trim());
							nr--;

							// invalidate menu call will provoke a call to
							// onPrepareOptionsMenu.
							getActivity().invalidateOptionsMenu();
						}
					}
				});
			} else {
				holder = (viewHolder) convertView.getTag();
			}

			// Setting all values in listview
			Mail mail = TrashMailList.get(position);

			String sNo = mail.getNoF().toString().trim();
			String sName = mail.getFrom().toString().trim();
			String rNo = mail.getMToNo().toString().trim();
			String rName = mail.getMToName().toString().trim();
			String subject = mail.getSubject().toString().trim();
			String isTrash = mail.getIsTrash().toString().trim();
			String time = mail.getConSmall().toString().trim();

			String sndrc = "";
			int i;

			// isTrash "2" shows the sender: the sender number is looked up in the common users and
			// its name is used, else the raw "from" value.
			if (isTrash.equalsIgnoreCase(String.valueOf(2))) {
				for (int j = 0; j < GetCommonUsers.commonUserList.size(); j++) {
					String cno = GetCommonUsers.commonUserList.get(j).getPno()
							.toString().trim();
					String cname = GetCommonUsers.commonUserList.get(j)
							.getName().toString().trim();

					if (sNo.equals(cno)) {
						sndrc = cname;
						break;
					}

				}
				
				if(sndrc.equalsIgnoreCase("")){
					sndrc = sName;
				}
				
			} else {
				// Otherwise shows recipients: each number is matched against common users, and
				// each match rewrites the label, so the last matching recipient wins. For
				// "111,222,333" with 222 and 333 known, the label is the name for 333 plus " and
				// 2+ more".
				String tmpReceiverNo[] = rNo.split(",");
				int rlen = tmpReceiverNo.length;

				for (i = 0; i < rlen; i++) {
					String no = tmpReceiverNo[i].toString().trim();

					for (int j = 0; j < GetCommonUsers.commonUserList.size(); j++) {
						String cno = GetCommonUsers.commonUserList.get(j)
								.getPno().toString().trim();
						String cname = GetCommonUsers.commonUserList.get(j)
								.getName().toString().trim();

						if (no.equals(cno)) {
							if (rlen == 1) {
								sndrc = cname;
							} else {
								sndrc = cname
										+ " and "
										+ String.valueOf(rlen - 1)
										+ "+ more";
							}
							break;
						}
					}
				}
				
				// With no known recipient, the comma-separated names are used instead, e.g.
				// "Ann,Bob,Cy" gives "Ann and 2+ more".
				if (sndrc.equalsIgnoreCase("")) {
					String tmpReceiverName[] = rName.split(",");
					int len = tmpReceiverName.length;

					if (len > 0) {
						if (len == 1) {
							sndrc = tmpReceiverName[0].toString().trim();
						} else {
							sndrc = tmpReceiverName[0].toString().trim()
									+ " and " + String.valueOf(len - 1)
									+ "+ more";
						}
					}
				}
			}

			String mailid = mail.getMId().toString().trim();

			// Each attachment before the first match sets the icon GONE; a match sets it VISIBLE
			// and ends the loop.
			for (i = 0; i < AttachList.size(); i++) {
				String mid = AttachList.get(i).getMailid().toString().trim();

				if (mailid.equals(mid)) {
					holder.ivattachicon.setVisibility(View.VISIBLE);
					break;
				} else {
					holder.ivattachicon.setVisibility(View.GONE);
				}
			}

			holder.tvsubject.setText(subject);
			holder.tvsndrrcvr.setText(sndrc);
			holder.tvdate.setText(time);

			// setChecked does not fire the OnClickListener, so binding a row does not change the
			// selection; the tag must be set so later clicks reach this row's Mail.
			holder.cbdata.setChecked(mail.isSelected());
			holder.cbdata.setTag(mail);

			return convertView;
		}

		/**
		 * Caches the child views of one row so they are found only when the row is first inflated.
		 */
		final class viewHolder {
			TextView tvsndrrcvr;
			TextView tvsubject;
			TextView tvdate;
			CheckBox cbdata;
			ImageView ivattachicon;
		}
	}

	/**
	 * Removes files by name over FTP: it connects, logs in with FTPInfo values, uses passive mode
	 * and binary type, then deletes each listed file from the folder named after the app name
	 * string. isFileDeleted holds only the last deleteFile result.
	 */
	private class DeleteFileFromServer extends AsyncTask<Void, Void, Void> {

		private String sfname;
		private Context context;
		private Boolean isNetConnected = false, isFileDeleted = false;

		public DeleteFileFromServer(Context context, String fname) {
			this.sfname = fname;
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (Utils.isConnectingToInternet(this.context)) {
				isNetConnected = true;

				FTPClient client = new FTPClient();
				try {

					client.connect(FTPInfo.FTP_HOST, FTPInfo.port);
					client.login(FTPInfo.FTP_USER, FTPInfo.FTP_PASS);

					client.enterLocalPassiveMode();
					client.setFileType(FTP.BINARY_FILE_TYPE);

					// [sfname1,sfname2,sfname3,...]

					String sfnmchips[] = sfname.split(",");
					// Names are comma-separated, so a single name needs no comma.
					sfnmchips = Utils.removeNull(sfnmchips); // will remove null
																// string in
																// array
																// sfnmchips.

					for (int i = 0; i < sfnmchips.length; i++) {
						String file_name = sfnmchips[i].toString().trim();
						// Any name with a ".." path segment is skipped, e.g. "../x.txt";
						// "a..b.txt" is kept because its segment is not exactly "..".
						if (!isInsideAppFolder(file_name)) {
							continue;
						}

						// Every file is looked for in the same folder, e.g. "abc.jpg" becomes "/"
						// + app name + "/abc.jpg".
						String file_path = File.separator
								+ getResources().getString(R.string.app_name)
								+ File.separator;
						String server_file = file_path + file_name;

						isFileDeleted = client.deleteFile(server_file);
					}

					client.logout();
					client.disconnect();

				} catch (Exception e) {
					// Any failure during connect, login or deletion ends the loop; logout and
					// disconnect are still tried, with their own errors only printed.
					e.printStackTrace();

					try {
						client.logout();
						client.disconnect();
					} catch (Exception e1) {
						e1.printStackTrace();

					}
				}

			} else {
				isNetConnected = false;
			}
			return null;
		}

		/**
		 * Splits on both "/" and "\" so a ".." segment is caught with either separator.
		 */
		private boolean isInsideAppFolder(String name) {
			for (String part : name.split("[/\\\\]")) {
				if (part.trim().equals("..")) {
					return false;
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Sends one POST with the comma-joined ids; on success 1 it may pass the returned file names
	 * to DeleteFileFromServer, then reloads in onPostExecute.
	 */
	class DeleteFromTrash extends AsyncTask<Void, Void, Void> {

		private Context context;
		private String mailId;
		private int success, deleteFileFromServer;
		private String deleteFidFromServer;
		private Boolean isNetConnected = false, isMailDeleted = false;

		public DeleteFromTrash(Context context, String mailId) {
			this.context = context;
			this.mailId = mailId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ivprogress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... args) {
			if (Utils.isConnectingToInternet(this.context)) {
				isNetConnected = true;

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("mailId", mailId));

				JSONObject json = jsonParser.makeHttpRequest(
						URL.urlMailDeleteFromTrash, "POST", params);

				try {
					success = json.getInt(TAG_SUCCESS);
					if (success == 1) {
						isMailDeleted = true;

						// If this key is missing after success, the JSONException leaves
						// isMailDeleted true and the list still reloads.
						deleteFileFromServer = json
								.getInt(TAG_DELETE_FILE_FROM_SERVER);

						if (deleteFileFromServer == 1) {
							deleteFidFromServer = json
									.getString(TAG_DELETE_FID_FROM_SERVER);

							new DeleteFileFromServer(this.context,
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

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ivprogress.setVisibility(View.INVISIBLE);
			// A successful delete calls loadMailList, which also clears the selection and nr.
			if (isNetConnected) {
				if (isMailDeleted) {
					loadMailList();
				} else {
					Toast.makeText(this.context,
							"Error in deleting mail. Please try later.",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this.context, "No internet connection.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Either static flag on TemplateReplyForward reading "true" causes one reload; both are reset
	 * to "false" first so later resumes do not reload again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (TemplateReplyForward.isMailDeleted.equalsIgnoreCase("true")
				|| TemplateReplyForward.isMailRestored.equalsIgnoreCase("true")) {
			TemplateReplyForward.isMailDeleted = "false";
			TemplateReplyForward.isMailRestored = "false";
			loadMailList();
		}
	}
}

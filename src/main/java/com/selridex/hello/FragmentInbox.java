/*
 * Shows the signed-in user's inbox as a list of checkable rows, and keeps a copy of every list it
 * loads in the default SharedPreferences so cached mail shows first and can be reused offline.
 * onCreateView checks the session and calls loadMailList. That clears the in-memory lists and
 * starts GetInboxList, which binds cached data on the UI thread, fetches users and mail over HTTP
 * in the background, rewrites the cache when the server data differs, and finally binds a fresh
 * InboxListviewAdapter. Ticking rows adds mail ids to the static selectedMailIdList and counts
 * them in nr, which shows or hides the discard menu item. Discarding runs DeleteFromInbox and
 * reloads on success, and tapping a row opens TemplateInbox with the mail's fields as extras.
 */
package com.selridex.hello;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentInbox extends Fragment {

	/**
	 * Keys read from the JSON objects in the server replies for the user list and the inbox list;
	 * TAG_SUCCESS is checked for the value 1 in every reply.
	 */
	private static final String TAG_ATTACHMENTS = "attachFiles";
	private static final String TAG_BODY = "body";
	private static final String TAG_CON_BIG = "insertedBig";
	private static final String TAG_CON_SMALL = "insertedSmall";
	private static final String TAG_FILE_INFO = "fileInfo";
	private static final String TAG_FROM = "from";
	private static final String TAG_ID = "Id";
	private static final String TAG_INBOX_MAIL = "mail";
	private static final String TAG_IS_TRASH = "isTrash";
	private static final String TAG_MID = "mailId";
	private static final String TAG_MTO = "mTo";
	private static final String TAG_MTO_NAME = "mToName";
	private static final String TAG_MTO_NO = "mToNo";
	private static final String TAG_NOF = "noF";
	private static final String TAG_SUBJECT = "subject";
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_TO = "to";
	private static final String TAG_TYPE = "type";
	private static final String TAG_UON = "updatedOn";
	private static final String TAG_USERS = "user";
	private static final String TAG_FIRSTNAME = "fname";
	private static final String TAG_LASTNAME = "lname";
	private static final String TAG_PHONE = "mobileNo";

	/**
	 * Ids of ticked mails, in the order they were ticked. Being static, it is shared by every
	 * instance of this fragment; clearArrayLists and onPostExecute of GetInboxList empty it on
	 * each reload, and discardMail joins it into the delete request.
	 */
	private static final ArrayList<String> selectedMailIdList = new ArrayList<String>();

	/**
	 * Count of ticked rows, kept in step with selectedMailIdList by the checkbox listener;
	 * onPrepareOptionsMenu shows the discard item only while it is non-zero.
	 */
	private static int nr = 0;
	/**
	 * Default preferences of the activity, used as the cache for users, contacts, common users,
	 * inbox mail and attachments, each stored as a Gson JSON string next to a size count.
	 */
	private SharedPreferences appSharedPrefs;
	private SharedPreferences.Editor prefsEditor;
	JSONParser jsonParser = new JSONParser();

	/**
	 * Users from the server, sorted by name; replaced from the cache or rebuilt in GetInboxList.
	 */
	public static ArrayList<Contacts> userList = new ArrayList<Contacts>();

	private ListView lvinbox;
	private ImageView ivnomsg;
	private LinearLayout llinbox;
	private ImageView ivprogress;
	/**
	 * Working lists filled by GetInboxList; the adapter copies them when it is built, so later
	 * changes show only once a new adapter is set.
	 */
	private ArrayList<Mail> inboxMailList = new ArrayList<Mail>();
	private ArrayList<Attachment> attachList = new ArrayList<Attachment>();
	private Menu optionsMenu;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Order matters: the views must be found before GetInboxList runs, because execute calls
		// its onPreExecute at once on this thread and that writes to ivprogress and lvinbox.
		final View rootView = inflater.inflate(R.layout.fragment_inbox,
				container, false);
		setHasOptionsMenu(true);
		appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		prefsEditor = appSharedPrefs.edit();
		lvinbox = (ListView) rootView.findViewById(R.id.lvinbox);
		ivnomsg = (ImageView) rootView.findViewById(R.id.ivnomsg);
		llinbox = (LinearLayout) rootView.findViewById(R.id.llinbox);
		ivprogress = (ImageView) rootView.findViewById(R.id.ivprogress);
		// ivprogress starts hidden; its visibility is the busy flag that the refresh menu action
		// checks before starting another load.
		ivprogress.setVisibility(View.INVISIBLE);
		// The image's drawable must be an AnimationDrawable or this cast throws
		// ClassCastException; the callback and setVisible with restart let the frames play
		// whenever the view is shown.
		AnimationDrawable frameAnimation = (AnimationDrawable) ivprogress
				.getDrawable();
		frameAnimation.setCallback(ivprogress);
		frameAnimation.setVisible(true, true);
		// An expired session starts LogIn and finishes the activity, but onCreateView still goes
		// on to load the list because checkSession does not stop it.
		checkSession();
		loadMailList();
		setRowClickListener();
		return rootView;
	}

	/**
	 * Starts a reload: the lists and the selection are emptied, and the menu is invalidated so the
	 * discard item hides while nr is 0; then GetInboxList runs. execute returns at once, so
	 * refresh(false) clears the refresh action view right after it is set, not when loading ends;
	 * ivprogress is what stays visible until onPostExecute.
	 */
	private void loadMailList() {
		refresh(true);
		clearArrayLists();
		getActivity().invalidateOptionsMenu();
		new GetInboxList(getActivity()).execute();
		refresh(false);
	}

	private void setRowClickListener() {
		lvinbox.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The mail and its attachments come from the adapter's copy, which is what the row
				// shows; a reload refills inboxMailList off the UI thread.
				InboxListviewAdapter adapter = (InboxListviewAdapter) parent.getAdapter();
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
				// Collects every attachment of this mail as one line "sname, uname, size" each;
				// two attachments give "a.pdf, x.pdf, 120\nb.png, y.png, 40\n". A mail without
				// attachments sends an empty string.
				for (int i = 0; i < adapter.AttachList.size(); i++) {
					Attachment attach = adapter.AttachList.get(i);
					String refId = attach.getMailid().toString().trim();
					if (mid.equals(refId)) {
						String sname = attach.getFsname().toString().trim();
						String uname = attach.getFuname().toString().trim();
						String size = attach.getFsize().toString().trim();
						attachment += sname + ", " + uname + ", " + size + "\n";
					}
				}
				// Every field goes as a trimmed String extra under the key shown.
				Intent intentInbox = new Intent(getActivity(),
						TemplateInbox.class);
				intentInbox.putExtra("mid", mid);
				intentInbox.putExtra("from", from);
				intentInbox.putExtra("noF", noF);
				intentInbox.putExtra("to", to);
				intentInbox.putExtra("mTo", mTo);
				intentInbox.putExtra("mToName", mToName);
				intentInbox.putExtra("mToNo", mToNo);
				intentInbox.putExtra("subject", subject);
				intentInbox.putExtra("body", body);
				intentInbox.putExtra("type", type);
				intentInbox.putExtra("attachno", attachno);
				intentInbox.putExtra("isTrash", isTrash);
				intentInbox.putExtra("consmall", consmall);
				intentInbox.putExtra("conbig", conbig);
				intentInbox.putExtra("uon", uon);
				intentInbox.putExtra("attachment", attachment);
				startActivity(intentInbox);
			}
		});
	}

	/**
	 * Loads the stored session data through SessionMgt before asking whether it has expired; when
	 * it has, the login screen is started and the hosting activity finished.
	 */
	private void checkSession() {
		SessionMgt.getSessionData(getActivity());
		if (SessionMgt.isSessionExpired(getActivity())) {
			startActivity(new Intent(getActivity(), LogIn.class));
			getActivity().finish();
		}
	}

	/**
	 * removeAll with the list itself as argument empties each list. nr is reset together with
	 * selectedMailIdList so the discard item's visibility stays in step with the selection.
	 */
	private void clearArrayLists() {
		inboxMailList.removeAll(inboxMailList);
		attachList.removeAll(attachList);
		selectedMailIdList.removeAll(selectedMailIdList);
		nr = 0;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// nr is the number of ticked rows; ticking two and unticking one leaves 1, so the discard
		// item is shown.
		if (nr == 0) {
			menu.findItem(R.id.action_discard_mail).setVisible(false);
		} else {
			menu.findItem(R.id.action_discard_mail).setVisible(true);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Kept so refresh can swap the refresh item's action view later; until this runs, refresh
		// does nothing.
		this.optionsMenu = menu;
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		// Handled items return true; anything else goes to the superclass.
		boolean isSuccess = true;
		switch (item.getItemId()) {
		case R.id.action_refresh:
			// A visible ivprogress means GetInboxList or DeleteFromInbox is still running, so no
			// second load starts. Without a connection the load still runs and shows the cached
			// lists, and the toast below is the only notice the user gets of it.
			if (ivprogress.getVisibility() == View.INVISIBLE) {
				loadMailList();
			}
			boolean isNetworkConnected = Utils
					.isConnectingToInternet(getActivity());
			if (!isNetworkConnected) {
				Toast.makeText(getActivity(), "No internet connection.",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.action_discard_mail:
			discardMail();
			break;
		default:
			isSuccess = super.onOptionsItemSelected(item);
		}
		return isSuccess;
	}

	/**
	 * Joins the selected ids with ", " and sends them in one request; ids 12, 15 and 20 become
	 * "12, 15, 20". The loop stops before the last id, which is appended without a separator, so i
	 * ends at count - 1. Nothing is sent when no row is ticked.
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
			// The values 3 and 2 are sent as strings for the type and isTrash parameters, with the
			// current time from Utils.getDateTime as uDate.
			String type = String.valueOf(3);
			String isTrash = String.valueOf(2);
			String uDate = Utils.getDateTime();
			new DeleteFromInbox(getActivity(), mailId, type, isTrash, uDate)
					.execute();
		}
	}

	// refreshing menu icon
	private void refresh(Boolean refreshing) {
		// Both checks make this a no-op before onCreateOptionsMenu has stored a menu, or when the
		// menu has no refresh item.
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

	@Override
	public void onResume() {
		super.onResume();
		// reload the list when a mail has been deleted
		if (TemplateReplyForward.isMailDeleted.equalsIgnoreCase("true")) {
			// The shared flag is reset before reloading so one deletion causes one reload; it is
			// compared case-insensitively with "true".
			TemplateReplyForward.isMailDeleted = "false";
			loadMailList();
		}
	}

	/**
	 * Loads contacts, users and inbox: onPreExecute binds whatever is cached, doInBackground
	 * refreshes from the server and the cache, and onPostExecute binds again. The Boolean flags
	 * written in doInBackground decide which outcome onPostExecute shows.
	 */
	class GetInboxList extends AsyncTask<Void, Void, Void> {

		private Context context;
		private String userId;
		private Boolean isNetConnected = false;
		private Boolean isGetInboxListDone = false;
		private Boolean isGetAttachedFile = false;
		private int success;

		public GetInboxList(Context context) {
			super();
			this.context = context;
			// The user id is captured when the task is created, so the request uses the session id
			// of that moment.
			this.userId = SessionMgt.S_ID;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ivprogress.setVisibility(View.VISIBLE);

			// Each cached list is restored only when its key exists; otherwise the current list is
			// kept. userList and the GetContacts and GetCommonUsers lists are static and replaced
			// whole here.
			String ulist = appSharedPrefs.getString("userList", null);
			if (ulist != null) {
				userList = new Gson().fromJson(ulist,
						new TypeToken<List<Contacts>>() {
						}.getType());
			}

			String clist = appSharedPrefs.getString("contactList", null);
			if (clist != null) {
				GetContacts.contactList = new Gson().fromJson(clist,
						new TypeToken<List<Contacts>>() {
						}.getType());
			}

			String culist = appSharedPrefs.getString("commonUserList", null);
			if (culist != null) {
				GetCommonUsers.commonUserList = new Gson().fromJson(culist,
						new TypeToken<List<Contacts>>() {
						}.getType());
			}

			String sulist = appSharedPrefs.getString("simpleUserList", null);
			if (sulist != null) {
				GetCommonUsers.userList = new Gson().fromJson(sulist,
						new TypeToken<List<String>>() {
						}.getType());
			}

			String inboxlist = appSharedPrefs.getString("inboxMailList", null);
			if (inboxlist != null) {
				inboxMailList = new Gson().fromJson(inboxlist,
						new TypeToken<List<Mail>>() {
						}.getType());
			}

			String attachlist = appSharedPrefs
					.getString("inboxAttachList", null);
			if (attachlist != null) {
				attachList = new Gson().fromJson(
						attachlist,
						new com.google.gson.reflect.TypeToken<List<Attachment>>() {
						}.getType());
			}

			// The adapter copies inboxMailList and attachList now, so cached mail shows before the
			// network call returns; when the count is 0 the list is hidden and the no-message
			// image is centered.
			lvinbox.setAdapter(new InboxListviewAdapter(context));
			int size = Utils.getListViewSizeCount(lvinbox);
			if (size == 0) {
				lvinbox.setVisibility(View.GONE);
				ivnomsg.setVisibility(View.VISIBLE);
				llinbox.setGravity(Gravity.CENTER);
			} else {
				ivnomsg.setVisibility(View.GONE);
				lvinbox.setVisibility(View.VISIBLE);
				llinbox.setGravity(Gravity.NO_GRAVITY);
			}
		}

		@Override
		protected Void doInBackground(Void... args) {
			// Offline, the last else branch loads everything from the cache instead.
			isNetConnected = Utils.isConnectingToInternet(context);
			if (isNetConnected) {

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The user directory is fetched with no parameters. Whether cached user and
				// contact lists can be reused is decided by comparing the server's user count with
				// the stored "usize", and the number of phone rows in the contacts provider with
				// the stored "csize".
				JSONObject json = jsonParser.makeHttpRequest(URL.urlgetAllUsers,
						"POST", params);
				try {
					success = json.getInt(TAG_SUCCESS);
					if (success == 1) {
						JSONArray users = json.getJSONArray(TAG_USERS);
						int usize = users.length();
						// Only the row count of this query is used, so the cursor is closed at
						// once.
						ContentResolver cr = context.getContentResolver();
						Cursor cursor = cr
								.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
										null, null, null, null);
						int csize = cursor.getCount();
						cursor.close();
						int pusize = appSharedPrefs.getInt("usize", 0);
						int pcsize = appSharedPrefs.getInt("csize", 0);
						// Four cases: both counts changed rebuilds users and contacts; only users
						// changed rebuilds users and restores contacts from cache; only the phone
						// count changed rebuilds contacts and restores users; neither changed
						// restores all four lists. Common users are recomputed when either
						// changed. With stored usize 40 and csize 200, a reply of 41 users and
						// still 200 phone rows takes the second case. A stored count of 0, the
						// default, with an empty server list counts as unchanged.
						if (usize != pusize && csize != pcsize) {
							// The shared lists are emptied first because the loop below appends to
							// userList.
							clearExternalArrayList();
							for (int i = 0; i < users.length(); i++) {
								JSONObject c = users.getJSONObject(i);
								String id = c.getString(TAG_ID);
								String fname = c.getString(TAG_FIRSTNAME);
								String lname = c.getString(TAG_LASTNAME);
								String pno = c.getString(TAG_PHONE);
								// The display name is first and last name joined by one space;
								// each Contacts starts unticked.
								String name = fname + " " + lname;
								Contacts user = new Contacts(id, pno, name,
										false);
								userList.add(user);
							}
							sortedUsers();
							JsonArray jsUserListArray = new Gson().toJsonTree(
									userList).getAsJsonArray();
							prefsEditor.putString("userList",
									jsUserListArray.toString());
							prefsEditor.putInt("usize", users.length());
							// Only the static GetContacts.contactList is read afterwards; the new
							// instance itself is not kept.
							new GetContacts(context);
							JsonArray jsContactListArray = new Gson()
									.toJsonTree(GetContacts.contactList)
									.getAsJsonArray();
							prefsEditor.putString("contactList",
									jsContactListArray.toString());
							prefsEditor.putInt("csize", csize);
							// Common users are computed after userList and contactList both hold
							// their new contents, then saved with their sizes.
							new GetCommonUsers(context);
							JsonArray jsCommonUserListArray = new Gson()
									.toJsonTree(GetCommonUsers.commonUserList)
									.getAsJsonArray();
							prefsEditor.putString("commonUserList",
									jsCommonUserListArray.toString());
							prefsEditor.putInt("cusize",
									GetCommonUsers.commonUserList.size());
							JsonArray jsSimpleUserListArray = new Gson()
									.toJsonTree(GetCommonUsers.userList)
									.getAsJsonArray();
							prefsEditor.putString("simpleUserList",
									jsSimpleUserListArray.toString());
							prefsEditor.putInt("susize",
									GetCommonUsers.userList.size());
							// commit writes the preferences synchronously; it runs on the task's
							// background thread.
							prefsEditor.commit();
						} else if (usize != pusize) {
							clearExternalArrayList();
							for (int i = 0; i < users.length(); i++) {
								JSONObject c = users.getJSONObject(i);
								String id = c.getString(TAG_ID);
								String fname = c.getString(TAG_FIRSTNAME);
								String lname = c.getString(TAG_LASTNAME);
								String pno = c.getString(TAG_PHONE);
								String name = fname + " " + lname;
								Contacts user = new Contacts(id, pno, name,
										false);
								userList.add(user);
							}
							sortedUsers();
							JsonArray jsUserListArray = new Gson().toJsonTree(
									userList).getAsJsonArray();
							prefsEditor.putString("userList",
									jsUserListArray.toString());
							prefsEditor.putInt("usize", users.length());
							// Contacts did not change, so they are restored from the cache rather
							// than queried again before common users are recomputed.
							String clist = appSharedPrefs.getString(
									"contactList", null);
							if (clist != null) {
								GetContacts.contactList = new Gson().fromJson(
										clist,
										new TypeToken<List<Contacts>>() {
										}.getType());
							}
							new GetCommonUsers(context);
							JsonArray jsCommonUserListArray = new Gson()
									.toJsonTree(GetCommonUsers.commonUserList)
									.getAsJsonArray();
							prefsEditor.putString("commonUserList",
									jsCommonUserListArray.toString());
							prefsEditor.putInt("cusize",
									GetCommonUsers.commonUserList.size());
							JsonArray jsSimpleUserListArray = new Gson()
									.toJsonTree(GetCommonUsers.userList)
									.getAsJsonArray();
							prefsEditor.putString("simpleUserList",
									jsSimpleUserListArray.toString());
							prefsEditor.putInt("susize",
									GetCommonUsers.userList.size());
							prefsEditor.commit();
						} else if (csize != pcsize) {
							clearExternalArrayList();
							new GetContacts(context);
							JsonArray jsContactListArray = new Gson()
									.toJsonTree(GetContacts.contactList)
									.getAsJsonArray();
							prefsEditor.putString("contactList",
									jsContactListArray.toString());
							prefsEditor.putInt("csize", csize);
							// Users did not change, so the cached userList is restored for the
							// common-user computation.
							String ulist = appSharedPrefs.getString("userList",
									null);
							if (ulist != null) {
								userList = new Gson().fromJson(ulist,
										new TypeToken<List<Contacts>>() {
										}.getType());
							}
							new GetCommonUsers(context);
							JsonArray jsCommonUserListArray = new Gson()
									.toJsonTree(GetCommonUsers.commonUserList)
									.getAsJsonArray();
							prefsEditor.putString("commonUserList",
									jsCommonUserListArray.toString());
							prefsEditor.putInt("cusize",
									GetCommonUsers.commonUserList.size());
							JsonArray jsSimpleUserListArray = new Gson()
									.toJsonTree(GetCommonUsers.userList)
									.getAsJsonArray();
							prefsEditor.putString("simpleUserList",
									jsSimpleUserListArray.toString());
							prefsEditor.putInt("susize",
									GetCommonUsers.userList.size());
							prefsEditor.commit();
						} else {
							// Nothing changed, so every list is restored from its cached JSON; a
							// missing key leaves that list empty after clearExternalArrayList.
							clearExternalArrayList();
							String ulist = appSharedPrefs.getString("userList",
									null);
							if (ulist != null) {
								userList = new Gson().fromJson(ulist,
										new TypeToken<List<Contacts>>() {
										}.getType());
							}
							String clist = appSharedPrefs.getString(
									"contactList", null);
							if (clist != null) {
								GetContacts.contactList = new Gson().fromJson(
										clist,
										new TypeToken<List<Contacts>>() {
										}.getType());
							}

							String culist = appSharedPrefs.getString(
									"commonUserList", null);
							if (culist != null) {
								GetCommonUsers.commonUserList = new Gson()
										.fromJson(
												culist,
												new TypeToken<List<Contacts>>() {
												}.getType());
							}

							String sulist = appSharedPrefs.getString(
									"simpleUserList", null);
							if (sulist != null) {
								GetCommonUsers.userList = new Gson().fromJson(
										sulist,
										new TypeToken<List<String>>() {
										}.getType());
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The inbox request carries only the user id.
				List<NameValuePair> params1 = new ArrayList<NameValuePair>();
				params1.add(new BasicNameValuePair("userId", userId));
				json = jsonParser.makeHttpRequest(URL.urlGetInboxList, "POST",
						params1);
				try {
					success = json.getInt(TAG_SUCCESS);
					if (success == 1) {
						isGetInboxListDone = true;
						JSONArray inboxMail = json.getJSONArray(TAG_INBOX_MAIL);
						int mailSize = inboxMail.length();
						// Mail count saved at the last rebuild; 0 when none has been saved.
						int pmsize = appSharedPrefs.getInt("inboxSize", 0);
						// The cached list is reused only when the server list is the very one it
						// was made from.
						if (mailSize != pmsize || !inboxMail.toString().equals(
								appSharedPrefs.getString("inboxReply", null))) {
							// Rebuild path: each mail object becomes a Mail, and when attachFiles
							// is not "0" its file info becomes one Attachment per line.
							inboxMailList.removeAll(inboxMailList);
							attachList.removeAll(attachList);
							for (int i = 0; i < inboxMail.length(); i++) {
								JSONObject c = inboxMail.getJSONObject(i);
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
								inboxMailList.add(mail);

								// attachFiles is compared as text; only the string "0", in any
								// case, means no file info is read.
								if (!attachno.equalsIgnoreCase("0")) {
									String finfo = c.getString(TAG_FILE_INFO);
									// fileInfo holds one attachment per line with comma-separated
									// fields: "a.pdf,b.pdf,120\nc.png,d.png,40" gives two
									// Attachment objects, fields 0, 1 and 2 trimmed and tied to
									// this mail's id. Each line must leave at least three parts
									// after Utils.removeNull, or indexing fpart throws
									// ArrayIndexOutOfBoundsException, which the JSONException
									// handler does not catch.
									String fileinfo[] = Utils
											.removeNull(finfo.split("\n"));

									for (int j = 0; j < fileinfo.length; j++) {
										String fpart[] = Utils
												.removeNull(fileinfo[j]
														.split(","));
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
							isGetAttachedFile = true;
							// The rebuilt lists, their sizes and the raw reply text are saved
							// together, so the next run can compare its reply with "inboxReply"
							// and skip the rebuild.
							JsonArray jsInboxMailListArray = new Gson()
									.toJsonTree(inboxMailList).getAsJsonArray();
							prefsEditor.putString("inboxMailList",
									jsInboxMailListArray.toString());
							prefsEditor.putInt("inboxSize",
									inboxMailList.size());
							prefsEditor.putString("inboxReply", inboxMail.toString());

							JsonArray jsAttachListArray = new Gson()
									.toJsonTree(attachList).getAsJsonArray();
							prefsEditor.putString("inboxAttachList",
									jsAttachListArray.toString());
							prefsEditor.putInt("inboxAttachSize",
									attachList.size());
							prefsEditor.commit();
						} else {
							// Unchanged reply: the lists are restored from the cache instead of
							// parsed.
							inboxMailList.removeAll(inboxMailList);
							attachList.removeAll(attachList);
							isGetAttachedFile = true;
							String inboxlist = appSharedPrefs.getString(
									"inboxMailList", null);
							if (inboxlist != null) {
								inboxMailList = new Gson().fromJson(inboxlist,
										new TypeToken<List<Mail>>() {
										}.getType());
							}

							String attachlist = appSharedPrefs.getString(
									"inboxAttachList", null);
							if (attachlist != null) {
								attachList = new Gson()
										.fromJson(
												attachlist,
												new com.google.gson.reflect.TypeToken<List<Attachment>>() {
												}.getType());
							}
						}
					} else {
						// With a success value other than 1, onPostExecute shows the mail-loading
						// error and leaves the adapter set in onPreExecute in place.
						isGetInboxListDone = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse failure after isGetInboxListDone was set resets it, so onPostExecute
					// shows the error toast instead of binding the list again.
					isGetInboxListDone = false;
				}
			} else {
				// Offline path: every list is restored from the cache, and isNetConnected is set
				// to true so onPostExecute binds the cached data instead of showing the
				// no-connection toast; when the load came from the refresh item,
				// onOptionsItemSelected shows that toast.
				clearExternalArrayList();
				inboxMailList.removeAll(inboxMailList);
				attachList.removeAll(attachList);
				isNetConnected = true;
				String ulist = appSharedPrefs.getString("userList", null);
				if (ulist != null) {
					userList = new Gson().fromJson(ulist,
							new TypeToken<List<Contacts>>() {
							}.getType());
				}

				String clist = appSharedPrefs.getString("contactList", null);
				if (clist != null) {
					GetContacts.contactList = new Gson().fromJson(clist,
							new TypeToken<List<Contacts>>() {
							}.getType());
				}

				String culist = appSharedPrefs
						.getString("commonUserList", null);
				if (culist != null) {
					GetCommonUsers.commonUserList = new Gson().fromJson(culist,
							new TypeToken<List<Contacts>>() {
							}.getType());
				}

				String sulist = appSharedPrefs.getString("simpleUserList", null);
				if (sulist != null) {
					GetCommonUsers.userList = new Gson().fromJson(sulist,
							new TypeToken<List<String>>() {
							}.getType());
				}

				isGetInboxListDone = true;
				isGetAttachedFile = true;
				String inboxlist = appSharedPrefs
						.getString("inboxMailList", null);
				if (inboxlist != null) {
					inboxMailList = new Gson().fromJson(inboxlist,
							new TypeToken<List<Mail>>() {
							}.getType());
				}

				String attachlist = appSharedPrefs.getString("inboxAttachList",
						null);
				if (attachlist != null) {
					attachList = new Gson()
							.fromJson(
									attachlist,
									new com.google.gson.reflect.TypeToken<List<Attachment>>() {
									}.getType());
				}
			}
			return null;
		}

		/**
		 * Empties the four static lists shared with GetContacts and GetCommonUsers, each by
		 * removeAll of itself.
		 */
		private void clearExternalArrayList() {
			userList.removeAll(userList);
			GetContacts.contactList.removeAll(GetContacts.contactList);
			GetCommonUsers.commonUserList
					.removeAll(GetCommonUsers.commonUserList);
			GetCommonUsers.userList.removeAll(GetCommonUsers.userList);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Nested flags pick the outcome: bind the list on success, otherwise hide ivprogress
			// and show a toast for the stage that failed.
			if (isNetConnected) {
				if (isGetInboxListDone) {
					if (isGetAttachedFile) {
						// The reloaded rows show unticked, so the selection is dropped with them.
						selectedMailIdList.removeAll(selectedMailIdList);
						nr = 0;
						((Activity) context).invalidateOptionsMenu();
						// A new adapter is built so it copies the lists as doInBackground left
						// them.
						lvinbox.setAdapter(new InboxListviewAdapter(context));
						int size = Utils.getListViewSizeCount(lvinbox);
						if (size == 0) {
							lvinbox.setVisibility(View.GONE);
							ivnomsg.setVisibility(View.VISIBLE);
							llinbox.setGravity(Gravity.CENTER);
						} else {
							ivnomsg.setVisibility(View.GONE);
							lvinbox.setVisibility(View.VISIBLE);
							llinbox.setGravity(Gravity.NO_GRAVITY);
						}
						// Hiding ivprogress lets the refresh item start another load.
						ivprogress.setVisibility(View.INVISIBLE);
					} else {
						ivprogress.setVisibility(View.INVISIBLE);
						Toast.makeText(context,
								"Error in loading attachments. Please try later.",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					ivprogress.setVisibility(View.INVISIBLE);
					Toast.makeText(context,
							"Error in loading user mails. Please try later.",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				ivprogress.setVisibility(View.INVISIBLE);
				Toast.makeText(context, "No internet connection.",
						Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Sorts userList in place by name, ignoring case.
		 */
		private void sortedUsers() {
			Collections.sort(userList, new Comparator<Contacts>() {

				@Override
				public int compare(Contacts lhs, Contacts rhs) {
					return lhs.getName().compareToIgnoreCase(rhs.getName());
				}
			});
		}
	}

	/**
	 * Binds a snapshot of inboxMailList and attachList taken in the constructor; later changes to
	 * the fragment's lists do not reach it, so each reload sets a new adapter.
	 */
	private class InboxListviewAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<Mail> InboxMailList = new ArrayList<Mail>();
		private ArrayList<Attachment> AttachList = new ArrayList<Attachment>();

		public InboxListviewAdapter(Context context) {
			super();
			this.context = context;
			fillSentList();
		}

		/**
		 * Copies the fragment's lists item by item; the Mail objects are shared, so ticking a row
		 * sets selected on the same object held by inboxMailList.
		 */
		private void fillSentList() {
			InboxMailList.removeAll(InboxMailList);
			AttachList.removeAll(AttachList);
			for (int i = 0; i < inboxMailList.size(); i++) {
				InboxMailList.add(inboxMailList.get(i));
			}
			for (int i = 0; i < attachList.size(); i++) {
				AttachList.add(attachList.get(i));
			}
		}

		@Override
		public int getCount() {
			return InboxMailList.size();
		}

		@Override
		public Object getItem(int position) {
			return InboxMailList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		/**
		 * Holds the row's child views in the row's tag so recycled rows skip findViewById.
		 */
		final class viewHolder {
			TextView tvsender;
			TextView tvsubject;
			TextView tvdate;
			CheckBox cbdata;
			ImageView ivattachicon;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			viewHolder holder = null;
			Log.v("ConvertView", String.valueOf(position));
			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(R.layout.inbox_list, null);
				holder = new viewHolder();
				holder.tvsender = (TextView) convertView
						.findViewById(R.id.tvsender);
				holder.tvsubject = (TextView) convertView
						.findViewById(R.id.tvsubject);
				holder.tvdate = (TextView) convertView
						.findViewById(R.id.tvdate);
				holder.cbdata = (CheckBox) convertView
						.findViewById(R.id.cbdata);
				holder.ivattachicon = (ImageView) convertView
						.findViewById(R.id.ivattachment);
				convertView.setTag(holder);
				// The listener is attached once per inflated row and reads the Mail from the
				// checkbox tag, which getView resets on every bind, so it acts on the mail the row
				// currently shows. Because it is an OnClickListener, the setChecked call during
				// binding does not change the selection.
				holder.cbdata.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						Mail mail = (Mail) cb.getTag();
						mail.setSelected(cb.isChecked());
						if (mail.isSelected()) {
							selectedMailIdList.add(mail.getMId().toString()
									.trim());
							nr++;
							getActivity().invalidateOptionsMenu();
						} else {
							// remove with a String argument removes the first equal id, matching
							// the one add made for this mail.
							selectedMailIdList.remove(mail.getMId().toString()
									.trim());
							nr--;
							getActivity().invalidateOptionsMenu();
						}
					}
				});
			} else {
				holder = (viewHolder) convertView.getTag();
			}

			Mail mail = InboxMailList.get(position);
			String sNo = mail.getNoF().toString().trim();
			String sName = mail.getFrom().toString().trim();
			String subject = mail.getSubject().toString().trim();
			String time = mail.getConSmall().toString().trim();
			String sender = "";
			// The sender is the name of the first common user whose phone number equals the mail's
			// noF; with no match, or an empty list, the mail's from field is shown instead.
			for (int j = 0; j < GetCommonUsers.commonUserList.size(); j++) {
				String cno = GetCommonUsers.commonUserList.get(j).getPno()
						.toString().trim();
				String cname = GetCommonUsers.commonUserList.get(j).getName()
						.toString().trim();
				if (sNo.equals(cno)) {
					sender = cname;
					break;
				} else {
					sender = "";
				}
			}
			if (sender.equalsIgnoreCase("")) {
				sender = sName;
			}

			String mailid = mail.getMId().toString().trim();
			// The attachment icon is shown when an entry in AttachList carries this mail's id.
			for (int i = 0; i < AttachList.size(); i++) {
				String mid = AttachList.get(i).getMailid().toString().trim();
				if (mailid.equals(mid)) {
					holder.ivattachicon.setVisibility(View.VISIBLE);
					break;
				} else {
					holder.ivattachicon.setVisibility(View.GONE);
				}
			}

			holder.tvsubject.setText(subject);
			holder.tvsender.setText(sender);
			holder.tvdate.setText(time);
			// The tick comes from the Mail, not from the recycled view, so ticks follow the data
			// as rows scroll.
			holder.cbdata.setChecked(mail.isSelected());
			holder.cbdata.setTag(mail);
			return convertView;
		}
	}

	/**
	 * Sends one delete request for the comma-joined ids, shows ivprogress while it runs, and
	 * reloads the inbox when the server answers with success 1.
	 */
	class DeleteFromInbox extends AsyncTask<Void, Void, Void> {

		private String mailId;
		private String uDate;
		private String isTrash;
		private String type;
		private int success;
		private Context context;
		private Boolean isNetConnected = false;
		private Boolean isMailDeleted = false;

		public DeleteFromInbox(Context context, String mailId, String type,
				String isTrash, String uDate) {
			super();
			this.context = context;
			this.mailId = mailId;
			this.type = type;
			this.isTrash = isTrash;
			this.uDate = uDate;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ivprogress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			isNetConnected = Utils.isConnectingToInternet(context);
			if (isNetConnected) {
				List<NameValuePair> params1 = new ArrayList<NameValuePair>();
				params1.add(new BasicNameValuePair("mailId", mailId));
				params1.add(new BasicNameValuePair("type", type));
				params1.add(new BasicNameValuePair("isTrash", isTrash));
				params1.add(new BasicNameValuePair("uDate", uDate));
				JSONObject json = jsonParser.makeHttpRequest(
						URL.urlMailDeleteFromBox, "POST", params1);
				try {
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
			ivprogress.setVisibility(View.INVISIBLE);
			if (isNetConnected) {
				if (isMailDeleted) {
					// The reload clears the selection and rebuilds the list from the server.
					loadMailList();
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

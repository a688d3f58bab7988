/*
 * Lists the phone's mobile contacts with checkboxes so the user can send SMS invitations to the
 * ticked numbers. On start, the background task first shows the contact list cached as JSON in
 * shared preferences. It then counts the provider's phone rows and, when the count differs from
 * the stored one, rebuilds GetContacts.contactList, rewrites the cache and shows the list again.
 * The static selectedNoList and the counter nr follow checkbox ticks, and the send-invitation menu
 * item is visible only while nr is above zero. A search box filters the rows by name. Rows whose
 * number matches GetCommonUsers.commonUserList show the app icon instead of a checkbox.
 */
package com.selridex.hello;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HelloContacts extends Activity implements View.OnClickListener {
	private MyCustomAdapter dataAdapter = null;
	private ListView lvpersons;
	private ImageView ivprogress;
	/**
	 * Holds the trimmed number of each ticked row. Ticking adds the number and unticking removes
	 * its first equal entry.
	 */
	public static final ArrayList<String> selectedNoList = new ArrayList<String>();
	/**
	 * Counts the current ticks and controls whether the send-invitation item is visible.
	 */
	private static int nr = 0;
	private SharedPreferences appSharedPrefs;
	private SharedPreferences.Editor prefsEditor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hello_contacts);
		// Keep the screen on while this activity is shown
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = appSharedPrefs.edit();

		lvpersons = (ListView) findViewById(R.id.lvpersons);
		ivprogress = (ImageView) findViewById(R.id.ivprogress);
		ivprogress.setVisibility(View.INVISIBLE);
		// The image's drawable must be an AnimationDrawable, otherwise this cast throws.
		// setVisible(true, true) restarts the frame animation from the start.
		AnimationDrawable frameAnimation = (AnimationDrawable) ivprogress
				.getDrawable();
		frameAnimation.setCallback(ivprogress);
		frameAnimation.setVisible(true, true);

		getHelloContacts();
	}

	private void getHelloContacts() {
		// Clearing the selection and refreshing the menu before loading hides the send item while
		// the list is rebuilt.
		clearSelection();
		invalidateOptionsMenu();
		new GetHelloContacts(this).execute();
	}

	class GetHelloContacts extends AsyncTask<Void, Void, Void> {
		private Boolean isHelloCListUpdated = false;
		private Context context;

		public GetHelloContacts(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ivprogress.setVisibility(View.VISIBLE);
			// With no cache saved yet, contactList keeps its current static contents, which may be
			// empty.
			String cList = appSharedPrefs.getString("helloCList", null);
			if (cList != null) {
				GetContacts.contactList = new Gson().fromJson(cList,
						new TypeToken<List<Contacts>>() {
						}.getType());
			}
			// The cached list is shown at once on the UI thread, before the slower provider check
			// runs.
			displayListView();
		}

		@Override
		protected Void doInBackground(Void... args) {
			
			ContentResolver cr = context.getContentResolver();
			Cursor cursor = cr.query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null, null, null, null);
			// The count covers every Phone row of every type, while the rebuilt list keeps only
			// mobile numbers. A change that leaves this count equal, such as editing a number,
			// keeps the cached list.
			int csize = cursor.getCount();
			cursor.close();
			int pcsize = appSharedPrefs.getInt("helloCListsize", 0);
			if (csize != pcsize) {
				isHelloCListUpdated = true;
				// GetContacts rebuilds the static contactList synchronously on this background
				// thread, and only that side effect is used.
				new GetContacts(context);
				JsonArray jsCListArray = new Gson().toJsonTree(GetContacts.contactList).getAsJsonArray();
				prefsEditor.putString("helloCList", jsCListArray.toString());
				prefsEditor.putInt("helloCListsize", csize);
				// The list and the count are saved together, so the next start compares against
				// the same count this list came from.
				prefsEditor.commit();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ivprogress.setVisibility(View.INVISIBLE);
			if (isHelloCListUpdated) {
				// The rebuilt rows show unticked, so the selection is dropped with them.
				clearSelection();
				invalidateOptionsMenu();
				displayListView();
			}
		}
	}

	private void clearSelection() {
		selectedNoList.removeAll(selectedNoList);
		nr = 0;
	}

	/**
	 * The adapter works on a copy of GetContacts.contactList, so filtering leaves that static list
	 * whole.
	 */
	private void displayListView() {
		dataAdapter = new MyCustomAdapter(this, R.layout.person_list,
				new ArrayList<Contacts>(GetContacts.contactList));
		lvpersons.setAdapter(dataAdapter);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// invalidateOptionsMenu calls land here, so every change to nr shows or hides the send
		// item.
		if (nr == 0) {
			menu.findItem(R.id.action_send_invitation).setVisible(false);
		} else {
			menu.findItem(R.id.action_send_invitation).setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.hello_contacts, menu);
		MenuItem menuItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) menuItem.getActionView();
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		if (null != searchManager) {
			searchView.setSearchableInfo(searchManager
					.getSearchableInfo(getComponentName()));
			searchView.setQueryHint("Search Contact");
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String query) {
					return false;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// The query is lowercased in the default locale to match the lowercasing
					// inside filter.
					String text = newText.toString().toLowerCase(
							Locale.getDefault());
					dataAdapter.filter(text);
					return false;
				}
			});
		}
		// The search field stays expanded instead of collapsing to an icon.
		searchView.setIconifiedByDefault(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		case R.id.action_search:
			return true;
		case R.id.action_send_invitation:
			sendInvitation();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void sendInvitation() {
		AlertDialog.Builder dMail = new AlertDialog.Builder(HelloContacts.this);
		dMail.setMessage("Invitation message will be charged as per your regular SMS tarrif.");
		// Send texts each selected number once with the same message plus the download link, then
		// shows a toast.
		dMail.setPositiveButton("Send", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				for (int i = 0; i < selectedNoList.size(); i++) {
					String pno = selectedNoList.get(i).toString().trim();
					String invitation = "Hi there, I am using Mobile Mail, Fastest mail conversation app through mobile number. Download it from below link...\n"
							+ URL.urlDownloadApk;
					Utils.sendInvitation(pno, invitation);
				}
				Toast.makeText(HelloContacts.this,
						"Invitation message sent successfully.",
						Toast.LENGTH_SHORT).show();
				// Running onCreate again resets the layout and reloads the list, which clears the
				// selection and hides the send item.
				HelloContacts.this.onCreate(null);
			}
		});
		dMail.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		Dialog d = dMail.create();
		d.show();
	}

	/**
	 * contactList is the list the ArrayAdapter displays and filter changes. arraylist is a full
	 * snapshot taken at construction, used to rebuild the display list.
	 */
	private class MyCustomAdapter extends ArrayAdapter<Contacts> {

		private List<Contacts> contactList;
		private ArrayList<Contacts> arraylist;

		public MyCustomAdapter(Context context, int layoutResourceId,
				List<Contacts> contactList) {
			super(context, layoutResourceId, contactList);
			this.contactList = contactList;
			arraylist = new ArrayList<Contacts>();
			arraylist.addAll(contactList);
		}

		/**
		 * Matching is a case-insensitive substring test on the name, for example "an" matches
		 * "Anna" and "Ryan". An empty query brings back every row.
		 */
		public void filter(String charText) {
			charText = charText.toLowerCase(Locale.getDefault());
			contactList.clear();
			if (charText.length() == 0) {
				contactList.addAll(arraylist);
			} else {
				for (Contacts ct : arraylist) {
					if (ct.getName().toLowerCase(Locale.getDefault())
							.contains(charText)) {
						contactList.add(ct);
					}
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * The holder is stored as the row's tag, so recycled rows skip the findViewById lookups.
		 */
		private class viewHolder {
			CheckBox cbdata;
			TextView tvpname;
			TextView tvpgsm;
			ImageView ivappicon;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Log.v("ConvertView", String.valueOf(position));
			viewHolder holder;
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.person_list, null);
				holder = new viewHolder();
				holder.cbdata = (CheckBox) convertView.findViewById(R.id.cbData);
				holder.tvpname = (TextView) convertView.findViewById(R.id.tvpname);
				holder.tvpgsm = (TextView) convertView.findViewById(R.id.tvpgsm);
				holder.ivappicon = (ImageView) convertView.findViewById(R.id.ivappicon);
				convertView.setTag(holder);
				// The listener is attached once per inflated row. It reads the contact from the
				// checkbox tag set below, so a recycled row acts on the contact it currently
				// shows.
				holder.cbdata.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						Contacts contact = (Contacts) cb.getTag();
						contact.setSelected(cb.isChecked());
						if (contact.isSelected()) {
							selectedNoList.add(contact.getPno().toString().trim());
							nr = nr + 1;
							invalidateOptionsMenu();
						} else {
							// nr moves in step with selectedNoList, so unticking lowers both by
							// one.
							selectedNoList.remove(contact.getPno().toString().trim());
							nr = nr - 1;
							invalidateOptionsMenu();
						}
					}
				});
			} else {
				holder = (viewHolder) convertView.getTag();
			}
			// The position indexes the filtered list, not the full snapshot.
			Contacts contact = contactList.get(position);
			String cno = contact.getPno().toString().trim();
			// The number is normalised the same way as in GetCommonUsers, so "+12 345-678-9012"
			// becomes "3456789012" before comparison.
			cno = cno.replaceAll("[\\s\\-()\\+]", "");
			if (cno.length() == 11) {
				cno = cno.substring(1);
			} else if (cno.length() == 12) {
				cno = cno.substring(2);
			}
			// Contacts already using the app show the app icon instead of a checkbox
			for (int i = 0; i < GetCommonUsers.commonUserList.size(); i++) {
				String uno = GetCommonUsers.commonUserList.get(i).getPno()
						.toString().trim();
				if (cno.equals(uno)) {
					holder.cbdata.setVisibility(View.GONE);
					holder.ivappicon.setVisibility(View.VISIBLE);
					break;
				} else {
					holder.cbdata.setVisibility(View.VISIBLE);
					holder.ivappicon.setVisibility(View.GONE);
					continue;
				}
			}
			holder.tvpname.setText(contact.getName());
			holder.tvpgsm.setText(contact.getPno());
			// The tick is restored from the contact's own flag, so a recycled view does not carry
			// over the previous row's state.
			holder.cbdata.setChecked(contact.isSelected());
			holder.cbdata.setTag(contact);
			return convertView;
		}
	}
}

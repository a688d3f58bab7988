/*
 * Fetches the registered users from the server and stores them in the static userList, sorted by
 * name. The constructor empties userList and starts the LoadUsers task, then returns at once. The
 * list is filled later on a background thread and sorted on the UI thread in onPostExecute, so
 * code reading it straight after construction may find it empty or still filling. Connection loss
 * or a failed response shows a short toast instead of sorting.
 */
package com.selridex.hello;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUsers {

	JSONParser jsonParser = new JSONParser();

	private static final String TAG_SUCCESS = "success";
	private static final String TAG_FIRSTNAME = "fname";
	private static final String TAG_LASTNAME = "lname";
	private static final String TAG_PHONE = "mobileNo";
	private static final String TAG_USERS = "user";
	private static final String TAG_ID = "Id";

	private Context context;
	private String password;

	/**
	 * This list is shared by all instances. Each new GetUsers clears it before its own task
	 * refills it.
	 */
	public static ArrayList<Contacts> userList = new ArrayList<Contacts>();

	public GetUsers(Context context, String password) {
		this.context = context;
		this.password = password;
		clearUserList();
		// The task runs asynchronously, so the constructor does not wait for the request.
		new LoadUsers(this.context, this.password).execute();
	}

	private void clearUserList() {
		userList.removeAll(userList);
	}

	class LoadUsers extends AsyncTask<Void, Void, Void> {

		private int success;
		private Context context;

		private ProgressDialog Dialog;
		private String password;

		/**
		 * These flags are written in doInBackground and read in onPostExecute, and they choose
		 * which outcome is shown.
		 */
		private Boolean isNetConnected = false;
		private Boolean isGetUserDetailsDone = false;

		public LoadUsers(Context context, String password) {
			this.context = context;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... args) {
			if (Utils.isConnectingToInternet(context)) {
				isNetConnected = true;
				// Building parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("password", password));
				// The password is sent as a POST parameter to the all-users endpoint. The reply is
				// expected to carry "success" and, when that value is 1, an array under "user".
				JSONObject json = jsonParser.makeHttpRequest(URL.urlgetAllUsers, "POST", params);
				try {
					success = json.getInt(TAG_SUCCESS);
					if (success == 1) {
						JSONArray users = json.getJSONArray(TAG_USERS);

						for (int i = 0; i < users.length(); i++) {
							JSONObject c = users.getJSONObject(i);

							String id = c.getString(TAG_ID);
							String fname = c.getString(TAG_FIRSTNAME);
							String lname = c.getString(TAG_LASTNAME);
							String pno = c.getString(TAG_PHONE);

							// The display name joins first and last names with one space, for
							// example "Anna" and "Lee" give "Anna Lee".
							String name = fname + " " + lname;
							Contacts user = new Contacts(id, pno, name, false);
							userList.add(user);
						}
						isGetUserDetailsDone = true;
					} else {
						isGetUserDetailsDone = false;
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
			// Sorting happens only after a complete successful load. Both failure cases leave the
			// list as the background step left it.
			if (isNetConnected) {
				if (isGetUserDetailsDone) {
					sortedUsers();
				} else {
					Toast.makeText(context, "Error in load user details.",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, "No internet connection.",
						Toast.LENGTH_SHORT).show();
			}
		}

		private void sortedUsers() {

			Collections.sort(userList, new Comparator<Contacts>() {

				@Override
				public int compare(Contacts lhs, Contacts rhs) {
					// Names are compared ignoring case, so "anna" and "Anna" sort together.
					return lhs.getName().compareToIgnoreCase(rhs.getName());
				}
			});
		}
	}
}

/*
 * Default hosts the four mailbox fragments in frame_container. A drawer click calls displayView,
 * which swaps the fragment, checks the row, sets the title from the matching drawer string and
 * closes the drawer. The drawer toggle is wired to the action bar icon, and onPostCreate and
 * onConfigurationChanged keep its indicator in step with the drawer. The options menu opens
 * ComposeMail or Settings, or starts the SignOut task. SignOut posts the sign-out request, then
 * clears the session, opens LogIn and finishes this activity.
 */
package com.selridex.hello;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The mailbox: a drawer between Inbox, Sent, Drafts and Trash, each shown as a fragment in
 * frame_container, and the options menu that composes mail, opens Settings or signs out.
 */
public class Default extends Activity {

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private String[] navMenuTitles;
	/**
	 * Shared with the inner SignOut task, which uses it for the sign-out request.
	 */
	JSONParser jsonParser = new JSONParser();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_default);
		// The screen stays on for as long as this activity's window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
		mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, R.id.title, navMenuTitles));
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				displayView(position);
			}
		});

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,
				R.string.drawer_open, R.string.drawer_close);
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// Only a fresh start shows Inbox; after recreation the fragment manager restores the
		// fragment that was already shown, so it is not replaced.
		if (savedInstanceState == null) {
			displayView(0);
		}
	}

	private void displayView(int position) {
		Fragment fragment;
		// Positions follow the order of nav_drawer_items: 1 is Sent, 2 Drafts, 3 Trash, and 0 or
		// any other position gets Inbox; the title still comes from navMenuTitles at that same
		// position.
		switch (position) {
		case 1:
			fragment = new FragmentSentbox();
			break;
		case 2:
			fragment = new FragmentDraft();
			break;
		case 3:
			fragment = new FragmentTrash();
			break;
		default:
			fragment = new FragmentInbox();
			break;
		}
		getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
		mDrawerList.setItemChecked(position, true);
		setTitle(navMenuTitles[position]);
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle gets the first look so that a tap on the home icon opens or closes the drawer
		// instead of reaching the switch.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
		case R.id.action_compose_mail:
			startActivity(new Intent(this, ComposeMail.class));
			return true;
		case R.id.menu_settings:
			startActivity(new Intent(this, Settings.class));
			return true;
		case R.id.menu_signout:
			// The task runs in the background; Default is finished only in its onPostExecute.
			new SignOut(this, SessionMgt.S_PHONE).execute();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncing after the restore step makes the drawer indicator match whether the drawer was
		// left open.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Tells the server to forget this device's registration id, then clears the session and
	 * opens LogIn.
	 */
	class SignOut extends AsyncTask<Void, Void, Void> {

		private Context context;
		private String pno;

		public SignOut(Context context, String pno) {
			this.context = context;
			this.pno = pno;
		}

		@Override
		protected Void doInBackground(Void... args) {
			// With no connection the request is skipped, but onPostExecute still clears the
			// session and leaves for LogIn.
			if (Utils.isConnectingToInternet(context)) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("phone", pno));
				jsonParser.makeHttpRequest(URL.urlUserSignout, "POST", params);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			SessionMgt.clearSession(context);
			startActivity(new Intent(context, LogIn.class));
			// Calls the outer activity's finish, so Back from LogIn does not return to the
			// mailbox.
			finish();
		}
	}
}

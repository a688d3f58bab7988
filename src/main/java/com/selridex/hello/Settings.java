/*
 * Settings screen where a signed-in user edits first and last name, changes password, toggles
 * notification sound and vibration, and expands or collapses four accordion sections. onCreate
 * sends the user to LogIn when SessionMgt reports no session, binds views, and fills the fields
 * from SessionMgt's static fields. A change request is validated on the UI thread and checked
 * against the stored password hash. The UpdateUserInfo task then posts it and, on success,
 * rewrites the whole session through SessionMgt.createSession and refills the form. Notification
 * flags and session data share the same default SharedPreferences file.
 */
package com.selridex.hello;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends Activity implements OnClickListener {

	/**
	 * Keys read from the server's JSON reply; a success value of 1 means the update was accepted.
	 */
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_ID = "Id";
	private static final String TAG_FIRSTNAME = "firstname";
	private static final String TAG_LASTNAME = "lastname";
	private static final String TAG_CON = "createdOn";
	private static final String TAG_UON = "updatedOn";
	private static final String TAG_CODE = "cCode";
	private static final String TAG_IS_CODE_DONE = "isCC_Done";

	JSONParser jsonParser = new JSONParser();

	private EditText etfname, etlname, etpno, etcpass, etnewpass, etnewcpass;
	private Button bchange, breset;

	private ImageView ivprofile, ivapp, ivabout, ivcontributors, ivprogress;
	private LinearLayout llaccount, llacinfo, llapp, llappinfo, llabout,
			llaboutinfo, llcontributors, llcontriinfo;

	/**
	 * Open state of each accordion section, in screen order account, app, about, contributors;
	 * onClick reads them to pick up or down animations for the sections below the clicked one.
	 */
	private Boolean isProfileClicked = false;
	private Boolean isAppClicked = false;
	private Boolean isAboutClicked = false;
	private Boolean isContriClicked = false;

	/**
	 * Opened on the default preferences, the same store SessionMgt uses, holding the nsound and
	 * nvibrate flags.
	 */
	private SharedPreferences notifySharedPrefs;
	private Editor prefsEditor;
	private CheckBox cbnotification, cbvibrate;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		notifySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this); 
		prefsEditor = notifySharedPrefs.edit();

		// Order matters: getData reads the SessionMgt statics that checkSession has just loaded,
		// and the views it fills must already be bound by getViews.
		checkSession();
		getViews();
		getData();
	}

	/**
	 * finish() only schedules the close, so when the session is missing onCreate still goes on to
	 * getViews and getData with the null statics.
	 */
	private void checkSession() {
		SessionMgt.getSessionData(this);

		if (SessionMgt.isSessionExpired(this)) {
			startActivity(new Intent(this, LogIn.class));
			finish();
		}
	}

	private void getViews() {

		etfname = (EditText) findViewById(R.id.etfname);
		etlname = (EditText) findViewById(R.id.etlname);
		etpno = (EditText) findViewById(R.id.etpno);
		etcpass = (EditText) findViewById(R.id.etcpass);
		etnewpass = (EditText) findViewById(R.id.etnewpass);
		etnewcpass = (EditText) findViewById(R.id.etnewcpass);

		bchange = (Button) findViewById(R.id.bchange);
		breset = (Button) findViewById(R.id.breset);

		llaccount = (LinearLayout) findViewById(R.id.llaccount);
		llacinfo = (LinearLayout) findViewById(R.id.llacinfo);
		llapp = (LinearLayout) findViewById(R.id.llapp);
		llappinfo = (LinearLayout) findViewById(R.id.llappinfo);
		llabout = (LinearLayout) findViewById(R.id.llabout);
		llaboutinfo = (LinearLayout) findViewById(R.id.llaboutinfo);
		llcontributors = (LinearLayout) findViewById(R.id.llcontributors);
		llcontriinfo = (LinearLayout) findViewById(R.id.llcontriinfo);

		ivprofile = (ImageView) findViewById(R.id.ivprofile);
		ivapp = (ImageView) findViewById(R.id.ivapp);
		ivabout = (ImageView) findViewById(R.id.ivabout);
		ivcontributors = (ImageView) findViewById(R.id.ivcontributors);

		cbnotification = (CheckBox) findViewById(R.id.cbnotification);
		cbvibrate = (CheckBox) findViewById(R.id.cbvibrate);

		// Each tap writes the checkbox's new state at once with a synchronous commit; no save
		// button is involved for these flags.
		cbnotification.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				notifySharedPrefs = PreferenceManager
						.getDefaultSharedPreferences(Settings.this);
				prefsEditor = notifySharedPrefs.edit();
				if (((CheckBox) v).isChecked()) {
					prefsEditor.putBoolean("nsound", true);
				}else {
					prefsEditor.putBoolean("nsound", false);
				}
				prefsEditor.commit();
			}
		});

		cbvibrate.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				notifySharedPrefs = PreferenceManager
						.getDefaultSharedPreferences(Settings.this);
				prefsEditor = notifySharedPrefs.edit();
				if (((CheckBox) v).isChecked()) {
					prefsEditor.putBoolean("nvibrate", true);
				}else {
					prefsEditor.putBoolean("nvibrate", false);
				}
				prefsEditor.commit();
			}
		});

		// All detail panels start hidden, matching the four open flags that start false.
		llacinfo.setVisibility(View.GONE);
		llappinfo.setVisibility(View.GONE);
		llaboutinfo.setVisibility(View.GONE);
		llcontriinfo.setVisibility(View.GONE);

		ivprogress = (ImageView) findViewById(R.id.ivprogress);
		// The spinner stays hidden until UpdateUserInfo.onPreExecute shows it; setVisible(true,
		// true) restarts the frame animation so it is already running when revealed.
		ivprogress.setVisibility(View.INVISIBLE);

		AnimationDrawable frameAnimation = (AnimationDrawable) ivprogress
				.getDrawable();
		frameAnimation.setCallback(ivprogress);
		frameAnimation.setVisible(true, true);

		llaccount.setOnClickListener(this);
		llapp.setOnClickListener(this);
		llabout.setOnClickListener(this);
		llcontributors.setOnClickListener(this);

		bchange.setOnClickListener(this);
		breset.setOnClickListener(this);

	}

	private void getData() {

		// setText shows an empty field for a null static; an empty phone field later stops
		// updateUserInfo with the session-expired toast.
		etfname.setText(SessionMgt.S_FIRSTNAME);
		etlname.setText(SessionMgt.S_LASTNAME);
		etpno.setText(SessionMgt.S_PHONE);
		// Both flags default to true when never saved, so a fresh install shows both boxes ticked.
		Boolean nsound = notifySharedPrefs.getBoolean("nsound", true);
		Boolean nvibrate = notifySharedPrefs.getBoolean("nvibrate", true);
		cbnotification.setChecked(nsound);
		cbvibrate.setChecked(nvibrate);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The action bar's up arrow behaves like the back key and closes this screen.
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each header click toggles its section: expanding slides its panel and every header below
		// it down, collapsing slides them up. Any open panels further down get a matching visible
		// animation so they move with their headers. Example: with app and contributors open,
		// tapping account plays the appinfo and contriinfo visible slide-down animations, slides
		// acinfo and the app, about and contributors headers down, then shows acinfo.
		case R.id.llaccount:
		{
			if (isProfileClicked) {
				isProfileClicked = false;
				ivprofile.setImageResource(R.drawable.ic_action_person);

				if (isAppClicked) {
					Animation appInfoSlide = AnimationUtils.loadAnimation(
							getApplicationContext(),
							R.anim.appinfo_profile_visible_slide_up);
					llappinfo.startAnimation(appInfoSlide);
				}
				if (isAboutClicked) {
					Animation aboutInfoSlide = AnimationUtils.loadAnimation(
							getApplicationContext(),
							R.anim.aboutinfo_profile_visible_slide_up);
					llaboutinfo.startAnimation(aboutInfoSlide);
				}
				if (isContriClicked) {
					Animation contriInfoSlide = AnimationUtils.loadAnimation(
							getApplicationContext(),
							R.anim.contriinfo_profile_visible_slide_up);
					llcontriinfo.startAnimation(contriInfoSlide);
				}

				Animation acinfoSlide = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.acinfo_slide_up);
				Animation appSlide = AnimationUtils.loadAnimation(
						getApplicationContext(),
						R.anim.app_profile_slide_up);
				Animation aboutSlide = AnimationUtils.loadAnimation(
						getApplicationContext(),
						R.anim.about_profile_slide_up);
				Animation contriSlide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.contri_profile_slide_up);

				llacinfo.startAnimation(acinfoSlide);
				llapp.startAnimation(appSlide);
				llabout.startAnimation(aboutSlide);
				llcontributors.startAnimation(contriSlide);

				llacinfo.setVisibility(View.GONE);
			} else {
				isProfileClicked = true;
				ivprofile.setImageResource(R.drawable.ic_action_person_blue);

				if (isAppClicked) {
					Animation appInfoSlide = AnimationUtils.loadAnimation(
							getApplicationContext(),
							R.anim.appinfo_profile_visible_slide_down);
					llappinfo.startAnimation(appInfoSlide);
				}
				if (isAboutClicked) {
					Animation aboutInfoSlide = AnimationUtils.loadAnimation(
							getApplicationContext(),
							R.anim.aboutinfo_profile_visible_slide_down);
					llaboutinfo.startAnimation(aboutInfoSlide);
				}
				if (isContriClicked) {
					Animation contriInfoSlide = AnimationUtils.loadAnimation(
							getApplicationContext(),
							R.anim.contriinfo_profile_visible_slide_down);
					llcontriinfo.startAnimation(contriInfoSlide);
				}

				Animation acinfoSlide = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.acinfo_slide_down);
				Animation appSlide = AnimationUtils.loadAnimation(
						getApplicationContext(),
						R.anim.app_profile_slide_down);
				Animation aboutSlide = AnimationUtils.loadAnimation(
						getApplicationContext(),
						R.anim.about_profile_slide_down);
				Animation contriSlide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.contri_profile_slide_down);

				llacinfo.startAnimation(acinfoSlide);
				llapp.startAnimation(appSlide);
				llabout.startAnimation(aboutSlide);
				llcontributors.startAnimation(contriSlide);

				llacinfo.setVisibility(View.VISIBLE);
			}
			break;
		}
		case R.id.llapp:
		{
			// Only the sections below app, about and contributors, move; account sits above it and
			// is not animated.
			if (isAppClicked) {
				isAppClicked = false;
				ivapp.setImageResource(R.drawable.ic_action_app_settings);

				if (isAboutClicked) {
					Animation aboutInfoSlide = AnimationUtils.loadAnimation(
							getApplicationContext(),
							R.anim.aboutinfo_app_visible_slide_up);
					llaboutinfo.startAnimation(aboutInfoSlide);
				}
				if (isContriClicked) {
					Animation contriInfoSlide = AnimationUtils.loadAnimation(
							getApplicationContext(),
							R.anim.contriinfo_app_visible_slide_up);
					llcontriinfo.startAnimation(contriInfoSlide);
				}

				Animation appInfoSlide = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.appinfo_slide_up);
				Animation aboutSlide = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.about_app_slide_up);
				Animation contriSlide = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.contri_app_slide_up);

				llappinfo.startAnimation(appInfoSlide);
				llabout.startAnimation(aboutSlide);
				llcontributors.startAnimation(contriSlide);

				llappinfo.setVisibility(View.GONE);
			} else {
				isAppClicked = true;
				ivapp.setImageResource(R.drawable.ic_action_app_settings_blue);

				if (isAboutClicked) {
					Animation aboutInfoSlide = AnimationUtils.loadAnimation(
							getApplicationContext(),
							R.anim.aboutinfo_app_visible_slide_down);
					llaboutinfo.startAnimation(aboutInfoSlide);
				}
				if (isContriClicked) {
					Animation contriInfoSlide = AnimationUtils.loadAnimation(
							getApplicationContext(),
							R.anim.contriinfo_app_visible_slide_down);
					llcontriinfo.startAnimation(contriInfoSlide);
				}

				Animation appInfoSlide = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.appinfo_slide_down);
				Animation aboutSlide = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.about_app_slide_down);
				Animation contriSlide = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.contri_app_slide_down);

				llappinfo.startAnimation(appInfoSlide);
				llabout.startAnimation(aboutSlide);
				llcontributors.startAnimation(contriSlide);

				llappinfo.setVisibility(View.VISIBLE);
			}
			break;
		}
		case R.id.llabout:
		{
			// About only moves contributors, the one section below it.
			if (isAboutClicked) {
				isAboutClicked = false;
				ivabout.setImageResource(R.drawable.ic_action_about);

				if (isContriClicked) {
					Animation contriInfoSlide = AnimationUtils.loadAnimation(
							getApplicationContext(),
							R.anim.contriinfo_about_visible_slide_up);
					llcontriinfo.startAnimation(contriInfoSlide);
				}

				Animation aboutInfoSlide = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.aboutinfo_slide_up);
				Animation contriSlide = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.contri_about_slide_up);

				llaboutinfo.startAnimation(aboutInfoSlide);
				llcontributors.startAnimation(contriSlide);
				llaboutinfo.setVisibility(View.GONE);
			} else {
				isAboutClicked = true;
				ivabout.setImageResource(R.drawable.ic_action_about_blue);

				if (isContriClicked) {
					Animation contriInfoSlide = AnimationUtils.loadAnimation(
							getApplicationContext(),
							R.anim.contriinfo_about_visible_slide_down);
					llcontriinfo.startAnimation(contriInfoSlide);
				}

				Animation aboutInfoSlide = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.aboutinfo_slide_down);
				Animation contriSlide = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.contri_about_slide_down);

				llaboutinfo.startAnimation(aboutInfoSlide);
				llcontributors.startAnimation(contriSlide);
				llaboutinfo.setVisibility(View.VISIBLE);
			}
			break;
		}
		case R.id.llcontributors:
		{
			// Contributors is last, so only its own panel animates.
			if (isContriClicked) {
				isContriClicked = false;
				ivcontributors.setImageResource(R.drawable.ic_action_contributors);

				Animation contriInfoSlide = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.contriinfo_slide_up);
				llcontriinfo.startAnimation(contriInfoSlide);
				llcontriinfo.setVisibility(View.GONE);
			} else {
				isContriClicked = true;
				ivcontributors.setImageResource(R.drawable.ic_action_contributors_blue);

				Animation contriInfoSlide = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.contriinfo_slide_down);
				llcontriinfo.startAnimation(contriInfoSlide);
				llcontriinfo.setVisibility(View.VISIBLE);
			}
			break;
		}
		case R.id.bchange:
		{
			updateUserInfo();
			break;
		}
		case R.id.breset:
		{
			resetUserInfo();
			break;
		}
		}
	}

	private void updateUserInfo() {

		// All six inputs are trimmed, so passwords lose leading and trailing spaces before they
		// are checked or hashed, both here and when the new one is stored.
		String fname = etfname.getText().toString().trim();
		String lname = etlname.getText().toString().trim();
		String pno = etpno.getText().toString().trim();
		String cpass = etcpass.getText().toString().trim();
		String newpass = etnewpass.getText().toString().trim();
		String newcpass = etnewcpass.getText().toString().trim();

		// Checks run in order and the first failure shows a toast and stops. toString().trim()
		// never yields null, so each null test passes and the condition reduces to an emptiness
		// check.
		if (fname != null && fname.length() == 0) {
			etfname.requestFocus();
			Toast.makeText(this, "Please enter your first name.",
					Toast.LENGTH_SHORT).show();

		} else if (lname != null && lname.length() == 0) {
			etlname.requestFocus();
			Toast.makeText(this, "Please enter your last name.",
					Toast.LENGTH_SHORT).show();

		} else if (pno != null && pno.length() == 0) {
			// The phone field is filled from the session, so an empty value is reported as an
			// expired session.
			Toast.makeText(this, "Session expired, Please login again.",
					Toast.LENGTH_SHORT).show();

		} else if (cpass != null && cpass.length() == 0) {
			etcpass.requestFocus();
			Toast.makeText(this, "Please enter your current password.",
					Toast.LENGTH_SHORT).show();

		} else if (newpass != null && newpass.length() == 0) {
			etnewpass.requestFocus();
			Toast.makeText(this, "Please enter your new password.",
					Toast.LENGTH_SHORT).show();

		} else if (newcpass != null && newcpass.length() == 0) {
			etnewcpass.requestFocus();
			Toast.makeText(this, "Please Re-enter your new password.",
					Toast.LENGTH_SHORT).show();

		} else if (!newcpass.equals(newpass)) {
			// Example: new "abc" and re-entered "abd" land here, and the re-entry field is
			// selected so typing replaces it.
			etnewcpass.requestFocus();
			etnewcpass.selectAll();
			Toast.makeText(this, "Mismatch your new password.",
					Toast.LENGTH_SHORT).show();

		} else if (!pno.equalsIgnoreCase(SessionMgt.S_PHONE)) {
			// The phone field must still match the session phone, ignoring case; an edited number
			// is refused before any password check.
			Toast.makeText(this, "Unauthorised access, Please login again.",
					Toast.LENGTH_SHORT).show();

		} else if (!SessionMgt.hashPassword(SessionMgt.S_PHONE, cpass).equals(SessionMgt.S_PASSWORD)) {
			// Reached when hashing the typed current password with the session phone as salt does
			// not reproduce the stored hash.
			etcpass.requestFocus();
			etcpass.selectAll();
			Toast.makeText(this, "Current password is wrong.",
					Toast.LENGTH_SHORT).show();

		} else {
			
			try {
				// A new task is built per click; it takes SessionMgt.S_PHONE itself, so the phone
				// field's text is not sent.
				new UpdateUserInfo(fname, lname, newpass).execute();
				
			} catch (Exception e) {
				Toast.makeText(this, "Error => " + e.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Posts the edits off the UI thread and, on success, rebuilds the local session from the
	 * server's reply. isNetConnected and isUserUpdated carry the outcome from doInBackground to
	 * onPostExecute, both starting false.
	 */
	class UpdateUserInfo extends AsyncTask<Void, Void, Void> {

		private String mobileNo, newpass, fname, lname;
		private int success;
		private Boolean isNetConnected = false, isUserUpdated = false;

		public UpdateUserInfo(String fname, String lname, String newpass) {
			// Captured when the task is created, before the session can be rewritten.
			mobileNo = SessionMgt.S_PHONE;
			this.fname = fname;
			this.lname = lname;
			this.newpass = newpass;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground; onPostExecute hides the spinner again
			// on every path.
			ivprogress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... args) {

			// Without a connection nothing is sent and only isNetConnected is cleared.
			if (Utils.isConnectingToInternet(Settings.this)) {
				isNetConnected = true;
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("mobileNo", mobileNo));
				params.add(new BasicNameValuePair("fname", fname));
				params.add(new BasicNameValuePair("lname", lname));
				params.add(new BasicNameValuePair("newPass", newpass));

				// The new password goes in newPass as typed; only its hash is kept locally.
				JSONObject json = jsonParser.makeHttpRequest(
						URL.urlUpdateUserInfo, "POST", params);

				try {
					success = json.getInt(TAG_SUCCESS);

					if (success == 1) {

						// The id and phone stay from the current session and the password becomes
						// the hash of the new one, while names, timestamps and code come from the
						// reply. These local fname and lname hide the task's fields, so the
						// session stores the server's names, not the typed ones.
						String id = SessionMgt.S_ID;
						String pno = SessionMgt.S_PHONE;
						String pass = SessionMgt.hashPassword(pno, newpass);
						String fname = json.getString(TAG_FIRSTNAME);
						String lname = json.getString(TAG_LASTNAME);
						String CON = json.getString(TAG_CON);
						String UON = json.getString(TAG_UON);
						String code = json.getString(TAG_CODE);
						String isCodeDone = json.getString(TAG_IS_CODE_DONE);

						// createSession commits and reloads the statics from this background
						// thread, before onPostExecute calls getData to show them.
						SessionMgt.createSession(Settings.this, id, fname,
								lname, pno, pass, CON, UON, code, isCodeDone);

						isUserUpdated = true;
					} else {
						isUserUpdated = false;
					}

				} catch (JSONException e) {
					// Every getString that can throw runs before createSession, so on a missing
					// key the session is unchanged and isUserUpdated stays false, giving the
					// update error toast.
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
			// Three outcomes: no connection, server refusal or bad reply, and success, which also
			// clears the password fields and reloads the form.
			if (isNetConnected) {
				if (isUserUpdated) {
					resetUserInfo();
					Toast.makeText(Settings.this,
							"User information updated successfully.",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(Settings.this, "Error in updating user details. Please try later.",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(Settings.this, "No internet connection.",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Clears the three password fields and reloads names, phone and notification boxes from the
	 * session and preferences, so the reset button also discards unsaved name edits.
	 */
	private void resetUserInfo() {
		etcpass.setText("");
		etnewpass.setText("");
		etnewcpass.setText("");
		
		etfname.requestFocus();
		
		getData();
	}

}

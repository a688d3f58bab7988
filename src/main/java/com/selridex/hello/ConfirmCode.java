/*
 * Confirmation screen that checks a typed code against the one held in SessionMgt, entirely on the
 * device, before any network call. On a match, UpdateUser runs in the background. When online, it
 * obtains a GCM registration id if none is held, posts phone, status, uid and regid to
 * URL.urlUpdateUserStatus, rebuilds the session from the reply and opens Default. The resend link
 * asks for confirmation, then SendingSMS sends the stored code again through Utils.sendSMS. Both
 * tasks show the ivprogress animation in onPreExecute and hide it in onPostExecute. Each reports
 * its outcome through flags set on the worker thread and read on the UI thread.
 */
package com.selridex.hello;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the click listener for both the submit button and the resend text;
 * onClick dispatches on the view id.
 */
public class ConfirmCode extends Activity implements View.OnClickListener {
	
	private TextView tvresendcode = null;
	
	private EditText etcode = null;
	
	private Button bsubmit = null;
	
	private ImageView ivprogress = null;
	
	private static final String TAG = "Mobile Mail";
	
	/**
	 * Key names for reading a stored registration id and the app version it was stored under.
	 */
	private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code passed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Shared by every UpdateUser run started from this activity.
	 */
	JSONParser jsonParser = new JSONParser();
	/**
	 * GCM sender ID (the project number).
	 */
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	/**
	 * Both fields live on the activity, so a registration id obtained in one UpdateUser run is
	 * reused by later runs and registration is tried only while regid is null.
	 */
	GoogleCloudMessaging gcm;
	private String regid;
	
	/**
	 * Keys read from the JSON reply to the user status update.
	 */
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_ID = "Id";
	private static final String TAG_FIRSTNAME = "firstname";
	private static final String TAG_LASTNAME = "lastname";
	private static final String TAG_CON = "createdOn";
	private static final String TAG_UON = "updatedOn";
	private static final String TAG_CODE = "cCode";
	private static final String TAG_IS_CODE_DONE = "isCC_Done";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_code);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		getViews();
	}

	private void getViews() {
		
		tvresendcode = (TextView) findViewById(R.id.tvresendcode);
		
		etcode = (EditText) findViewById(R.id.etcode);
		
		bsubmit = (Button) findViewById(R.id.bsubmit);
	
		ivprogress = (ImageView) findViewById(R.id.ivprogress);
		// Hidden until a task starts. Setting the drawable visible with restart primes the frame
		// animation so it runs whenever the view is shown; the cast requires the layout to give
		// this view an AnimationDrawable.
		ivprogress.setVisibility(View.INVISIBLE);
		AnimationDrawable frameAnimation = (AnimationDrawable) ivprogress.getDrawable();
		frameAnimation.setCallback(ivprogress);
		frameAnimation.setVisible(true, true);
		
		bsubmit.setOnClickListener(this);
		tvresendcode.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bsubmit:
			checkCode();
			break;
		case R.id.tvresendcode:
			resendCode();
			break;

		default:
			break;
		}
	}

	private void resendCode() {
		try 
		{
			// Only the positive button starts sending; Cancel just dismisses the dialog.
			AlertDialog.Builder dMail = new AlertDialog.Builder(ConfirmCode.this);
	        dMail.setMessage("Confirmation code will be resent to your registered mobile number. And it will be charged as per your regular SMS tarrif.").setPositiveButton("Send", new DialogInterface.OnClickListener() 
	        {
                 public void onClick(DialogInterface dialog, int which) 
                 {
                	 // Phone and code are read from SessionMgt at click time, so the resend
                	 // carries the same code already stored in the session; no new code is made
                	 // here.
                	 String pno = SessionMgt.S_PHONE;
     				 String code = SessionMgt.S_CODE;
                	 new SendingSMS(pno, code).execute();
                 }
                 
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
            {
            	
                public void onClick(DialogInterface dialog, int id) 
                {
                         dialog.cancel();
                }
            });
	        Dialog d = dMail.create();
	        d.show();
		} catch (Exception e) {
			// Any failure while building or showing the dialog is reported as a toast instead of
			// propagating.
			Toast.makeText(ConfirmCode.this, "Error => " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void checkCode() {
		// Trimming makes whitespace-only input count as empty. Only empty input is rejected here;
		// any other text goes on to the comparison.
		String code = etcode.getText().toString().trim();
		if (code != null && code.length() == 0)
		{
			etcode.requestFocus();
			Toast.makeText(ConfirmCode.this, "Please enter four digit confirmation code.", Toast.LENGTH_SHORT).show();
		} else {
			String codePrefs = SessionMgt.S_CODE;
			// Exact string match against the session code: typing " 1234 " trims to "1234" and
			// matches a stored "1234", while "01234" does not. A mismatch never reaches the
			// network.
			if (code.equals(codePrefs))
			{
				try {
					String pno = SessionMgt.S_PHONE;
		    		String pass = SessionMgt.S_PASSWORD;
		    		// The status is sent as the text "true".
		    		String status = String.valueOf(true);
		    		
		    		new UpdateUser(pno, pass, status).execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				etcode.requestFocus();
				etcode.selectAll();
				Toast.makeText(ConfirmCode.this, "Incorrect confirmation code.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Sends the confirmation code by SMS off the UI thread and reports the result as a toast.
	 */
	class SendingSMS extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order.
		 */
		private Boolean isNetConnected = false;
		private Boolean isCodeSent = false;
		
		private String pno = "";
		private String code = "";
		
		public SendingSMS(String pno, String code) {
			this.pno = pno;
			this.code = code;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			ivprogress.setVisibility(View.VISIBLE);			
			
		}

		@Override
		protected Void doInBackground(Void... args) {

			// When offline, no send is attempted and only the "No internet connection." toast
			// follows.
			if (Utils.isConnectingToInternet(ConfirmCode.this)) {
				isNetConnected = true;
				try {
					Utils.sendSMS(pno, code);
					// Set only if sendSMS returns without throwing; an exception leaves it false,
					// giving the error toast.
					isCodeSent = true;
				} catch (Exception e) {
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
			
			if (isNetConnected) 
			{
				if (isCodeSent) {
					Toast.makeText(ConfirmCode.this, "Confirmation code has been sent to your registered mobile number.", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ConfirmCode.this, "Error in send confirmation code.", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(ConfirmCode.this, "No internet connection.", Toast.LENGTH_SHORT).show();
			}

		}

	}
	
	/**
	 * Marks the user as confirmed on the server and, on success, replaces the session with the
	 * server's copy of the user.
	 */
	class UpdateUser extends AsyncTask<Void, Void, Void> {
		private String pno = "";
		private String password = "";
		private String status = "";
		private int success;
		private String uid = "";

		private Boolean isNetConnected = false;
		private Boolean isUserUpdated = false;

		public UpdateUser(String pno, String pass, String status) {
			this.pno = pno;
			this.password = pass;
			// The user id comes from the session at construction time, not from the caller.
			this.uid = SessionMgt.S_ID;
			this.status = status;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			ivprogress.setVisibility(View.VISIBLE);
			
		}

		@Override
		protected Void doInBackground(Void... args) {

			if (Utils.isConnectingToInternet(ConfirmCode.this)) {
				isNetConnected = true;

				// Registration happens only when Play Services is available; otherwise the request
				// below is still posted with whatever regid holds.
				if (checkPlayServices()) {
		            gcm = GoogleCloudMessaging.getInstance(ConfirmCode.this);

		            if (regid == null) {
		                if (gcm == null) {
		                    gcm = GoogleCloudMessaging.getInstance(ConfirmCode.this);
		                }
		                try {
		                    // An IOException here leaves regid null, and the update request still
		                    // goes ahead.
		                    regid = gcm.register(SENDER_ID);
		                    storeRegistrationId(ConfirmCode.this, regid);
		                } catch (IOException e) {
		                    e.printStackTrace();
		                }
		            }
		        }
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("phone", pno));
				params.add(new BasicNameValuePair("status", status));
				params.add(new BasicNameValuePair("uid", uid));
				// May be null if registration was skipped or failed.
				params.add(new BasicNameValuePair("regid", regid));

				// Blocking HTTP POST, acceptable only because this runs on the task's worker
				// thread.
				JSONObject json = jsonParser.makeHttpRequest(URL.urlUpdateUserStatus, "POST", params);

				try {

					// A missing key throws JSONException, caught below, so isUserUpdated stays
					// false and the error toast is shown. All fields are read before
					// createSession, so a partial reply never touches the session.
					success = json.getInt(TAG_SUCCESS);

					if (success == 1) {

						String id = json.getString(TAG_ID);
						String fname = json.getString(TAG_FIRSTNAME);
						String lname = json.getString(TAG_LASTNAME);
						// Phone and password come from this task, not from the reply.
						String pno = this.pno;
						String pass = password;
						String CON = json.getString(TAG_CON);
						String UON = json.getString(TAG_UON);
						String code = json.getString(TAG_CODE);
						String isCodeDone = json.getString(TAG_IS_CODE_DONE);

						SessionMgt.createSession(ConfirmCode.this, id, fname, lname, pno, pass, CON, UON, code, isCodeDone);

						isUserUpdated = true;

					} else {
						isUserUpdated = false;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {

				isNetConnected = false;
			}

			return null;
		}
		
		/**
		 * Check the device to make sure it has the Google Play Services APK. If
		 * it doesn't, display a dialog that allows users to download the APK from
		 * the Google Play Store or enable it in the device's system settings.
		 */
		private boolean checkPlayServices() {
		    // True only when Play Services reports SUCCESS. A recoverable error shows the
		    // resolution dialog; any other error logs and finishes the activity. Both cases return
		    // false.
		    final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ConfirmCode.this);
		    if (resultCode != ConnectionResult.SUCCESS) {
		        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
		            // Runs on the task's worker thread: the dialog is shown on the UI thread.
		            runOnUiThread(new Runnable() {
		                public void run() {
		                    GooglePlayServicesUtil.getErrorDialog(resultCode, ConfirmCode.this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
		                }
		            });
		        } else {
		            Log.i(TAG, "This device is not supported.");
		            finish();
		        }
		        return false;
		    }
		    return true;
		}
		
		/**
		 * Gets the current registration ID for application on GCM service, if there is one.
		 * <p>
		 * If result is null, the app needs to register.
		 *
		 * @return registration ID, or null if there is no existing
		 *         registration ID.
		 */
		private String getRegistrationId(Context context) {
		    final SharedPreferences prefs = getGCMPreferences(context);
		    String registrationId = prefs.getString(PROPERTY_REG_ID, null);
		    if (registrationId == null) {
		        Log.i(TAG, "Registration not found.");
		        return null;
		    }
		    // Check if app was updated; if so, it must clear the registration ID
		    // since the existing regID is not guaranteed to work with the new
		    // app version.
		    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		    int currentVersion = getAppVersion(context);
		    if (registeredVersion != currentVersion) {
		        Log.i(TAG, "App version changed.");
		        return null;
		    }
		    return registrationId;
		}
		
		private SharedPreferences getGCMPreferences(Context context) {
		    // The context argument is not used: the activity's own private preferences named
		    // "ConfirmCode" are returned.
		    return getSharedPreferences(ConfirmCode.class.getSimpleName(), Context.MODE_PRIVATE);
		}
		
		private int getAppVersion(Context context) {
		    try {
		        PackageInfo packageInfo = context.getPackageManager()
		                .getPackageInfo(context.getPackageName(), 0);
		        // The installed package's versionCode; a NameNotFoundException is rethrown
		        // unchecked.
		        return packageInfo.versionCode;
		    } catch (PackageManager.NameNotFoundException e) {
		        throw new RuntimeException("Could not get package name: " + e);
		    }
		}
		
		/**
		 * Stores the registration ID in the application's default
		 * {@code SharedPreferences}.
		 *
		 * @param context application's context.
		 * @param regid registration ID
		 */
		private void storeRegistrationId(Context context, String regid) {
			// Written to the default shared preferences under "registrationId"; commit writes
			// synchronously, which is acceptable here because it runs on the worker thread.
			SharedPreferences rIdSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor prefsEditor = rIdSharedPrefs.edit();
			prefsEditor.putString("registrationId", regid);
			prefsEditor.commit();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			ivprogress.setVisibility(View.INVISIBLE);
			
			// On success, the activity finishes after starting Default, so Back does not return to
			// this screen.
			if (isNetConnected) {
				if (isUserUpdated) {
					
					Intent i = new Intent(ConfirmCode.this, Default.class);
					startActivity(i);       
					finish();
					
				} else {
					Toast.makeText(ConfirmCode.this, "Error in updating user account details. Please try later.", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(ConfirmCode.this, "No internet connection.", Toast.LENGTH_SHORT).show();
			}

		}

	}
	
	@Override
	public void onBackPressed() {
		// Leaving this screen with Back clears the session and sends the user to LogIn, so an
		// unconfirmed login is not kept.
		super.onBackPressed();
		
		SessionMgt.clearSession(ConfirmCode.this);
		startActivity(new Intent(ConfirmCode.this, LogIn.class));
		finish();
	}
	
}

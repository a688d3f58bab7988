/*
 * Runs the login screen. On start it makes the app folder on external storage, resets the stored
 * notification count, wires the views and checks the saved session through SessionMgt: a live,
 * verified session goes straight to Default, and any other state fills in the phone field. Clicks
 * go through onClick to sign-in, sign-up or forgot-password. Forgot-password and sign-in each run
 * as an AsyncTask that shows the animated progress image, posts form fields with JSONParser off
 * the UI thread, turns the JSON "success" code into flags, and acts on those flags in
 * onPostExecute. Sign-in first tries GCM registration so the registration id is posted with the
 * credentials.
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
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener for the sign-up text, the forgot-password text and the login
 * button; the inner task classes read its views, jsonParser and GCM fields directly.
 */
public class LogIn extends Activity implements View.OnClickListener
{
	private ImageView ivprogress;
	private TextView tvsignup, tvforgotpass;
	private EditText etpno, etpassword;
	private Button blogin;
	/**
	 * One parser instance is shared by both task classes and is used on their worker threads.
	 */
	JSONParser jsonParser = new JSONParser();	
	/**
	 * The TAG_ constants are key names read from server JSON replies; TAG_SUCCESS holds the
	 * numeric result code that each task branches on.
	 */
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_ID = "Id";
	private static final String TAG_FIRSTNAME = "firstname";
	private static final String TAG_LASTNAME = "lastname";
	private static final String TAG_PASSWORD = "userPwd";
	private static final String TAG_CON = "createdOn";
	private static final String TAG_UON = "updatedOn";
	private static final String TAG_CODE = "cCode";
	private static final String TAG_IS_CODE_DONE = "isCC_Done";	
	/**
	 * Assigned in clearNotification; the GCM code in SignIn declares its own local editor instead
	 * of reusing this one.
	 */
	private SharedPreferences appSharedPrefs;
	private SharedPreferences.Editor prefsEditor;
	
	/*=======================GCM========================*/	
	private String regid;
	/**
	 * Set in SignIn.doInBackground; regid lives on the activity, so once registration succeeds,
	 * later sign-in attempts on the same screen skip registering again.
	 */
	GoogleCloudMessaging gcm;
	private static final String TAG = "Mobile Mail";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Request code handed to the Play Services error dialog shown by checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * GCM sender ID (the project number from the API Console).
	 */
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	

	/**
	 * The order matters: the layout must be set before getViews can find the views, and
	 * checkSession must run after getViews because it writes to etpno and etpassword and may
	 * finish this screen.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_in);
        
        // Keeps the display on while this activity is in front.
        getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        //============================Creating new Directory===================================
        createDir();
         
        //==================================Clearing Notification======================================
		clearNotification();
		//=============================================================================================
        
        getViews();
        checkSession();
    }
	
	
	//========================================Creating new Directory=====================================
	private void createDir()
	{
		// The folder is only made when external storage is mounted; otherwise the method just logs
		// and the screen goes on.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			Log.d("MyApp", "No SDCARD");
		}
		else
		{
			// The path is the external storage root plus the app_name string; mkdirs does nothing
			// if the folder exists, and its result is ignored.
			File direct = new File(Environment.getExternalStorageDirectory() + File.separator + getResources().getString(R.string.app_name));
			direct.mkdirs();
		}
	}
	
	//===============================Clearing Notification==============================================
	private void clearNotification()
	{		
		//preferencesto clear notification from default layout
		appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = appSharedPrefs.edit();
		
		// Resets the "notification" count in the default preferences to 0; commit writes
		// synchronously before onCreate continues.
		prefsEditor.putInt("notification", 0);
		prefsEditor.commit();
	}
	//===================================================================================================
	
	private void getViews()
	{
		tvsignup = (TextView)findViewById(R.id.tvsignup);
		tvforgotpass = (TextView)findViewById(R.id.tvforgotpass);
		etpno = (EditText)findViewById(R.id.etpno);
		etpassword = (EditText)findViewById(R.id.etpassword);
		blogin = (Button)findViewById(R.id.blogin);
		
		// The progress image stays hidden until a task's onPreExecute shows it; its drawable must
		// be an AnimationDrawable or the cast below throws ClassCastException.
		ivprogress = (ImageView)findViewById(R.id.ivprogress);
		ivprogress.setVisibility(View.INVISIBLE);
	    AnimationDrawable frameAnimation =
               	(AnimationDrawable)ivprogress.getDrawable();
	    // setVisible(true, true) restarts the frame animation, so it plays whenever the tasks make
	    // the image visible.
	    frameAnimation.setCallback(ivprogress);
	    frameAnimation.setVisible(true, true);
		
		tvsignup.setOnClickListener(this);
		tvforgotpass.setOnClickListener(this);
		blogin.setOnClickListener(this);
	}

	
	/**
	 * A session counts only if it is both unexpired and verified; in either other case the user
	 * stays here with the last phone number filled in.
	 */
	private void checkSession()
	{
		// get user data from session 
		SessionMgt.getSessionData(LogIn.this);
		
		if(!SessionMgt.isSessionExpired(LogIn.this))
		{
			if(SessionMgt.isUserVerified(LogIn.this))
			{
				// finish() takes the login screen off the back stack, so Back from Default does
				// not return here.
				Intent i = new Intent(LogIn.this, Default.class);
	    		startActivity(i);
	    		finish();
			}
			else
			{
				getLastLoginPno();
			}
		}
		else
		{
			getLastLoginPno();
		}
	}
	
	
	/**
	 * If a phone number was saved, the cursor goes to the password field with its text selected;
	 * if not, it goes to the phone field.
	 */
	private void getLastLoginPno()
	{
		if(SessionMgt.S_LAST_LOGIN_PNO != null) 
		{
			etpno.setText(SessionMgt.S_LAST_LOGIN_PNO);
			etpassword.requestFocus();
			etpassword.selectAll();
		}
		else 
		{
			etpno.requestFocus();
			etpno.selectAll();
		}
	}
	
	
	/**
	 * Any view id other than the three registered ones is ignored.
	 */
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.blogin:
				signIn();
			break;
			
			case R.id.tvsignup:
				signUp();
			break;
			
			case R.id.tvforgotpass:				
				forgotPassword();			
			break;
		}
	}
		
	
	private void forgotPassword()
	{
		// Trimming means input made only of spaces counts as empty.
		final String pno = etpno.getText().toString().trim();
		
		// Checks run in order: empty gives one prompt, then any length other than 8 or 10
		// characters (for example 9) gives another. Only input that passes both opens the
		// confirmation dialog.
		if(pno != null && pno.length() == 0){
			etpno.requestFocus();
			Toast.makeText(LogIn.this, "Please enter your registered mobile number.", Toast.LENGTH_SHORT).show();
		}
		else if(pno.length() != 8 && pno.length() != 10)
		{
			etpno.requestFocus();
			etpno.selectAll();
			Toast.makeText(LogIn.this, "Please enter your valid mobile number.", Toast.LENGTH_SHORT).show();
		}
		else
		{
			try 
		    {		        	
		        // The request is sent only after the user confirms; pno is final so the button
		        // listener can capture it.
		        AlertDialog.Builder dMail = new AlertDialog.Builder(this);
		        dMail.setMessage("Password will be sent to your registered mobile number. And " +
		        		"it will be charged as per your regular SMS tarrif.");
		                
		        dMail.setPositiveButton("Send", new DialogInterface.OnClickListener() 
		    	{		            	
		            public void onClick(DialogInterface dialog, int which) 
		            {
		            	// A new task is built on each tap because an AsyncTask instance can run
		            	// only once.
		            	new FetchPassword(pno).execute();		            	
		            }
		        });

		        dMail.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		    	{
		            public void onClick(DialogInterface dialog, int whichButton) 
		            {		                
		                dialog.cancel();
		            }
		        });

		        Dialog d = dMail.create();
		        d.show();
		    } 
			catch(Exception e)
		    {
				Toast.makeText(LogIn.this, "Error => "+ e.getMessage(), Toast.LENGTH_SHORT).show();
		    }
		}	
	}
	
	
	/**
	 * The phone number is checked as in forgotPassword, then the password must be non-empty after
	 * trimming. Spaces at either end of the password are dropped before it is sent.
	 */
	private void signIn()
	{
		String pno = etpno.getText().toString().trim();
		String password  = etpassword.getText().toString().trim();
		
		if(pno != null && pno.length() == 0){
			etpno.requestFocus();
			Toast.makeText(LogIn.this, "Please enter your registered mobile number.", Toast.LENGTH_SHORT).show();
		}
		else if(pno.length() != 8 && pno.length() != 10)
		{
			etpno.requestFocus();
			etpno.selectAll();
			Toast.makeText(LogIn.this, "Please enter your valid mobile number.", Toast.LENGTH_SHORT).show();
		}		
		else if(password != null && password.length() == 0){
			etpassword.requestFocus();
			Toast.makeText(LogIn.this, "Please enter your password.", Toast.LENGTH_SHORT).show();
		}
		else {
			try 
		    {
				new SignIn(pno, password).execute();		
		    } 
			catch(Exception e)
		    {
				Toast.makeText(LogIn.this, "Error => "+ e.getMessage(), Toast.LENGTH_SHORT).show();				    
		    }
		}	
	}
	
	
	/**
	 * The current phone text, possibly empty, is passed to SignUp under the "pno" extra, and this
	 * screen is finished.
	 */
	private void signUp()
	{
		String pno = etpno.getText().toString().trim();
		
		Intent intentSignup = new Intent(LogIn.this, SignUp.class);
		intentSignup.putExtra("pno", pno);
		startActivity(intentSignup);
		// Called right after startActivity so the custom push animations replace the default
		// transition.
		overridePendingTransition(R.anim.push_in,R.anim.push_out);
		finish();
	}
	
	
	/**
	 * doInBackground writes the result flags and onPostExecute reads them on the UI thread; the
	 * phone number is fixed when the task is built.
	 */
	class FetchPassword extends AsyncTask<Void, Void, Void>
	{
		private int success;
		private String pno;
		private Boolean isNetConnected = false;
		private Boolean isUserAuthorised = false;
		
		public FetchPassword(String pno)
		{
			this.pno = pno;
		}
		
		@Override
	    protected void onPreExecute()
	    {
	        super.onPreExecute();
	        ivprogress.setVisibility(View.VISIBLE);
	    }
		 @Override
	    protected Void doInBackground(Void... args)
	    {
	        // With no connection no request is made, and onPostExecute shows only the no-internet
	        // message.
	        if(Utils.isConnectingToInternet(LogIn.this))
	        {
	        	isNetConnected = true;
		        
		        List<NameValuePair> params = new ArrayList<NameValuePair>();
		        params.add(new BasicNameValuePair("phone", pno));
		        
		        JSONObject json = jsonParser.makeHttpRequest(URL.urlFetchUserPassword, "POST", params);
		        
		        try 
		        {
		        	// A code of 1 means the reply holds the password. Any other code, or a
		        	// JSONException, leaves isUserAuthorised false, which shows the "not
		        	// registered" message.
		        	success = json.getInt(TAG_SUCCESS);
		        	
		        	if(success == 1)
			        {
		        		String pno = this.pno;
		        		String pass = json.getString(TAG_PASSWORD);
		        		
		        		// Called on the worker thread with the phone number and the password from
		        		// the reply.
		        		Utils.sendPassword(pno, pass);
		        		isUserAuthorised = true;
			        }	        
			        else
			        {
			        	isUserAuthorised = false;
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
	        
	        //hide userLoginProgressBar
	        ivprogress.setVisibility(View.INVISIBLE);
	        
	        if(isNetConnected)
	    	{
	        	if(isUserAuthorised)
		        {	
		        	Toast.makeText(LogIn.this, "Password has been sent to your registered mobile number.",
		        			Toast.LENGTH_SHORT).show();
				    etpassword.requestFocus();
				    etpassword.selectAll();
		        }
	        	else
	        	{
	        		Toast.makeText(LogIn.this, "You are not registered with this mobile number " +
	            			"yet.", Toast.LENGTH_SHORT).show();
	            	etpno.requestFocus();
	            	etpno.selectAll();
	        	}
	        }
	    	else 
	    	{
	    		Toast.makeText(LogIn.this, "No internet connection.", Toast.LENGTH_SHORT).show();
	    	}
	     }
	}
		
	
	/**
	 * The flags are checked in this order in onPostExecute: isUserLogined, then isPhoneNotExist,
	 * then isPassNotValid, and last the generic error message.
	 */
	class SignIn extends AsyncTask<Void, Void, Void>
	{
		private int success;
		private String pno;
		private String password;
		private String isCodeDone;
		private String code;
		private Boolean isNetConnected = false;
		private Boolean isUserLogined = false;
		private Boolean isPhoneNotExist = false;
		private Boolean isPassNotValid = false;
		
		public SignIn(String pno, String password)
		{
			this.pno = pno;
			this.password = password;
		}
		
		@Override
	    protected void onPreExecute()
	    {
	        super.onPreExecute();
	        ivprogress.setVisibility(View.VISIBLE);
	    }
		 @Override
	    protected Void doInBackground(Void... args)
	    {
	        if(Utils.isConnectingToInternet(LogIn.this))
	        {
	        	isNetConnected = true;
	        	
	        	//========================checking GCM Registration ID===============================
	        	// Check device for Play Services APK. If check succeeds, proceed with
	    		//  GCM registration.
	    		if (checkPlayServices()) 
	    		{
	    			gcm = GoogleCloudMessaging.getInstance(LogIn.this);
	    			if (regid == null) 
	    			{	            
	    				if (gcm == null) 
	    				{
	    					gcm = GoogleCloudMessaging.getInstance(LogIn.this);
	    				}
	    				try 
	    				{
	    					regid = gcm.register(SENDER_ID);
	    					storeRegistrationId(LogIn.this, regid);
	    				} 
	    				catch (IOException ex) 
	    				{
	    					ex.printStackTrace();
	    				}            
	    			}
	    		}  
	    		//===========================================================================
	        	 		        
		        List<NameValuePair> params = new ArrayList<NameValuePair>();
		        params.add(new BasicNameValuePair("phone", pno));
		        params.add(new BasicNameValuePair("password", password));
		        // regid is null here when registration was skipped or failed.
		        params.add(new BasicNameValuePair("regid", regid));
		        
		        JSONObject json = jsonParser.makeHttpRequest(URL.urlUserLogin, "POST", params);
		        
		        try 
		        {
		        	success = json.getInt(TAG_SUCCESS);
		        	
		        	// Codes: 1 logged in, 2 phone number not registered, 3 wrong password, and any
		        	// other value gives the generic error.
		        	if(success == 1) 
			        {
		        		String id = json.getString(TAG_ID);
			            String fname = json.getString(TAG_FIRSTNAME);
		        		String lname = json.getString(TAG_LASTNAME);
		        		String pno = this.pno;
		        		// The session stores SessionMgt.hashPassword(pno, password), while the
		        		// typed password is what was posted to the server.
		        		String pass = SessionMgt.hashPassword(pno, password);
		        		String CON = json.getString(TAG_CON);
		        		String UON = json.getString(TAG_UON);
		        		// code and isCodeDone are kept in fields because onPostExecute uses them
		        		// to choose the next screen.
		        		code = json.getString(TAG_CODE);
		        		isCodeDone = json.getString(TAG_IS_CODE_DONE);
		        		
		        		SessionMgt.createSession(LogIn.this, id, fname, lname, pno, pass,
			    		CON, UON, code, isCodeDone);
			        	isUserLogined = true;
			        }
			        else if(success == 2) 
			        {			        	
			        	isPhoneNotExist = true;
			        }
			        else if(success == 3) 
			        {			        	
			        	isPassNotValid = true;
			        }
			        else
			        {
			        	isUserLogined = false;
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
		 
		    /**
			 * Check the device to make sure it has the Google Play Services APK. If
			 * it doesn't, display a dialog that allows users to download the APK from
			 * the Google Play Store or enable it in the device's system settings.
			 */
			private boolean checkPlayServices() 
			{
			    final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(LogIn.this);	    
			    if (resultCode != ConnectionResult.SUCCESS) 
			    {
			        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) 
			        {
			            // Runs on the task's worker thread: the dialog is shown on the UI thread.
			            runOnUiThread(new Runnable()
			            {
			                public void run()
			                {
			                    GooglePlayServicesUtil.getErrorDialog(resultCode, LogIn.this,
			                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
			                }
			            });
			        }
			        else 
			        {
			            Log.i(TAG, "This device is not supported.");
			            finish();
			        }
			        return false;
			    }
			    return true;
			}
			
			/**
			 * Gets the current registration ID for application on GCM service.
			 * <p>
			 * If result is null, there is no usable registration.
			 *
			 * @return registration ID, or null if there is no existing
			 *         registration ID.
			 */
			private String getRegistrationId(Context context) 
			{
			    final SharedPreferences prefs = getGCMPreferences(context);
			    String registrationId = prefs.getString(PROPERTY_REG_ID, null);
			    if (registrationId == null) 
			    {
			        Log.i(TAG, "Registration not found.");
			        return null;
			    }
			    // Check if app was updated; if so, it must clear the registration ID
			    // since the existing regID is not guaranteed to work with the new
			    // app version.
			    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
			    int currentVersion = getAppVersion(context);
			    // With Integer.MIN_VALUE as the default, a missing stored version does not match a
			    // real version code. A stored version of 3 with a current version of 4 also
			    // returns null.
			    if (registeredVersion != currentVersion) 
			    {
			        Log.i(TAG, "App version changed.");
			        return null;
			    }
			    return registrationId;
			}

			/**
			 * @return Application's {@code SharedPreferences}.
			 */
			private SharedPreferences getGCMPreferences(Context context) 
			{
			    // The preferences file is named after ConfirmCode's simple class name and opened
			    // in private mode.
			    return getSharedPreferences(ConfirmCode.class.getSimpleName(),
			            Context.MODE_PRIVATE);
			}		
			
			/**
			 * @return Application's version code from the {@code PackageManager}.
			 */
			private int getAppVersion(Context context) 
			{
			    try 
			    {
			        PackageInfo packageInfo = context.getPackageManager()
			                .getPackageInfo(context.getPackageName(), 0);
			        return packageInfo.versionCode;
			    }
			    catch (PackageManager.NameNotFoundException e) 
			    {
			        // should never happen
			        throw new RuntimeException("Could not get package name: " + e);
			    }
			}
			
			/**
			 * Writes under the key "registrationId" in the default shared preferences; commit
			 * writes synchronously on the worker thread.
			 */
			private void storeRegistrationId(Context context, String regid)
	        {
	            final SharedPreferences rIdSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	            final SharedPreferences.Editor prefsEditor = rIdSharedPrefs.edit();
	            prefsEditor.putString("registrationId", regid); // Storing string
	            prefsEditor.commit(); // commit changes
	        }
		 
		    @Override
	    protected void onPostExecute(Void result)
	    {
	        super.onPostExecute(result);
	        
	        //hide userLoginProgressBar
	        ivprogress.setVisibility(View.INVISIBLE);
	        
	        if(isNetConnected)
	    	{
	        	if(isUserLogined)
		        {	        		
		        	// A non-null code with isCodeDone "false" goes to ConfirmCode, and with "true"
		        	// goes to Default. Any other isCodeDone value, or a null code, leaves the user
		        	// on this screen with no message.
		        	if(code != null && isCodeDone.equals("false"))
			        {
			        	Intent i = new Intent(LogIn.this, ConfirmCode.class);
		        		startActivity(i);
		        		finish();
			        }
		        	else if(code != null && isCodeDone.equals("true"))
		        	{			            
		        		Intent i = new Intent(LogIn.this, Default.class);
		        		startActivity(i);
		        		finish();
		        	}
		        }
	        	else if(isPhoneNotExist)
	        	{
	        		Toast.makeText(LogIn.this, "To login into your account, " +
	        				"First you should create new account.", Toast.LENGTH_SHORT).show();
	            	etpno.requestFocus();
	            	etpno.selectAll();
	        	}
	        	else if(isPassNotValid)
	        	{
	        		Toast.makeText(LogIn.this, "Incorrect password.", Toast.LENGTH_SHORT).show();
				    etpassword.requestFocus();
				    etpassword.selectAll();
	        	}
	        	else
	        	{
	        		Toast.makeText(LogIn.this, "Error in user login. Please try later.",
	        				Toast.LENGTH_SHORT).show();
	        	}
	        }
	    	else 
	    	{
	    		Toast.makeText(LogIn.this, "No internet connection.", Toast.LENGTH_SHORT).show();
	    	}
	     }
	}
}

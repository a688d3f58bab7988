/*
 * Collects a first name, last name, mobile number (entered twice) and password, and checks them on
 * the UI thread before posting them with a generated code to a server in a background task.
 * onCreate loads the layout, binds the views and pre-fills both number fields from the launching
 * intent. signUp checks the fields in a fixed order and stops at the first failure. CreateNewUser
 * sets flags from the server reply in doInBackground and stores a session on success.
 * onPostExecute then reads those flags on the UI thread to open ConfirmCode or show an error.
 */
package com.selridex.hello;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUp extends Activity implements OnClickListener {        
	
	/**
	 * Bound in getViews, which must run before getIntentData writes into etpno and etrpno.
	 */
	private EditText etfname, etlname, etpno, etrpno, etpassword;	
	private Button bsignup;
	private ImageView ivprogress;	

	JSONParser jsonParser = new JSONParser();
	
	/**
	 * Keys read from the JSON reply; every key other than TAG_SUCCESS is read only when success is
	 * 1.
	 */
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_ID = "Id";
	private static final String TAG_FIRSTNAME = "firstname";
	private static final String TAG_LASTNAME = "lastname";
	private static final String TAG_CON = "createdOn";
	private static final String TAG_UON = "updatedOn";
	private static final String TAG_CODE = "cCode";
	private static final String TAG_IS_CODE_DONE = "isCC_Done";
	
	/**
	 * Static, so the last generated code is shared by every SignUp instance in the process;
	 * CreateNewUser also keeps its own copy.
	 */
	private static String code = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_up);    
        getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);    
        // getViews must come first, because getIntentData fills etpno and etrpno.
        getViews();
        getIntentData();
    }
	
	private void getViews(){
		etfname = (EditText)findViewById(R.id.etfname);		
		etlname = (EditText)findViewById(R.id.etlname);		
		etpno = (EditText)findViewById(R.id.etpno);		
		etrpno = (EditText)findViewById(R.id.etrpno);		
		etpassword = (EditText)findViewById(R.id.etpassword);		
		bsignup = (Button)findViewById(R.id.bsignup);
		
		ivprogress = (ImageView) findViewById(R.id.ivprogress);		
		ivprogress.setVisibility(View.INVISIBLE);
		// The cast throws ClassCastException if the layout gives ivprogress any other kind of
		// drawable.
		AnimationDrawable frameAnimation = (AnimationDrawable) ivprogress.getDrawable();
		frameAnimation.setCallback(ivprogress);
		// Restarts the frame animation from its first frame; the view stays invisible until
		// onPreExecute shows it.
		frameAnimation.setVisible(true,true);
		
		bsignup.setOnClickListener(this);
	}

	private void getIntentData() {
		// The caller must supply a "pno" extra; without it getCharSequenceExtra returns null and
		// toString throws.
		String pno = getIntent().getCharSequenceExtra("pno").toString().trim();
		etpno.setText(pno);
		etrpno.setText(pno);
	}
	
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.bsignup:
				signUp();
			break;
		}		
	}	
	
	/**
	 * Checks run in order and only the first failure is reported, with focus moved to the field at
	 * fault. For example, an empty first name hides every later problem.
	 */
	private void signUp(){		
		String fname = etfname.getText().toString().trim();
		String lname = etlname.getText().toString().trim();
		String pno = etpno.getText().toString().trim();
		String rpno = etrpno.getText().toString().trim();
		String password = etpassword.getText().toString().trim();
		
		if(fname!=null && fname.length()==0){
			etfname.requestFocus();
			Toast.makeText(this, "Please enter your first name.", Toast.LENGTH_SHORT).show();
		}
		else if(lname!=null && lname.length()==0){		
			etlname.requestFocus();
			Toast.makeText(this, "Please enter your last name.", Toast.LENGTH_SHORT).show();
		}
		else if(pno!=null && pno.length()==0){
			etpno.requestFocus();
			Toast.makeText(this, "Please enter your mobile number.", Toast.LENGTH_SHORT).show();
		}
		else if(pno.length() != 8 && pno.length() != 10){
			etpno.requestFocus();
			etpno.selectAll();
			Toast.makeText(this, "Please enter your valid mobile number.", Toast.LENGTH_SHORT).show();
		}
		else if(rpno!=null && rpno.length()==0){
			etrpno.requestFocus();
			Toast.makeText(this, "Please Re-enter your mobile number.", Toast.LENGTH_SHORT).show();
		}		
		else if(rpno.length() != 8 && rpno.length() != 10){		
			etrpno.requestFocus();
			etrpno.selectAll();
			Toast.makeText(this, "Please Re-enter your valid mobile number.", Toast.LENGTH_SHORT).show();
		}
		else if(!rpno.equals(pno)){		
			etrpno.requestFocus();
			etrpno.selectAll();
			Toast.makeText(this, "Mismatch your mobile number.", Toast.LENGTH_SHORT).show();
		}
		else if(password!=null && password.length()==0){		
			etpassword.requestFocus();
			Toast.makeText(this, "Please enter your password.", Toast.LENGTH_SHORT).show();			
		}		
		else
		{
			try{
				// A new code is made on each attempt that passes every check. It is stored in the
				// static field and handed to the task.
				code = Utils.generateCode();
				new CreateNewUser(fname, lname, pno, rpno, password, code).execute();
			}catch(Exception e){
				Toast.makeText(this, "Error => "+e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Its flags start false. doInBackground sets them, and onPostExecute reads them only after the
	 * background work has finished.
	 */
	class CreateNewUser extends AsyncTask<Void, Void, Void> {
		
	    private String fname, lname, pno, rpno, password, code;	
		private Boolean isNetConnected = false;
		private Boolean isUserCreated = false;
		private Boolean isPnoExist = false;
		private int success;
	    
	    public CreateNewUser(String fname, String lname, String pno, String rpno, String password, String code){
	    	super();
	    	this.fname = fname;
	    	this.lname = lname;
	    	this.pno = pno;
	    	this.rpno = rpno;
	    	this.password = password;
	    	this.code = code;
	    }
	   
	    /**
	     * Before starting background thread
	     * Show progress animation
	     * */
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();	        
	        ivprogress.setVisibility(View.VISIBLE);
	    }
	 
	    /**
	     * creating user
	     * */
	    protected Void doInBackground(Void... args) {        
	    	// When there is no connection, no request is made and onPostExecute shows the
	    	// no-internet toast.
	    	if (Utils.isConnectingToInternet(SignUp.this)) {
	    		isNetConnected = true;	    	
	            
	            // Building Parameters
	            List<NameValuePair> params = new ArrayList<NameValuePair>();
	            params.add(new BasicNameValuePair("fname", fname));
	            params.add(new BasicNameValuePair("lname", lname));
	            params.add(new BasicNameValuePair("mobileNo", pno));
	            params.add(new BasicNameValuePair("reMobileNo", rpno));
	            params.add(new BasicNameValuePair("password", password));
	            params.add(new BasicNameValuePair("cCode", code));
	 
	            // getting JSON Object
	            JSONObject json = jsonParser.makeHttpRequest(URL.urlUserCreate, "POST", params);
	 
	            try {
					// Checking response
					success = json.getInt(TAG_SUCCESS);		
					
					if (success == 1) {						
						String id = json.getString(TAG_ID);	
						String fname = json.getString(TAG_FIRSTNAME);
						String lname = json.getString(TAG_LASTNAME);
						String pno = this.pno;
						// The session stores the value from SessionMgt.hashPassword(pno,
						// password), not the typed password that was sent in params.
						String pass = SessionMgt.hashPassword(pno, password);
						String CON = json.getString(TAG_CON);
						String UON = json.getString(TAG_UON);
						// This local shadows the task's code field, so the session saves the code
						// from the server reply.
						String code = json.getString(TAG_CODE);
						String isCodeDone = json.getString(TAG_IS_CODE_DONE);
													
						//save session in sharedpreference
						SessionMgt.createSession(SignUp.this, id, fname, lname, pno, pass, CON, UON, code, isCodeDone);
            		
						isUserCreated = true;						
					}
					else if(success == 2){
						isPnoExist = true;
					}
					else{
						isUserCreated = false;
					}					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}	    		
	    	}
	    	else{
	    		isNetConnected = false;	    		
	    	}    	           
	        return null;
	    }	 
	    /**
	     * After completing background task hide the progress animation
	     * **/
	    @Override
	    protected void onPostExecute(Void result){
	        super.onPostExecute(result);	                      
	        ivprogress.setVisibility(View.INVISIBLE);
	                
	       if(isNetConnected){	    	   
	    	   if(isUserCreated){
	    		    // Reads SessionMgt.S_PHONE and S_CODE after createSession has run. Finishing
	    		    // SignUp keeps it out of the back stack behind ConfirmCode.
	    		    Utils.sendSMS(SessionMgt.S_PHONE, SessionMgt.S_CODE);
	    			Intent i = new Intent(SignUp.this, ConfirmCode.class);			
	 				startActivity(i);
	 				SignUp.this.finish();
	    	   }
	    	   else if(isPnoExist){
	    		   // The number field's text is selected so the user can type a different number
	    		   // straight away.
	    		   Toast.makeText(SignUp.this, "User already registered with this mobile number once.", Toast.LENGTH_SHORT).show();	    	 
	    		   etpno.requestFocus();
	    		   etpno.selectAll();
	    	   }
	    	   else{
	    		   Toast.makeText(SignUp.this, "Error in create user. Please try later.", Toast.LENGTH_SHORT).show();	    	  
	    	   }       	   
	       }
	       else{
	    	   Toast.makeText(SignUp.this, "No internet connection.", Toast.LENGTH_SHORT).show();       	 
	       }   
	    }	 
	}	
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes this activity. LogIn is then started explicitly, and
		// overridePendingTransition follows startActivity so the custom animation applies to that
		// switch.
		super.onBackPressed();
		Intent i = new Intent(SignUp.this, LogIn.class); 
		startActivity(i);
		overridePendingTransition(R.anim.come_in, R.anim.come_out);	
		finish();		
	}
	
}

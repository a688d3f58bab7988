/*
 * Shows the signed-in user's sent mail as a checkable list, lets the user discard ticked mails,
 * and opens TemplateSent for a tapped row. Each load (loadMailList) runs GetSentList, which first
 * draws the copy cached in the default SharedPreferences, then fetches the server list and
 * rebuilds the rows or falls back to that cache. The fragment fields sentMailList and attachList
 * hold the current data, and every new SentListviewAdapter takes its own copy of them. The static
 * selectedMailIdList and counter nr record ticked rows; invalidateOptionsMenu makes
 * onPrepareOptionsMenu show the discard item while nr is non-zero. discardMail posts the selected
 * ids through DeleteFromSent, which reloads the list when the delete succeeds.
 */
package com.selridex.hello;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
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

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSentbox extends Fragment {

	private ListView lvsent;
	private LinearLayout llsent;
	private ImageView ivnomsg;
	private ImageView ivprogress;
	
	private SharedPreferences appSharedPrefs;
	private SharedPreferences.Editor prefsEditor;
	
	/**
	 * One parser serves both background tasks, for the list request and for the delete request.
	 */
	JSONParser jsonParser = new JSONParser();
	
	// JSON Node names
    private static final String TAG_SUCCESS = "success";
    /**
     * Keys read from each mail object in the server's "mail" array, plus the "success" code
     * checked by both tasks.
     */
    private static final String TAG_SENT_MAIL = "mail";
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
    private static final String TAG_IS_TRASH = "isTrash";
    private static final String TAG_CON_SMALL = "insertedSmall";
    private static final String TAG_CON_BIG = "insertedBig";
    private static final String TAG_UON = "updatedOn";
    
    /**
     * Per-mail attachment text, read only when the mail's attachFiles count is not "0"; one line
     * per file, each holding three comma-separated parts.
     */
    private static final String TAG_FILE_INFO = "fileInfo";
    
    /**
     * Current sent mails and their attachments. GetSentList replaces or refills them, sometimes
     * from the background thread, so readers on the UI thread use an adapter's copy instead.
     */
    private ArrayList<Mail> sentMailList = new ArrayList<Mail>();
    private ArrayList<Attachment> attachList = new ArrayList<Attachment>();
    
    /**
     * Kept from onCreateOptionsMenu so refresh() can reach the refresh item; while it is still
     * null, refresh() does nothing.
     */
    private Menu optionsMenu;
    /**
     * Static, so the ticked mail ids and their count nr are shared by every instance of this
     * fragment. nr is raised and lowered by the row checkboxes, reset to 0 on each reload, and
     * read by onPrepareOptionsMenu.
     */
    private static final ArrayList<String> selectedMailIdList = new ArrayList<String>();
    private static int nr=0;
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_sentbox, container,
				false);
		
		// Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
		appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Views and preferences are set up before loadMailList below, because
		// GetSentList.onPreExecute reads the preferences and writes to these views at once.
		prefsEditor = appSharedPrefs.edit();
		
		// Reference
		lvsent = (ListView) rootView.findViewById(R.id.lvsent);
		ivnomsg = (ImageView) rootView.findViewById(R.id.ivnomsg);
		llsent = (LinearLayout) rootView.findViewById(R.id.llsent);
        ivprogress = (ImageView) rootView.findViewById(R.id.ivprogress);
        // The visibility of this spinner also serves as the busy flag: each task shows it in
        // onPreExecute and hides it in onPostExecute, and the refresh action reloads only while it
        // is invisible.
        ivprogress.setVisibility(View.INVISIBLE);

        // Loading animation
        AnimationDrawable frameAnimation = (AnimationDrawable) ivprogress.getDrawable();
        frameAnimation.setCallback(ivprogress);
        frameAnimation.setVisible(true, true);
		
		// Check Session
		checkSession();
				
		loadMailList();
		setRowClickListener();
		
		return rootView;
	}
    
    private void loadMailList(){
    	// The refresh item's progress view is removed again as soon as the task has been started,
    	// not when it finishes, because execute() returns at once.
    	refresh(true);
    	// Empties the data lists and the selection before the task runs. invalidateOptionsMenu
    	// then hides the discard item, since nr is now 0.
    	clearArrayLists();
    	getActivity().invalidateOptionsMenu();
    	
    	// For getting sent data from server
    	new GetSentList(getActivity()).execute();
    	
    	refresh(false);
    }
	
	private void setRowClickListener(){
		lvsent.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
	        @Override  
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	// The mail and its attachments come from the adapter's copy, which is what the row
	        	// shows; a reload refills sentMailList off the UI thread.
	        	SentListviewAdapter adapter = (SentListviewAdapter) parent.getAdapter();
	        	Mail m = (Mail) adapter.getItem(position);
	        	
                // Each field is read through toString().trim(), so a getter that returns null
                // would throw here.
                String mid = m.getMId().toString().trim();
        		String from = m.getFrom().toString().trim();
        		String noF = m.getNoF().toString().trim();
        		String to = m.getTo().toString().trim();
        		String mTo = m.getMTo().toString().trim();
        		String mToName = m.getMToName().toString().trim();
        		String mToNo = m.getMToNo().toString().trim();
        		String subject = m.getSubject().toString().trim();
        		String body = m.getBody().toString().trim();
        		String type = m.getType().toString().trim();
        		String attachno = m.getAttachNo().toString().trim();
        		String isTrash = m.getIsTrash().toString().trim();
        		String consmall = m.getConSmall().toString().trim();
        		String conbig = m.getConBig().toString().trim();
        		String uon = m.getUON().toString().trim();
        		String attachment = "";
    			// Joins every attachment whose mail id matches this mail into one line per file,
    			// as "stored, uploaded, size". For example, two files give "a1, x.jpg, 10\na2,
    			// y.pdf, 20\n".
    			for(int i=0;i<adapter.AttachList.size();i++){
    				Attachment a = adapter.AttachList.get(i);
    						
    				String refId = a.getMailid().toString().trim();
                	if(mid.equals(refId)){
                		String sname = a.getFsname().toString().trim();
                		String uname = a.getFuname().toString().trim();
                		String size = a.getFsize().toString().trim();
                		
                		attachment = attachment + sname + ", " + uname + ", " + size + "\n";
                	}
    			}
                   
                // TemplateSent receives every field as a string extra, keyed by the names below.
                Intent intentSent = new Intent(getActivity(), TemplateSent.class);
                intentSent.putExtra("mid", mid);
                intentSent.putExtra("from", from);
                intentSent.putExtra("noF", noF);
                intentSent.putExtra("to", to);
                intentSent.putExtra("mTo", mTo);
                intentSent.putExtra("mToName", mToName);
                intentSent.putExtra("mToNo", mToNo);
                intentSent.putExtra("subject", subject);
                intentSent.putExtra("body", body);
                intentSent.putExtra("type", type);
                intentSent.putExtra("attachno", attachno);
                intentSent.putExtra("isTrash", isTrash);
                intentSent.putExtra("consmall", consmall);
                intentSent.putExtra("conbig", conbig);
                intentSent.putExtra("uon", uon);
                intentSent.putExtra("attachment", attachment);
                
                startActivity(intentSent);
	        }  
	    });  
	}
	
	private void checkSession(){
		// Loads the stored session first. If SessionMgt then reports it expired, the login screen
		// is opened and the host activity finished; onCreateView still continues with loadMailList
		// afterwards.
		SessionMgt.getSessionData(getActivity());
		
		if(SessionMgt.isSessionExpired(getActivity())){
			startActivity(new Intent(getActivity(), LogIn.class));
        	getActivity().finish();
		}
	}
	
	private void clearArrayLists(){
		// removeAll with the list itself as argument empties that list.
		sentMailList.removeAll(sentMailList);
		attachList.removeAll(attachList);
		
		selectedMailIdList.removeAll(selectedMailIdList);
		nr = 0;
	}
	
	@Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The discard action is visible only while at least one row is ticked.
        if(nr==0){
        	menu.findItem(R.id.action_discard_mail).setVisible(false);
        }
        
        else{
		    menu.findItem(R.id.action_discard_mail).setVisible(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
		optionsMenu = menu;
		
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_refresh:
            	// Skips a new load while a task has the spinner showing, so two loads don't
            	// overlap. Offline, the load still runs and redraws from the cache, and this toast
            	// tells the user why.
            	if(ivprogress.getVisibility()==View.INVISIBLE){
    	        	loadMailList();
    	        }
            	if(!Utils.isConnectingToInternet(getActivity())){
    	    		Toast.makeText(getActivity(), "No internet connection.", Toast.LENGTH_SHORT).show();
    	    	}
    	        break;
    	        
    	    case R.id.action_discard_mail:
    	    	// Discard mail
    	    	discardMail();
    	        break;
            
            default:
                // Unhandled items go to the framework, and its result is returned.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    private void discardMail(){
    	int size = selectedMailIdList.size();
    	
    	// With nothing ticked, no request is sent.
    	if(size>0){
    		String mailId = "";
    		int i=0;
    		
    		for(i=0;i<(size-1);i++){
				mailId = mailId + selectedMailIdList.get(i).toString().trim() + ", ";
    		}
    		mailId = mailId + selectedMailIdList.get(i).toString().trim();
    		
    		// The request is sent with type "3" and isTrash "1", together with the current time
    		// from Utils.getDateTime.
    		String type = String.valueOf(3);
    		String isTrash = String.valueOf(1);
    		String uDate = Utils.getDateTime();
			
    		new DeleteFromSent(getActivity(), mailId, type, isTrash, uDate).execute();
    	}
    }
    
    private void refresh(Boolean shouldRefresh) {
        if (optionsMenu != null) {
        	final MenuItem refreshItem = optionsMenu.findItem(R.id.action_refresh);
        	if (refreshItem != null) {
	            // Swaps the refresh icon for an indeterminate progress layout, or restores the
	            // icon when the action view is set to null.
	            if (shouldRefresh) {
	                refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
	            } else {
	                refreshItem.setActionView(null);
	            }
        	}
        }
    }
    
    @Override
	public void onResume() {
		super.onResume();
		
		// Reload the list after a mail was deleted
		if(TemplateReplyForward.isMailDeleted.equalsIgnoreCase("true")){
			TemplateReplyForward.isMailDeleted = "false";
			
			loadMailList();
		}
	}
	
	/**
	 * Posts the comma-joined ids to urlMailDeleteFromBox in the background and reports the result
	 * on the UI thread. Only a reply with success == 1 counts as deleted.
	 */
	class DeleteFromSent extends AsyncTask<Void, Void, Void> {
        private Context context;
        
        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask runs these on different
         * threads in order, so no extra locking is used.
         */
        private Boolean isNetConnected = false;
        private Boolean isMailDeleted = false;
        
        private String mailId, type, isTrash, uDate;
        private int success;
        
        public DeleteFromSent(Context c, String mailId, String type, String isTrash, String uDate){
            this.context = c;
            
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
        protected Void doInBackground(Void... args) {
        	if(Utils.isConnectingToInternet(context)){
        		isNetConnected = true;
            	
        		// Building Parameters
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                
                params.add(new BasicNameValuePair("mailId", mailId));
                params.add(new BasicNameValuePair("type", type));
                params.add(new BasicNameValuePair("isTrash", isTrash));
                params.add(new BasicNameValuePair("uDate", uDate));
                
                // Getting JSON Object
                JSONObject json = jsonParser.makeHttpRequest(URL.urlMailDeleteFromBox, "POST", params);
                
                // A reply without an integer "success" throws JSONException; isMailDeleted then
                // stays false, and the error toast is shown.
                try{
                	success = json.getInt(TAG_SUCCESS);
                	
                	if (success == 1){
                		isMailDeleted = true;
                	}
                	
                	else{
                		isMailDeleted = false;
                	}
                	
                }
				catch(JSONException e){
                    e.printStackTrace();
                }
            }
        	
        	else{
        		isNetConnected = false;
        	}
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ivprogress.setVisibility(View.INVISIBLE);
            
            if(isNetConnected){
            	// A successful delete reloads through loadMailList, which also clears the static
            	// selection and hides the discard action.
            	if(isMailDeleted){
            		loadMailList();
            	}
            	
            	else{
            		Toast.makeText(context, "Error in deleting mail. Please try later.", Toast.LENGTH_SHORT).show();
            	}
            }
                
                else{
                	Toast.makeText(context, "No internet connection.", Toast.LENGTH_SHORT).show();
                }
        }  
    }
    
    // Get Sent List class
    class GetSentList extends AsyncTask<Void, Void, Void> {
        private Context context;
        
        private String userId;
        
        private Boolean isNetConnected = false;
        private Boolean isGetSentListDone = false;
        private Boolean isGetAttachedFile = false;
        
        private int success;
        
        public GetSentList(Context c){
            this.context = c;
            // The user id is taken once when the task is built, not when the request is sent.
            userId = SessionMgt.S_ID;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ivprogress.setVisibility(View.VISIBLE);
            
            String sentlist = appSharedPrefs.getString("sentMailList", null);
	            
            if(sentlist!=null){
	        	// The TypeToken keeps the element type for Gson, because a plain List class would
	        	// lose Mail at runtime. The field is assigned a new list, not refilled.
	        	sentMailList = new Gson().fromJson(sentlist, new TypeToken<List<Mail>>(){}.getType());
	        	
	        }
            
            String attachlist = appSharedPrefs.getString("sentAttachList", null);
            
            if(attachlist!=null){
	        	attachList = new Gson().fromJson(attachlist, new TypeToken<List<Attachment>>(){}.getType());
	        }
            
            // A fresh adapter copies the cached lists, so the old rows show while the request
            // runs.
            lvsent.setAdapter(new SentListviewAdapter(context));
            
            // When Utils.getListViewSizeCount reports zero rows, the list is hidden and the
            // no-message image is centered in llsent; otherwise the list is shown and the image
            // hidden.
            if(Utils.getListViewSizeCount(lvsent)==0){
        		lvsent.setVisibility(View.GONE);
        		ivnomsg.setVisibility(View.VISIBLE);
        		
        		llsent.setGravity(Gravity.CENTER);
        	}
        	else{
        		ivnomsg.setVisibility(View.GONE);
        		lvsent.setVisibility(View.VISIBLE);

        		llsent.setGravity(Gravity.NO_GRAVITY);
        	}
        }
        
        @Override
        protected Void doInBackground(Void... args) {
        	if(Utils.isConnectingToInternet(context)){
        		isNetConnected = true;
        		
        		// Building Parameters
	            List<NameValuePair> params = new ArrayList<NameValuePair>();
	            params.add(new BasicNameValuePair("userId", userId));
	            
	            // Getting JSON Object
	            JSONObject json = jsonParser.makeHttpRequest(URL.urlGetSentList, "POST", params);
	            
	            try{
	            	success = json.getInt(TAG_SUCCESS);
	            	
	            	if (success == 1){
	            		isGetSentListDone = true;
	            		
	            		// Get Sent
	            		JSONArray SentMail = json.getJSONArray(TAG_SENT_MAIL);
	            		
	            		int mailSize = SentMail.length();
	                    // "sentSize" holds the size of the last parsed list, and "sentReply" the
	                    // exact array text it was parsed from.
	                    int pmsize = appSharedPrefs.getInt("sentSize", 0);
	                    
	                    // The cached copy is loaded instead only when the server list is the very
	                    // one it was made from.
	                    if(mailSize!=pmsize || !SentMail.toString().equals(appSharedPrefs.getString("sentReply", null))){
	                    	// Changed data: both lists are rebuilt from the reply, and the new
	                    	// lists, count and raw reply are stored for the next comparison.
	                    	sentMailList.removeAll(sentMailList);
	                    	attachList.removeAll(attachList);
		            		
		            		for(int i = 0; i<SentMail.length();i++){
			            		JSONObject f = SentMail.getJSONObject(i);
			            		
			            		String mid = f.getString(TAG_MID);
			            		String from = f.getString(TAG_FROM);
			            		String noF = f.getString(TAG_NOF);
			            		String to = f.getString(TAG_TO);
			            		String mto = f.getString(TAG_MTO);
			            		String mtoname = f.getString(TAG_MTO_NAME);
			            		String mtono = f.getString(TAG_MTO_NO);
			            		String subject = f.getString(TAG_SUBJECT);
			            		String body = f.getString(TAG_BODY);
			            		String type = f.getString(TAG_TYPE);
			            		String attachno = f.getString(TAG_ATTACHMENTS);
			            		String isTrash = f.getString(TAG_IS_TRASH);
			            		String consmall = f.getString(TAG_CON_SMALL);
			            		String conbig = f.getString(TAG_CON_BIG);
			            		String uon = f.getString(TAG_UON);
			            		
			            		// Every mail starts unticked, because the last constructor
			            		// argument is false.
			            		Mail m = new Mail(mid, from, noF, to, mto, mtoname, mtono, subject, body, type, attachno, isTrash, consmall, conbig, uon, false);
			            		
			            		// Storing mail each in Sent Mail List
			            		sentMailList.add(m);
			            		
			            		// Storing attachments each in Attach List if attachments count is not 0
			            		if(!attachno.equalsIgnoreCase("0")){
			            			// Example: the text "s1.jpg, photo.jpg, 2048\ns2.pdf, doc.pdf,
			            			// 512" gives two Attachment objects, each tagged with this
			            			// mail's id. Each line goes through Utils.removeNull and is
			            			// then split on commas; parts 0 to 2 are read, so a line with
			            			// fewer than three parts throws
			            			// ArrayIndexOutOfBoundsException.
			            			String finfo = f.getString(TAG_FILE_INFO);
			                		
			                		String fileinfo[] = finfo.split("\n");
			                		fileinfo = Utils.removeNull(fileinfo);

			                		for(int j=0;j<fileinfo.length;j++){
			                			String fpart[] = fileinfo[j].split(",");
			                			fpart = Utils.removeNull(fpart);
		                				
		                				String fsname = fpart[0].toString().trim();
		                				String funame = fpart[1].toString().trim();
		                				String fsize = fpart[2].toString().trim();
		                				
		                				Attachment a = new Attachment(fsname, funame, fsize, mid);
		                				attachList.add(a);
		                				
		                				isGetAttachedFile = true;
		                			}
			            		}
			                	
			                	else{
			                		isGetAttachedFile = true;
			                	}
		            		}
		            		
		            		isGetAttachedFile = true;
		            		
		            		// Setting data for sharedpreferences
		            		JsonArray jsSentMailListArray = new Gson().toJsonTree(sentMailList).getAsJsonArray();
		                    prefsEditor.putString("sentMailList", jsSentMailListArray.toString());
		                    prefsEditor.putInt("sentSize", sentMailList.size());
		                    prefsEditor.putString("sentReply", SentMail.toString());
		            		
		            		JsonArray jsAttachListArray = new Gson().toJsonTree(attachList).getAsJsonArray();
		                    prefsEditor.putString("sentAttachList", jsAttachListArray.toString());
		                    prefsEditor.putInt("sentAttachSize", attachList.size());
		                    
		                    // commit() writes synchronously, which is acceptable here because this
		                    // runs on the background thread.
		                    prefsEditor.commit();
	                    }
	                    
	                    else{
	                    	// Unchanged data: the lists are cleared and then replaced by the
	                    	// stored copies, so the rows match what onPreExecute already drew.
	                    	sentMailList.removeAll(sentMailList);
	                    	attachList.removeAll(attachList);
	                    	
	                    	isGetAttachedFile = true;
	                    	
	                    	String sentlist = appSharedPrefs.getString("sentMailList", null);
	    		            
				            if(sentlist!=null){
					        	sentMailList = new Gson().fromJson(sentlist, new TypeToken<List<Mail>>(){}.getType());
					        	
					        }
				            
				            String attachlist = appSharedPrefs.getString("sentAttachList", null);
				            
				            if(attachlist!=null){
					        	attachList = new Gson().fromJson(attachlist, new TypeToken<List<Attachment>>(){}.getType());
					        }
	                    }
	            	}
	            	
	            	else{
	            		// A non-1 success code leads to the "Error in loading user mails" toast in
	            		// onPostExecute.
	            		isGetSentListDone = false;
	            	}
	            }
	            
	            catch(JSONException e){
	                e.printStackTrace();
	                isGetSentListDone = false;
	            }
            }
        	
        	else{
        		// Offline: the cached lists are loaded and all three flags set to true, so
        		// onPostExecute redraws from the cache instead of showing its own no-internet
        		// toast.
        		sentMailList.removeAll(sentMailList);
        		attachList.removeAll(attachList);
        		
        		isNetConnected = true;
        		isGetSentListDone = true;
        		isGetAttachedFile = true;
        		
				String sentlist = appSharedPrefs.getString("sentMailList", null);
	            
	            if(sentlist!=null){
		        	sentMailList = new Gson().fromJson(sentlist, new TypeToken<List<Mail>>(){}.getType());
		        	
		        }
	            
	            String attachlist = appSharedPrefs.getString("sentAttachList", null);
	            
	            if(attachlist!=null){
		        	attachList = new Gson().fromJson(attachlist, new TypeToken<List<Attachment>>(){}.getType());
		        }
        	}
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            if(isNetConnected){
                if(isGetSentListDone){
                	if(isGetAttachedFile){
                		// The reloaded rows show unticked, so the selection is dropped with them.
                		selectedMailIdList.removeAll(selectedMailIdList);
                		nr = 0;
                		((Activity) context).invalidateOptionsMenu();
                		// The new adapter copies the lists exactly as doInBackground left them.
                		lvsent.setAdapter(new SentListviewAdapter(context));
                		
                		if(Utils.getListViewSizeCount(lvsent)==0){
                    		lvsent.setVisibility(View.GONE);
                    		ivnomsg.setVisibility(View.VISIBLE);
                    		
                    		llsent.setGravity(Gravity.CENTER);
                    	}
                    	else{
                    		ivnomsg.setVisibility(View.GONE);
                    		lvsent.setVisibility(View.VISIBLE);
                    		
                    		llsent.setGravity(Gravity.NO_GRAVITY);
                    	}
                		
                		// The spinner is hidden last, after the rows are in place.
                		ivprogress.setVisibility(View.INVISIBLE);
                	}
                	
                	else{
                		ivprogress.setVisibility(View.INVISIBLE);
                		Toast.makeText(context, "Error in loading attachments. Please try later.", Toast.LENGTH_SHORT).show();
                	}
                }
                
                else{
                	ivprogress.setVisibility(View.INVISIBLE);
                	Toast.makeText(context, "Error in loading user mails. Please try later.", Toast.LENGTH_SHORT).show();
                }
            }
            
            else{
            	ivprogress.setVisibility(View.INVISIBLE);
            	Toast.makeText(context, "No internet connection.", Toast.LENGTH_SHORT).show();
            }
        }  

    }
	
	// Adapter for Sent ListView
 	private class SentListviewAdapter extends BaseAdapter{
 		
 		/**
 		 * A snapshot filled once in the constructor. Later reassignments or clears of the fragment
 		 * lists don't change rows that are already shown, until a new adapter is set.
 		 */
 		private ArrayList<Mail> SentMailList = new ArrayList<Mail>();
 		private ArrayList<Attachment> AttachList = new ArrayList<Attachment>();
 		private Context context;
 		
 		public SentListviewAdapter(Context context) {
 			this.context = context;
 			fillSentList();
 		}

 		private void fillSentList(){
 			SentMailList.removeAll(SentMailList);
 			AttachList.removeAll(AttachList);
 			
 			for (int i = 0; i < sentMailList.size(); i++) {
 				SentMailList.add(sentMailList.get(i));
 			}
 			
 			for (int i = 0; i < attachList.size(); i++) {
 				AttachList.add(attachList.get(i));
 			}
 		}
 			
 		@Override
 		public int getCount() {
 			return SentMailList.size();
 		}

 		@Override
 		public Object getItem(int position) {
 			return SentMailList.get(position);
 		}

 		@Override
 		public long getItemId(int position) {
 			// Row ids are simply positions; they are not mail ids.
 			return position;
 		}
 		 
 		@Override
 		public View getView(int position, View convertView, ViewGroup parent) {
 			Log.v("ConvertView", String.valueOf(position));
 			
 			viewHolder holder;
 			
 			// The view holder and the checkbox listener are created only when a row view is first
 			// inflated. Recycled views reuse both, and the holder is stored as the view's tag.
 			if (convertView == null) {
 				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 				convertView = inflater.inflate(R.layout.sent_list, null);
 			
 				holder = new viewHolder();
 				
 				holder.tvreceiver = (TextView) convertView.findViewById(R.id.tvreceiver);
 				holder.tvsubject = (TextView) convertView.findViewById(R.id.tvsubject);
 				holder.tvdate = (TextView) convertView.findViewById(R.id.tvdate);
 				holder.cbdata = (CheckBox) convertView.findViewById(R.id.cbdata);
 				holder.ivattachicon = (ImageView) convertView.findViewById(R.id.ivattachment);
 				
 				convertView.setTag(holder);
 				
			 	holder.cbdata.setOnClickListener( new View.OnClickListener() {  
	 		         public void onClick(View v) {  
	 		             CheckBox cb = (CheckBox) v ;
	 		             // The checkbox tag is reset to the bound mail at the end of each getView,
	 		             // so a recycled row toggles the mail it currently shows. The tick state
	 		             // is kept on the Mail object, so it survives scrolling.
	 		             Mail m = (Mail) cb.getTag();
	 		             m.setSelected(cb.isChecked());
	 		             
	 		             if(m.isSelected()){
	 		            	selectedMailIdList.add(m.getMId().toString().trim());
	 		            	
	 		            	nr=nr+1;
	 		            	getActivity().invalidateOptionsMenu();
	 		             }
	 		             
	 		             else{
	 		            	// remove(Object) drops the first equal id string. nr goes down by one
	 		            	// to match, and the menu is rebuilt to show or hide the discard item.
	 		            	selectedMailIdList.remove(m.getMId().toString().trim());
	 		            	 
	 		            	nr=nr-1;
	 		            	getActivity().invalidateOptionsMenu();
	 		            }
	 		         }  
	 		    });
 			} 
 			
 			else{
 				holder = (viewHolder) convertView.getTag();
 			}
 			
 			Mail mail = SentMailList.get(position);
 			String receiver = "";
 			int len = 0;
 			
 			String subject = mail.getSubject().toString().trim();
            String rNo = mail.getMToNo().toString().trim();
            String rName = mail.getMToName().toString().trim();
            
            String time = mail.getConSmall().toString().trim();
            
            // For getting receiver number and name
            String[] tmpReceiverNo = rNo.split(",");
            
            len = tmpReceiverNo.length;
            for(int i=0; i<len; i++){
            	String no = tmpReceiverNo[i].toString().trim();
            	
            	for(int j=0; j<GetCommonUsers.commonUserList.size(); j++){
            		String cno = GetCommonUsers.commonUserList.get(j).getPno().toString().trim();
            		String cname = GetCommonUsers.commonUserList.get(j).getName().toString().trim();
            		
            		if(no.equals(cno)){
            			if(len==1){
            				receiver = cname;
                		}
                		
                		else{
                			receiver = cname + " and " + String.valueOf(len-1) + "+ more";
                		}
            			break;
            		}
            	}
            }
            
            // For users those aren't common users
            if(receiver.equalsIgnoreCase("")){
            	String[] tmpReceiverName = rName.split(",");
                
            	int len1 = tmpReceiverName.length;
                if(len1>0){
                	if(len1==1){
                		receiver = tmpReceiverName[0].toString().trim();
                	}
                	
                	else{
                		receiver = tmpReceiverName[0].toString().trim() + " and " + String.valueOf(len1-1) + "+ more";
                	}
                }
            }
            
            String mailid = mail.getMId().toString().trim();
            // The icon is shown as soon as any attachment belongs to this mail. Each non-matching
            // entry before that sets it to GONE.
            for(int i=0; i<AttachList.size(); i++){
            	String mid = AttachList.get(i).getMailid().toString().trim();
 			
            	if(mailid.equals(mid)){
            		holder.ivattachicon.setVisibility(View.VISIBLE);
            		break;
            	}
            	
            	else{
            		holder.ivattachicon.setVisibility(View.GONE);
            	}
 		 	}
            
 			holder.tvsubject.setText(subject);
 			holder.tvreceiver.setText(receiver);
 			holder.tvdate.setText(time);
 			// setChecked doesn't fire the OnClickListener, so restoring the tick here doesn't
 			// change nr or the selection.
 			holder.cbdata.setChecked(mail.isSelected());
 			holder.cbdata.setTag(mail);
 			  
 			return convertView;
 		}

 		/**
 		 * Holds the row's child views, so findViewById runs only once per inflated row.
 		 */
 		final class viewHolder{
 			TextView tvreceiver, tvsubject, tvdate;
 			CheckBox cbdata;
 			ImageView ivattachicon;
 		}
 	}
}

/*
 * Shows the user's draft mails in a list, lets the user tick drafts to discard, and opens a tapped
 * draft in TemplateDraft. GetDraftList first paints the copy cached in default SharedPreferences,
 * then POSTs the user id, rebuilds draftMailList and attachList from the reply and writes both
 * back to the cache. DraftListviewAdapter copies those two lists when it is built, so each reload
 * ends by setting a new adapter. Row checkboxes fill the static selectedMailIdList and counter nr,
 * which decide whether the discard action is shown. DeleteFromDraft sends the joined selected ids
 * to the server and reloads the list on success.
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

public class FragmentDraft extends Fragment {
	
	/**
	 * One parser serves both background tasks for their POST requests.
	 */
	JSONParser jsonParser = new JSONParser();
	
	private ListView lvdraft;
	/**
	 * ivnomsg is shown in place of the list when it has no rows; ivprogress stays visible while a
	 * task is running, and the refresh item checks it.
	 */
	private ImageView ivnomsg,ivprogress;
	private LinearLayout lldraft;
	
	private SharedPreferences appSharedPrefs;
	private SharedPreferences.Editor prefsEditor;
	private Menu optionsMenu;
	
	/**
	 * These two references are replaced with new lists when Gson reads the cache, so the adapter
	 * copies whatever lists they point to at the moment it is built.
	 */
	private ArrayList<Mail> draftMailList = new ArrayList<Mail>();
	private ArrayList<Attachment> attachList = new ArrayList<Attachment>();
	/**
	 * Static, so the selection and nr are shared by every instance of this fragment; nr follows
	 * the number of ids added here.
	 */
	private static final ArrayList<String> selectedMailIdList = new ArrayList<String>();
	
	private static int nr=0;
    
    /**
     * The server marks a handled request by setting this key to 1.
     */
    private static final String TAG_SUCCESS = "success";
    
    /**
     * JSON keys read from each object in the "mail" array of the draft-list reply.
     */
    private static final String TAG_DRAFT_MAIL = "mail";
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
     * Read only when a mail's attachFiles value is not "0"; it holds one attachment per line.
     */
    private static final String TAG_FILE_INFO = "fileInfo";
	
	@Override
	public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
		// The menu is requested here, but optionsMenu stays null until onCreateOptionsMenu stores
		// it, so the first refresh() calls do nothing.
		View rootView = layoutinflater.inflate(R.layout.fragment_draft,viewgroup, false);
		setHasOptionsMenu(true);
		
		appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefsEditor = appSharedPrefs.edit();
		
		lvdraft = (ListView) rootView.findViewById(R.id.lvdraft);
		ivnomsg = (ImageView) rootView.findViewById(R.id.ivnomsg);
		lldraft = (LinearLayout) rootView.findViewById(R.id.lldraft);
		
		ivprogress = (ImageView) rootView.findViewById(R.id.ivprogress);
		ivprogress.setVisibility(View.INVISIBLE);
		
		// The progress image's drawable must be an AnimationDrawable, or this cast throws.
		AnimationDrawable frameAnimation = (AnimationDrawable) ivprogress.getDrawable();
		frameAnimation.setCallback(ivprogress);
		frameAnimation.setVisible(true, true);
		
		// The session is checked before loading; if it has expired, LogIn starts and the activity
		// finishes, but the load below is still started.
		checkSession();
		loadMailList();
		setRowClickListener();
		
		return rootView;
	}
	
	private void loadMailList(){
		// The action-bar progress view is set here and removed at the end of this method, before
		// the task finishes; ivprogress is what tracks the running task.
		refresh(true); // To run the refresh icon
		
		// Clears the selection and nr with the lists, so the invalidated menu hides discard until
		// something is ticked again.
		clearArrayLists();
		
		getActivity().invalidateOptionsMenu();
		
		new GetDraftList(getActivity()).execute();
		
		refresh(false);
	}
	
	private void setRowClickListener(){
		lvdraft.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The mail and its attachments come from the adapter's copy, which is what the row
				// shows; a reload refills draftMailList off the UI thread.
				DraftListviewAdapter adapter = (DraftListviewAdapter) parent.getAdapter();
				// Taken from the adapter so that the row index matches the list the user sees.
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
				
				// Rebuilds the attachment text one line per attachment of this mail, e.g. "a.pdf,
				// x1, 20\n" for one file, the same shape the server's fileInfo uses.
				String attachment = "";
				for(int i = 0; i<adapter.AttachList.size(); i++){
					Attachment attach = (Attachment) adapter.AttachList.get(i);
					String refid = attach.getMailid().toString().trim();

					if(mid.equals(refid)){
						String sname = attach.getFsname().toString().trim();
						String uname = attach.getFuname().toString().trim();
						String size = attach.getFsize().toString().trim();
						
						attachment = attachment + sname + ", " + uname + ", " + size + "\n"; 
					}
				}
				
				// Every field goes to TemplateDraft as a trimmed string extra; "attachment" is
				// empty when the mail has no attachments.
				Intent intentDraft = new Intent(getActivity(), TemplateDraft.class);
				intentDraft.putExtra("mid", mid);
				intentDraft.putExtra("from", from);
				intentDraft.putExtra("noF", noF);
				intentDraft.putExtra("to", to);
				intentDraft.putExtra("mTo", mTo);
				intentDraft.putExtra("mToName", mToName);
				intentDraft.putExtra("mToNo", mToNo);
				intentDraft.putExtra("subject", subject);
				intentDraft.putExtra("body", body);
				intentDraft.putExtra("type", type);
				intentDraft.putExtra("attachno", attachno);
				intentDraft.putExtra("isTrash", isTrash);
				intentDraft.putExtra("consmall", consmall);
				intentDraft.putExtra("conbig", conbig);
				intentDraft.putExtra("uon", uon);
				intentDraft.putExtra("attachment", attachment);
				startActivity(intentDraft);
			}
			
		});
	}
	
	private void checkSession() {
		SessionMgt.getSessionData(getActivity());
		// The double negation leaves the value unchanged, so this branch runs when
		// isSessionExpired returns true.
		if (!!SessionMgt.isSessionExpired(getActivity())) {
			Intent intent = new Intent(getActivity(), LogIn.class);
			startActivity(intent);
			getActivity().finish();
		}
	}
	
	private void clearArrayLists() {
		// removeAll with the list itself empties it.
		draftMailList.removeAll(draftMailList);
		attachList.removeAll(attachList);

		selectedMailIdList.removeAll(selectedMailIdList);
		// The selection is emptied in the line above, so the count is reset with it.
		nr=0;
	}
	
	@Override
		 public void onPrepareOptionsMenu(Menu menu) {
		        super.onPrepareOptionsMenu(menu);
		        
		        // Discard is hidden only while nr is zero, so any ticked row shows it.
		        if(nr==0)
		        {
		        	menu.findItem(R.id.action_discard_mail).setVisible(false);
		        }
		        else
		        {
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

		        switch (item.getItemId()) {
		            case R.id.action_refresh:
		            	// ivprogress is visible only while a task runs, so a refresh during a load
		            	// or delete is ignored.
		            	if(ivprogress.getVisibility()==View.INVISIBLE)
						{
		            		loadMailList();
						}
		            	
		            	// The toast shows even when a load was started; GetDraftList then falls
		            	// back to the cache without a toast of its own.
		            	if (!Utils.isConnectingToInternet(getActivity())){
	        				Toast.makeText(getActivity(), "No internet connection.", Toast.LENGTH_SHORT).show();
	        			}
		            	
		            	return true;
		            	
		            case R.id.action_discard_mail:
		            	discardMail();
		            	return true;
		        	
		            default:
		            	return super.onOptionsItemSelected(item);
		        }
		        
		    }
		 
		private void discardMail(){
			int count = selectedMailIdList.size();
			if (count > 0) {
				String mailId = "";
				int i;
				// Joins the ids with ", " and adds the last one after the loop, e.g.
				// ["12","15","20"] gives "12, 15, 20".
				for(i=0;i<count-1;i++)
				{
					mailId = mailId + selectedMailIdList.get(i).toString().trim() + ", ";
				}
				mailId = mailId + selectedMailIdList.get(i).toString().trim();
				// The server receives type "3", isTrash "0" and the current time from
				// Utils.getDateTime with the id string.
				String type = String.valueOf(3);
				String isTrash = String.valueOf(0);
				String uDate = Utils.getDateTime();
				
				new DeleteFromDraft(getActivity(), mailId, type, isTrash, uDate).execute();
			}
		}
			 
     private void refresh(Boolean refreshing) {
		    // optionsMenu is null before onCreateOptionsMenu has run, and the refresh item may be
		    // missing from the menu.
		    if (optionsMenu != null) {
		    	MenuItem refreshItem = optionsMenu.findItem(R.id.action_refresh);
		        if (refreshItem != null) {
		            if (refreshing) {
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
   	 // TemplateReplyForward sets these static flags elsewhere; they are reset before the reload so
   	 // that each change causes just one reload.
   	 if(TemplateReplyForward.isMailDeleted.equalsIgnoreCase("true") || TemplateReplyForward.isDraftUpdated.equalsIgnoreCase("true"))
   	 {
   		TemplateReplyForward.isMailDeleted = "false";
   		TemplateReplyForward.isDraftUpdated = "false";
   		loadMailList();
   	 }
     }
	
	/**
	 * Paints the cached list in onPreExecute, fetches in doInBackground, and shows the result or a
	 * toast in onPostExecute, keeping ivprogress visible throughout.
	 */
	class GetDraftList extends AsyncTask<Void, Void, Void> {
		 
        private Context context;
 		private String userId;
 		
 		private Boolean isNetConnected=false;
 		private Boolean isGetDraftListDone=false, isGetAttachedFile=false;
 		private int success;
 		
        public GetDraftList(Context context){
        	this.context=context;
        	// The user id is read once when the task is built, not when it runs.
        	this.userId = SessionMgt.S_ID;
        }
 
        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            ivprogress.setVisibility(View.VISIBLE);
            
            // The cache written by an earlier successful load is shown at once, so the list has
            // content before the request returns.
            String draftlist = appSharedPrefs.getString("draftMailList",null);
            if (draftlist !=null) {
            	draftMailList = new Gson().fromJson(draftlist,  new TypeToken<List<Mail>>(){}.getType());
			}
			
			String attachlist = appSharedPrefs.getString("draftAttachList",null);
			if (attachlist !=null) {
				attachList = new Gson().fromJson(attachlist,new TypeToken<List<Attachment>>(){}.getType());
			}

			lvdraft.setAdapter(new DraftListviewAdapter(context));
			// A count of zero swaps the list for the centred no-messages image.
			if(Utils.getListViewSizeCount(lvdraft) == 0)
			{
				lvdraft.setVisibility(View.GONE);
				ivnomsg.setVisibility(View.VISIBLE);
				lldraft.setGravity(Gravity.CENTER);
			}
			else
			{
				ivnomsg.setVisibility(View.GONE);
				lvdraft.setVisibility(View.VISIBLE);
				lldraft.setGravity(Gravity.NO_GRAVITY);
			}
        }
        
        @Override
        protected Void doInBackground(Void... args) 
        {
        	if (Utils.isConnectingToInternet(context)) {
            	isNetConnected=true;
            	
     			List<NameValuePair> params = new ArrayList<NameValuePair>();
     			
    			params.add(new BasicNameValuePair("userId", userId));
    			
    			// The reply must carry "success"; with 1 it also has the "mail" array.
    			JSONObject json = jsonParser.makeHttpRequest(URL.urlGetDraftList, "POST", params);
     			
    			try {
     				success = json.getInt(TAG_SUCCESS);
					
     				if (success == 1) {
     					isGetDraftListDone=true;
     					
     					JSONArray draftMail = json.getJSONArray(TAG_DRAFT_MAIL);
     					
     					draftMail.length();
     					appSharedPrefs.getInt("draftSize",0);
     						// The lists are emptied just before they are rebuilt, so a failed
     						// reply leaves them as the cache filled them.
     						draftMailList.removeAll(draftMailList);
     						attachList.removeAll(attachList);
     		 				
     		 				for (int i = 0; i < draftMail.length(); i++) {
     		 					
     		 					JSONObject c = draftMail.getJSONObject(i);
     		 					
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
     		 					
     		 					// Each draft starts unticked; the final argument is the selected
     		 					// flag.
     		 					Mail mail = new Mail(mid, from, noF, to, mto, mtoname, mtono, subject, body, type, attachno, isTrash, consmall, conbig, uon, false);
     		 					draftMailList.add(mail);
     		 					
     		 					// Mails with attachFiles "0" add nothing to attachList.
     		 					if(!attachno.equalsIgnoreCase("0"))
     		 					{
     		 						String finfo = c.getString(TAG_FILE_INFO);
         		 					// fileInfo holds lines split on "\n"; both the lines and their
         		 					// comma fields go through Utils.removeNull before they are
         		 					// indexed.
         		 					String[] fileinfo = finfo.split("\n");

         		 					fileinfo = Utils.removeNull(fileinfo);
         		 					
         		 					for(int j=0; j<fileinfo.length; j++){
         		 						String[] fpart = fileinfo[j].split(",");
         		 						fpart = Utils.removeNull(fpart);
         		 						
         		 						// Uses the first three comma fields, e.g. "a.pdf, x1, 20"
         		 						// gives "a.pdf", "x1" and "20", tied to this mail's id.
         		 						String fsname = fpart[0].toString().trim();
         		 						String funame = fpart[1].toString().trim();
         		 						String fsize = fpart[2].toString().trim();
         		 						
         		 						Attachment attach = new Attachment(fsname, funame, fsize, mid);
         		 						attachList.add(attach);
         		 						isGetAttachedFile = true;
         		 					}
     		 					}
     		 					else
     		 					{
     		 						isGetAttachedFile = true;
     		 					}
     		 				}
     		 				
     		 				// Set once the loop ends, whatever the attachment counts were.
     		 				isGetAttachedFile = true;
     		 				
     		 				// Writes both lists and their sizes to the cache that onPreExecute and
     		 				// the offline branch read; commit writes synchronously on this
     		 				// background thread.
     		 				JsonArray jsDraftMailListArray = new Gson().toJsonTree(draftMailList).getAsJsonArray();
     		 				prefsEditor.putString("draftMailList", jsDraftMailListArray.toString());
							prefsEditor.putInt("draftSize", draftMailList.size());
		 					 
 		 					JsonArray jsAttachListArray = new Gson().toJsonTree(attachList).getAsJsonArray();
 		 					prefsEditor.putString("draftAttachList", jsAttachListArray.toString());
							prefsEditor.putInt("draftAttachSize", attachList.size());
							prefsEditor.commit();
                     } else {
                    	// A reply whose success value is not 1 leads to the "Error in loading user
                    	// mails" toast.
                    	isGetDraftListDone = false;  
 					}
    			} catch (JSONException e) {
     				e.printStackTrace();
     				isGetDraftListDone = false;
     			}
            } else {
            	// Offline, the lists are refilled from the cache and all flags are set true, so
            	// onPostExecute shows the cached list as if the load had succeeded.
            	draftMailList.removeAll(draftMailList);
            	attachList.removeAll(attachList);
            	isNetConnected=true;
            	isGetDraftListDone = true;
            	isGetAttachedFile = true;
            	
            	String draftlist = appSharedPrefs.getString("draftMailList",null);
            	if (draftlist !=null) {
            		draftMailList = new Gson().fromJson(draftlist,  new TypeToken<List<Mail>>(){}.getType());
     			}
     			
     			String attachlist = appSharedPrefs.getString("draftAttachList",null);
     			if (attachlist !=null) {
     				attachList = new Gson().fromJson(attachlist,new TypeToken<List<Attachment>>(){}.getType());
     			}
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) 
        {
            super.onPostExecute(result);
            
            // Each flag that stayed false picks its own toast; in every branch ivprogress is
            // hidden.
            if (isNetConnected) {
    			if (isGetDraftListDone) {
    				if (isGetAttachedFile) {
    					// The reloaded rows show unticked, so the selection is dropped with them.
    					selectedMailIdList.removeAll(selectedMailIdList);
    					nr=0;
    					((Activity) context).invalidateOptionsMenu();
    					// A new adapter is needed because the adapter only copies the fragment
    					// lists when it is built.
    					lvdraft.setAdapter(new DraftListviewAdapter(context));
						if(Utils.getListViewSizeCount(lvdraft) == 0)
						{
							lvdraft.setVisibility(View.GONE);
							ivnomsg.setVisibility(View.VISIBLE);
							lldraft.setGravity(Gravity.CENTER);
						}
						else
						{
							ivnomsg.setVisibility(View.GONE);
							lvdraft.setVisibility(View.VISIBLE);
							lldraft.setGravity(Gravity.NO_GRAVITY);
						}
						ivprogress.setVisibility(View.INVISIBLE);
    				} else {
     					ivprogress.setVisibility(View.INVISIBLE);
     					Toast.makeText(context,"Error in loading attachments. Please try later.", Toast.LENGTH_SHORT).show();
     				}
     			} else {
    				ivprogress.setVisibility(View.INVISIBLE);
 					// Error in loading messages
					Toast.makeText(context,"Error in loading user mails. Please try later.", Toast.LENGTH_SHORT).show();
    			}
    		} else {
    			ivprogress.setVisibility(View.INVISIBLE);
    			//Problem with internet connection
    			Toast.makeText(context,"No internet connection.", Toast.LENGTH_SHORT).show();
    		}
        }
    }
	
	/**
	 * Holds its own copies of the mail and attachment lists taken at construction, so later
	 * changes to the fragment lists only show after a new adapter is set.
	 */
	private class DraftListviewAdapter extends BaseAdapter {

		private Context context;
		
		private ArrayList<Mail> DraftMailList = new ArrayList<Mail>();
		private ArrayList<Attachment> AttachList = new ArrayList<Attachment>();

		public DraftListviewAdapter(Context c) 
		{
			super();
			this.context=c;
			
			fillDraftList();
		}
		
		/**
		 * The copies are shallow: they hold the same Mail objects, so a tick stored on a Mail
		 * through setSelected is shared with draftMailList.
		 */
		private void fillDraftList(){
			DraftMailList.removeAll(DraftMailList);
			AttachList.removeAll(AttachList);
			
			for(int i=0;i<draftMailList.size();i++)
  			{
 				DraftMailList.add((Mail) draftMailList.get(i));
  			}
			
			for(int i=0;i<attachList.size();i++)
  			{
 				AttachList.add((Attachment) attachList.get(i));
  			}
		}
			
		@Override
		public int getCount() {
			return DraftMailList.size();
		}

		@Override
		public Object getItem(int position) {
			return DraftMailList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, not mail ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Log.v("ConvertView", String.valueOf(position));
			
			final viewHolder holder;
			
			// Views are inflated only when none can be reused; a reused view brings its holder
			// back through its tag.
			if (convertView == null) 
			{
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				convertView = vi.inflate(R.layout.draft_list, null);

				holder = new viewHolder();
				
				holder.tvreceiver = (TextView) convertView.findViewById(R.id.tvreceiver);
				holder.tvsubject = (TextView) convertView.findViewById(R.id.tvsubject);
				holder.tvdate = (TextView) convertView.findViewById(R.id.tvdate);
				holder.cbdata = (CheckBox) convertView.findViewById(R.id.cbdata);
				holder.ivattachicon = (ImageView) convertView.findViewById(R.id.ivattachment);

				convertView.setTag(holder);
				
				// The listener is attached once per inflated view and reads the Mail from the
				// checkbox tag, which each bind resets, so a reused row acts on its current mail.
				holder.cbdata.setOnClickListener(new View.OnClickListener() {
		 			@Override
		 			public void onClick(View v) {
		 					CheckBox cb = (CheckBox) v;
		                    Mail mail = (Mail) cb.getTag();
		                    mail.setSelected(cb.isChecked());
		                    
		                    if(mail.isSelected()){
		           			 // Ids are trimmed both here and on removal, so the same string is
		           			 // added and later removed.
		           			 selectedMailIdList.add(mail.getMId().toString().trim());
		           			 nr++;
		           			 getActivity().invalidateOptionsMenu();
		           		 	}
		           		 	else{
		           			 // remove drops the first matching id, and nr falls by one to stay in
		           			 // step with the list size.
		           			 selectedMailIdList.remove(mail.getMId().toString().trim());
		           			 nr--;
		           			 getActivity().invalidateOptionsMenu();
		           		 	}
		           	 	}
		          	});

			} 
			else 
			{
				holder =(viewHolder) convertView.getTag();
			}
			
			Mail mail = DraftMailList.get(position);
			String rNo = mail.getMToNo().toString().trim();
			String rName = mail.getMToName().toString().trim();
			String subject = mail.getSubject().toString().trim();
			String time = mail.getConSmall().toString().trim();
			
			String receiver = "";
			// mToNo is a comma-separated list of numbers, each looked up in
			// GetCommonUsers.commonUserList.
			String[] tmpReceiverNo = rNo.split(",");
			int rlen = tmpReceiverNo.length;
			for(int i = 0; i<rlen; i++){
				String no = tmpReceiverNo[i].toString().trim();
				
				for(int j = 0; j<GetCommonUsers.commonUserList.size(); j++){
					String cno = GetCommonUsers.commonUserList.get(j).getPno().toString().trim();
					String cname = GetCommonUsers.commonUserList.get(j).getName().toString().trim();
					
					// Each matching number overwrites receiver, so the last listed number found
					// among the common users gives the name, e.g. "111, 222, 333" with only 222
					// known as Ann gives "Ann and 2+ more".
					if(no.equals(cno)){
						if(rlen == 1)
							receiver = cname;
						else
							receiver = cname + " and " + String.valueOf(rlen - 1) + "+ more";
						
						break;
					}
				}
				
			}
			
			// With no known number, the names in mToName are used, e.g. "Bob, Cy" gives "Bob and
			// 1+ more".
			if(receiver.equalsIgnoreCase("")){
				String[] tmpReceiverName = rName.split(",");
				int len = tmpReceiverName.length;
				if(len > 0){
					if(len == 1)
						receiver = tmpReceiverName[0].toString().trim();
					else
						receiver = tmpReceiverName[0].toString().trim() + " and " +String.valueOf(len - 1) + "+ more";
				}
			}
			
			String mailid = mail.getMId().toString().trim();
			// The icon is made visible and the loop ends at the first attachment of this mail;
			// each attachment of another mail before that sets it to GONE.
			for(int i = 0; i<AttachList.size(); i++){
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
			// The check state comes from the Mail, so a reused view shows its current row's tick
			// and not the previous one's.
			holder.cbdata.setChecked(mail.isSelected());
			holder.cbdata.setTag(mail);
			
			return convertView;
		}
		
		/**
		 * Caches the row's child views so findViewById runs only when a row is inflated.
		 */
		final class viewHolder 
		{
			ImageView ivattachicon;
			TextView tvreceiver;
			TextView tvsubject;
			TextView tvdate;

			CheckBox cbdata;
		}

	}
	
	/**
	 * On success, loadMailList reloads the list, which also clears the selection.
	 */
	class DeleteFromDraft extends AsyncTask<Void, Void, Void> {
		 
        /**
         * The id string is sent exactly as discardMail joined it.
         */
        private Context context;
        
        private String mailId, type, isTrash, uDate;
        
        private Boolean isNetConnected=false;
 		private Boolean isMailDeleted=false;
 		
 		private int success;
 		
        public DeleteFromDraft(Context context, String mailId, String type, String isTrash, String uDate){
        	this.context=context;
        	
        	this.mailId = mailId;
        	this.type = type;
        	this.isTrash = isTrash;
        	this.uDate = uDate;
        }
 
        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            // Showing ivprogress also blocks the refresh action until onPostExecute hides it.
            ivprogress.setVisibility(View.VISIBLE);
        }
 
        @Override
        protected Void doInBackground(Void... args) {
			 if (Utils.isConnectingToInternet(context)) {
				 isNetConnected=true;
				 
				 List<NameValuePair> params = new ArrayList<NameValuePair>();
				 params.add(new BasicNameValuePair("mailId", mailId));
				 params.add(new BasicNameValuePair("type",type));
			     params.add(new BasicNameValuePair("isTrash", isTrash));
			     params.add(new BasicNameValuePair("uDate",uDate));
				 
				 JSONObject json = jsonParser.makeHttpRequest(URL.urlMailDeleteFromBox, "POST", params);
				 
				 try {
					 // A JSONException is logged and leaves isMailDeleted false, so the error
					 // toast is shown.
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
				isNetConnected=false;
			}
 			return null;
        }
 
        @Override
        protected void onPostExecute(Void result) 
        {
            super.onPostExecute(result);
            
            ivprogress.setVisibility(View.INVISIBLE);
            
            // On success loadMailList reloads from the server; any failure leaves the list and the
            // selection as they were.
            if (isNetConnected) {
            	if(isMailDeleted){
            		// Reload the draft list after deleting
    				loadMailList();
    			} else {
					Toast.makeText(context,"Error in deleting mail. Please try later.", Toast.LENGTH_SHORT).show();
     			}
			} else {
				//No internet connection
				Toast.makeText(context,"No internet connection.", Toast.LENGTH_SHORT).show();
			}
        }
    }
}

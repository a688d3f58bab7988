/*
 * Shows one draft mail whose fields arrive as Intent extras, and lets the user download its
 * attachments, discard it or reopen it for editing. onCreate binds the views, then getData turns
 * the comma-separated receiver numbers and names into a display line and fills the attachment
 * list. Each attachment row's popup starts an AsyncTask that fetches one file or all files over
 * FTP into a dated folder under the app's external-storage directory. Discarding posts the mail id
 * to a server. Editing copies the draft into static fields of TemplateReplyForward and starts
 * ComposeMail, and onRestart closes this screen once that class's isDraftUpdated reads "true".
 */
package com.selridex.hello;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks itself; only the edit button is registered, so onClick handles just that id.
 */
public class TemplateDraft extends Activity implements View.OnClickListener {

	private TextView tvsubject,tvfrom,tvreceiver,tvdate,tvbody;
	private ImageButton ibedit;
	private ListView lvattachments;
	private TextView tvfiles,tvfilesopen;
	private LinearLayout llattachments;
	private ImageView ivprogress;
	/**
	 * Same "name<number>, " entries as the displayed receiver line, but without the "To : " prefix
	 * and keeping the trailing separator; handed to TemplateReplyForward on edit.
	 */
	private String replyReceiver;

	/**
	 * Intent extras kept as trimmed strings; receiver is later overwritten with the built display
	 * line, and mid, subject, body and attachment are reused by discard and edit.
	 */
	private String  mid,from,fromNumber,receiver,receiverId,receiverName,receiverNo,
	subject,body,type,attachno,isTrash,consmall,conbig,uon,attachment;

	//JSON Node Names
	private static final String TAG_SUCCESS="success";
	/**
	 * Shared by every DeleteFromDraft task this activity starts.
	 */
	JSONParser jsonParser=new JSONParser();

	/**
	 * Counts successful single-file downloads across all downloadAttachments tasks; being static,
	 * every task adds to the same number, and onResume resets it so the figure covers only the
	 * current visit to the screen.
	 */
	private static int downloadCount=0;

	/**
	 * Resolves name inside folder after canonicalizing both, so ".." segments and symbolic links
	 * are followed before the check. For folder "/sd/App/d" and name "../x" the target becomes
	 * "/sd/App/x", which does not start with "/sd/App/d/", so IOException is thrown; a name that
	 * resolves to the folder itself is rejected too, because the separator is required.
	 */
	private static File fileInFolder(String folder, String name) throws IOException {
		File dir=new File(folder).getCanonicalFile();
		File target=new File(dir, name).getCanonicalFile();
		if(!target.getPath().startsWith(dir.getPath()+File.separator)){
			throw new IOException("Invalid file name: "+name);
		}
		return target;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before getViews looks views up, and getViews must run before
		// getData, which writes into those views.
		setContentView(R.layout.template_draft);
		//keep screen ON while activity is running
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Shows the up arrow; its press arrives in onOptionsItemSelected as android.R.id.home.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		getViews();
		getData();
	}

	private void getViews(){
		tvsubject=(TextView)findViewById(R.id.tvsubject);
		tvfrom=(TextView)findViewById(R.id.tvfrom);
		tvreceiver=(TextView)findViewById(R.id.tvreceiver);
		tvdate=(TextView)findViewById(R.id.tvdate);
		tvbody=(TextView)findViewById(R.id.tvbody);
		ibedit=(ImageButton)findViewById(R.id.ibedit);
		lvattachments=(ListView)findViewById(R.id.lvattachments);
		tvfiles=(TextView)findViewById(R.id.tvfiles);
		tvfilesopen=(TextView)findViewById(R.id.tvfilesopen);
		llattachments=(LinearLayout)findViewById(R.id.llattachments);
		// The download summary panel stays hidden until a download task reports at least one saved
		// file.
		llattachments.setVisibility(View.GONE);
		ivprogress=(ImageView)findViewById(R.id.ivprogress);
		ivprogress.setVisibility(View.INVISIBLE);
		// The progress image's drawable must be an AnimationDrawable or this cast throws.
		// setVisible(true, true) restarts it from the first frame; afterwards the download tasks
		// only show or hide the view.
		final AnimationDrawable frameAnimation = (AnimationDrawable) ivprogress.getDrawable();
	    frameAnimation.setCallback(ivprogress);
	    frameAnimation.setVisible(true, true);

		ibedit.setOnClickListener(this);
	}

	private void getData(){
		Intent intentDraft=getIntent();
		// Every extra is read through toString(), so each key must be present in the Intent; a
		// missing one returns null here and throws NullPointerException.
		mid=intentDraft.getCharSequenceExtra("mid").toString().trim();
		from=intentDraft.getCharSequenceExtra("from").toString().trim();  //user name
		fromNumber=intentDraft.getCharSequenceExtra("noF").toString().trim();  //user number
		receiver=intentDraft.getCharSequenceExtra("to").toString().trim();  //name <number>
		receiverId=intentDraft.getCharSequenceExtra("mTo").toString().trim();  //receiver id
		receiverName=intentDraft.getCharSequenceExtra("mToName").toString().trim();  //receiver names seperated by ','
		receiverNo=intentDraft.getCharSequenceExtra("mToNo").toString().trim();  //receiver numbers seperated by ','
		subject=intentDraft.getCharSequenceExtra("subject").toString().trim();
		body=intentDraft.getCharSequenceExtra("body").toString().trim();
		type=intentDraft.getCharSequenceExtra("type").toString().trim();
		attachno=intentDraft.getCharSequenceExtra("attachno").toString().trim();
		isTrash=intentDraft.getCharSequenceExtra("isTrash").toString().trim();
		consmall=intentDraft.getCharSequenceExtra("consmall").toString().trim();
		conbig=intentDraft.getCharSequenceExtra("conbig").toString().trim();
		uon=intentDraft.getCharSequenceExtra("uon").toString().trim();  //updated on date
		attachment=intentDraft.getCharSequenceExtra("attachment").toString().trim();

		// Displayed as, for example, "Ann [111]".
		String sender=from+" ["+fromNumber+"]";

		// Numbers and names are paired by index: in the second pass the j-th name belongs to the
		// j-th number.
		String[] tmpReceiverNo=receiverNo.split(",");
		String[] tmpReceiverName=receiverName.split(",");
		//Remove Empty Sting
		tmpReceiverNo=Utils.removeNull(tmpReceiverNo);
		tmpReceiverName=Utils.removeNull(tmpReceiverName);
		int rlen=tmpReceiverNo.length;
		// Replaces the "to" extra read above; with no numbers the line stays just "To : ".
		receiver="To : ";
		replyReceiver="";
		if(rlen>0){
			// First pass: a number found in the common user list gets that list's name, using the
			// first match. The last number is handled in the block below rather than by this
			// loop's bound.
			for(int i=0;i<rlen-1;i++){
				String no=tmpReceiverNo[i].toString().trim();
				for(int j=0;j<GetCommonUsers.commonUserList.size();j++){
					String cno=GetCommonUsers.commonUserList.get(j).getPno().toString().trim();
					String cname=GetCommonUsers.commonUserList.get(j).getName().toString().trim();
					if(no.equals(cno)){
						receiver+=cname+"<"+no+">, ";
						replyReceiver+=cname+"<"+no+">, ";
						break;
					}
				}
			}
			{  //Last number analysis
				String no=tmpReceiverNo[rlen-1].toString().trim();
				for(int j=0;j<GetCommonUsers.commonUserList.size();j++){
					String cno=GetCommonUsers.commonUserList.get(j).getPno().toString().trim();
					String cname=GetCommonUsers.commonUserList.get(j).getName().toString().trim();
					if(no.equals(cno)){
						receiver+=cname+"<"+no+">, ";
						replyReceiver+=cname+"<"+no+">, ";
						break;
					}
				}
			}
			// Second pass: numbers not already on the line are named from the draft's own name
			// list. Example: numbers "111,222", names "Ann,Bob", and only 111 in the common list;
			// pass one gives "To : Ann<111>, ", pass two adds "Bob<222>, ", and trimming leaves
			// "To : Ann<111>, Bob<222>". A number that matches in neither list is left off.
			for(int k=0;k<rlen-1;k++){
				String no=tmpReceiverNo[k].toString().trim();
				if(!receiver.contains(no)){  //remove duplicate addresses
					for(int j=0;j<tmpReceiverName.length;j++){
						String rno=tmpReceiverNo[j].toString().trim();
						String rname=tmpReceiverName[j].toString().trim();
						if(no.equals(rno)){
							receiver+=rname+"<"+rno+">, ";
							replyReceiver+=rname+"<"+rno+">, ";
							break;
						}
					}
				}
			}
			{  //Last number analysis
				String no=tmpReceiverNo[rlen-1].toString().trim();
				if(!receiver.contains(no)){  //remove duplicate addresses
					for(int j=0;j<tmpReceiverName.length;j++){
						String rno=tmpReceiverNo[j].toString().trim();
						String rname=tmpReceiverName[j].toString().trim();
						if(no.equals(rno)){
							receiver+=rname+"<"+rno+">, ";
							replyReceiver+=rname+"<"+rno+">, ";
							break;
						}
					}
				}
			}
			//Every address ends with ", ", the last one's is dropped
			if(receiver.endsWith(", ")){
				// Only the display line is trimmed; replyReceiver keeps its trailing ", ".
				receiver=receiver.substring(0, receiver.length()-2);
			}
		}
		// conbig supplies the displayed date.
		String ion="Date : "+conbig;
		tvsubject.setText(subject);
		tvfrom.setText(sender);
		tvreceiver.setText(receiver);
		tvdate.setText(ion);
		tvbody.setText(body);
		//Show Attachments
		if(!attachment.equalsIgnoreCase("")){
			lvattachments.setAdapter(new AttachmentAdapter(this, attachment));
			// Called after the adapter is set, so the sizing sees the rows.
			Utils.getListViewSize(lvattachments);
		}

	}

	/**
	 * Backs the attachment ListView with three parallel lists filled from the attachment text, one
	 * entry per line; index i in each list describes the same file.
	 */
	private class AttachmentAdapter extends BaseAdapter{

		LayoutInflater myInflater;
		private String attachment;
		ArrayList<String> UserFile=new ArrayList<String>();
		ArrayList<String> ServerFile=new ArrayList<String>();
		ArrayList<String> SizeFile=new ArrayList<String>();

		public AttachmentAdapter(Context context,String attachments){
			myInflater=LayoutInflater.from(context);
			attachment=attachments;
			fillList();
		}

		/**
		 * Clears the lists, then splits attachment on newlines and each line on commas. A line
		 * such as "a7.pdf, Report.pdf, 12 KB" adds "a7.pdf" to ServerFile, "Report.pdf" to
		 * UserFile and "12 KB" to SizeFile. Each line needs at least three fields, or the indexing
		 * throws ArrayIndexOutOfBoundsException.
		 */
		private void fillList(){
			UserFile.removeAll(UserFile);
			ServerFile.removeAll(ServerFile);
			SizeFile.removeAll(SizeFile);
			//"serverFilename, UserFilename, size"
			String[] attachList=attachment.split("\n");
			for(int i=0;i<attachList.length;i++){
				String[] recordList=attachList[i].toString().trim().split(",");
				ServerFile.add(recordList[0].toString().trim());
				UserFile.add(recordList[1].toString().trim());
				SizeFile.add(recordList[2].toString().trim());
			}
		}

		@Override
		public int getCount() {
			return UserFile.size();
		}

		@Override
		public Object getItem(int position) {
			return UserFile.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id; rows have no other key.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final viewHolder holder;
			// A new row is inflated on every call and convertView is never reused, so the holder
			// serves only as the final reference the click listener captures.
			convertView=myInflater.inflate(R.layout.attachment_list, null);
			holder=new viewHolder();

			//UI views
			holder.tvdata=(TextView)convertView.findViewById(R.id.tvfilename);
			holder.ivcattachicon=(ImageView)convertView.findViewById(R.id.ivcattachicon);
			holder.tvdata.setText(UserFile.get(position)+"\n"+SizeFile.get(position));
			holder.ivcattachicon.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					// The popup is anchored to the tapped icon; position is final, so the menu
					// acts on this row's file.
					final PopupMenu popup =new PopupMenu(TemplateDraft.this, holder.ivcattachicon);
					popup.getMenuInflater().inflate(R.menu.popup_menu_server, popup.getMenu());
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
						public boolean onMenuItemClick(MenuItem item){
							switch(item.getItemId()){
							case R.id.save:
								String user_file=UserFile.get(position).toString().trim();
								String server_file=ServerFile.get(position).toString().trim();
								String file_size=SizeFile.get(position).toString().trim();
								// Save fetches only this row's file; Save all passes the adapter's
								// lists, which the task copies.
								new downloadAttachments(user_file,server_file,file_size).execute();
								break;
							case R.id.saveall:
								new downloadAllAttachments(UserFile,ServerFile,SizeFile).execute();
								break;
							}
							return true;
						}
					});
					popup.show();
				}
			});
			return convertView;
		}

		final class viewHolder{
			ImageView ivcattachicon;
			TextView tvdata;
		}

	}

	/**
	 * Downloads every attachment over one FTP session and reports how many were saved. The work
	 * runs on a background thread, while onPreExecute and onPostExecute toggle the progress image
	 * on the UI thread.
	 */
	private class downloadAllAttachments extends AsyncTask<Void, Void, Void>
	{
		private ArrayList<String> user_file,server_file,file_size;
		private Boolean isNetConnected;
		private String foldername,fpath;
		private int downloaded=0;

		/**
		 * Copies the three lists, so the task works on a snapshot of the adapter's entries.
		 */
		public downloadAllAttachments(ArrayList<String> UserFile,ArrayList<String> ServerFile,ArrayList<String> SizeFile){
			isNetConnected=false;
			user_file=new ArrayList<String>();
			server_file=new ArrayList<String>();
			file_size=new ArrayList<String>();
			user_file.removeAll(user_file);
			server_file.removeAll(server_file);
			file_size.removeAll(file_size);
			user_file.addAll(UserFile);
			server_file.addAll(ServerFile);
			file_size.addAll(SizeFile);
		}
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			ivprogress.setVisibility(View.VISIBLE);
		}
		@Override
		protected Void doInBackground(Void... arg0){
			if(Utils.isConnectingToInternet(TemplateDraft.this))
			{//If device has internet connection
				isNetConnected=true;
				FTPClient ftp=new FTPClient();
				try{
					ftp.connect(FTPInfo.FTP_HOST, FTPInfo.port);
					ftp.login(FTPInfo.FTP_USER, FTPInfo.FTP_PASS);
					// Passive mode and binary type are set before any transfer, so files are
					// fetched byte for byte.
					ftp.enterLocalPassiveMode();
					ftp.setFileType(FTP.BINARY_FILE_TYPE);

					/*Create download files in folder*/
					//Check SDCARD is Mounted or not
					if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){    
						//No SD Card Found
						Log.d("MyApp", "No SDCARD");
					}else{    //SD Card Found
						File folderpath = new File(Environment.getExternalStorageDirectory()+java.io.File.separator+getResources().getString(R.string.app_name));
						if (!folderpath.exists()) {
							folderpath.mkdirs();    //Create direcory (Folder)
						}
						// foldername is set only on this mounted branch; the Utils.getDate()
						// result names the subfolder, so calls returning the same value share one
						// folder.
						foldername=Utils.getDate();  //Get Current Date
						File file = new File(Environment.getExternalStorageDirectory()+java.io.File.separator+getResources().getString(R.string.app_name)+java.io.File.separator+foldername);
						if (!file.exists()) {
							file.mkdirs();
						}
					}
					fpath=Environment.getExternalStorageDirectory()+java.io.File.separator+getResources().getString(R.string.app_name)+java.io.File.separator+foldername+java.io.File.separator;
					for(int i=0;i<user_file.size();i++){
						String user=user_file.get(i).toString().trim();
						String server=server_file.get(i).toString().trim();
						String size=file_size.get(i).toString().trim();
						// The remote path is the app-name folder plus the server-side name, e.g.
						// "/" + app name + "/a7.pdf"; the local copy takes the user-facing name,
						// checked by fileInFolder.
						String remoteFile=java.io.File.separator+getResources().getString(R.string.app_name)+java.io.File.separator+server;//Server Folder name
						File downloadFile = fileInFolder(Environment.getExternalStorageDirectory()+java.io.File.separator+getResources().getString(R.string.app_name)+java.io.File.separator+foldername, user);
						//FTP CLIENT FILE DOWNLOAD
						if(!Utils.download(ftp, remoteFile, downloadFile)){
							continue;
						}
						downloaded++;
					}
					ftp.logout();
					ftp.disconnect();
				}catch(Exception e){
					e.printStackTrace();
					// Logout and disconnect are tried again here so the session is closed after a
					// failure; their own errors are only logged.
					try{
						ftp.logout();
						ftp.disconnect();
					}catch(Exception e1){
						e1.printStackTrace();
					}
				}
			}else{  //NO Internet Connection Available
				isNetConnected=false;
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result){
			super.onPostExecute(result);
			ivprogress.setVisibility(View.INVISIBLE);
			// A positive count shows the panel with the count and folder path; zero saved files
			// gives an error toast instead.
			if(isNetConnected){
				if(downloaded>0){  //If File Downloaded Success
					llattachments.setVisibility(View.VISIBLE);
					tvfiles.setText(Html.fromHtml(downloaded+" files downloaded"+"<br />"+"<small>"+fpath+"</small>"));
					tvfilesopen.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v){
							// The chooser asks another app for content, with the download folder
							// as the data URI and any MIME type.
							Intent i=new Intent(Intent.ACTION_GET_CONTENT);
						    Uri uri=Uri.parse(fpath);
						    i.setDataAndType(uri,"*/*");
						    startActivity(Intent.createChooser(i,"Open folder"));
						}	
					});

				}else{  //Error in file download
					Toast.makeText(TemplateDraft.this, "Error in file download.", Toast.LENGTH_SHORT).show();
				}
			}else{//No Internet Connection
				Toast.makeText(TemplateDraft.this, "No internet connection.", Toast.LENGTH_SHORT).show();
			}
		}	
	}

	/**
	 * Same FTP flow as downloadAllAttachments for a single file, but a success raises the shared
	 * static downloadCount instead of a per-task count.
	 */
	private class downloadAttachments extends AsyncTask<Void, Void, Void>
	{
		private String user_file,server_file,file_size,foldername,fpath;
		private Boolean isNetConnected,isFileDownloaded;

		public downloadAttachments(String user_file,String server_file,String file_size){
			isNetConnected=false;
			isFileDownloaded=false;
			this.user_file=user_file;
			this.server_file=server_file;
			this.file_size=file_size;
		}
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			ivprogress.setVisibility(View.VISIBLE);
		}
		@Override
		protected Void doInBackground(Void... arg0){
			if(Utils.isConnectingToInternet(TemplateDraft.this))
			{//If device has internet connection
				isNetConnected=true;
				FTPClient ftp=new FTPClient();
				try{
					ftp.connect(FTPInfo.FTP_HOST, FTPInfo.port);
					ftp.login(FTPInfo.FTP_USER, FTPInfo.FTP_PASS);
					ftp.enterLocalPassiveMode();
					ftp.setFileType(FTP.BINARY_FILE_TYPE);
					/*Create download files in folder*/
					//Check SDCARD is Mounted or not
					if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){    
						//No SD Card Found
						Log.d("MyApp", "No SDCARD");
					}else{    //SD Card Found
						File folderpath = new File(Environment.getExternalStorageDirectory()+java.io.File.separator+getResources().getString(R.string.app_name));
						if (!folderpath.exists()) {
							folderpath.mkdirs();    //Create direcory (Folder)
						}
						foldername=Utils.getDate();  //Get Current Date
						File file = new File(Environment.getExternalStorageDirectory()+java.io.File.separator+getResources().getString(R.string.app_name)+java.io.File.separator+foldername);
						if (!file.exists()) {
							file.mkdirs();
						}
					}
					String remoteFile=java.io.File.separator+getResources().getString(R.string.app_name)+java.io.File.separator+server_file;//Server Folder name
					File downloadFile = fileInFolder(Environment.getExternalStorageDirectory()+java.io.File.separator+getResources().getString(R.string.app_name)+java.io.File.separator+foldername, user_file);
					//FTP CLIENT FILE DOWNLOAD
					boolean retrieved=Utils.download(ftp, remoteFile, downloadFile);
					// fpath is built only after the transfer call returns. If an exception comes
					// first it stays null, but isFileDownloaded also stays false, so it is never
					// displayed.
					fpath=Environment.getExternalStorageDirectory()+java.io.File.separator+getResources().getString(R.string.app_name)+java.io.File.separator+foldername+java.io.File.separator;
					isFileDownloaded=retrieved;
					ftp.logout();
					ftp.disconnect();
				}catch(Exception e){
					e.printStackTrace();
					try{
						ftp.logout();
						ftp.disconnect();
					}catch(Exception e1){
						e1.printStackTrace();
					}
				}

			}else{  //NO Internet Connection Available
				isNetConnected=false;
			}

			return null;
		}
		@Override
		protected void onPostExecute(Void result){
			super.onPostExecute(result);
			ivprogress.setVisibility(View.INVISIBLE);
			if(isNetConnected){
				if(isFileDownloaded){  //If File Downloaded Success
					llattachments.setVisibility(View.VISIBLE);
					// Pre-increment: the first success after onResume shows 1 and the next shows
					// 2, even across separate tasks.
					tvfiles.setText(Html.fromHtml((++downloadCount)+" files downloaded"+"<br />"+"<small>"+fpath+"</small>"));
					tvfilesopen.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v){
							Intent i=new Intent(Intent.ACTION_GET_CONTENT);
						    Uri uri=Uri.parse(fpath);
						    i.setDataAndType(uri,"*/*");
						    startActivity(Intent.createChooser(i,"Open folder"));
						}	
					});

				}else{  //Error in file download
					Toast.makeText(TemplateDraft.this, "Error in file download.", Toast.LENGTH_SHORT).show();
				}
			}else{//No Internet Connection
				Toast.makeText(TemplateDraft.this, "No internet connection.", Toast.LENGTH_SHORT).show();
			}
		}	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.template_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id=item.getItemId();
		// Returning true marks home and discard as handled; any other item goes to the superclass.
		switch(id){
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_discard_mail:
			discardMail();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Sends the draft id with type "3", isTrash "0" and the current Utils.getDateTime() value; the
	 * numbers travel as strings.
	 */
	private void discardMail(){
		String mailId=mid.toString().trim();
		String type=String.valueOf(3);
		String isTrash=String.valueOf(0);
		String uDate=Utils.getDateTime();
		new DeleteFromDraft(this,mailId,type,isTrash,uDate).execute();
	}

	/**
	 * Posts the four values to URL.urlMailDeleteFromBox and treats a JSON "success" of 1 as
	 * deleted; any other value counts as a failure.
	 */
	class DeleteFromDraft extends  AsyncTask<Void,Void,Void>{
		private Context context;
		private String mailId,type,isTrash,uDate;
		private Boolean isNetConnected=false;
		private int success;
		private Boolean isMailDeleted=false;
		public DeleteFromDraft(Context context,String mailId,String type,String isTrash,String uDate) {
			super();
			this.context=context;
			this.mailId = mailId;
			this.type = type;
			this.isTrash = isTrash;
			this.uDate = uDate;
		}
		@Override
		protected Void doInBackground(Void... arg0){
			if(Utils.isConnectingToInternet(context)){
				isNetConnected=true;
				List<NameValuePair> params=new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("mailId", mailId));
				params.add(new BasicNameValuePair("type", type));
				params.add(new BasicNameValuePair("isTrash", isTrash));
				params.add(new BasicNameValuePair("uDate", uDate));
				JSONObject json=jsonParser.makeHttpRequest(URL.urlMailDeleteFromBox,"POST",params);
				try{
					success=json.getInt(TAG_SUCCESS);
					if(success==1){
						isMailDeleted=true;
					}else{
						isMailDeleted=false;
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
			}else{
				isNetConnected=false;
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void v){
			super.onPostExecute(v);
			if(isNetConnected){
				if(isMailDeleted){
					// On success the screen closes and TemplateReplyForward.isMailDeleted is set
					// to the string "true".
					TemplateDraft.this.finish();
					TemplateReplyForward.isMailDeleted="true";
				}else{
					Toast.makeText(context, "Error in deleting mail. Please try later.", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(context, "No internet connection.",Toast.LENGTH_SHORT).show();
			}
		}
	}
	@Override
	public void onClick(View v){
		switch(v.getId()){
		case R.id.ibedit:
			mailEdit();
			break;
		}
	}

	/**
	 * Copies the draft into static fields of TemplateReplyForward before starting ComposeMail;
	 * editMailId carries this draft's id and replyReceiver the pre-built "name<number>, " list.
	 */
	private void mailEdit(){
		TemplateReplyForward.editMailId=mid.toString().trim();
		TemplateReplyForward.forwardSubject=subject.toString().trim();
		TemplateReplyForward.forwardBody=body.toString().trim();
		TemplateReplyForward.forwardAttachment=attachment.toString().trim();
		TemplateReplyForward.replyReceiver=replyReceiver;
		startActivity(new Intent(TemplateDraft.this, ComposeMail.class));
	}

	@Override
	protected void onRestart(){
		super.onRestart();
		// Runs when the user returns to this screen; a "true" isDraftUpdated closes it.
		if(TemplateReplyForward.isDraftUpdated.equalsIgnoreCase("true")){
			TemplateDraft.this.finish();
		}
	}
	@Override
	protected void onResume(){
		super.onResume();
		// Resets the shared single-download count each time the screen comes to the front.
		downloadCount=0;
	}
}

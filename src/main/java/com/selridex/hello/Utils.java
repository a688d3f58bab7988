package com.selridex.hello;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.commons.net.ftp.FTPClient;

/**
 * Helpers shared by the screens: connectivity, string arrays, dates, list heights, the
 * confirmation code, the SMS the app sends and attachment downloads.
 */
public class Utils {

	public static boolean isConnectingToInternet(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			return info != null && info.isConnected();
		}
		return false;
	}

	// Drops null and blank entries, keeping the order of the rest.
	public static String[] removeNull(String[] values) {
		List<String> list = new ArrayList<String>();
		for (String s : values) {
			if (s != null && s.trim().length() > 0) {
				list.add(s);
			}
		}
		return list.toArray(new String[list.size()]);
	}

	// Keeps the first occurrence of each entry, in order; nulls are allowed.
	public static String[] removeDuplicate(String[] values) {
		LinkedHashSet<String> set = new LinkedHashSet<String>();
		for (String s : values) {
			set.add(s);
		}
		return set.toArray(new String[set.size()]);
	}

	// Today's date, safe as a folder name.
	public static String getDate() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	public static String getDateTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	// Sets the list's height so that all its rows show inside a scrolling screen.
	public static void getListViewSize(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		listView.setLayoutParams(params);
	}

	public static int getListViewSizeCount(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	// A four digit confirmation code.
	public static String generateCode() {
		return String.valueOf(1000 + new Random().nextInt(9000));
	}

	// Saves one server file into the local file, which is closed either way; a transfer that the
	// server refuses leaves no file behind and returns false.
	public static boolean download(FTPClient ftp, String remoteFile, File localFile) throws IOException {
		boolean retrieved;
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(localFile))) {
			retrieved = ftp.retrieveFile(remoteFile, out);
		}
		if (!retrieved) {
			localFile.delete();
		}
		return retrieved;
	}

	public static void sendSMS(String pno, String code) {
		send(pno, "Your Mobile Mail confirmation code is " + code);
	}

	public static void sendPassword(String pno, String pass) {
		send(pno, "Your Mobile Mail password is " + pass);
	}

	public static void sendInvitation(String pno, String invitation) {
		send(pno, invitation);
	}

	private static void send(String pno, String text) {
		SmsManager sms = SmsManager.getDefault();
		sms.sendMultipartTextMessage(pno, null, sms.divideMessage(text), null, null);
	}
}

/*
 * Matches device contacts against registered server users by phone number and stores the matches
 * in two static lists. The constructor first empties both lists, then rebuilds them from
 * GetContacts.contactList and FragmentInbox.userList, so those two lists must already be filled.
 * commonUserList holds one entry per matching contact and user pair, with the server id, the
 * server number and the device contact name, sorted by name. userList holds the same entries as
 * display strings.
 */
package com.selridex.hello;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GetCommonUsers {
	private Context context;

	public static ArrayList<String> userList = new ArrayList<String>();
	public static ArrayList<Contacts> commonUserList = new ArrayList<Contacts>();

	public GetCommonUsers(Context context) {
		this.context = context;
		clearUserList();
		getCommonUsers();
	}

	private void clearUserList() {
		userList.removeAll(userList);
		commonUserList.removeAll(commonUserList);
	}

	private void getCommonUsers() {
		for(int i=0;i<GetContacts.contactList.size();i++) {
			String cno = GetContacts.contactList.get(i).getPno().toString().trim();
			String cname = GetContacts.contactList.get(i).getName().toString().trim();
			// Spaces, dashes, brackets and plus signs are removed, and an 11- or 12-digit result
			// loses its first one or two digits. For example "+12 345-678-9012" becomes
			// "123456789012", which is 12 digits, then "3456789012".
			cno = cno.replaceAll("[\\s\\-()\\+]","");
			if (cno.length()==11){
				cno=cno.substring(1);
			}
			else if (cno.length()==12){
				cno=cno.substring(2);
			}
			for(int j=0;j<FragmentInbox.userList.size();j++) {
				String u_pno = FragmentInbox.userList.get(j).getPno().toString().trim();
				// The server number is compared only after trimming, so it must already be in the
				// shortened form to match.
				if(cno.equals(u_pno)) {
					String u_id = FragmentInbox.userList.get(j).getId().toString().trim();
					Contacts user = new Contacts(u_id, u_pno, cname, false);
					commonUserList.add(user);
				}
			}
		}

		Collections.sort(commonUserList, new Comparator<Contacts>() {

			@Override
			public int compare(Contacts lhs, Contacts rhs) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});

		for(int i=0;i<commonUserList.size();i++) {
			// Each entry is formatted as name<number>, for example "Anna Lee<3456789012>".
			userList.add(commonUserList.get(i).getName().toString()+"<"+commonUserList.get(i).getPno().toString()+">");
		}
	}
}

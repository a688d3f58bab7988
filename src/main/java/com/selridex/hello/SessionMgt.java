/*
 * Keeps the signed-in user's record in the app's default SharedPreferences and mirrors it into
 * public static fields that other screens read directly. createSession and clearSession each write
 * the store with a synchronous commit and then call getSessionData, so the statics match what was
 * just saved. isSessionExpired and isUserVerified only read the statics, so getSessionData must
 * run first in a fresh process or both checks see nulls. hashPassword derives the password value
 * kept in the session.
 */
package com.selridex.hello;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class SessionMgt {

	public static SharedPreferences loginPrefs;
	public static Editor loginEditor;

	/**
	 * Snapshot of the store filled by getSessionData; each field is null when its key is absent.
	 */
	public static String S_LAST_LOGIN_PNO = null;
	public static String S_ID = null;
	public static String S_FIRSTNAME = null;
	public static String S_LASTNAME = null;
	public static String S_PHONE = null;
	public static String S_PASSWORD = null;
	public static String S_CON = null;
	public static String S_UON = null;
	public static String S_CODE = null;
	public static String S_IS_CODE_DONE = null;

	public static void createSession(Context context, String id, String fname,
			String lname, String pno, String pass, String CON, String UON,
			String code, String isCodeDone) {

		loginPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		loginEditor = loginPrefs.edit();

		loginEditor.putString("id", id);
		loginEditor.putString("firstname", fname);
		loginEditor.putString("lastname", lname);
		loginEditor.putString("phone", pno);
		loginEditor.putString("password", pass);
		loginEditor.putString("createdOn", CON);
		loginEditor.putString("updatedOn", UON);
		loginEditor.putString("code", code);
		loginEditor.putString("iscodedone", isCodeDone);
		loginEditor.putString("lastloginpno", pno);

		loginEditor.commit();

		getSessionData(context);
	}

	public static void clearSession(Context context) {

		loginPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		loginEditor = loginPrefs.edit();

		// Passing null to putString removes the key, so later reads fall back to the null default.
		// The lastloginpno key is left alone and outlives the logout.
		loginEditor.putString("id", null);
		loginEditor.putString("firstname", null);
		loginEditor.putString("lastname", null);
		loginEditor.putString("phone", null);
		loginEditor.putString("password", null);
		loginEditor.putString("createdOn", null);
		loginEditor.putString("updatedOn", null);
		loginEditor.putString("code", null);
		loginEditor.putString("iscodedone", null);

		loginEditor.commit();

		getSessionData(context);
	}

	public static void getSessionData(Context context) {

		loginPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		S_ID = loginPrefs.getString("id", null);
		S_FIRSTNAME = loginPrefs.getString("firstname", null);
		S_LASTNAME = loginPrefs.getString("lastname", null);
		S_PHONE = loginPrefs.getString("phone", null);
		S_PASSWORD = loginPrefs.getString("password", null);
		S_CON = loginPrefs.getString("createdOn", null);
		S_UON = loginPrefs.getString("updatedOn", null);
		S_CODE = loginPrefs.getString("code", null);
		S_IS_CODE_DONE = loginPrefs.getString("iscodedone", null);
		S_LAST_LOGIN_PNO = loginPrefs.getString("lastloginpno", null);

	}

	public static Boolean isSessionExpired(Context context) {

		// Expired when any of these nine values is null; S_LAST_LOGIN_PNO is not checked, so it
		// can stay set while the session reports expired.
		if (S_ID != null && S_FIRSTNAME != null && S_LASTNAME != null
				&& S_PHONE != null && S_PASSWORD != null && S_CON != null
				&& S_UON != null && S_CODE != null && S_IS_CODE_DONE != null) {

			return false;
		}

		return true;
	}

	public static Boolean isUserVerified(Context context) {

		// Case-sensitive: only the exact text "true" counts as verified.
		if (S_CODE != null && "true".equals(S_IS_CODE_DONE)) {
			return true;
		}
		return false;
	}

	// The session keeps no password, only this salted hash of it for the Settings check.
	public static String hashPassword(String pno, String pass) {
		try {
			// The salt is the phone number's bytes in the platform default charset, with 10000
			// iterations and a 256-bit output, so the same phone and password always give the same
			// 32 bytes, which encode to 44 Base64 characters. A null pass or pno throws
			// NullPointerException.
			PBEKeySpec spec = new PBEKeySpec(pass.toCharArray(), pno.getBytes(), 10000, 256);
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
			return Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// A missing algorithm or bad key spec becomes an unchecked exception, so callers never
			// receive a null hash.
			throw new RuntimeException(e);
		}
	}

}

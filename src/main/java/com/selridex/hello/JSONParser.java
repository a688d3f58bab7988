/*
 * JSONParser turns the pairs into one form-encoded body, sends it with the given method and reads
 * the whole reply as UTF-8 JSON. For example, ("phone","555 1") and ("code",null) give
 * "phone=555+1&code=".
 */
package com.selridex.hello;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Posts form-encoded parameters to the web service and parses its reply. Never returns null: on
 * any failure the result is an empty JSONObject, so the callers' own error toasts show.
 */
public class JSONParser {

	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		try {
			StringBuilder form = new StringBuilder();
			for (NameValuePair p : params) {
				if (form.length() > 0) {
					form.append('&');
				}
				String value = p.getValue() == null ? "" : p.getValue();
				form.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(value, "UTF-8"));
			}
			// The method string is passed through as is, and setDoOutput makes every call write
			// the body.
			HttpURLConnection conn = (HttpURLConnection) new java.net.URL(url).openConnection();
			conn.setRequestMethod(method);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();

			// An HTTP error status makes getInputStream throw, which ends in the catch below.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				reply.write(buffer, 0, n);
			}
			in.close();
			conn.disconnect();
			return new JSONObject(reply.toString("UTF-8"));
		} catch (Exception e) {
			Log.e("JSONParser", "Request to " + url + " failed: " + e);
			// An empty object makes callers' json.getInt("success") throw JSONException, so they
			// take their error path.
			return new JSONObject();
		}
	}
}

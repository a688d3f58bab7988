/*
 * Static fields that carry reply, forward and delete state between screens, with flags held as the
 * strings "true" or "false".
 */
package com.selridex.hello;

public class TemplateReplyForward {
	public static String editMailId="";
	public static String replyReceiver="";
	
	public static String forwardSubject="";
	public static String forwardBody="";
	public static String forwardAttachment="";
	
	public static String isMailDeleted="false";
	public static String isMailRestored="false";
	public static String isDraftUpdated="false";
}

/*
 * Builds the addresses the client calls for users, mail boxes and attachments by joining one
 * server base with a service path. The base is read once, when the class initializes, so setting
 * hello.server afterwards changes none of the fields. The fields are public, static and not final,
 * so any code can reassign one at run time.
 */
package com.selridex.hello;

/**
 * The web service's addresses. The system property hello.server overrides the server.
 */
public class URL {

	/**
	 * Uses the default host only when the property is unset; a given value is used as is, so a
	 * trailing slash would leave a double slash before each path.
	 */
	private static final String SERVER = System.getProperty("hello.server", "http://www.service-host.example");

	public static String urlUserCreate       = SERVER + "/services/userInsertMOB.php";
	public static String urlUserLogin        = SERVER + "/services/userIsValid.php";
	public static String urlUpdateUserStatus = SERVER + "/services/userUpdateCCMOB.php";
	public static String urlUpdateUserInfo   = SERVER + "/services/userUpdateMOB.php";
	public static String urlFetchUserPassword= SERVER + "/services/userGetPass.php";
	public static String urlgetAllUsers      = SERVER + "/services/userGetAllMOB.php";
	public static String urlUserSignout      = SERVER + "/services/userLogoutMOB.php";
	
	public static String urlMailCompose           = SERVER + "/services/mailInsertMOB.php";
	public static String urlMailUpdate            = SERVER + "/services/mailUpdateMOB.php";
	/**
	 * Drafts have their own insert and update endpoints, separate from sent mail.
	 */
	public static String urlMailComposeForDraft   = SERVER + "/services/mailInsertDraftMOB.php";
	public static String urlMailUpdateForDraft    = SERVER + "/services/mailUpdateDraftMOB.php";
	public static String urlGetInboxList          = SERVER + "/services/mailGetInboxMOB.php";
	public static String urlGetSentList           = SERVER + "/services/mailGetSendBoxMOB.php";
	public static String urlGetDraftList          = SERVER + "/services/mailGetDraftMOB.php";
	public static String urlGetTrashList          = SERVER + "/services/mailGetTrashMOB.php";
	public static String urlMailDeleteFromBox     = SERVER + "/services/mailDeleteFromBoxMOB.php";
	public static String urlMailDeleteFromTrash   = SERVER + "/services/mailDeleteFromTrashMOB.php";
	public static String urlMailRestoreFromTrash   = SERVER + "/services/mailRestoreFromTrashMOB.php";
	
	/**
	 * These two live under a different directory from the other services.
	 */
	public static String urlAttachFile      = SERVER + "/old/service_InsertAttach.php";
	public static String urlGetAttachList   = SERVER + "/old/service_getAllAttach.php";

	/**
	 * This is the only field that ignores SERVER, so the override never moves it.
	 */
	public static String urlDownloadApk = "https://play.google.com/store/apps/details?id=com.selridex.hello";
	
}

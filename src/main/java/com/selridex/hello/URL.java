package com.selridex.hello;

public class URL {

	public static String urlUserCreate       = "http://www.service-host.example/services/userInsertMOB.php";
	public static String urlUserLogin        = "http://www.service-host.example/services/userIsValid.php";
	public static String urlUpdateUserStatus = "http://www.service-host.example/services/userUpdateCCMOB.php";
	public static String urlUpdateUserInfo   = "http://www.service-host.example/services/userUpdateMOB.php";
	public static String urlFetchUserPassword= "http://www.service-host.example/services/userGetPass.php";
	public static String urlgetAllUsers      = "http://www.service-host.example/services/userGetAllMOB.php";
	public static String urlUserSignout      = "http://www.service-host.example/services/userLogoutMOB.php";
	
	public static String urlMailCompose           = "http://www.service-host.example/services/mailInsertMOB.php";
	public static String urlMailUpdate            = "http://www.service-host.example/services/mailUpdateMOB.php";
	public static String urlMailComposeForDraft   = "http://www.service-host.example/services/mailInsertDraftMOB.php";
	public static String urlMailUpdateForDraft    = "http://www.service-host.example/services/mailUpdateDraftMOB.php";
	public static String urlGetInboxList          = "http://www.service-host.example/services/mailGetInboxMOB.php";
	public static String urlGetSentList           = "http://www.service-host.example/services/mailGetSendBoxMOB.php";
	public static String urlGetDraftList          = "http://www.service-host.example/services/mailGetDraftMOB.php";
	public static String urlGetTrashList          = "http://www.service-host.example/services/mailGetTrashMOB.php";
	public static String urlMailDeleteFromBox     = "http://www.service-host.example/services/mailDeleteFromBoxMOB.php";
	public static String urlMailDeleteFromTrash   = "http://www.service-host.example/services/mailDeleteFromTrashMOB.php";
	public static String urlMailRestoreFromTrash   = "http://www.service-host.example/services/mailRestoreFromTrashMOB.php";
	
	public static String urlAttachFile      = "http://www.service-host.example/old/service_InsertAttach.php";
	public static String urlGetAttachList   = "http://www.service-host.example/old/service_getAllAttach.php";

	public static String urlDownloadApk = "https://play.google.com/store/apps/details?id=com.selridex.hello";
	
}

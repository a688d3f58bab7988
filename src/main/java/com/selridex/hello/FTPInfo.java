package com.selridex.hello;

public class FTPInfo 
{
	public static final String FTP_HOST="203.0.113.10";
	public static final String FTP_USER="YOUR_FTP_USER";
	public static final String FTP_PASS="YOUR_FTP_PASSWORD";
	public static final int port = 21; 

}

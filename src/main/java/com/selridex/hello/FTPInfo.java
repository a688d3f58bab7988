package com.selridex.hello;

/**
 * The attachments FTP server. Every FTP connection of the app goes through these values; the
 * system properties hello.ftp.host, hello.ftp.port, hello.ftp.user and hello.ftp.pass override
 * them.
 */
public class FTPInfo 
{
	public static final String FTP_HOST=System.getProperty("hello.ftp.host", "203.0.113.10");
	public static final String FTP_USER=System.getProperty("hello.ftp.user", "YOUR_FTP_USER");
	public static final String FTP_PASS=System.getProperty("hello.ftp.pass", "YOUR_FTP_PASSWORD");
	public static final int port = Integer.getInteger("hello.ftp.port", 21); 

}

/*
 * Plain mutable holder of four strings, all set by the constructor and each replaceable afterwards
 * through its own setter; no value is checked, so any of them may be null.
 */
package com.selridex.hello;

public class Attachment {
	
	private String fsname = null;
	private String funame = null;
	/**
	 * The size is kept as text, so callers must parse it before doing any arithmetic on it.
	 */
	private String fsize =null;
	private String mailid = null;
	
	public Attachment(String fsname, String funame, String fsize, String mailid) {
		this.fsname = fsname;
		this.funame = funame;
		this.fsize = fsize;
		this.mailid = mailid;
	}

	public String getFsname() {
		return fsname;
	}

	public void setFsname(String fsname) {
		this.fsname = fsname;
	}

	public String getFuname() {
		return funame;
	}

	public void setFuname(String funame) {
		this.funame = funame;
	}

	public String getFsize() {
		return fsize;
	}

	public void setFsize(String fsize) {
		this.fsize = fsize;
	}

	public String getMailid() {
		return mailid;
	}

	public void setMailid(String mailid) {
		this.mailid = mailid;
	}

}

/*
 * Plain data holder for one mail entry. Its string fields are set together through the constructor
 * and read or replaced one at a time through getter and setter pairs, with a selection flag
 * alongside them. No validation or conversion is done, so every value comes back exactly as it was
 * stored.
 */
package com.selridex.hello;

public class Mail
{
	private String mid = null;
	private String from = null;
	private String noF = null;
	private String to = null;
	private String mto = null;
	private String mtoname = null;
	private String mtono = null;
	private String subject = null;
	private String body = null;
	private String type = null;
	private String attachno = null;
	private String isTrash = null;
	private String consmall = null;
	private String conbig = null;
	private String uon = null;
	/**
	 * Stored as a Boolean object, but isSelected and setSelected use primitive boolean, so values
	 * are unboxed and boxed on each call.
	 */
	private Boolean selected = false;
	
	/**
	 * Arguments are assigned in the order given; the AttachNo parameter fills the attachno field.
	 * A field keeps null only if null is passed for it.
	 */
	public Mail(String mid, String from, String noF, String to, String mto, String mtoname,
			String mtono, String subject, String body, String type, String AttachNo,
			String isTrash, String consmall, String conbig, String uon, Boolean selected)
	{
		this.mid = mid;
		this.from = from;
		this.noF = noF;
		this.to = to;
		this.mto = mto;
		this.mtoname = mtoname;
		this.mtono = mtono;
		this.subject = subject;
		this.body = body;
		this.type = type;
		this.attachno = AttachNo;
		this.isTrash = isTrash;
		this.consmall = consmall;
		this.conbig = conbig;
		this.uon = uon;
		this.selected = selected;
	}
	
	public String getMId() {
		return mid;
	}
	public void setMId(String mid) {
		this.mid = mid;
	}
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public String getNoF() {
		return noF;
	}
	public void setNoF(String nof) {
		noF = nof;
	}
	public String getTo() {
		return to;
	}
	public void setTo(String to) {
		this.to = to;
	}
	public String getMTo() {
		return mto;
	}
	public void setMTo(String mto) {
		this.mto = mto;
	}
	public String getMToName() {
		return mtoname;
	}
	public void setMToName(String mtoname) {
		this.mtoname = mtoname;
	}
	public String getMToNo() {
		return mtono;
	}
	public void setMToNo(String mtono) {
		this.mtono = mtono;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getAttachNo() {
		return attachno;
	}
	public void setAttachNo(String AttachNo) {
		this.attachno = AttachNo;
	}
	public String getIsTrash() {
		return isTrash;
	}
	public void setIsTrash(String isTrash) {
		this.isTrash = isTrash;
	}
	public String getConSmall() {
		return consmall;
	}
	public void setConSmall(String consmall) {
		this.consmall = consmall;
	}
	public String getConBig() {
		return conbig;
	}
	public void setConBig(String conbig) {
		this.conbig = conbig;
	}
	public String getUON() {
		return uon;
	}
	public void setUON(String uon) {
		this.uon = uon;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}

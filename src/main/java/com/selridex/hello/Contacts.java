package com.selridex.hello;

/**
 * A phone contact or a registered user: id (users only), mobile number, name and whether its row
 * is ticked.
 */
public class Contacts {

	private String id = null;
	private String pno = null;
	private String name = null;
	private boolean selected = false;

	public Contacts(String id, String pno, String name, boolean selected) {
		this.id = id;
		this.pno = pno;
		this.name = name;
		this.selected = selected;
	}

	public Contacts(String pno, String name, boolean selected) {
		this(null, pno, name, selected);
	}

	public String getId() {
		return id;
	}

	public String getPno() {
		return pno;
	}

	public String getName() {
		return name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}

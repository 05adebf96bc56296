/*
 * Set once through the constructor and read through getters only, so an item cannot change after
 * it is built; null arguments are stored as they are.
 */
package com.cylalix.sc.model;

/**
 * One item of a provider's footer sub-menu. action "web" opens param as a web page.
 */
public class SubMenu {

	private String title;
	private String action;
	private String param;

	public SubMenu(String title, String action, String param) {
		this.title = title;
		this.action = action;
		this.param = param;
	}

	public String getTitle() {
		return title;
	}

	public String getAction() {
		return action;
	}

	public String getParam() {
		return param;
	}
}

/*
 * Pairs a community's display name with its id; both are strings, null until set, with no checks.
 */
package com.cylalix.sc.model;

/**
 * A community (name and id).
 */
public class Community {

	private String community;
	private String community_id;

	public String getCommunity() {
		return community;
	}

	public void setCommunity(String community) {
		this.community = community;
	}

	public String getCommunity_id() {
		return community_id;
	}

	public void setCommunity_id(String community_id) {
		this.community_id = community_id;
	}
}

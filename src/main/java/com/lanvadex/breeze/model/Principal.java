package com.lanvadex.breeze.model;

/**
 * The field names and types of a principal: a user or a group.
 */
public class Principal {
	public static final String ID = "principal-id";
	public static final String ACCOUNT_ID = "account-id";
	/** The type of the group every user of an account belongs to. */
	public static final String TYPE_EVERYONE = "everyone";
}

package com.lanvadex.breeze.model;

/**
 * The field names of an account.
 */
public class Account {
	public static final String ID = "account-id";
}

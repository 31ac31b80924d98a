package com.lanvadex.breeze.model;

/**
 * The field names of a user, which is a principal.
 */
public class User {
	public static final String ID = Principal.ID;
}

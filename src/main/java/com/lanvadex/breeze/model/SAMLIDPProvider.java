package com.lanvadex.breeze.model;

/**
 * The field names of an account's SAML identity provider.
 */
public class SAMLIDPProvider {
	public static final String ON_DEMAND_USER_PROVISIONING = "on-demand-user-provisioning";
	/** When the provider was disabled, or null. */
	public static final String DISABLED = "disabled";
}

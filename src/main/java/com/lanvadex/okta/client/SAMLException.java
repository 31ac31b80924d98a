package com.lanvadex.okta.client;

/**
 * A SAML response that is not accepted.
 */
public class SAMLException extends Exception {
	public SAMLException(String message) {
		super(message);
	}
}

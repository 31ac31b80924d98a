package com.lanvadex.okta.client;

/**
 * This service provider's side: where the identity provider posts its responses.
 */
public class SPConfig {
	private final String assertionConsumerURL;

	public SPConfig(String assertionConsumerURL) {
		this.assertionConsumerURL = assertionConsumerURL;
	}

	public String getAssertionConsumerURL() {
		return assertionConsumerURL;
	}
}

package com.lanvadex.airspeed;

/**
 * A request that fails with a status code, which is the message.
 */
public class StatusException extends Exception {
	public StatusException(String code) {
		super(code);
	}

	/** No row was found. */
	public static class NoData extends StatusException {
		public NoData() {
			super("no-data");
		}
	}

	public static class Invalid extends StatusException {
		public Invalid() {
			super("invalid");
		}
	}

	/** A sign-in through the account's identity provider failed. */
	public static class OktaAuthenticationError extends StatusException {
		public OktaAuthenticationError(String code) {
			super(code);
		}

		public static class InvalidRequest extends OktaAuthenticationError {
			public InvalidRequest() {
				super("invalid-request");
			}
		}

		public static class DomainNotFound extends OktaAuthenticationError {
			public DomainNotFound() {
				super("domain-not-found");
			}
		}

		public static class UserNotFound extends OktaAuthenticationError {
			public UserNotFound() {
				super("user-not-found");
			}
		}
	}
}

package com.lanvadex.airspeed.main;

/**
 * The server's settings, each a system property with a default.
 */
public class ConfigProperty {
	/** The scheme of the redirects after sign-in. */
	public static final String adminProtocol = System.getProperty("admin.protocol", "http://");
	public static final int port = Integer.getInteger("port", 8080);
	public static final String dbURL = System.getProperty("db.url", "jdbc:h2:./data/breeze");
}

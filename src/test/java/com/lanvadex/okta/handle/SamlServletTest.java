/*
 * Runs the application's server with Main.start(0) against an in-memory H2 database seeded from a
 * SQL script, then posts form-encoded SAML responses to its /saml/cps endpoint. The responses are
 * built by running the OktaIdP script in a separate JVM. Each test checks the status code, the
 * Location header and the Set-Cookie header, and then checks, through Jetty's session handler and
 * direct SQL, which principal the session holds and which rows exist. The server, the connection
 * and Anna's response are static and shared, so every test relies on start() and must undo its own
 * database updates.
 */
package com.lanvadex.okta.handle;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.main.Main;

import java.io.FileReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.Base64;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.h2.tools.RunScript;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Posts the Okta stand-in's responses to the server, over the seeded in-memory database.
 */
public class SamlServletTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive while no connection is open, so
	 * the seed and the server's later connections see the same data.
	 */
	private static final String DB = "jdbc:h2:mem:saml;DB_CLOSE_DELAY=-1";
	private static Server server;
	private static Connection db;
	private static String anna;

	@BeforeClass
	public static void start() throws Exception {
		// Set before Main.start so that a server reading db.url at startup opens this same
		// database.
		System.setProperty("db.url", DB);
		server = Main.start(0);
		db = DriverManager.getConnection(DB);
		// The script path is relative to the working directory, so the tests must run from the
		// project root.
		RunScript.execute(db, new FileReader("stubs/okta/seed.sql"));
		// Built once and reused by all tests; its assertion expires 300 seconds after issue, so
		// the class must finish within five minutes.
		anna = respond("anna@example.com", "Anna", "Berg");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Runs the script in Java's single-file source mode with the given arguments. It reads stdout
	 * to the end and trims the newline that println adds.
	 */
	private static String respond(String... args) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/okta/OktaIdP.java");
		pb.command().addAll(List.of(args));
		Process p = pb.start();
		return new String(p.getInputStream().readAllBytes(), UTF_8).trim();
	}

	private static HttpURLConnection post(String host, String response, String relayState) throws Exception {
		// A null argument drops its field, so post(host, null, null) sends an empty body.
		String body = (response == null ? "" : "SAMLResponse=" + URLEncoder.encode(response, UTF_8))
				+ (relayState == null ? "" : "&RelayState=" + URLEncoder.encode(relayState, UTF_8));
		// Port 0 lets the system choose a port, so the actual port is read back from the first
		// connector.
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + ":" + port + "/saml/cps").openConnection();
		// Without this, HttpURLConnection would follow the 302, and the redirect status and
		// Location could not be checked.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes(UTF_8));
		// Sends the request now, so later header reads use the response already received.
		c.getResponseCode();
		return c;
	}

	private static long sessionUser(HttpURLConnection c) {
		String cookie = c.getHeaderField("Set-Cookie");
		// Takes the text between the first '=' and the first '.', e.g. "JSESSIONID=abc1.node0;
		// Path=/" gives "abc1". A missing cookie throws.
		String id = cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf('.'));
		// The returned long is boxed to Long by assertEquals(Object, Object), so it equals userId
		// only if principal_id is read back as a Long.
		return ((Id) ((ServletContextHandler) server.getHandler()).getSessionHandler().getSession(id).getAttribute(SamlServlet.USER)).longValue();
	}

	private static Object query(String sql) throws Exception {
		ResultSet rs = db.createStatement().executeQuery(sql);
		// Returns the first column of the first row, or null when no row matches.
		return rs.next() ? rs.getObject(1) : null;
	}

	private static Object userId(String login) throws Exception {
		return query("select principal_id from principals where login = '" + login + "'");
	}

	@Test
	public void signsInAnExistingUser() throws Exception {
		HttpURLConnection c = post("localhost", anna, null);
		assertEquals(302, c.getResponseCode());
		assertEquals("http://localhost", c.getHeaderField("Location"));
		assertEquals(userId("anna@example.com"), sessionUser(c));
	}

	@Test
	public void provisionsAnUnknownUser() throws Exception {
		HttpURLConnection c = post("localhost", respond("new@example.com", "Nina", "Ek"), null);
		assertEquals(302, c.getResponseCode());
		// Expects account 1, type user, the names taken from the attributes, and membership of a
		// group whose type is everyone.
		assertEquals("1 user Nina Ek everyone", query("select concat_ws(' ', p.account_id, p.type, p.first_name, p.last_name, g.type) from principals p"
				+ " join group_members m on m.principal_id = p.principal_id join principals g on g.principal_id = m.group_id where p.login = 'new@example.com'"));
		assertEquals(userId("new@example.com"), sessionUser(c));
	}

	private static void assertRefused(String message, HttpURLConnection c) throws Exception {
		assertEquals(403, c.getResponseCode());
		assertNull(c.getHeaderField("Set-Cookie"));
		if (message != null)
			assertEquals(message, new String(c.getErrorStream().readAllBytes(), UTF_8).trim());
	}

	@Test
	public void refusesAndSignsNobodyIn() throws Exception {
		assertRefused("domain-not-found", post("127.0.0.1", anna, null));
		assertRefused(null, post("localhost", null, null));
		String xml = new String(Base64.getDecoder().decode(anna), UTF_8);
		// Replacing Berg with Boss changes the signed assertion after signing, so the signature no
		// longer verifies.
		assertRefused(null, post("localhost", Base64.getEncoder().encodeToString(xml.replace("Berg", "Boss").getBytes(UTF_8)), null));
		// Issued 3600 seconds ago, the assertion's NotOnOrAfter lies 3300 seconds in the past.
		assertRefused(null, post("localhost", respond("anna@example.com", "A", "B", "http://localhost/saml/cps", Instant.now().minusSeconds(3600).toString()), null));
		assertRefused(null, post("localhost", respond("anna@example.com", "A", "B", "http://other.example/saml/cps"), null));

		String nobody = respond("nobody@example.com", "No", "Body");
		// Turning provisioning off makes an unknown user fail with user-not-found instead of being
		// created.
		db.createStatement().execute("update saml_idps set on_demand_user_provisioning = false");
		assertRefused("user-not-found", post("localhost", nobody, null));
		db.createStatement().execute("update saml_idps set on_demand_user_provisioning = true, disabled = current_timestamp");
		assertRefused("invalid-request", post("localhost", nobody, null));
		// Restores the IdP row, because JUnit 4 fixes no test order and the other tests share this
		// database.
		db.createStatement().execute("update saml_idps set disabled = null");
		// None of the refused posts created a principal.
		assertNull(userId("nobody@example.com"));
	}

	@Test
	public void redirectsWhereTheRelayStateSays() throws Exception {
		String[][] cases = {{"{\"action\":\"EVENT_LOGIN\",\"scoID\":20}", "/launch/event/login.html"},
				{"{\"action\":\"event_registration\",\"scoID\":\"20\"}", "/launch/event/registration.html"},
				{"{\"redirect\":\"/meetings\"}", "/meetings"}, {"{\"redirect\":\"/System/Login\"}", ""},
				{"{\"redirect\":\"http://elsewhere.example\"}", ""}, {"not json", "/"},
				{"{\"action\":\"EVENT_LOGIN\",\"scoID\":9}", "/event/login.html"}};
		for (String[] relay : cases)
			assertEquals(relay[0], "http://localhost" + relay[1], post("localhost", anna, relay[0]).getHeaderField("Location"));
	}
}

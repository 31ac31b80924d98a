package com.lanvadex.airspeed.main;

import com.lanvadex.okta.handle.SamlServlet;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.h2.tools.RunScript;

/**
 * Starts the server: creates the database tables that are missing, then serves /saml/cps.
 */
public class Main {
	public static void main(String[] args) throws Exception {
		start(ConfigProperty.port).join();
	}

	/**
	 * @param port the port, or 0 for any free one.
	 */
	public static Server start(int port) throws Exception {
		try (Connection conn = DriverManager.getConnection(ConfigProperty.dbURL)) {
			RunScript.execute(conn, new InputStreamReader(Main.class.getResourceAsStream("/schema.sql"), StandardCharsets.UTF_8));
		}
		Server server = new Server(port);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(SamlServlet.class, "/saml/cps");
		server.setHandler(context);
		server.start();
		return server;
	}
}

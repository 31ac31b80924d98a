package com.lanvadex.okta.handle;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.okta.client.SAMLException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The SAML assertion consumer at /saml/cps: signs the user in from the posted response and
 * redirects, or answers 403 with the reason.
 */
public class SamlServlet extends HttpServlet {
	/** The session attribute holding the signed-in user's id. */
	public static final String USER = "user-id";

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try (Connection conn = DriverManager.getConnection(ConfigProperty.dbURL)) {
			Context ctx = new Context(conn, req.getServerName());
			SamlAuthenticationHandler handler = new SamlAuthenticationHandler(req, ctx);
			handler.handleRequest();
			req.getSession().setAttribute(USER, ctx.getUser());
			resp.sendRedirect(handler.buildRedirectURL());
		} catch (StatusException | SAMLException e) {
			resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
			resp.getWriter().println(e.getMessage());
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
}

package com.lanvadex.breeze.principal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Creates principals and signs users in.
 */
public class PrincipalManager {
	/**
	 * Creates the principal that the request describes (login, first-name, last-name, type,
	 * has-children) in the account, as a member of the everyone group.
	 */
	public static void updatePrincipal(Context ctx, ActionRequest req, ActionResponse resp, Id accountId, Id everyoneGroupId) throws SQLException {
		long principalId;
		try (PreparedStatement ps = ctx.getConnection().prepareStatement(
				"insert into principals (account_id, type, login, first_name, last_name, has_children) values (?, ?, ?, ?, ?, ?)",
				Statement.RETURN_GENERATED_KEYS)) {
			ps.setLong(1, accountId.longValue());
			ps.setString(2, req.getString("type"));
			ps.setString(3, req.getString("login"));
			ps.setString(4, req.getString("first-name"));
			ps.setString(5, req.getString("last-name"));
			ps.setBoolean(6, "1".equals(req.getString("has-children")));
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				keys.next();
				principalId = keys.getLong(1);
			}
		}
		try (PreparedStatement ps = ctx.getConnection().prepareStatement("insert into group_members (group_id, principal_id) values (?, ?)")) {
			ps.setLong(1, everyoneGroupId.longValue());
			ps.setLong(2, principalId);
			ps.executeUpdate();
		}
	}

	/**
	 * Makes the user the context's signed-in user.
	 * @param persistent not used here.
	 */
	public static void loginUser(Context ctx, Id userId, boolean persistent) {
		ctx.setUser(userId);
	}
}

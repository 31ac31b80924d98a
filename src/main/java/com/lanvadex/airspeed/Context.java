package com.lanvadex.airspeed;

import com.adobe.connect.dal.AccountDAL;
import com.lanvadex.breeze.model.Account;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The context of one request: its database connection, the account of the domain it was sent to,
 * and the signed-in user.
 */
public class Context {
	private final Connection conn;
	private final String domainName;
	private Id account, user;

	public Context(Connection conn, String domainName) {
		this.conn = conn;
		this.domainName = domainName;
	}

	public Connection getConnection() {
		return conn;
	}

	/**
	 * @return the id of the account whose domain the request was sent to.
	 */
	public Id getAccount() throws SQLException, StatusException {
		if (account == null)
			account = AccountDAL.getAccountByDomainName(this, domainName).getId(Account.ID);
		return account;
	}

	public Id getUser() {
		return user;
	}

	public void setUser(Id user) {
		this.user = user;
	}

	/**
	 * Runs a query with the given parameters and reads its first row.
	 * @throws StatusException.NoData if the query finds no row.
	 */
	public Row queryRow(String sql, Object... params) throws SQLException, StatusException.NoData {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					throw new StatusException.NoData();
				return new Row(rs);
			}
		}
	}
}

package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.sql.SQLException;

/**
 * Reads principals, without their passwords.
 */
public class PrincipalDAL {
	private static final String COLUMNS = "select p.* from principals p";

	/**
	 * @return the principal with this login in the account whose domain this is.
	 */
	public static Row getUserByLoginNoPassForAccount(Context ctx, String login, String domainName) throws SQLException, StatusException {
		return ctx.queryRow(COLUMNS + " join accounts a on a.account_id = p.account_id where p.login = ? and a.domain_name = ?", login, domainName);
	}

	/**
	 * @return the principal with this login in the account.
	 */
	public static Row getUserByLoginNoPass(Context ctx, String login, Id accountID) throws SQLException, StatusException {
		return ctx.queryRow(COLUMNS + " where p.login = ? and p.account_id = ?", login, accountID.longValue());
	}

	/**
	 * @return the account's group of this type.
	 */
	public static Row getGroupByType(Context ctx, String type, Id accountID) throws SQLException, StatusException {
		return ctx.queryRow(COLUMNS + " where p.type = ? and p.account_id = ?", type, accountID.longValue());
	}
}

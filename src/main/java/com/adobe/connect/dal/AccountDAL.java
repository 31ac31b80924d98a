package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.sql.SQLException;

/**
 * Reads accounts.
 */
public class AccountDAL {
	/**
	 * @return the account whose domain this is.
	 * @throws StatusException.NoData if no account has it.
	 */
	public static Row getAccountByDomainName(Context ctx, String domainName) throws SQLException, StatusException {
		return ctx.queryRow("select account_id from accounts where domain_name = ?", domainName);
	}
}

package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.sql.SQLException;

/**
 * Reads accounts' SAML identity providers.
 */
public class SAMLIDPDAL {
	/**
	 * @return the account's identity provider: entity id, certificate, provisioning flag and
	 * disabled date.
	 */
	public static Row getIDPDetails(Context ctx, long accountID) throws SQLException, StatusException {
		return ctx.queryRow("select * from saml_idps where account_id = ?", accountID);
	}
}

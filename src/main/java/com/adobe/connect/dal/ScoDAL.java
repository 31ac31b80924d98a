package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.Sco;

import java.sql.SQLException;

/**
 * Reads scos.
 */
public class ScoDAL {
	/**
	 * @return the sco with the id that sco holds, with its url path.
	 */
	public static Row getScoInfo(Context ctx, Sco sco) throws SQLException, StatusException {
		return ctx.queryRow("select * from scos where sco_id = ?", sco.getString(Sco.ID));
	}
}

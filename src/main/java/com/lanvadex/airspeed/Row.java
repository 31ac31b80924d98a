package com.lanvadex.airspeed;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Named values, as one row of a query gives them.
 */
public class Row {
	private final Map<String,Object> values = new HashMap<String,Object>();

	public Row() {
	}

	/**
	 * Reads the current row of a result; a column such as url_path is named "url-path".
	 */
	public Row(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++)
			set(md.getColumnLabel(i).toLowerCase().replace('_', '-'), rs.getObject(i));
	}

	public void set(String name, Object value) {
		values.put(name, value);
	}

	public String getString(String name) {
		Object value = values.get(name);
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(String name) {
		return Boolean.TRUE.equals(values.get(name));
	}

	public Date getDate(String name) {
		return (Date) values.get(name);
	}

	public Id getId(String name) {
		return new Id(((Number) values.get(name)).longValue());
	}
}

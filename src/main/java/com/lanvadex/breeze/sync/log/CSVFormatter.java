package com.lanvadex.breeze.sync.log;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Formats each log record as one CSV line, taking the values from the Map that is the record's
 * single parameter, in column order. The first column is the record's time.
 */
public class CSVFormatter extends Formatter {
	private final String[] columns;
	private DateFormat dateFormat;

	/**
	 * @param columns the column names; the first is the date column.
	 */
	public CSVFormatter(String[] columns) {
		this.columns = columns;
	}

	public void setDateFormat(DateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}

	@Override
	public String getHead(Handler h) {
		return line(columns);
	}

	@Override
	public String format(LogRecord record) {
		Map values = (Map) record.getParameters()[0];
		String[] line = new String[columns.length];
		line[0] = dateFormat.format(new Date(record.getMillis()));
		for (int i = 1; i < columns.length; i++) {
			Object value = values.get(columns[i]);
			line[i] = value == null ? "" : value.toString();
		}
		return line(line);
	}

	private String line(String[] values) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				line.append(',');
			String v = values[i];
			// A value holding a comma, quote or line break is quoted, with its quotes doubled.
			if (v.matches("(?s).*[,\"\r\n].*"))
				v = "\"" + v.replace("\"", "\"\"") + "\"";
			line.append(v);
		}
		return line.append('\n').toString();
	}
}

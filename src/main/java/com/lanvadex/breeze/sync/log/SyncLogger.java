package com.lanvadex.breeze.sync.log;

import com.lanvadex.breeze.sync.SyncResult;
import com.lanvadex.breeze.sync.model.Change;
import com.lanvadex.breeze.sync.model.PrincipalType;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logger used for maintaining a CSV log of each user and group synchronized.
 * This log logs one line for each change to a specific user or group,
 * or to a group's membership.
 */
public class SyncLogger {
	/**
	 * The operation id is appended to this prefix, so each sync run gets its own java.util.logging
	 * logger, and reusing an id returns the same logger instance.
	 */
	private final static String LOGNAME_PREFIX = "com.lanvadex.breeze.sync.log.SyncLogger.";
	
	private static final String FIELD_DATE = "Date";
	private static final String FIELD_ID = "Principal ID";
	private static final String FIELD_TYPE = "Principal Type";
	private static final String FIELD_TYPE_USER = "U";
	private static final String FIELD_TYPE_GROUP = "G";
	private static final String FIELD_EVENT = "Event";
	private static final String FIELD_DETAIL = "Detail";	
	/**
	 * This is the column order passed to the CSV formatter.
	 */
	private static final String[] FIELDS = {FIELD_DATE,FIELD_ID,FIELD_TYPE,FIELD_EVENT,FIELD_DETAIL};

	private static final String EVENT_ADD = "add";
	private static final String EVENT_FIELD_UPDATE = "update";
	private static final String EVENT_MEMBERSHIP_UPDATE = "update-members";
	private static final String EVENT_DELETE = "delete";
	private static final String EVENT_DISABLE = "disable";
	private static final String EVENT_EXTERNALIZE = "make-external";
	private static final String EVENT_NONE = "n-sync";
	private static final String EVENT_WARNING = "warning";
	private static final String EVENT_ERROR = "error";
	private static final String EVENT_PW_RESET = "password-reset";
	private static final String EVENT_PW_UPDATE = "password-update";
	
	/**
	 * Produces timestamps like 20240131T142305.123: a compact ISO 8601 basic form with
	 * milliseconds.
	 */
	private static final SimpleDateFormat ISO8601 = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS");

	private static final String CSV_EXTENSION = ".csv";
	private static final String WARNING_LOG_SUFFIX = "-warnings";	
	
	private static final String SYNC_LOGGER = "SyncLog";
		
	private static final Logger logger = LogManager.getLogger(SyncLogger.class);
	
	private java.util.logging.Logger out;
	private String mainLogPath, warnLogPath;
	private boolean hasWarnings = false;
	private boolean hasErrors = false;
	
	/**
	 * Construct a SyncLogger, opening a specific log file for writing. 
	 * @param id the identifier for Sync operation this logger is logging (used for the log file name).
	 * @param logDirectory the directory to contain the log file.
	 * @throws IOException if the logfile cannot be created or written to.
	 */
	public SyncLogger(String id, String logDirectory) throws IOException {
		out = java.util.logging.Logger.getLogger(LOGNAME_PREFIX + id);
		// This keeps sync records out of the parent and root handlers, so they only reach the two
		// CSV files.
		out.setUseParentHandlers(false);
		// The logger passes every level, and each handler's own level decides which file a record
		// lands in.
		out.setLevel(Level.ALL);
		
		// For example, id "run1" in "/logs" gives "/logs/run1.csv".
		mainLogPath = logDirectory + File.separator + id + CSV_EXTENSION;
		// The file is opened with append=true, so a second logger with the same id adds to the
		// file instead of truncating it.
		FileHandler rootHandler = new FileHandler(mainLogPath,true);
		CSVFormatter formatter = new CSVFormatter(FIELDS);
		formatter.setDateFormat(ISO8601);
		rootHandler.setFormatter(formatter);
		// The FINE threshold lets "n-sync" entries, which are logged at FINE, into the main file
		// along with everything above.
		rootHandler.setLevel(Level.FINE);
		out.addHandler(rootHandler);

		// For example, id "run1" in "/logs" gives "/logs/run1-warnings.csv".
		warnLogPath = logDirectory + File.separator + id + WARNING_LOG_SUFFIX + CSV_EXTENSION;
		FileHandler warnHandler = new FileHandler(warnLogPath,true);
		warnHandler.setFormatter(formatter);
		// Only WARNING and SEVERE records pass, so every warning and error is written to both
		// files.
		warnHandler.setLevel(Level.WARNING);
		out.addHandler(warnHandler);
	}
	
	/**
	 * Close the log.
	 */
	public void close() {
		// This closes every handler attached to the logger, which includes any added by another
		// SyncLogger with the same id.
		Handler[] handlers = out.getHandlers();
		for (int i=0;i<handlers.length;i++) {
			Handler h = handlers[i];
			h.close();
			logger.info("Closed Synchronization Logging Handler,"+i);
			}
	}
	
	/**
	 * Returns the status of the synchronization log.
	 * @return the status of the synchronization log.
	 */
	public SyncResult getSyncResult() {
		// The flags only reflect entries logged at WARNING or SEVERE since this logger was
		// created.
		return new SyncResult(mainLogPath,warnLogPath,hasWarnings,hasErrors);
	}
	
	/**
	 * Log the addition of a user.
	 * @param ua the change to log.
	 */
	public void log(Change.Add.User ua) {
		log(EVENT_ADD, ua.getID(), FIELD_TYPE_USER, formatFieldDetail(ua.getFields().getSyncFields()));
	}
	
	/**
	 * Log the addition of a group.
	 * @param ga the change to log.
	 */
	public void log(Change.Add.Group ga) {
		log(EVENT_ADD, ga.getID(), FIELD_TYPE_GROUP);
	}

	/**
	 * Log updates to user field values.
	 * @param uu the change to log.
	 */
	public void log(Change.Update.User uu) {
		log(EVENT_FIELD_UPDATE, uu.getID(), FIELD_TYPE_USER, formatFieldDetail(uu.getFields().getSyncFields()));
	}
	
	/**
	 * Log updates to group membership.
	 * @param ug the change to log.
	 */
	public void log(Change.Update.Group ug) {
		log(EVENT_MEMBERSHIP_UPDATE, ug.getID(), FIELD_TYPE_GROUP, formatMembershipDetail(ug.getMembers().getAddedMemberIDs(),ug.getMembers().getRemovedMemberIDs()));
	}

	/**
	 * Log the deletion of a user or group.
	 * @param cd the change to log.
	 */
	public void log(Change.Delete cd) {
		 // The type code is "" for any principal type other than USER or GROUP.
		 log(EVENT_DELETE, cd.getID(), getTypeCode(cd.getType()));
	}
	
	/**
	 * Log the initiation of password reset.
	 * @param cp the change to log.
	 */
	public void log(Change.Password.Reset cp)
	{
		 log(EVENT_PW_RESET, cp.getID(), getTypeCode(cp.getType()));
	}
	
	/**
	 * Log the password update.
	 * @param cp the change to log.
	 */
	public void log(Change.Password.Update cp)
	{
		 // The password itself is never written; the detail is always this fixed text.
		 log(EVENT_PW_UPDATE, cp.getID(), getTypeCode(cp.getType()), "(value not displayed)");
	}

	
	/**
	 * Log an unused change -- one considered unnecessary for synchronization.
	 * @param cn the change to log.
	 */
	public void log(Change.None cn) {
		// At FINE this entry goes to the main file only and sets neither flag.
		log(EVENT_NONE, cn.getID(), getTypeCode(cn.getType()), cn.getDetail(), Level.FINE);
	}
	
	/**
	 * Log a warning.
	 * @param cw the warning to log.
	 */
	public void log(Change.Warning cw) {
		// Error is tested first because it is also a Warning; only errors are logged at SEVERE and
		// set hasErrors.
		if (cw instanceof Change.Warning.Error) {
			log(EVENT_ERROR,cw.getID(),getTypeCode(cw.getType()),formatErrorDetail(cw.getMessage()), Level.SEVERE);
		} else {
			log(EVENT_WARNING,cw.getID(),getTypeCode(cw.getType()),cw.getMessage(), Level.WARNING);
		}
	}
	
	public void logSetExternal(String id, PrincipalType type) {
		// Logged at WARNING, so the entry reaches the warnings file and sets hasWarnings; the
		// detail is empty.
		log(EVENT_EXTERNALIZE,id,getTypeCode(type),null,Level.WARNING);
	}
	
	
	public void logChangeException(Throwable ex, Change ch) {
		String id, type;
		// If the change cannot report its id or type, both fields are left empty so the error line
		// is still written.
		try {			
			id = ch.getID();
			type = getTypeCode(ch.getType());
		} catch (Exception e2) {
			id = "";
			type = "";
		}
		log(EVENT_ERROR,id,type,getShortClassName(ch) + ": " + formatErrorDetail(ex.toString()), Level.SEVERE);	
	}
	
	
	private String getShortClassName(Object o) {
		// This strips the package and its dot, so com.x.Change$Delete becomes "Change$Delete" and
		// the nested-class "$" is kept.
		return o.getClass().getName().substring(o.getClass().getPackage().getName().length()+1);
	}

	private String getTypeCode(PrincipalType type) {
		if (type == PrincipalType.USER)
			return FIELD_TYPE_USER;
		else if (type == PrincipalType.GROUP)
			return FIELD_TYPE_GROUP;
		else 
			return "";
	}
	
	private String formatFieldDetail(Map fields) {
		StringBuilder detail = new StringBuilder();
		Iterator i = fields.keySet().iterator();
		while (i.hasNext()) {
			String name = (String) i.next();
			String value = (String) fields.get(name);
			// The name becomes an XML tag; this assertion only runs when assertions are enabled.
			assert name.indexOf(' ') == -1 : "Field names should not contain spaces";
			// For example, {login="a<b"} gives "<login>a&lt;b</login>", and a null value gives an
			// empty element.
			detail.append("<" + name + ">");
			if (value != null)
				escapeXML(value,detail);
			detail.append("</" + name + ">");
		}
		return detail.toString();
	}
	
	private String formatMembershipDetail(Set addedIDs, Set removedIDs) {
		StringBuilder detail = new StringBuilder();
		
		// Both parts are always present, so added {"7"} with removed empty gives
		// "<add><id>7</id></add><remove/>".
		if (addedIDs == null || addedIDs.size() == 0) {
			detail.append("<add/>");
		} else {
			detail.append("<add>");
			Iterator i = addedIDs.iterator();
			while (i.hasNext()) {
				String id = (String) i.next();
				detail.append("<id>");
				if (id != null)
					escapeXML(id,detail);
				detail.append("</id>");
			}
			detail.append("</add>");
		}

		if (removedIDs == null || removedIDs.size() == 0) {
			detail.append("<remove/>");
		} else {
			detail.append("<remove>");
			Iterator i = removedIDs.iterator();
			while (i.hasNext()) {
				String id = (String) i.next();
				detail.append("<id>");
				if (id != null)
					escapeXML(id,detail);
				detail.append("</id>");
			}			
			detail.append("</remove>");
		}

		return detail.toString();
	}
	
	private String formatErrorDetail(String msg) {
		String prefix = "com\\.lanvadex\\.";
		// "com.lanvadex.breeze.sync.SyncTarget$X" becomes "X" and "com.lanvadex.airspeed.Y"
		// becomes "Y", while other "com.lanvadex." names keep their remainder.
		String regex = prefix + "(breeze\\.sync\\.(SyncTarget[$])?|airspeed\\.)?";
		
		msg = msg.replaceAll(regex, "");
		return formatSingleLine(msg);
	}

	private String formatSingleLine(String s) {
		// Line breaks are removed so each entry stays on one CSV line.
		return s.replaceAll("[\\n\\r\\f]", "");
	}

	private void log(String change, String id, String type) {
		log(change,id,type,null);
	}
	
	private void log(String change, String id, String type, String detail) {
		log(change,id,type,detail,Level.INFO);
	}

	private void log(String change, String id, String type, String detail, Level level) {
		// Only id, type, event and detail are put in this map; no Date entry is added.
		HashMap m = new HashMap(3);
		
		m.put(FIELD_ID,id);
		m.put(FIELD_TYPE,type);
		m.put(FIELD_EVENT,change);
		if (detail == null)
			detail = "";
		m.put(FIELD_DETAIL,detail);
		logger.info("Id = " + id + ", type="+ type +", change = "+change+", detail="+detail);

		// The map is passed as the record's single parameter, with a null message.
		out.log(level,null,m);
		logger.info("Change logged to file");

		// INFO and FINE entries never set either flag.
		if (level == Level.WARNING)
			hasWarnings = true;
		if (level == Level.SEVERE)
			hasErrors = true;
	}	

	
	
	private void escapeXML(String in, StringBuilder out) {
		
	        int length = in.length();

	        SpecialCharInfo[] chars = UTF8Converter.getAttrCharInfo();

	            for (int i = 0; i < length; i++) {
	            	char c = in.charAt(i);	            	
	                switch (c)
	                {
	                    // these are essential
	                    case '\'':
	                        out.append("&apos;");
	                        break;
	                    case '\"':
	                        out.append("&quot;");
	                        break;
	                    case '<':
	                        out.append("&lt;");
	                        break;
	                    case '>':
	                        out.append("&gt;");
	                        break;
	                    case '&':
	                        out.append("&amp;");
	                        break;
	                    case '\r':
	                    	// Carriage returns are dropped, while line feeds pass through
	                    	// unchanged.
	                    	break;	// strip carriage returns
	                    default:
	                        // see if we need to escape this character, if between 127 and 256
	                        if ((c > 127) && (c < 256) ) {
	                            // Characters 128 to 255 are looked up by their code, so the table
	                            // needs an entry for each of those codes; characters above 255 are
	                            // appended as they are.
	                            out.append(chars[c].encoding);
	                        }
	                        else {
	                       // output with no conversion needed
	                            out.append(c);
	                        }
	                        break;
	                }
	            }
	    }

}

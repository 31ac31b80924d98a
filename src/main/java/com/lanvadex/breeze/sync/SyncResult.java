package com.lanvadex.breeze.sync;

/**
 * The outcome of a sync run: where its logs are, and whether warnings or errors were logged.
 */
public class SyncResult {
	private final String mainLogPath, warnLogPath;
	private final boolean hasWarnings, hasErrors;

	public SyncResult(String mainLogPath, String warnLogPath, boolean hasWarnings, boolean hasErrors) {
		this.mainLogPath = mainLogPath;
		this.warnLogPath = warnLogPath;
		this.hasWarnings = hasWarnings;
		this.hasErrors = hasErrors;
	}

	public String getMainLogPath() {
		return mainLogPath;
	}

	public String getWarnLogPath() {
		return warnLogPath;
	}

	public boolean hasWarnings() {
		return hasWarnings;
	}

	public boolean hasErrors() {
		return hasErrors;
	}
}

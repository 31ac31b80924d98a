package com.lanvadex.airspeed;

import java.util.Map;

/**
 * The parameters of an action, by name.
 */
public class ActionRequest {
	private final Map<String,String[]> params;

	public ActionRequest(Map<String,String[]> params, Context ctx) {
		this.params = params;
	}

	public boolean contains(String name) {
		return params.containsKey(name);
	}

	/**
	 * @return the first value of the parameter, or null.
	 */
	public String getString(String name) {
		String[] values = params.get(name);
		return values == null ? null : values[0];
	}

	public Id getId(String name) {
		return new Id(Long.parseLong(getString(name)));
	}
}

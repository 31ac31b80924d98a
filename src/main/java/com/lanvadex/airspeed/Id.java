package com.lanvadex.airspeed;

/**
 * The numeric id of a stored object, such as an account or a principal.
 */
public class Id {
	private final long value;

	public Id(long value) {
		this.value = value;
	}

	public long longValue() {
		return value;
	}
}

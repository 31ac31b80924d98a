package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Row;

/**
 * A sco, such as a published event.
 */
public class Sco extends Row {
	public static final String ID = "sco-id";
}

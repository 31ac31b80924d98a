package com.lanvadex.airspeed;

/**
 * The response to an action.
 */
public class ActionResponse {
}

package com.lanvadex.breeze.sync.model;

/**
 * The kinds of principal a sync changes.
 */
public enum PrincipalType {
	USER, GROUP
}

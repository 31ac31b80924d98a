package com.lanvadex.okta.client;

import java.util.List;
import java.util.Map;

/**
 * What a validated assertion says of its subject.
 */
public class AttributeSet {
	private final String nameId;
	private final Map<String,List<String>> attributes;

	public AttributeSet(String nameId, Map<String,List<String>> attributes) {
		this.nameId = nameId;
		this.attributes = attributes;
	}

	public String getNameId() {
		return nameId;
	}

	/**
	 * @return each attribute's values, by attribute name.
	 */
	public Map<String,List<String>> getAttributes() {
		return attributes;
	}
}

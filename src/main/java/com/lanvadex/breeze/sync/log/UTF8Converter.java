package com.lanvadex.breeze.sync.log;

/**
 * Character tables for writing text into XML.
 */
public class UTF8Converter {
	private static final SpecialCharInfo[] ATTR_CHARS = new SpecialCharInfo[256];

	static {
		for (int c = 128; c < 256; c++)
			ATTR_CHARS[c] = new SpecialCharInfo("&#" + c + ";");
	}

	/**
	 * @return a table by character code whose entries from 128 to 255 hold the character's numeric
	 * reference, such as &amp;#233; for é.
	 */
	public static SpecialCharInfo[] getAttrCharInfo() {
		return ATTR_CHARS;
	}
}

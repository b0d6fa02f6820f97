package com.dalvalio.util;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * 
 * This class is used to fix the invalid char for XML format
 *
 */
public class XMLInvalidCharUtil {
	/**
	 * Escape the string for java format firstly
	 */
	public static String escapeJava( String inputStr ) {
		try {
			return StringEscapeUtils.escapeJava(inputStr);
		}catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Remove ANSI color escape sequences and NUL characters
	 */
	public static String removeValidChars( String inputStr ) {
		// Removes colour sequences such as ESC[31m, ESC[1;31m and ESC[m, and every NUL character.
		return inputStr.replaceAll("\\x1B\\[[0-9;]*[mM]", "").replaceAll("\\x00", "");
	}
}

/*
 * Shortens text for display and escapes the result through AntlrUtils.
 */
package com.ez.jsp.compiler.model;

import com.ez.jsp.compiler.grammar.AntlrUtils;

public class StringUtils {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\nCopyright Example Corp.\n\n";
	static final int MAX = 64;
	
	public static String filter(String s) {
		return filter(s, MAX);
	}
	
	public static String filter(String s, int max) {
		if (s.length() > max) {
			// Keeps max-1 characters plus three dots; for example, a 100-character string with max
			// 64 becomes 63 characters plus ..., or 66 in total.
			s = s.subSequence(0, max-1) + "...";
		}
		return AntlrUtils.escape(s);
	}
}

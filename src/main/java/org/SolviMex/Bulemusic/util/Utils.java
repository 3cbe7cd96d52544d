package org.SolviMex.Bulemusic.util;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * Small file and text helpers shared by the services and the list adapters.
 */
public class Utils {

	/**
	 * Creates the folder, with any missing parents, when it is not there yet.
	 */
	public static void ensureFileExists(File dir) {
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * Text whose GBK bytes were read as Latin-1 comes back as the Chinese it holds; text that is
	 * readable already, or whose bytes are no valid GBK, comes back unchanged, and null stays null.
	 */
	public static String convertGBK(String text) {
		if (text == null) {
			return null;
		}
		boolean wide = false;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch > 0xff) {
				return text;
			}
			wide |= ch >= 0x80;
		}
		if (!wide) {
			return text;
		}
		try {
			String gbk = new String(text.getBytes("ISO-8859-1"), "GBK");
			return gbk.indexOf('\ufffd') < 0 ? gbk : text;
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}
}

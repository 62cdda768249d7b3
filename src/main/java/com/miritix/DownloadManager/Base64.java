package com.miritix.DownloadManager;

import java.nio.charset.StandardCharsets;

/**
 * The encoding of the X-* headers sent to the site.
 */
public class Base64 {

	public static String encode(String value) {
		return java.util.Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}
}

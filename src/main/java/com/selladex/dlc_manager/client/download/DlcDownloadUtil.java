/*
 * Helpers for download handling: they trim the query and fragment from URLs, turn a URL or raw
 * name into a usable file name, and hash a file's contents. On bad input they return null instead
 * of throwing.
 */
package com.selladex.dlc_manager.client.download;

import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

public final class DlcDownloadUtil {
	private DlcDownloadUtil() {
	}

	/**
	 * Cuts at whichever of '?' or '#' comes first, so "a.zip?x=1#f" and "a.zip#f?x" both give
	 * "a.zip".
	 */
	public static String stripQuery(String value) {
		if (value == null) {
			return null;
		}
		int cut = value.length();
		int query = value.indexOf('?');
		int fragment = value.indexOf('#');
		if (query >= 0) {
			cut = query;
		}
		if (fragment >= 0 && fragment < cut) {
			cut = fragment;
		}
		return value.substring(0, cut);
	}

	/**
	 * The query is stripped before reserved characters are replaced, so "my:file?v=2" becomes
	 * "my_file", not "my_file_v=2".
	 */
	public static String sanitizeFileName(String name) {
		if (name == null || name.isBlank()) {
			return null;
		}
		String cleaned = stripQuery(name.trim()).replaceAll("[\\\\/:*?\"<>|]", "_");
		return cleaned.isBlank() ? null : cleaned;
	}

	public static String extractFileNameFromUrl(String url) {
		if (url == null || url.isBlank()) {
			return null;
		}
		String cleaned = stripQuery(url.trim());
		int slash = cleaned.lastIndexOf('/');
		String segment = slash >= 0 ? cleaned.substring(slash + 1) : cleaned;
		// A URL ending in '/' has an empty last segment and gives null, while
		// "/files/My%20Pack.zip?dl=1" gives "My Pack.zip".
		return segment.isBlank() ? null : decodeUrlPathSegment(segment);
	}

	public static String decodeUrlPathSegment(String segment) {
		if (segment == null) {
			return null;
		}
		try {
			// A path segment keeps '+' literally; only %XX sequences are decoded
			return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException ex) {
			// A malformed escape, such as a lone '%', leaves the segment undecoded.
			return segment;
		}
	}

	public static boolean isLikelyFileName(String name) {
		if (name == null || name.isBlank()) {
			return false;
		}
		int dot = name.lastIndexOf('.');
		// Needs a dot that is neither first nor last: "a.zip" passes, while ".zip" and "pack." do
		// not.
		return dot > 0 && dot < name.length() - 1;
	}

	public static String computeHashHex(Path file, String algorithm) {
		byte[] digest = digest(file, algorithm);
		return digest == null ? null : HexFormat.of().formatHex(digest);
	}

	public static String computeMd5Base64(Path file) {
		byte[] digest = digest(file, "MD5");
		return digest == null ? null : Base64.getEncoder().encodeToString(digest);
	}

	public static String normalizeHash(String hash) {
		return hash == null ? null : hash.trim();
	}

	/**
	 * Streams the file through the digest in 8 KB chunks. A missing file, a read error or an
	 * unknown algorithm name yields null.
	 */
	private static byte[] digest(Path file, String algorithm) {
		if (file == null || algorithm == null) {
			return null;
		}
		try (InputStream in = Files.newInputStream(file)) {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) >= 0) {
				md.update(buffer, 0, len);
			}
			return md.digest();
		} catch (Exception ex) {
			return null;
		}
	}
}

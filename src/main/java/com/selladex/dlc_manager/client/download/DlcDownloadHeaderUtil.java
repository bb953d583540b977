/*
 * Extracts a download file name from an HTTP Content-Disposition header, preferring a plain
 * filename= parameter and otherwise percent-decoding an RFC 5987 filename*= value in its declared
 * charset.
 */
package com.selladex.dlc_manager.client.download;

import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class DlcDownloadHeaderUtil {
	private DlcDownloadHeaderUtil() {
	}

	/**
	 * Returns null for a null connection or when the header is absent.
	 */
	public static String extractFileNameFromHeaders(HttpURLConnection conn) {
		if (conn == null) {
			return null;
		}
		return parseContentDisposition(conn.getHeaderField("Content-Disposition"));
	}

	public static String parseContentDisposition(String disposition) {
		if (disposition == null || disposition.isBlank()) {
			return null;
		}
		String lower = disposition.toLowerCase();
		// The filename*= form is used only when no plain filename= exists; e.g. attachment;
		// filename="pack.zip" yields pack.zip.
		int index = lower.indexOf("filename=");
		boolean fromStar = false;
		if (index < 0) {
			index = lower.indexOf("filename*=");
			fromStar = index >= 0;
		}
		if (index < 0) {
			return null;
		}
		String sub = disposition.substring(index);
		int eq = sub.indexOf('=');
		if (eq >= 0) {
			sub = sub.substring(eq + 1).trim();
		}
		int end = sub.indexOf(';');
		if (end >= 0) {
			sub = sub.substring(0, end).trim();
		}
		// Every double quote is removed, not only the surrounding pair.
		sub = sub.replace("\"", "");
		if (fromStar) {
			sub = decodeFilenameStar(sub);
		}
		return DlcDownloadUtil.stripQuery(sub);
	}

	// Decodes an RFC 5987 value of the form charset'lang'percent-encoded-data.
	private static String decodeFilenameStar(String value) {
		if (value == null) {
			return null;
		}
		String raw = value.trim();
		String encoded = raw;
		Charset charset = StandardCharsets.UTF_8;
		int firstQuote = raw.indexOf('\'');
		int secondQuote = firstQuote >= 0 ? raw.indexOf('\'', firstQuote + 1) : -1;
		// A charset part is taken only when non-empty (first quote past position 0); otherwise the
		// whole value decodes as UTF-8, e.g. UTF-8''a%20b.zip becomes "a b.zip".
		if (firstQuote > 0 && secondQuote > firstQuote) {
			String charsetName = raw.substring(0, firstQuote).trim();
			encoded = raw.substring(secondQuote + 1);
			// An unknown or unsupported charset name keeps UTF-8.
			if (!charsetName.isBlank()) {
				try {
					charset = Charset.forName(charsetName);
				} catch (Exception ignored) {
				}
			}
		}
		// A malformed percent escape makes the decoder throw, so the undecoded text is returned
		// instead.
		try {
			return URLDecoder.decode(encoded, charset);
		} catch (IllegalArgumentException ignored) {
			return encoded;
		}
	}
}

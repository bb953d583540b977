/*
 * Downloads a URL into a directory. A probe (HEAD, then a one-byte range GET) first learns the
 * size, range support and a name hint. The body is written to a ".part" file, either as parallel
 * byte-range segments on a thread pool or as one resumable, retried stream, and is then moved onto
 * the final name. Progress is pushed through ProgressListener, and CancelChecker is polled before
 * each attempt and after every buffer read. A failed segmented fetch falls back to a single
 * stream, while cancellation surfaces as DownloadCanceledException.
 */
package com.selladex.dlc_manager.client.download;

import com.selladex.dlc_manager.core.DlcPathConfig;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class DlcDownloadService {
	private DlcDownloadService() {
	}

	/**
	 * Performs a network probe; probe errors are swallowed, so a blank or missing header hint
	 * still yields the URL-derived name, sanitized.
	 */
	public static String suggestFileName(String url) throws IOException {
		if (url == null || url.isBlank()) {
			throw new IOException("empty url");
		}
		DownloadProbe probe = probeDownload(url);
		String name = probe.fileNameHint;
		if (name == null || name.isBlank()) {
			name = DlcDownloadUtil.extractFileNameFromUrl(url);
		}
		return DlcDownloadUtil.sanitizeFileName(name);
	}

	/**
	 * Name precedence is desiredName, then the probe's header or URL hint, then the name taken
	 * from the request URL, then "download.bin" if sanitizing leaves nothing.
	 */
	public static Path download(String url, Path dir, String desiredName, ProgressListener listener, CancelChecker cancelChecker) throws IOException {
		if (url == null || url.isBlank()) {
			throw new IOException("empty url");
		}
		if (dir == null) {
			throw new IOException("missing output dir");
		}
		Files.createDirectories(dir);

		DownloadProbe probe = probeDownload(url);
		String resolved = desiredName;
		if (resolved == null || resolved.isBlank()) {
			resolved = probe.fileNameHint;
		}
		if (resolved == null || resolved.isBlank()) {
			resolved = DlcDownloadUtil.extractFileNameFromUrl(url);
		}
		resolved = DlcDownloadUtil.sanitizeFileName(resolved);
		if (resolved == null || resolved.isBlank()) {
			resolved = "download.bin";
		}

		Path target = dir.resolve(resolved);
		// The part file sits next to the target; in the single-stream path an existing one is
		// resumed from its size.
		Path temp = dir.resolve(resolved + ".part");
		if (listener != null) {
			// The total here is -1 when the probe could not learn the size.
			listener.onProgress(0, probe.totalBytes);
		}

		// Segmenting needs range support, a known size of at least the minimum segment size, and a
		// configured limit above one segment.
		if (probe.supportsRanges && probe.totalBytes > 0 && probe.totalBytes >= DlcPathConfig.getMinSegmentBytes()
				&& DlcPathConfig.getMaxSegmentsPerFile() > 1) {
			// The segmented path always starts from zero, so leftover partial data is not reused.
			Files.deleteIfExists(temp);
			try {
				downloadSegmented(url, temp, probe.totalBytes, listener, cancelChecker);
			} catch (SegmentDownloadException ex) {
				// Fall back to a single-stream download when segmented fetching fails
				Files.deleteIfExists(temp);
				// The fallback restarts at offset 0 on the emptied part file.
				downloadSingleWithRetry(url, temp, probe.totalBytes, 0, listener, cancelChecker);
			} catch (IOException ex) {
				// Any other failure, including cancellation, discards the part file before
				// rethrowing.
				Files.deleteIfExists(temp);
				throw ex;
			}
		} else {
			long existing = Files.exists(temp) ? Files.size(temp) : 0;
			downloadSingleWithRetry(url, temp, probe.totalBytes, existing, listener, cancelChecker);
		}
		// Checked again so a cancel arriving after the last byte still discards the part file
		// instead of publishing it.
		if (cancelChecker != null && cancelChecker.isCanceled()) {
			Files.deleteIfExists(temp);
			throw new DownloadCanceledException("canceled");
		}
		Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
		return target;
	}

	/**
	 * Makes up to max(1, configured retries) attempts, each resuming from the part file's current
	 * size; e.g. if the first attempt writes 500 bytes and fails, the next sends Range bytes=500-.
	 */
	private static void downloadSingleWithRetry(String url, Path temp, long knownTotal, long existing, ProgressListener listener, CancelChecker cancelChecker)
			throws IOException {
		int maxRetry = Math.max(1, DlcPathConfig.getMaxRetryCount());
		IOException lastError = null;
		long offset = Math.max(0, existing);
		for (int attempt = 1; attempt <= maxRetry; attempt++) {
			if (cancelChecker != null && cancelChecker.isCanceled()) {
				throw new DownloadCanceledException("canceled");
			}
			DownloadInfo info = null;
			try {
				info = openDownload(url, offset);
				if (info.responseCode >= 400) {
					throw new IOException("http " + info.responseCode);
				}
				// The probe's total is preferred over the per-response total.
				long total = knownTotal > 0 ? knownTotal : info.totalBytes;
				// Server ignored the range request: restart from the beginning
				if (offset > 0 && info.responseCode != 206) {
					offset = 0;
					// A non-206 reply carries the whole body, so appending it after existing bytes
					// would duplicate the start; the part file is cleared and the body refetched
					// from 0.
					Files.deleteIfExists(temp);
					// The first connection is closed here because the finally block only sees the
					// replacement.
					closeQuietly(info.connection);
					info = openDownload(url, 0);
					if (info.responseCode >= 400) {
						throw new IOException("http " + info.responseCode);
					}
					total = knownTotal > 0 ? knownTotal : info.totalBytes;
				}
				downloadToFile(info.connection, temp, offset, total, listener, cancelChecker);
				return;
			} catch (DownloadCanceledException ex) {
				throw ex;
			} catch (IOException ex) {
				lastError = ex;
				// The next attempt resumes from however many bytes actually reached the part file.
				offset = Files.exists(temp) ? Files.size(temp) : 0;
			} finally {
				if (info != null) {
					closeQuietly(info.connection);
				}
			}
		}
		throw lastError != null ? lastError : new IOException("download failed");
	}

	/**
	 * For a resumed request Content-Length covers only the remaining bytes, so the offset is
	 * added: offset 500 with length 1500 gives a total of 2000; an unknown length gives -1.
	 */
	private static DownloadInfo openDownload(String url, long offset) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setInstanceFollowRedirects(true);
		conn.setConnectTimeout(DlcPathConfig.getConnectTimeoutMs());
		conn.setReadTimeout(DlcPathConfig.getTaskTimeoutMs());
		conn.setRequestProperty("User-Agent", "DLC-Manager");
		if (offset > 0) {
			conn.setRequestProperty("Range", "bytes=" + offset + "-");
		}
		conn.connect();
		int code = conn.getResponseCode();
		long contentLength = conn.getContentLengthLong();
		long total = contentLength > 0 ? contentLength + Math.max(0, offset) : -1;
		String nameHint = DlcDownloadHeaderUtil.extractFileNameFromHeaders(conn);
		if (nameHint == null || nameHint.isBlank()) {
			// The URL after redirects is used, which may differ from the requested one.
			nameHint = DlcDownloadUtil.extractFileNameFromUrl(conn.getURL().toString());
		}
		return new DownloadInfo(conn, nameHint, code, total);
	}

	private static void downloadToFile(HttpURLConnection conn, Path target, long offset, long totalBytes, ProgressListener listener, CancelChecker cancelChecker)
			throws IOException {
		if (conn == null) {
			throw new IOException("missing connection");
		}
		long total = totalBytes > 0 ? totalBytes : conn.getContentLengthLong();
		long read = offset;
		if (listener != null) {
			listener.onProgress(read, total);
		}
		try (BufferedInputStream inputStream = new BufferedInputStream(conn.getInputStream());
				OutputStream outputStream = Files.newOutputStream(target,
						StandardOpenOption.CREATE,
						StandardOpenOption.WRITE,
						offset > 0 ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING)) {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = inputStream.read(buffer)) >= 0) {
				// Cancellation is noticed once per buffer of up to 8192 bytes.
				if (cancelChecker != null && cancelChecker.isCanceled()) {
					throw new DownloadCanceledException("canceled");
				}
				outputStream.write(buffer, 0, len);
				read += len;
				if (listener != null) {
					listener.onProgress(read, total);
				}
			}
		} finally {
			conn.disconnect();
		}
		// A short read against a known total fails, which the retry loop treats as a resumable
		// error; with an unknown total no check is possible.
		if (total > 0 && read < total) {
			throw new IOException("download incomplete");
		}
	}

	/**
	 * Network and parse errors are swallowed, so this does not throw for an unreachable server; it
	 * returns total -1 and no range support when nothing is learned.
	 */
	private static DownloadProbe probeDownload(String url) throws IOException {
		long total = -1;
		boolean supportsRange = false;
		String nameHint = null;
		HttpURLConnection head = null;
		try {
			head = (HttpURLConnection) new URL(url).openConnection();
			head.setInstanceFollowRedirects(true);
			head.setRequestMethod("HEAD");
			head.setConnectTimeout(DlcPathConfig.getConnectTimeoutMs());
			head.setReadTimeout(DlcPathConfig.getTaskTimeoutMs());
			head.setRequestProperty("User-Agent", "DLC-Manager");
			head.connect();
			nameHint = DlcDownloadHeaderUtil.extractFileNameFromHeaders(head);
			if (nameHint == null || nameHint.isBlank()) {
				nameHint = DlcDownloadUtil.extractFileNameFromUrl(head.getURL().toString());
			}
			long len = head.getContentLengthLong();
			if (len > 0) {
				total = len;
			}
			String acceptRanges = head.getHeaderField("Accept-Ranges");
			supportsRange = acceptRanges != null && acceptRanges.toLowerCase(Locale.ROOT).contains("bytes");
		} catch (Exception ignored) {
		} finally {
			closeQuietly(head);
		}

		// When HEAD alone proves both size and range support, the second request is skipped.
		if (supportsRange && total > 0) {
			return new DownloadProbe(total, true, nameHint);
		}

		// HEAD was inconclusive: try a one-byte range request instead
		HttpURLConnection range = null;
		try {
			range = (HttpURLConnection) new URL(url).openConnection();
			range.setInstanceFollowRedirects(true);
			range.setConnectTimeout(DlcPathConfig.getConnectTimeoutMs());
			range.setReadTimeout(DlcPathConfig.getTaskTimeoutMs());
			range.setRequestProperty("User-Agent", "DLC-Manager");
			// Asks for a single byte; a 206 proves range support, and a Content-Range such as
			// "bytes 0-0/12345" gives the total after the last slash. A non-numeric total fails
			// parsing and is ignored, and values already learned from HEAD are kept otherwise.
			range.setRequestProperty("Range", "bytes=0-0");
			range.connect();
			int code = range.getResponseCode();
			if (code == 206) {
				supportsRange = true;
				String cr = range.getHeaderField("Content-Range");
				if (cr != null && cr.contains("/")) {
					String[] parts = cr.split("/");
					String last = parts[parts.length - 1];
					try {
						long parsed = Long.parseLong(last);
						if (parsed > 0) {
							total = parsed;
						}
					} catch (NumberFormatException ignored) {
					}
				}
			}
		} catch (Exception ignored) {
		} finally {
			closeQuietly(range);
		}

		return new DownloadProbe(total, supportsRange, nameHint);
	}

	private static void downloadSegmented(String url, Path tempFile, long totalBytes, ProgressListener listener, CancelChecker cancelChecker) throws IOException {
		int maxSegments = Math.max(1, DlcPathConfig.getMaxSegmentsPerFile());
		// The segment count is the total divided by the minimum segment size, capped by the
		// configured maximum; e.g. 1000 bytes with a 300-byte minimum and a cap of 4 gives 3
		// segments.
		int segments = (int) Math.max(1, Math.min(maxSegments, Math.max(1, totalBytes / Math.max(1, DlcPathConfig.getMinSegmentBytes()))));
		// With 3 segments of 1000 bytes this gives 333, so ranges are 0-332, 333-665 and 666-999,
		// the last taking the remainder.
		long segmentSize = Math.max(1, totalBytes / segments);

		try (RandomAccessFile raf = new RandomAccessFile(tempFile.toFile(), "rw")) {
			// Presizing lets each worker seek to and write its own region independently.
			raf.setLength(totalBytes);
		}

		// One thread per segment, so all ranges are fetched concurrently.
		ExecutorService executor = Executors.newFixedThreadPool(segments);
		List<Future<?>> futures = new ArrayList<>();
		// Shared across workers so the listener sees combined progress; the listener is called
		// from worker threads, possibly concurrently.
		AtomicLong totalRead = new AtomicLong(0);
		final int maxRetries = Math.max(1, DlcPathConfig.getMaxRetryCount());

		for (int i = 0; i < segments; i++) {
			final long start = i * segmentSize;
			final long end = (i == segments - 1) ? totalBytes - 1 : (start + segmentSize - 1);
			final long segmentTotal = end - start + 1;
			futures.add(executor.submit(() -> {
				long segmentRead = 0;
				int attempts = 0;
				IOException lastError = null;
				// Every pass, the first included, counts as an attempt; a failed pass resumes at
				// start plus bytes already written for this segment.
				while (segmentRead < segmentTotal) {
					if (++attempts > maxRetries) {
						throw new SegmentDownloadException("segment retry exceeded", lastError);
					}
					// The interrupt check lets cancel(true) from the coordinating thread stop a
					// worker.
					if ((cancelChecker != null && cancelChecker.isCanceled()) || Thread.currentThread().isInterrupted()) {
						throw new DownloadCanceledException("canceled");
					}
					HttpURLConnection conn = null;
					try {
						conn = (HttpURLConnection) new URL(url).openConnection();
						conn.setInstanceFollowRedirects(true);
						conn.setConnectTimeout(DlcPathConfig.getConnectTimeoutMs());
						conn.setReadTimeout(DlcPathConfig.getTaskTimeoutMs());
						conn.setRequestProperty("User-Agent", "DLC-Manager");
						long rangeStart = start + segmentRead;
						conn.setRequestProperty("Range", "bytes=" + rangeStart + "-" + end);
						conn.connect();
						int code = conn.getResponseCode();
						// A non-206 reply would send the whole file rather than this range, so it
						// counts as a failed attempt.
						if (code != 206) {
							throw new IOException("range not supported");
						}
						try (BufferedInputStream inputStream = new BufferedInputStream(conn.getInputStream());
								RandomAccessFile out = new RandomAccessFile(tempFile.toFile(), "rw")) {
							out.seek(rangeStart);
							byte[] buffer = new byte[8192];
							int len;
							while ((len = inputStream.read(buffer)) >= 0) {
								if ((cancelChecker != null && cancelChecker.isCanceled()) || Thread.currentThread().isInterrupted()) {
									throw new DownloadCanceledException("canceled");
								}
								out.write(buffer, 0, len);
								segmentRead += len;
								if (listener != null) {
									long allRead = totalRead.addAndGet(len);
									listener.onProgress(allRead, totalBytes);
								}
							}
						}
					} catch (IOException ex) {
						lastError = ex;
					} finally {
						closeQuietly(conn);
					}
				}
				return null;
			}));
		}

		// No more tasks are accepted, so the pool's threads end once the submitted segments
		// finish.
		executor.shutdown();
		for (Future<?> future : futures) {
			try {
				// Results are awaited in submission order, and the first failure seen stops the
				// whole download.
				future.get();
			} catch (Exception ex) {
				for (Future<?> running : futures) {
					running.cancel(true);
				}
				try {
					// Waits for the interrupted workers to exit before the caller deletes or
					// reuses the part file.
					executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					throw new IOException("interrupted", ie);
				}
				// The task's exception arrives wrapped; cancellation is rethrown as-is so the
				// caller does not fall back, while any other failure becomes a
				// SegmentDownloadException, which triggers the single-stream fallback.
				Throwable cause = ex.getCause();
				if (cause instanceof DownloadCanceledException) {
					throw (DownloadCanceledException) cause;
				}
				if (cause instanceof SegmentDownloadException) {
					throw (SegmentDownloadException) cause;
				}
				throw new SegmentDownloadException("segment failed", ex);
			}
		}
	}

	private static void closeQuietly(HttpURLConnection conn) {
		if (conn != null) {
			conn.disconnect();
		}
	}

	@FunctionalInterface
	public interface ProgressListener {
		void onProgress(long readBytes, long totalBytes);
	}

	@FunctionalInterface
	public interface CancelChecker {
		boolean isCanceled();
	}

	/**
	 * The connection is still open and must be closed by whoever receives this.
	 */
	private record DownloadInfo(HttpURLConnection connection, String fileNameHint, int responseCode, long totalBytes) {
	}

	/**
	 * totalBytes is -1 when no size was learned.
	 */
	private record DownloadProbe(long totalBytes, boolean supportsRanges, String fileNameHint) {
	}

	/**
	 * As an IOException it passes through the same signatures, and it is caught ahead of the
	 * generic IOException handlers so it is never retried.
	 */
	public static class DownloadCanceledException extends IOException {
		public DownloadCanceledException(String message) {
			super(message);
		}
	}

	/**
	 * Signals download that the segmented fetch failed and a single-stream retry should follow.
	 */
	public static class SegmentDownloadException extends IOException {
		public SegmentDownloadException(String message, Throwable cause) {
			super(message, cause);
		}
	}

}

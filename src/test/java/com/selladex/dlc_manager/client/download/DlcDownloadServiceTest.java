/*
 * Serves a random file of 3 MB plus 123 bytes from a local web server and checks
 * DlcDownloadService.download three ways. The first fetches it as a single stream by default. The
 * second uses parallel ranged segments once the minimum segment size is lowered to 1 MB. The third
 * resumes from an existing .part file. The progress callback records every thread that reports,
 * which is how the tests tell one stream from segmented work.
 */
package com.selladex.dlc_manager.client.download;

import com.selladex.dlc_manager.core.DlcPathConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.web.WebStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcDownloadServiceTest {
	private static final long MB = 1024L * 1024L;
	/**
	 * The odd length means 1 MB segments cannot divide it evenly, so the last segment is 123 bytes
	 * long.
	 */
	private static final byte[] CONTENT = new byte[(int) (3 * MB) + 123];
	private static WebStandIn web;

	@BeforeAll
	static void start(@TempDir Path data) throws Exception {
		// A fixed seed gives the same bytes on every run.
		new Random(7).nextBytes(CONTENT);
		Files.createDirectories(data.resolve("files/packs"));
		Files.write(data.resolve("files/packs/big pack.zip"), CONTENT);
		// Port 0 is passed in, and the port actually used is read back through web.port().
		web = WebStandIn.start(data, 0);
	}

	@AfterAll
	static void stop() {
		web.close();
	}

	private static String url() {
		// %20 encodes the space in "big pack.zip"; the first test expects the saved name to come
		// back with the space.
		return "http://127.0.0.1:" + web.port() + "/files/packs/big%20pack.zip";
	}

	@Test
	void downloadsWholeFileInOneStreamNamedByTheServer(@TempDir Path out) throws Exception {
		Set<Thread> threads = ConcurrentHashMap.newKeySet();
		// A null name lets the server's file name be used. Only the calling thread is expected to
		// report progress, and no .part file may remain afterwards.
		Path file = DlcDownloadService.download(url(), out, null, (read, total) -> threads.add(Thread.currentThread()), null);

		assertEquals(out.resolve("big pack.zip"), file);
		assertArrayEquals(CONTENT, Files.readAllBytes(file));
		assertFalse(Files.exists(out.resolve("big pack.zip.part")));
		assertEquals(Set.of(Thread.currentThread()), threads);
	}

	@Test
	void downloadsLargeFileInRangedSegments(@TempDir Path out) throws Exception {
		Set<Thread> threads = ConcurrentHashMap.newKeySet();
		// The segment size is a static setting, so finally restores the default for the other
		// tests.
		DlcPathConfig.setMinSegmentBytes(MB);
		try {
			Path file = DlcDownloadService.download(url(), out, "pack.zip", (read, total) -> threads.add(Thread.currentThread()), null);
			assertArrayEquals(CONTENT, Files.readAllBytes(file));
		} finally {
			DlcPathConfig.setMinSegmentBytes(DlcPathConfig.DEFAULT_MIN_SEGMENT_MB * MB);
		}
		// With the caller's thread removed, only workers are left; more than one of them means
		// segments were fetched in parallel.
		threads.remove(Thread.currentThread());
		assertTrue(threads.size() > 1, "segments fetched on worker threads: " + threads);
	}

	@Test
	void resumesAnExistingPartFileFromItsLength(@TempDir Path out) throws Exception {
		// The 1000 kept bytes are all 7s, not the real content. If they survive at the start of
		// the result, download continued from offset 1000 instead of starting over.
		byte[] kept = new byte[1000];
		Arrays.fill(kept, (byte) 7);
		Files.write(out.resolve("pack.zip.part"), kept);

		Path file = DlcDownloadService.download(url(), out, "pack.zip", null, null);

		byte[] expected = CONTENT.clone();
		System.arraycopy(kept, 0, expected, 0, kept.length);
		assertArrayEquals(expected, Files.readAllBytes(file));
	}
}

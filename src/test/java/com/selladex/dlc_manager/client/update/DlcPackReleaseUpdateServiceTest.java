/*
 * Runs the pack-release update check against a local HTTPS server that serves a tree of release
 * zips, and then downloads the chosen packages into the game's DLC/update folder. Folders name a
 * from-version and a to-version, each written as base+dlc. The test expects checkForUpdates to
 * build the chain of steps from the current version, and the local DlcUpdateService to then see
 * the downloads as a chain. trustedKeystore makes a fresh key with keytool and installs a trust
 * store holding only its certificate as the JVM default. For that reason the test saves the
 * previous default SSL context and socket factory and restores them afterwards.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.core.TestGame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.web.WebStandIn;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import static com.selladex.dlc_manager.client.update.UpdateZips.*;
import static org.junit.jupiter.api.Assertions.*;

class DlcPackReleaseUpdateServiceTest {
    /**
     * Must match the -storepass and -keypass values given to keytool, or loading the PKCS12 file
     * fails.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();

    @TempDir
    Path game;
    @TempDir
    Path data;

    @Test
    void downloadsReleaseChainIntoUpdateFolder() throws Exception {
        // Sets up the game directory that the download target and the final local update check
        // both rely on.
        TestGame.start(game);
        Path repo = data.resolve("releases/pack/modpack");
        // The first step has both a Universal and a Client asset; the expected steps show the
        // Universal one being taken.
        zip(repo.resolve("1.0.0+1.0.0/1.0.0+1.1.0/Universal_1.0.0+1.1.0.zip"), version("1.0.0", "1.1.0"));
        zip(repo.resolve("1.0.0+1.0.0/1.0.0+1.1.0/Client_1.0.0+1.1.0.zip"), version("1.0.0", "1.1.0"));
        // A lower target from the same state loses to the higher one.
        zip(repo.resolve("1.0.0+1.0.0/1.0.0+1.0.5/Client_1.0.0+1.0.5.zip"), version("1.0.0", "1.0.5"));
        zip(repo.resolve("1.0.0+1.1.0/1.0.0+1.2.0/Client_1.0.0+1.2.0.zip"), version("1.1.0", "1.2.0"));
        // Saved before trustedKeystore replaces the JVM-wide defaults, so the finally block can
        // put them back for later tests.
        SSLContext originalContext = SSLContext.getDefault();
        SSLSocketFactory originalFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        Path keystore = trustedKeystore(data);

        // HTTPS is served on 443 because the release URL below names no port.
        try (WebStandIn web = WebStandIn.start(data, 0, 443, keystore, PASSWORD)) {
            DlcPackReleaseUpdateService.CheckResult result = DlcPackReleaseUpdateService.checkForUpdates(
                    "", "https://127.0.0.1/pack/modpack", "1.0.0", "1.0.0", DlcPackReleaseUpdateService.Side.CLIENT);
            assertNull(result.error);
            assertEquals("1.2.0", result.targetDlc);
            // Expected chain: from 1.1.0 only 1.2.0 exists, and the first step lands on 1.1.0, not
            // 1.0.5.
            assertEquals(List.of("Universal_1.0.0+1.1.0.zip", "Client_1.0.0+1.2.0.zip"),
                    result.steps.stream().map(step -> step.assetName).toList());

            assertTrue(DlcPackReleaseUpdateService.downloadClientPackages(result, null, null).success);
        } finally {
            // Restored even when an assertion fails, so no other test inherits the
            // single-certificate trust.
            SSLContext.setDefault(originalContext);
            HttpsURLConnection.setDefaultSSLSocketFactory(originalFactory);
        }
        assertTrue(Files.exists(game.resolve("DLC/update/Universal_1.0.0+1.1.0.zip")));
        // The downloaded zips must form an ordered local chain, named after the files without
        // .zip.
        assertEquals(List.of("Universal_1.0.0+1.1.0", "Client_1.0.0+1.2.0"),
                DlcUpdateService.checkForUpdates().getUpdates().stream().map(DlcUpdatePackage::getName).toList());
    }

    // A throwaway key for 127.0.0.1 and localhost in dir/web.p12, which the test JVM trusts from now on.
    static Path trustedKeystore(Path dir) throws Exception {
        Path keystore = dir.resolve("web.p12");
        // Runs keytool from the JDK that runs the tests, so no separate install is needed. The SAN
        // entries let both host names pass the TLS host check, and the certificate is valid for
        // two days.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "web", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.toString(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        // A non-zero exit means no keystore was made, so the test fails here rather than at the
        // load below.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance(keystore.toFile(), PASSWORD);
        // A new, empty trust store gets only the generated certificate; once it is the default,
        // TLS trusts that key and no other authority.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("web", keys.getCertificate("web"));
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        // Both defaults are set, because HttpsURLConnection keeps its own default socket factory
        // once one has been set.
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return keystore;
    }
}

// Stand-in for Minecraft's Util: the platform hook that opens links; here it prints "[open] URI" instead of starting a browser.
package net.minecraft;

import java.net.URI;

public final class Util {
    private Util() {
    }

    public static OS getPlatform() {
        return OS.LINUX;
    }

    public enum OS {
        LINUX;

        public void openUri(URI uri) {
            openUri(uri.toString());
        }

        public void openUri(String uri) {
            System.out.println("[open] " + uri);
        }
    }
}

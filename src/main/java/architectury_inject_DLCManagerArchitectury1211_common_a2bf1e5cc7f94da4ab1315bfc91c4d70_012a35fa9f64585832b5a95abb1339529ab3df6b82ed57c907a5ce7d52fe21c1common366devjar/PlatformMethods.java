/*
 * Reports the loader this build targets as a fixed string, always "neoforge".
 */
package architectury_inject_DLCManagerArchitectury1211_common_a2bf1e5cc7f94da4ab1315bfc91c4d70_012a35fa9f64585832b5a95abb1339529ab3df6b82ed57c907a5ce7d52fe21c1common366devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "neoforge";
    }
}

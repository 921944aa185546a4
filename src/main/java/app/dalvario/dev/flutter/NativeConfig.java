/*
 * NativeService fills in these fields in place; both stay null until the first setConfig.
 */
package app.dalvario.dev.flutter;

/**
 * The settings that the Flutter side hands over; ojmar is never null, so it can be read before any
 * config has come.
 */
public class NativeConfig {
    public final OjmarConfig ojmar = new OjmarConfig();

    public static class OjmarConfig {
        public String masterCode;
        public String licenseKey;
    }
}

/*
 * Keeps one NativeConfig for the app's lifetime and overwrites its Ojmar fields on each setConfig
 * call. Every holder of getConfig's result therefore sees the latest values without asking again.
 */
package app.dalvario.dev.flutter;

import app.dalvario.dev.interfaces.FlutterMethodChannel;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * Holds the config that the Flutter side sends with setConfig on this service's own channel.
 */
public class NativeService implements FlutterMethodChannel {
    public static final String CHANNEL = "app.dalvario.dev/native";
    private final NativeConfig config = new NativeConfig();

    public NativeConfig getConfig() {
        return config;
    }

    @Override
    public void registerMethodChannels(FlutterEngine engine) {
        new MethodChannel(engine.getDartExecutor(), CHANNEL).setMethodCallHandler((call, result) -> {
            if (!call.method.equals("setConfig")) {
                result.notImplemented();
                return;
            }
            // An argument left out reads as null, so each setConfig replaces both fields. Nothing
            // is checked here, and the call always answers null.
            config.ojmar.masterCode = call.argument("masterCode");
            config.ojmar.licenseKey = call.argument("licenseKey");
            result.success(null);
        });
    }
}

/*
 * Builds the native side when the engine is configured: keeps the application context in a static
 * field and registers the config channel. It then builds the Ojmar service on top of the same
 * NativeService, initialises it and registers its channel.
 */
package app.dalvario.dev;

import android.content.Context;

import app.dalvario.dev.flutter.NativeService;
import app.dalvario.dev.ojmar.OjmarService;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * The start: registers the native config channel and the Ojmar integration on the Flutter engine.
 */
public class MainActivity extends FlutterActivity {
    /**
     * Null until configureFlutterEngine runs. It holds the application context, so it outlives
     * this activity.
     */
    private static Context staticContext;

    public static Context getStaticContext() {
        return staticContext;
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        staticContext = getApplicationContext();
        NativeService nativeService = new NativeService();
        nativeService.registerMethodChannels(flutterEngine);
        OjmarService ojmarService = new OjmarService(nativeService);
        ojmarService.init();
        ojmarService.registerMethodChannels(flutterEngine);
    }
}

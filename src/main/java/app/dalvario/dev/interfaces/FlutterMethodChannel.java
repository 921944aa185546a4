/*
 * Attaches a service's handlers to the engine's channels; it is called while the engine is
 * configured.
 */
package app.dalvario.dev.interfaces;

import io.flutter.embedding.engine.FlutterEngine;

public interface FlutterMethodChannel {
    void registerMethodChannels(FlutterEngine engine);
}

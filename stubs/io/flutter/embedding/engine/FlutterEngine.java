// Stand-in for Flutter's FlutterEngine: no Dart VM; its Dart executor is the messenger that joins
// the two ends of each channel.
package io.flutter.embedding.engine;

import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final BinaryMessenger dartExecutor = new BinaryMessenger();

    public BinaryMessenger getDartExecutor() {
        return dartExecutor;
    }
}

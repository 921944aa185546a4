/*
 * Base for services that talk back to Flutter. A subclass is built with a log tag and the shared
 * NativeService, gets its channel through init, and then reports outcomes with InvokeCallback,
 * which any thread may call.
 */
package app.dalvario.dev.services;

import android.os.Handler;
import android.os.Looper;

import app.dalvario.dev.flutter.NativeService;

import io.flutter.Log;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * A service that answers Flutter on a method channel and reports results back to it as callbacks.
 */
public abstract class BaseMethodChannelService {
    protected final String TAG;
    protected final NativeService nativeService;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until init. The posted task reads this field when it runs, so init must come before the
     * main looper runs a callback.
     */
    private MethodChannel channel;

    protected BaseMethodChannelService(String name, NativeService nativeService) {
        this.TAG = name;
        this.nativeService = nativeService;
    }

    public void init(MethodChannel channel) {
        this.channel = channel;
    }

    /**
     * Calls method on the Flutter side, on the main thread, with success and message as its arguments.
     */
    protected void InvokeCallback(String method, boolean success, String message) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("success", success);
        arguments.put("message", message);
        // Flutter channels are used on the main thread, so the call is posted. A callback raised
        // while a call is being handled therefore reaches Flutter after that call's answer.
        mainHandler.post(() -> channel.invokeMethod(method, arguments));
    }

    protected void LogError(String message) {
        Log.e(TAG, message);
    }

    protected void LogWarning(String message) {
        Log.w(TAG, message);
    }

    protected void LogDebug(String message) {
        Log.d(TAG, message);
    }

    protected void LogInformation(String message) {
        Log.i(TAG, message);
    }
}

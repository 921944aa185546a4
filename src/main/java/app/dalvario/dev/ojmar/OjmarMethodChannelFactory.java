/*
 * Routes every call on the Ojmar channel to OjmarService by reflection. The method name picks an
 * OjmarInterface method, the named arguments are lined up in parameter order, and the return value
 * or thrown exception becomes the call's result. A method added to the interface and implemented
 * by the service is therefore callable from Flutter with no other change.
 */
package app.dalvario.dev.ojmar;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Date;

/**
 * Makes the Ojmar channel and hands each call of an OjmarInterface method to the service: the
 * arguments by the parameters' names, a date as milliseconds since the epoch.
 */
public class OjmarMethodChannelFactory {
    public static final String CHANNEL = "app.dalvario.dev/ojmar";
    private final OjmarService service;
    MethodChannel channel;

    public OjmarMethodChannelFactory(OjmarService service) {
        this.service = service;
    }

    public void RegisterMethodChannels(FlutterEngine engine) {
        channel = new MethodChannel(engine.getDartExecutor(), CHANNEL);
        channel.setMethodCallHandler(this::onMethodCall);
    }

    private void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // The interface's methods are read again on every call. The first one with the call's name
        // is used and the loop ends there; a name with no match falls through to notImplemented.
        for (Method method : OjmarInterface.class.getMethods()) {
            if (!method.getName().equals(call.method))
                continue;
            Parameter[] parameters = method.getParameters();
            Object[] arguments = new Object[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                Object argument = call.argument(parameters[i].getName());
                // A Date value is read through its text, so 1893456000000 sent as a string or as a
                // number gives the same Date.
                arguments[i] = parameters[i].getType() == Date.class && argument != null
                        ? new Date(Long.parseLong(argument.toString())) : argument;
            }
            try {
                result.success(method.invoke(service, arguments));
            } catch (ReflectiveOperationException e) {
                // A method that throws arrives wrapped in InvocationTargetException. getCause
                // unwraps it, so the service's own exception text becomes the error message.
                result.error("error", String.valueOf(e.getCause()), null);
            }
            return;
        }
        result.notImplemented();
    }
}

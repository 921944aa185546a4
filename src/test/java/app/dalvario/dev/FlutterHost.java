/*
 * Plays the Dart side for tests: start builds MainActivity, and each step either moves simulated
 * locks or sends a method call to one of the app's channels. The main looper runs only when run
 * lets it. send therefore shows only what a step answers at once, while run also shows the
 * callbacks and timeouts it sets off. printed is cleared at each step, so one step's output can be
 * compared exactly.
 */
package app.dalvario.dev;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ondo.ocssmartlibrary.OcsSmartManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: starts MainActivity under Robolectric, plays the Flutter (Dart) side and runs the
 * script named by -Dscript, one step a line:
 * <pre>
 * place NUMBER free|dedicated open|locked MASTER_CODE   a simulated lock comes in range
 * remove NUMBER                                         it goes out of range
 * CHANNEL METHOD [NAME=VALUE ...]                       a method call on a channel
 * </pre>
 * After each line the main looper runs for 17 s, so that the 16 s lock timeout can fire. It prints
 * each answer, each callback from the native side and the app's log lines.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHost {
    private final StringBuilder printed = new StringBuilder();
    /**
     * The engine's Dart executor; null until start.
     */
    private BinaryMessenger messenger;

    public void start() {
        messenger = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        // Each call the app makes toward Dart is printed from the success and message arguments
        // that InvokeCallback puts in, for example callback onLockFound true 42.
        messenger.dartListener = (channel, call) -> print("callback " + call.method + " "
                + call.argument("success") + " " + call.argument("message"));
    }

    /**
     * Takes one step without letting the main looper run; returns what it printed.
     */
    public String send(String line) {
        printed.setLength(0);
        // A blank line yields one empty word, and a line starting with # is a comment; both fall
        // through and do nothing.
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("place")) {
            // place 31 free open 1234 gives lock 31, free and open, with master code 1234. Any
            // word but dedicated means free, and any word but locked means open.
            OcsSmartManager.placeLock(Integer.parseInt(words[1]), words[2].equals("dedicated"),
                    words[3].equals("locked"), words[4]);
        } else if (words[0].equals("remove")) {
            OcsSmartManager.removeLock(Integer.parseInt(words[1]));
        } else if (!words[0].isEmpty() && !words[0].startsWith("#")) {
            Map<String, Object> arguments = new HashMap<>();
            for (int i = 2; i < words.length; i++) {
                // The limit of 2 keeps later = and ; in the value, so licenseKey=ADMIN;1234 gives
                // ADMIN;1234. Every value stays a string; lockNumber=42 gives the text 42.
                String[] pair = words[i].split("=", 2);
                arguments.put(pair[0], pair[1]);
            }
            messenger.send(words[0], new MethodCall(words[1], arguments), new MethodChannel.Result() {
                public void success(Object result) {
                    print("answer " + result);
                }

                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    print("error " + errorCode + " " + errorMessage);
                }

                public void notImplemented() {
                    print("not implemented");
                }
            });
        }
        return printed.toString();
    }

    /**
     * Takes one step and lets the main looper run for 17 s; returns what it printed.
     */
    public String run(String line) {
        send(line);
        // idleFor moves Robolectric's clock forward and runs each task that falls due, so delayed
        // posts fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));
        return printed.toString();
    }

    private void print(String text) {
        System.out.println("  " + text);
        printed.append(text).append('\n');
    }

    @Test
    public void script() throws IOException {
        // Sends the app's log lines to standard output alongside the transcript.
        ShadowLog.stream = System.out;
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            System.out.println("> " + line);
            run(line);
        }
    }
}

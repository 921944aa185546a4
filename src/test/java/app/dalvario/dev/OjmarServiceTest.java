/*
 * Checks the Ojmar channel end to end through FlutterHost by comparing each step's printed
 * transcript: answers first, then callbacks in the order the main looper ran them. send sets up
 * steps that must not run anything yet. run is used where a step's callbacks or timeout must be
 * seen.
 */
package app.dalvario.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.dalvario.dev.services.SharedPreferencesService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Each test starts the app and plays the Flutter side as the start does. The simulated locks and
 * the service's lock cache outlive a test, so each test has lock numbers of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class OjmarServiceTest {
    /**
     * The trailing space lets a method name follow directly. Both strings must match the CHANNEL
     * constants of NativeService and OjmarMethodChannelFactory.
     */
    private static final String NATIVE = "app.dalvario.dev/native ";
    private static final String OJMAR = "app.dalvario.dev/ojmar ";
    private final FlutterHost host = new FlutterHost();

    private void startConfigured() {
        host.start();
        // The admin key's master code matches the 1234 of the placed locks. setOjmarConfig comes
        // second because it applies what setConfig stored, as configIsAppliedOnlyWhenValid shows.
        host.run(NATIVE + "setConfig masterCode=1234 licenseKey=ADMIN;1234");
        host.run(OJMAR + "setOjmarConfig");
    }

    @Test
    public void startAnswersOnBothChannels() {
        host.start();
        // No config has come yet, so the first log line under the OjmarService tag reports a
        // master code that cannot be parsed.
        assertTrue(ShadowLog.getLogsForTag("OjmarService").get(0).msg.contains("master code cannot be parsed"));
        assertEquals("answer false\n", host.run(OJMAR + "getConfiguredStatus"));
        // init is on the service but not in OjmarInterface, so the factory does not reach it.
        assertEquals("not implemented\n", host.run(OJMAR + "init"));
        // NativeService checks nothing, so a config with no licence key is still answered with
        // null.
        assertEquals("answer null\n", host.run(NATIVE + "setConfig masterCode=1234"));
    }

    @Test
    public void configIsAppliedOnlyWhenValid() {
        host.start();
        // A master code with a letter, an empty licence key, and a key not in the ADMIN form each
        // leave the service unconfigured.
        for (String config : new String[]{"masterCode=12a4 licenseKey=ADMIN;1234", "masterCode=1234 licenseKey=",
                "masterCode=1234 licenseKey=bad"}) {
            host.run(NATIVE + "setConfig " + config);
            host.run(OJMAR + "setOjmarConfig");
            assertEquals(config, "answer false\n", host.run(OJMAR + "getConfiguredStatus"));
        }
        host.run(NATIVE + "setConfig masterCode=1234 licenseKey=ADMIN;1234");
        host.run(OJMAR + "setOjmarConfig");
        assertEquals("answer true\n", host.run(OJMAR + "getConfiguredStatus"));
        // A valid config leaves a user licence, text starting with USER;, stored under
        // ojmarLicense.
        assertTrue(new SharedPreferencesService(RuntimeEnvironment.getApplication())
                .getStoredValue("ojmarLicense").startsWith("USER;"));
    }

    @Test
    public void scanReportsEachLockInRangeUntilStopped() {
        startConfigured();
        host.send("place 31 free open 1234");
        host.send("place 32 dedicated locked 1234");
        String scan = host.run(OJMAR + "startScanning");
        // Each lock in range is reported by number. Completion comes last, once the scan's time is
        // up within the 17 s of run.
        assertTrue(scan, scan.contains("onLockFound true 31\n") && scan.contains("onLockFound true 32\n")
                && scan.endsWith("onScanStopped true Scanning completed\n"));
        assertTrue(host.run(OJMAR + "startScanningMaintenance").contains("onLockFound true 32\n"));
        // This step is only sent, so the scan's reports are still queued when stopScanning comes.
        // The exact transcript expects no lock or completion callback after the answer.
        host.send(OJMAR + "startScanning");
        assertEquals("answer null\n", host.run(OJMAR + "stopScanning"));
    }

    @Test
    public void scanForOneLockerStopsAtIt() {
        startConfigured();
        host.send("place 41 free open 1234");
        host.send("place 42 free open 1234");
        // Lock 41 is in range too but is not reported; the scan completes right after lock 42 is
        // found.
        assertEquals("answer null\ncallback onLockFound true 42\ncallback onScanStopped true Scanning completed\n",
                host.run(OJMAR + "startScanningForLocker lockNumber=42"));
    }

    @Test
    public void lockerStatusTellsLockedFromOpen() {
        startConfigured();
        host.send("place 51 free locked 1234");
        host.send("place 52 free open 1234");
        // The second field is true for lock 51, placed locked, and false for lock 52, placed open.
        assertTrue(host.run(OJMAR + "getLockerStatus lockNumber=51").contains("onLockerStatusRetrieved true true"));
        assertTrue(host.run(OJMAR + "getLockerStatus lockNumber=52").contains("onLockerStatusRetrieved true false"));
    }

    @Test
    public void lockReaderClosesAndUnlockReaderOpensAFreeLocker() {
        startConfigured();
        host.send("place 61 free open 1234");
        // Locking a free open locker makes it the service's locker and puts the service in locked
        // mode. Unlocking gives the locker up, so the number reads No Locker Set again.
        assertTrue(host.run(OJMAR + "lockReader lockNumber=61").contains("onLockToggled true locked"));
        assertEquals("answer 61\n", host.run(OJMAR + "getLockerNumber"));
        assertEquals("answer true\n", host.run(OJMAR + "getIsInLockedMode"));
        assertTrue(host.run(OJMAR + "unlockReader").contains("onLockToggled true unlocked"));
        assertEquals("answer No Locker Set\n", host.run(OJMAR + "getLockerNumber"));
    }

    @Test
    public void lockerRefusesAnotherPinAndASilentLockerTimesOut() {
        startConfigured();
        host.send("place 62 free open 1234");
        host.run(OJMAR + "changePin pin=1111");
        host.run(OJMAR + "lockReader lockNumber=62");
        host.run(OJMAR + "changePin pin=2222");
        // Lock 62 was closed under PIN 1111, so unlocking with 2222 is refused with event 31,
        // wrong user code.
        assertTrue(host.run(OJMAR + "unlockReader").contains("onLockError false 31"));
        host.send("remove 62");
        // Once out of range the lock never answers, and within run's 17 s the service gives up
        // with a connection error.
        assertTrue(host.run(OJMAR + "unlockReader").contains("onLockError false Error connecting to locker"));
    }

    @Test
    public void claimDedicatesAFreeLockerOnce() {
        startConfigured();
        host.send("place 71 free open 1234");
        host.run(OJMAR + "startScanning");
        String pin = host.run(OJMAR + "getPin");
        // expDateTime reaches claimLocker as the Date 1893456000000 ms after the epoch. The second
        // claim leaves it out, so it gets null, and is refused as already claimed. Claiming keeps
        // the PIN that was read before it.
        assertTrue(host.run(OJMAR + "claimLocker lockNumber=71 expDateTime=1893456000000")
                .contains("onLockClaimed true unlocked"));
        assertEquals("answer true\n", host.run(OJMAR + "getIsInDedicatedMode"));
        assertEquals(pin, host.run(OJMAR + "getPin"));
        assertTrue(host.run(OJMAR + "claimLocker lockNumber=71").contains("onLockError false Already Claimed"));
    }

    @Test
    public void claimWithAWrongMasterCodeFails() {
        startConfigured();
        host.send("place 72 free open 9999");
        // The lock's master code 9999 differs from the configured 1234, so the claim fails with
        // event 32, wrong master code, and dedicated mode stays off.
        assertTrue(host.run(OJMAR + "claimLocker lockNumber=72").contains("onLockError false 32"));
        assertEquals("answer false\n", host.run(OJMAR + "getIsInDedicatedMode"));
    }

    @Test
    public void unclaimFreesTheLockerAndTheLicence() {
        startConfigured();
        host.send("place 81 free open 1234");
        host.run(OJMAR + "claimLocker lockNumber=81");
        assertTrue(host.run(OJMAR + "unclaimLocker lockNumber=81").contains("onLockFreed true Successfully freed"));
        assertEquals("answer false\n", host.run(OJMAR + "getIsInDedicatedMode"));
    }

    @Test
    public void masterUnlockOpensALockerClosedBySomeoneElse() {
        startConfigured();
        host.send("place 91 free locked 1234");
        // Nobody's PIN closed lock 91, so the master unlock is what opens it.
        assertTrue(host.run(OJMAR + "masterUnlock lockNumber=91").contains("onLockToggled true unlocked"));
    }

    @Test
    public void masterFreeLockFreesADedicatedLocker() {
        startConfigured();
        host.send("place 101 dedicated locked 1234");
        assertTrue(host.run(OJMAR + "masterFreeLock lockNumber=101").contains("onLockFreed true Successfully freed"));
        // x is not a lock number, so the service throws and the factory answers with an error.
        assertTrue(host.run(OJMAR + "masterFreeLock lockNumber=x").startsWith("error"));
    }

    @Test
    public void changedPinSurvivesANewStart() {
        startConfigured();
        host.run(OJMAR + "changePin pin=4321");
        assertEquals("answer 4321\n", host.run(OJMAR + "getPin"));
        // A second start builds a new activity and service, and the PIN 4321 outlives it.
        startConfigured();
        assertEquals("answer 4321\n", host.run(OJMAR + "getPin"));
    }

    @Test
    public void resetRebuildsTheLicencesFromTheConfig() {
        startConfigured();
        host.send("place 111 free open 1234");
        host.run(OJMAR + "claimLocker lockNumber=111");
        // The reset ends the claim on lock 111, yet the service is configured again from the
        // config it already holds.
        host.run(OJMAR + "resetLockerSettings");
        assertEquals("answer false\n", host.run(OJMAR + "getIsInDedicatedMode"));
        assertEquals("answer true\n", host.run(OJMAR + "getConfiguredStatus"));
    }
}

// Stand-in for the Ojmar OCS library (not served by any registry here) and for the radio and the
// locks, which are devices: it works on simulated locks that placeLock puts in range. Answers come
// later on the main looper, as a radio's do.
package com.ondo.ocssmartlibrary;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ondo.ocssmartlibrary.callbacks.ProcessCallback;
import com.ondo.ocssmartlibrary.callbacks.ScanCallback;
import com.ondo.ocssmartlibrary.datamodel.Event;
import com.ondo.ocssmartlibrary.exceptions.LicenseException;
import com.ondo.ocssmartlibrary.license.License;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class OcsSmartManager {
    private static final Map<String, OcsLock> LOCKS_IN_RANGE = new LinkedHashMap<>();
    private static final Object SCAN = new Object();
    private static final Object PROCESS = new Object();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public OcsSmartManager(Context context) {
    }

    /**
     * Puts a lock in range, replacing one of the same number. A lock placed locked or dedicated
     * holds no user's code: only its master code opens it.
     */
    public static void placeLock(int lockNumber, boolean dedicated, boolean locked, String masterCode) {
        OcsLock lock = new OcsLock(lockNumber, dedicated ? 2 : 1, locked ? 1 : 0, masterCode);
        LOCKS_IN_RANGE.put(lock.getTag(), lock);
    }

    public static void removeLock(int lockNumber) {
        LOCKS_IN_RANGE.remove("OCS-" + lockNumber);
    }

    public void startScan(License license, int seconds, ScanCallback callback, int minimumRssi) {
        scan(seconds, callback);
    }

    public void startScanMaintenance(int seconds, ScanCallback callback, ScanType scanType) {
        scan(seconds, callback);
    }

    public void startScanMaintenance(int seconds, ScanCallback callback, ScanType scanType, int minimumRssi) {
        scan(seconds, callback);
    }

    /**
     * Replaces a running scan: reports each lock in range as it is now, and completes when the
     * seconds are up.
     */
    private void scan(int seconds, ScanCallback callback) {
        stopScan();
        for (OcsLock lock : LOCKS_IN_RANGE.values()) {
            OcsLock found = new OcsLock(lock);
            handler.postDelayed(() -> callback.onSearchResult(found), SCAN, 0);
        }
        handler.postDelayed(callback::onCompletion, SCAN, seconds * 1000L);
    }

    public void stopScan() {
        handler.removeCallbacksAndMessages(SCAN);
    }

    public void connectAndSend(OcsLock lock, int setting1, int setting2, String frame, ProcessCallback callback) {
        reconnectAndSendToNode(lock.getTag(), setting1, setting2, frame, callback);
    }

    /**
     * The lock takes the frame when the answer is due; a lock out of range by then never answers.
     * The settings are not simulated.
     */
    public void reconnectAndSendToNode(String tag, int setting1, int setting2, String frame, ProcessCallback callback) {
        handler.postDelayed(() -> {
            OcsLock lock = LOCKS_IN_RANGE.get(tag);
            if (lock == null)
                return;
            String answer = answer(lock, frame);
            if (answer == null)
                callback.onError(OcsSmartManagerError.INCORRECT_FRAME);
            else
                callback.onSuccess(answer);
        }, PROCESS, 0);
    }

    /**
     * Drops the answers still pending; a later send goes through.
     */
    public void cancelAllProcesses() {
        handler.removeCallbacksAndMessages(PROCESS);
    }

    /**
     * What the lock does with a frame: its configuration, an event, or null for a frame that it
     * can't read.
     */
    private static String answer(OcsLock lock, String frame) {
        String[] fields = frame.split(";", -1);
        int event;
        if (fields[0].equals("READ")) {
            return "CONFIG;" + lock.lockNumber + ";" + lock.lockType;
        } else if (fields[0].equals("USER")) {
            try {
                event = open(lock, License.getLicense(frame));
            } catch (LicenseException e) {
                return null;
            }
        } else if (fields[0].equals("MASTER") && fields.length == 2) {
            event = fields[1].equals(lock.masterCode) ? Event.UNLOCKED : Event.WRONG_MASTER_CODE;
            if (event == Event.UNLOCKED) {
                lock.lockStatus = 0;
                if (lock.lockType == 1)
                    lock.userCode = null;
            }
        } else if (fields[0].equals("DEDICATED") && fields.length == 4 || fields[0].equals("FREE") && fields.length == 3) {
            boolean own = fields[1].equals(String.valueOf(lock.lockNumber)) && fields[2].equals(lock.masterCode);
            event = own ? Event.CONFIGURED : Event.WRONG_MASTER_CODE;
            if (own && fields[0].equals("DEDICATED")) {
                lock.lockType = 2;
                lock.userCode = fields[3];
            } else if (own) {
                lock.lockType = 1;
                lock.lockStatus = 0;
                lock.userCode = null;
            }
        } else {
            return null;
        }
        return Event.toFrame(lock.lockNumber, event);
    }

    /**
     * A free lock closes for any user, with the user's free code, and opens for that code only. A
     * dedicated lock opens and closes for a user whose dedicated locks hold it, with its code.
     */
    private static int open(OcsLock lock, License user) {
        boolean free = lock.lockType == 1;
        String code = free ? user.getUserCodeFree() : user.getUserCodeDedicated();
        boolean allowed = free ? lock.lockStatus == 0 || code.equals(lock.userCode)
                : Arrays.stream(user.getDedicatedLocks()).anyMatch(number -> number == lock.lockNumber)
                && code.equals(lock.userCode);
        if (!allowed)
            return Event.WRONG_USER_CODE;
        if (free)
            lock.userCode = lock.lockStatus == 0 ? code : null;
        lock.lockStatus = 1 - lock.lockStatus;
        return lock.lockStatus == 1 ? Event.LOCKED : Event.UNLOCKED;
    }

    public enum ScanType {
        MAINTENANCE
    }

    public enum OcsSmartManagerError {
        INCORRECT_FRAME
    }
}

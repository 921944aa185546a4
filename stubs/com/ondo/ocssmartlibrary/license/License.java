// Stand-in for the Ojmar OCS library (not served by any registry here): a user's licence, the codes
// and locks that a lock reads, in the plain text form
// "USER;<free code>;<free locks>;<dedicated code>;<dedicated locks>", locks separated by commas.
// The same text is stored and sent to a lock as the user frame.
package com.ondo.ocssmartlibrary.license;

import com.ondo.ocssmartlibrary.datamodel.Event;
import com.ondo.ocssmartlibrary.exceptions.LicenseException;

import java.util.Arrays;
import java.util.stream.Collectors;

public class License {
    private String userCodeFree;
    private final int[] freeLocks;
    private final String userCodeDedicated;
    private final int[] dedicatedLocks;

    private License(String userCodeFree, int[] freeLocks, String userCodeDedicated, int[] dedicatedLocks) {
        this.userCodeFree = userCodeFree;
        this.freeLocks = freeLocks;
        this.userCodeDedicated = userCodeDedicated;
        this.dedicatedLocks = dedicatedLocks;
    }

    static String toText(String userCodeFree, int[] freeLocks, String userCodeDedicated, int[] dedicatedLocks) {
        return "USER;" + userCodeFree + ";" + join(freeLocks) + ";" + userCodeDedicated + ";" + join(dedicatedLocks);
    }

    private static String join(int[] locks) {
        return Arrays.stream(locks).mapToObj(String::valueOf).collect(Collectors.joining(","));
    }

    private static int[] locks(String text) {
        return text.isEmpty() ? new int[0] : Arrays.stream(text.split(",")).mapToInt(Integer::parseInt).toArray();
    }

    public static License getLicense(String text) throws LicenseException {
        String[] fields = text.split(";", -1);
        try {
            if (fields.length == 5 && fields[0].equals("USER"))
                return new License(fields[1], locks(fields[2]), fields[3], locks(fields[4]));
        } catch (NumberFormatException ignored) {
        }
        throw new LicenseException("Malformed licence: " + text);
    }

    public String getLicenseToStore() throws LicenseException {
        return getFrame();
    }

    public String getFrame() {
        return toText(userCodeFree, freeLocks, userCodeDedicated, dedicatedLocks);
    }

    public int[] getFreeLocks() {
        return freeLocks;
    }

    public int[] getDedicatedLocks() {
        return dedicatedLocks;
    }

    public String getUserCodeFree() {
        return userCodeFree;
    }

    public String getUserCodeDedicated() {
        return userCodeDedicated;
    }

    public void updateUserFreeCode(String pin) {
        userCodeFree = pin;
    }

    /**
     * Records the free lock that the user holds: a lock that the user closed fills the first free
     * slot, and opening it empties the slot again.
     */
    public void processEvent(Event event) {
        int lockNumber = event.getLockNumber();
        if (freeLocks.length == 0 || Arrays.stream(dedicatedLocks).anyMatch(lock -> lock == lockNumber))
            return;
        if (event.getEventCode() == Event.LOCKED)
            freeLocks[0] = lockNumber;
        else if (event.getEventCode() == Event.UNLOCKED && freeLocks[0] == lockNumber)
            freeLocks[0] = 0;
    }
}

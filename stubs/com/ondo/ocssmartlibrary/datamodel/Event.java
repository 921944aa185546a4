// Stand-in for the Ojmar OCS library (not served by any registry here): what a lock did with a
// frame, read from its answer "EVENT;<lock>;<code>".
package com.ondo.ocssmartlibrary.datamodel;

import com.ondo.ocssmartlibrary.exceptions.IncorrectFrameException;

public class Event {
    public static final int UNLOCKED = 16;
    public static final int LOCKED = 18;
    public static final int CONFIGURED = 20;
    public static final int WRONG_USER_CODE = 31;
    public static final int WRONG_MASTER_CODE = 32;
    private final int lockNumber;
    private final int eventCode;

    private Event(int lockNumber, int eventCode) {
        this.lockNumber = lockNumber;
        this.eventCode = eventCode;
    }

    public static String toFrame(int lockNumber, int eventCode) {
        return "EVENT;" + lockNumber + ";" + eventCode;
    }

    public static Event getEventFromFrame(String frame) throws IncorrectFrameException {
        String[] fields = frame.split(";", -1);
        try {
            if (fields.length == 3 && fields[0].equals("EVENT"))
                return new Event(Integer.parseInt(fields[1]), Integer.parseInt(fields[2]));
        } catch (NumberFormatException ignored) {
        }
        throw new IncorrectFrameException("Not an event frame: " + frame);
    }

    public int getLockNumber() {
        return lockNumber;
    }

    public int getEventCode() {
        return eventCode;
    }

    public boolean isSuccessEvent() {
        return eventCode == UNLOCKED || eventCode == LOCKED || eventCode == CONFIGURED;
    }
}

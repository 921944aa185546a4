// Stand-in for the Ojmar OCS library (not served by any registry here): a lock's configuration,
// read from its answer "CONFIG;<lock>;<type>" to a read-configuration request.
package com.ondo.ocssmartlibrary.datamodel;

import com.ondo.ocssmartlibrary.OcsLock;
import com.ondo.ocssmartlibrary.exceptions.IncorrectFrameException;
import com.ondo.ocssmartlibrary.license.ExtendedLicense;

public class PublicConfiguration {
    private final int lockType;

    private PublicConfiguration(int lockType) {
        this.lockType = lockType;
    }

    /**
     * The frame must be this lock's configuration.
     */
    public static PublicConfiguration getPublicConfiguration(OcsLock lock, String frame, ExtendedLicense license)
            throws IncorrectFrameException {
        String[] fields = frame.split(";", -1);
        if (fields.length == 3 && fields[0].equals("CONFIG") && fields[1].equals(String.valueOf(lock.getLockNumber()))
                && fields[2].matches("[12]"))
            return new PublicConfiguration(Integer.parseInt(fields[2]));
        throw new IncorrectFrameException("Not a configuration frame of lock " + lock.getLockNumber() + ": " + frame);
    }

    /**
     * 1 free, 2 dedicated.
     */
    public int getLockType() {
        return lockType;
    }
}

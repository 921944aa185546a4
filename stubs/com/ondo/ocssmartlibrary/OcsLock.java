// Stand-in for the Ojmar OCS library (not served by any registry here): a simulated lock. The
// manager keeps the live one and hands out copies, as a scan reports a lock as it was then.
package com.ondo.ocssmartlibrary;

public class OcsLock {
    final int lockNumber;
    final String masterCode;
    int lockType;
    int lockStatus;
    String userCode;

    OcsLock(int lockNumber, int lockType, int lockStatus, String masterCode) {
        this.lockNumber = lockNumber;
        this.lockType = lockType;
        this.lockStatus = lockStatus;
        this.masterCode = masterCode;
    }

    OcsLock(OcsLock lock) {
        this(lock.lockNumber, lock.lockType, lock.lockStatus, lock.masterCode);
    }

    public int getLockNumber() {
        return lockNumber;
    }

    public String getTag() {
        return "OCS-" + lockNumber;
    }

    /**
     * 1 free, 2 dedicated.
     */
    public int getLockType() {
        return lockType;
    }

    /**
     * 1 locked, 0 open.
     */
    public int getLockStatus() {
        return lockStatus;
    }
}

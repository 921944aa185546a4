/*
 * OjmarMethodChannelFactory finds these methods by reflection and takes the first one whose name
 * matches, so names must stay unique. Parameter names become the argument keys only when the
 * compiled class keeps them; otherwise they read as arg0, arg1 and so on. A method's return value
 * is the call's answer, and void methods answer null.
 */
package app.dalvario.dev.ojmar;

import java.util.Date;

/**
 * The methods that Flutter calls on the Ojmar channel, by these names and parameter names.
 */
public interface OjmarInterface {
    void setOjmarConfig();

    void masterFreeLock(String lockNumber);

    void masterUnlock(String lockNumber);

    void claimLocker(String lockNumber, Date expDateTime);

    void unclaimLocker(String lockNumber);

    void lockReader(String lockNumber);

    void unlockReader();

    void startScanning();

    void startScanningMaintenance();

    void stopScanning();

    void startScanningForLocker(String lockNumber);

    void getLockerStatus(String lockNumber);

    void changePin(String pin);

    String getPin();

    String getLockerNumber();

    Boolean getIsInLockedMode();

    Boolean getIsInDedicatedMode();

    void resetLockerSettings();

    Boolean getConfiguredStatus();
}

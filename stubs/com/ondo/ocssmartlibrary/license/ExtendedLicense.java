// Stand-in for the Ojmar OCS library (not served by any registry here): the admin licence, read
// from the plain text key "ADMIN;<master code>". It makes the users' licences and the frames that
// the locks read; frames are plain text, fields separated by ';'.
package com.ondo.ocssmartlibrary.license;

import com.ondo.ocssmartlibrary.exceptions.LicenseException;

import java.security.SecureRandom;
import java.util.Date;

public class ExtendedLicense {
    private static final SecureRandom RANDOM = new SecureRandom();
    private String masterCode;

    private ExtendedLicense(String masterCode) {
        this.masterCode = masterCode;
    }

    public static ExtendedLicense getLicense(String key) throws LicenseException {
        String[] fields = key.split(";", -1);
        if (fields.length != 2 || !fields[0].equals("ADMIN") || !fields[1].matches("\\d+"))
            throw new LicenseException("Malformed admin key");
        return new ExtendedLicense(fields[1]);
    }

    public String getLicenseToStore() throws LicenseException {
        return "ADMIN;" + masterCode;
    }

    public String getMasterCode() {
        return masterCode;
    }

    public void setMasterCode(String masterCode) {
        this.masterCode = masterCode;
    }

    /**
     * A new user's licence: a random four-digit free code and freeLocks empty (0) slots.
     */
    public String getUserFrameFreeLocksString(int freeLocks) {
        return License.toText(String.format("%04d", RANDOM.nextInt(10000)), new int[freeLocks], "", new int[0]);
    }

    public String getUserFrameDedicatedLocksString(int[] locks, String userCode) {
        return License.toText(userCode, new int[0], userCode, locks);
    }

    public String generateMasterFrame() {
        return "MASTER;" + masterCode;
    }

    public String generateReadConfigRequestFrame() {
        return "READ";
    }

    /**
     * Makes the lock dedicated to userCode. The options and the expiry are not simulated.
     */
    public String generateConfigForDedicatedLock(int lockNumber, String masterCode, String userCode, boolean option1,
                                                 boolean option2, int value, Date expiry, boolean option3)
            throws LicenseException {
        return configFrame("DEDICATED", lockNumber, masterCode) + ";" + userCode;
    }

    /**
     * Makes the lock free again. The options are not simulated.
     */
    public String generateConfigForFreeLock(int lockNumber, String masterCode, boolean option1, int value1, Date date,
                                            boolean option2, int value2, boolean option3) throws LicenseException {
        return configFrame("FREE", lockNumber, masterCode);
    }

    private static String configFrame(String kind, int lockNumber, String masterCode) throws LicenseException {
        if (lockNumber <= 0)
            throw new LicenseException("No lock for the configuration");
        return kind + ";" + lockNumber + ";" + masterCode;
    }
}

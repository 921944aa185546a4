// Stand-in for the Ojmar OCS library (not served by any registry here): thrown for an admin key or licence that it cannot read.
package com.ondo.ocssmartlibrary.exceptions;

public class LicenseException extends Exception {
    public LicenseException(String message) {
        super(message);
    }
}

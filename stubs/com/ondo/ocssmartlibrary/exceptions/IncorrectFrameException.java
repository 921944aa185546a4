// Stand-in for the Ojmar OCS library (not served by any registry here): thrown for a frame that it cannot read.
package com.ondo.ocssmartlibrary.exceptions;

public class IncorrectFrameException extends Exception {
    public IncorrectFrameException(String message) {
        super(message);
    }
}

/*
 * Turns an ST-Link error code into a checked exception whose message names the code; the second
 * constructor also keeps the underlying failure as its cause.
 */
package com.st.stlinkinterface;

/** An ST-Link failure with its error code. */
public class STLinkException extends Exception {
    private final long errorCode;

    public STLinkException(long errorCode) {
        super("ST-Link error " + errorCode);
        this.errorCode = errorCode;
    }

    public STLinkException(long errorCode, Throwable cause) {
        super("ST-Link error " + errorCode, cause);
        this.errorCode = errorCode;
    }

    public final long getErrorCode() {
        return errorCode;
    }
}

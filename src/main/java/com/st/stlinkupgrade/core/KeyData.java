package com.st.stlinkupgrade.core;

/**
 * Placeholder: the key block written to ST-LINK (product 14148) probes. Its real content is not to
 * be had, so it is left blank, at the size of two 3072-byte writes.
 */
final class KeyData {
    /**
     * Package-wide and mutable; any change here alters what later writes send.
     */
    static final byte[] data = new byte[6144];

    private KeyData() {
    }
}

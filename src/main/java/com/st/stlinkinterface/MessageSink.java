package com.st.stlinkinterface;

/** Receives the messages of the ST-Link classes. */
public interface MessageSink {
    /**
     * STLinkNative.load reports a missing driver library through this.
     */
    void log(String message);
}

package com.st.stlinkinterface.jni;

/** One command sent to a probe, with the data it reads or writes. */
public class STLinkDevRequest {
    /**
     * Command block. DfuDevice.send zeroes it and fills the first ten bytes for each command.
     */
    public byte[] m_cmd = new byte[16];
    /** STLinkUSBDriverJni.ACCESS_READ or ACCESS_WRITE. */
    public int m_accessType;
    public byte[] m_data;
    /**
     * Bytes of m_data the driver reads or writes, which may be fewer than the array holds.
     */
    public int m_dataLength;
}

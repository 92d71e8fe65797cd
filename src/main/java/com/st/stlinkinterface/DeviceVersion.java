package com.st.stlinkinterface;

/** All ST-Link version data in a set. */
public final class DeviceVersion {
    /**
     * Set by STLinkDevice.readVersion: major holds 4 bits, minor and jtag 6 bits each.
     */
    public int major;
    public int minor;
    public int jtag;
    public short vendorId;
    public short productId;
}

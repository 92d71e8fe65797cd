package com.st.stlinkinterface.jni;

/** What the driver tells of one probe; filled by STLinkUSBDriverJni.GetDeviceInfo. */
public class STLinkDevInfo {
    /** The probe's serial number. */
    public String m_enumUniqueID;
    /** USB product id: 14148 ST-LINK, 14152 ST-LINK/V2, 14154 and 14155 ST-LINK/V2-1. */
    public int m_productId;
    /** 1 while the probe is open, else 0. */
    public int m_deviceUsed;
}

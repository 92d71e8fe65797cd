package com.st.stlinkinterface.jni;

/**
 * The Java side of the native ST-Link USB driver, library STLinkUSBDriver. Each method returns
 * the driver's code, 1 being success, except GetDeviceCount and GetLastOpenedDeviceHandle.
 */
public class STLinkUSBDriverJni {
    /**
     * Values for STLinkDevRequest.m_accessType: READ fills m_data, WRITE sends it.
     */
    public static final int ACCESS_READ = 1;
    public static final int ACCESS_WRITE = 2;

    public native long GetDeviceCount(int port);

    public native long GetDeviceInfo(int port, int index, STLinkDevInfo info);

    /**
     * The return is a code, so after success the handle comes from GetLastOpenedDeviceHandle.
     */
    public native long OpenDevice(int port, int index, boolean reset);

    public native long GetLastOpenedDeviceHandle();

    public native long CloseDevice(long handle);

    public native long SendCommand(long handle, STLinkDevRequest request, long timeoutMs);
}

/*
 * Gates every driver call on a loaded check: load loads the native library and creates the JNI
 * driver, and each forwarding method returns the driver's result, or 0x3000 while driver is null.
 * unload only clears that reference, so calls fall back to 0x3000 again.
 */
package com.st.stlinkinterface;

import com.st.stlinkinterface.jni.STLinkDevInfo;
import com.st.stlinkinterface.jni.STLinkDevRequest;
import com.st.stlinkinterface.jni.STLinkUSBDriverJni;

/**
 * Loads the native driver library and hands calls on to it. While nothing is loaded, calls give
 * 0x3000, which STLinkDevice.checkReturnCode turns into code 2.
 */
public class STLinkNative {
    private static final String LIBRARY = "STLinkUSBDriver";
    /**
     * Public and null until load succeeds; isLoaded tests only this field.
     */
    public STLinkUSBDriverJni driver;
    private final MessageSink sink;

    public STLinkNative(MessageSink sink) {
        this.sink = sink;
    }

    public boolean load() {
        try {
            System.loadLibrary(LIBRARY);
            driver = new STLinkUSBDriverJni();
        } catch (UnsatisfiedLinkError e) {
            // The driver field stays null here, so load returns false after logging the library's
            // platform file name and the link error's text.
            sink.log("Can not load the ST-Link driver library " + System.mapLibraryName(LIBRARY)
                    + " (" + e.getMessage() + "); check the software installation.");
        }
        return isLoaded();
    }

    public void unload() {
        driver = null;
    }

    public boolean isLoaded() {
        return driver != null;
    }

    public long countDevices(int port) {
        return isLoaded() ? driver.GetDeviceCount(port) : 0x3000;
    }

    public long getDeviceInfo(int port, int index, STLinkDevInfo info) {
        return isLoaded() ? driver.GetDeviceInfo(port, index, info) : 0x3000;
    }

    public long transfer(long handle, STLinkDevRequest request, long timeoutMs) {
        return isLoaded() ? driver.SendCommand(handle, request, timeoutMs) : 0x3000;
    }

    public String getPlatform() {
        return System.getProperty("os.name") + " " + System.getProperty("os.arch");
    }
}

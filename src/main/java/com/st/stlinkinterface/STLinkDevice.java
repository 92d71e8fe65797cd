/*
 * Wraps one ST-Link probe reached through the native driver: openDevice checks the index, fetches
 * the device info, opens the probe and stores its handle, then reads and caches the firmware
 * version, while closeDevice releases the handle and clears that cache. Every command is built in
 * the one shared request object and sent by sendCommand, which passes the driver's return code to
 * checkReturnCode to be turned into an STLinkException code. A handle of -1 marks the closed
 * state, so readStatus needs openDevice to have succeeded first.
 */
package com.st.stlinkinterface;

import com.st.stlinkinterface.jni.STLinkDevInfo;
import com.st.stlinkinterface.jni.STLinkDevRequest;
import com.st.stlinkinterface.jni.STLinkUSBDriverJni;

import java.util.Arrays;

import lombok.SneakyThrows;

/** basic ST-Link device to be opened for performing operations */
public class STLinkDevice implements MessageSink {
    protected STLinkDevInfo devInfo;
    /**
     * Reused for every command; each command method overwrites m_cmd, the access type and the data
     * buffer, so the request must be fully set before sendCommand runs.
     */
    protected STLinkDevRequest request;
    protected int port;
    protected byte stateCode;
    protected byte stateValue;
    /**
     * -1 means no device is open; openDevice, closeDevice and isOpen all test this value.
     */
    protected long handle;
    protected int timeoutMs;
    protected STLinkNative jni;

    /**
     * Filled on the first successful openDevice and cleared by closeDevice, so getCachedVersion
     * returns null while the device is closed.
     */
    private DeviceVersion cachedVersion;

    public STLinkDevice(STLinkNative jni) {
        this.jni = jni;
        devInfo = new STLinkDevInfo();
        request = new STLinkDevRequest();
        handle = -1;
        timeoutMs = 5000;
        cachedVersion = null;
        stateCode = (byte) 0x01;
        stateValue = (byte) 0x00;
    }

    public final void openDevice(int port, int index, boolean reset)
            throws STLinkException {
        // If the device is already open the driver calls are skipped, but the version is still
        // read when no cached copy exists.
        if (handle == -1) {
            long returnCode;

            if (jni.isLoaded() != true) {
                log("JNI not loaded in OpendDevice");
                throw new STLinkException(2L);
            }

            long count = jni.countDevices(port);
            // The index is zero-based: with 2 devices attached, index 2 fails with code 1.
            if (index >= count) {
                log("Bad ST-Link index ("
                        + Long.toString(index)
                        + ">="
                        + Long.toString(count)
                        + ")");
                throw new STLinkException(1L);
            }
            returnCode = jni.getDeviceInfo(port, index, devInfo);
            // Each step runs only if the previous one returned 1, the driver's success code, so
            // the first failing code is the one that reaches checkReturnCode. When the native
            // library is not loaded, 0x3000 is used instead, which checkReturnCode maps to code 2.
            if (returnCode == 1L) {
                returnCode = jni.isLoaded()
                        ? jni.driver.OpenDevice(port, index, reset)
                        : 0x3000;
            }
            if (returnCode == 1L) {
                this.port = port;
                handle = jni.isLoaded()
                        ? jni.driver.GetLastOpenedDeviceHandle()
                        : 0x3000;
            }
            checkReturnCode(returnCode);
        }
        if (cachedVersion == null) {
            cachedVersion = new DeviceVersion();
            try {
                readVersion(cachedVersion);
            } catch (STLinkException e) {
                closeDevice();
                throw new STLinkException(33L, e);
            }
        }
    }

    /**
     * SneakyThrows lets the STLinkException from checkReturnCode propagate although the method
     * declares no checked exception.
     */
    @SneakyThrows
    public final void closeDevice() {
        if (handle != -1 && jni.isLoaded()) {
            try {
                checkReturnCode(
                        jni.isLoaded()
                                ? jni.driver.CloseDevice(handle)
                                : 0x3000);
            } finally {
                handle = -1;
                cachedVersion = null;
            }
        }
        cachedVersion = null;
    }

    public final boolean isOpen() {
        return handle != -1;
    }

    public final byte getStateValue() {
        return stateValue;
    }

    public final DeviceVersion getCachedVersion() {
        return cachedVersion;
    }

    private void checkReturnCode(long returnCode) throws STLinkException {
        // Codes at or above 0x10000 carry a system error as an offset: for example, 0x10005 logs 5
        // and throws code 3.
        if (returnCode >= 0x10000) {
            log("JNI error returned by system: "
                    + Long.toString(returnCode - 0x10000));
            throw new STLinkException(3L);
        }

        // map driver return codes to exception codes
        switch ((int) returnCode) {
            case 0x00001:
                break;
            case 0x00004:
            case 0x00081:
            case 0x000E4:
            case 0x01000:
            case 0x01003:
                throw new STLinkException(1L);
            case 0x00082:
                throw new STLinkException(4L);
            case 0x01001:
            case 0x01004:
            case 0x02000:
                throw new STLinkException(3L);
            case 0x01002:
            case 0x01050:
                throw new STLinkException(20L);
            case 0x01053:
                throw new STLinkException(21L);
            case 0x01054:
                throw new STLinkException(27L);
            case 0x01055:
                throw new STLinkException(28L);
            case 0x3000:
                throw new STLinkException(2L);
            // Any code not listed above becomes the generic code 20.
            default:
                throw new STLinkException(20L);
        }
    }

    protected final void sendCommand(long handle, long timeoutMs)
            throws STLinkException {
        long returnCode;

        if (jni.isLoaded() != true) {
            log("JNI not loaded in SendCmd");
            throw new STLinkException(2L);
        }

        // Sends whatever command was last placed in request; for reads, the driver fills the
        // buffer that request.m_data points to.
        returnCode = jni.transfer(handle, request, timeoutMs);
        try {
            checkReturnCode(returnCode);
        } catch (STLinkException e) {
            log("JNI command error 0x"
                    + Long.toHexString(returnCode)
                    + " after cmd "
                    + Arrays.toString(request.m_cmd));
            throw e;
        }
    }

    /* Commands for additionnal information */
    private void readVersion(DeviceVersion devVer) throws STLinkException {
        byte[] version = new byte[6];

        request.m_cmd[0] = (byte) 0xF1;
        request.m_cmd[1] = (byte) 0x80;
        for (int i = 2; i < 16; i++) {
            request.m_cmd[i] = 0x00;
        }
        request.m_accessType = STLinkUSBDriverJni.ACCESS_READ;
        request.m_data = version;
        request.m_dataLength = 6;
        sendCommand(handle, timeoutMs);

        // Masking with 0xFF undoes the sign extension of Java bytes. Worked example: bytes 0x26
        // and 0x47 give major 2 from the high nibble, minor 25 (the low nibble 6 shifted left to
        // 24, plus 1 from the top two bits of 0x47) and jtag 7 from the low six bits of 0x47.
        int firstByte = version[0] & 0x000000FF;
        devVer.major = (firstByte >> 4) & 0x0F;
        int secondByte = version[1] & 0x000000FF;
        devVer.minor = ((firstByte << 2) & 0x3C) | ((secondByte >> 6) & 0x03);
        devVer.jtag = secondByte & 0x3F;
        // The ids are little-endian: bytes 0x34, 0x12 give 0x1234. The short cast makes any id
        // above 0x7FFF negative.
        devVer.vendorId = (short) (((version[3] & 0x000000FF) << 8)
                | (version[2] & 0x000000FF));
        devVer.productId = (short) (((version[5] & 0x000000FF) << 8)
                | (version[4] & 0x000000FF));
    }

    public final void readStatus() throws STLinkException {
        byte[] state = new byte[2];

        request.m_cmd[0] = (byte) 0xF5;
        for (int i = 1; i < 16; i++) {
            request.m_cmd[i] = 0x00;
        }
        request.m_accessType = STLinkUSBDriverJni.ACCESS_READ;
        request.m_data = state;
        request.m_dataLength = 2;
        sendCommand(handle, timeoutMs);
        stateCode = state[0];
        // stateValue keeps its previous value unless the first status byte is 0.
        if (stateCode == 0) {
            stateValue = state[1];
        }
    }

    @Override
    public final void log(String str) {
        System.out.println(str);
    }
}

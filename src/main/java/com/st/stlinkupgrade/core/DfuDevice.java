package com.st.stlinkupgrade.core;

import com.st.stlinkinterface.DeviceVersion;
import com.st.stlinkinterface.STLinkDevice;
import com.st.stlinkinterface.STLinkException;
import com.st.stlinkinterface.STLinkNative;
import com.st.stlinkinterface.jni.STLinkUSBDriverJni;

import java.util.Arrays;

/**
 * A probe reached through its DFU loader. Each command is the command byte, a sub-command, then
 * an address and a length or count, little-endian, in the shared request.
 */
public class DfuDevice extends STLinkDevice {
    /** Firmware command: restart in the DFU loader. */
    private static final byte CMD_GO_TO_LOADER = (byte) 0xF3;
    /** Loader command; the sub-commands below follow it. */
    private static final byte CMD_DFU = (byte) 0xF4;
    /** Reads flash KiB (2 bytes), loader major version, type byte, key length, key. */
    private static final byte DFU_GET_INFO = 0x01;
    /** Reads one byte: bit 0 means 128 KiB of flash, bit 1 reserves 20 KiB. Loader 2 and up. */
    private static final byte DFU_GET_OPTION_FLAGS = 0x02;
    /** Reads the option bytes at offset 48 of the parameter block. Loader 2 and up. */
    private static final byte DFU_READ_OPTION_BYTES = 0x03;
    /**
     * Writes data at the address. The value field carries the length.
     */
    private static final byte DFU_WRITE = 0x04;
    /** Erases count sectors of 1 KiB from the address. */
    private static final byte DFU_ERASE = 0x05;
    /** Leaves the loader; the probe starts its firmware once the trailer is written. */
    private static final byte DFU_LEAVE = 0x06;
    /** Status value while the loader runs. */
    private static final byte STATE_LOADER = 1;
    /**
     * Most key bytes GET_INFO can return; the info buffer is 5 plus this.
     */
    private static final int KEY_MAX = 32;

    /** Type code of the installed firmware, 0xFF when blank. */
    public byte typeByte = (byte) 0xFF;
    /**
     * Empty until initDevice reads the key.
     */
    public byte[] key = new byte[0];
    /**
     * Kept so that reset reopens the same index.
     */
    private int index;
    private int flashSize;
    private int majorVersion;
    private int optionFlags;

    public DfuDevice(STLinkNative jni) {
        super(jni);
    }

    public void connect(int port, int index, boolean reset) throws STLinkException {
        openDevice(port, index, reset);
        // Stored only after the open succeeds; a failed open keeps the old index.
        this.index = index;
    }

    public boolean isConnected() {
        return isOpen();
    }

    public DeviceVersion getDeviceVersion() {
        return getCachedVersion();
    }

    /** Opens the probe again, as it now runs, and reads its version and status. */
    public void reset() throws STLinkException {
        closeDevice();
        // No reset flag, so reopening does not restart the probe again.
        openDevice(port, index, false);
        readStatus();
    }

    public boolean isInDfuMode() {
        return getStateValue() == STATE_LOADER;
    }

    public void goToUsbLoader() throws STLinkException {
        send(CMD_GO_TO_LOADER, (byte) 0, 0, 0, STLinkUSBDriverJni.ACCESS_WRITE, null, 0);
    }

    public void initDevice() throws STLinkException {
        byte[] info = new byte[5 + KEY_MAX];
        send(CMD_DFU, DFU_GET_INFO, 0, 0, STLinkUSBDriverJni.ACCESS_READ, info, info.length);
        // Little-endian 16 bits: 0x80, 0x00 gives 128.
        flashSize = (info[0] & 0xFF) | (info[1] & 0xFF) << 8;
        // Signed byte: values above 127 read as negative, and then getMajorVersion() >= 2 is
        // false.
        majorVersion = info[2];
        typeByte = info[3];
        // A length byte above 32 is cut to 32. Length 0 gives an empty key.
        key = Arrays.copyOfRange(info, 5, 5 + Math.min(info[4] & 0xFF, KEY_MAX));
    }

    public int getFlashSize() {
        return flashSize;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public void loadOptionBytes() throws STLinkException {
        byte[] flags = new byte[1];
        send(CMD_DFU, DFU_GET_OPTION_FLAGS, 0, 0, STLinkUSBDriverJni.ACCESS_READ, flags, 1);
        // Masked so the flags read as 0 to 255.
        optionFlags = flags[0] & 0xFF;
    }

    public int getOptionFlags() {
        return optionFlags;
    }

    public void readOptionBytes(byte[] buffer, int length) throws STLinkException {
        // The length goes both into the value field and out as the data length.
        send(CMD_DFU, DFU_READ_OPTION_BYTES, 0, length, STLinkUSBDriverJni.ACCESS_READ, buffer,
                length);
    }

    public void writeImage(long address, byte[] data, long length) throws STLinkException {
        // The cast keeps the low 32 bits, so lengths over Integer.MAX_VALUE wrap.
        writeData(address, data, (int) length);
    }

    public void writeData(long address, byte[] data, int length) throws STLinkException {
        send(CMD_DFU, DFU_WRITE, address, length, STLinkUSBDriverJni.ACCESS_WRITE, data, length);
    }

    public void eraseSector(long address, long count) throws STLinkException {
        // count is in sectors, not bytes: count 6 erases 6 KiB from the address.
        send(CMD_DFU, DFU_ERASE, address, count, STLinkUSBDriverJni.ACCESS_WRITE, null, 0);
    }

    /** Leaves the loader and opens the probe again as it now runs. */
    public void releaseDevice() throws STLinkException {
        send(CMD_DFU, DFU_LEAVE, 0, 0, STLinkUSBDriverJni.ACCESS_WRITE, null, 0);
        // The probe restarts, so the old handle is closed and the probe opened again.
        reset();
    }

    public void close() throws STLinkException {
        closeDevice();
    }

    /** Sends the command with the first length bytes of data, which it reads or writes. */
    private void send(byte command, byte subCommand, long address, long value, int accessType,
            byte[] data, int length) throws STLinkException {
        // Cleared each time so bytes 10 to 15 are zero and nothing is left over from the last
        // command.
        Arrays.fill(request.m_cmd, (byte) 0);
        request.m_cmd[0] = command;
        request.m_cmd[1] = subCommand;
        for (int i = 0; i < 4; i++) {
            // Low 32 bits, little-endian: 0x08004000 is sent as 00 40 00 08.
            request.m_cmd[2 + i] = (byte) (address >> (8 * i));
            request.m_cmd[6 + i] = (byte) (value >> (8 * i));
        }
        request.m_accessType = accessType;
        // The request holds the caller's array itself, so reads land in it.
        request.m_data = data;
        request.m_dataLength = length;
        sendCommand(handle, timeoutMs);
    }
}

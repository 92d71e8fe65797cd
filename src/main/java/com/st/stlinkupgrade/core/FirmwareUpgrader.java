/*
 * Upgrades a probe's firmware over DFU and reports progress and messages through the UI.
 * openDevice must run first. It finds the device by ID, connects, moves it into DFU mode, reads
 * the flash size and option flags, maps the type byte to a firmware type and computes the target
 * version and recovery need. programFirmware uses that state, with the type set through
 * setRequestedType and the shared DeviceSettings. It encrypts a bundled image and writes it to
 * flash, then writes a parameter block. It blanks the last 16 bytes of flash first and rewrites
 * them only at the end.
 */
package com.st.stlinkupgrade.core;

import com.st.stlinkinterface.DeviceVersion;
import com.st.stlinkinterface.MessageSink;
import com.st.stlinkinterface.STLinkException;
import com.st.stlinkinterface.STLinkNative;
import com.st.stlinkinterface.jni.STLinkDevInfo;
import com.st.stlinkupgrade.app.UpgradeMain;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class FirmwareUpgrader
implements MessageSink {
    /**
     * The text passed to Crypto.deriveKey for the parameter block key; the next constant gives the
     * image key.
     */
    private static final String PARAMETER_BLOCK_KEY_TEXT = "What are you doing";
    private static final String FIRMWARE_KEY_TEXT = "best performance";
    private UpgradeMain ui;
    private STLinkNative device;
    private DfuDevice dfu;
    private DeviceVersion deviceVersion;
    private DeviceVersion targetVersion;
    /**
     * Set by setRequestedType and read by programFirmware, where 0 or 1 means keep the detected
     * type.
     */
    private int requestedType = 0;
    /**
     * 0 means not recognised and 1 means blank; openDevice maps type bytes to 2–6.
     */
    private int firmwareType = 0;
    private boolean opened = false;
    private String label = "";
    /**
     * In KiB, as the shifts by 10 in programFirmware show; reservedSize is in bytes and is taken
     * off the space left for the image.
     */
    private int flashSize = 0;
    private int reservedSize = 0;
    private DeviceSettings settings;
    private boolean upgrading;
    /**
     * Set by openDevice for certain versions and makes programFirmware write a second copy of the
     * parameter block.
     */
    private boolean needsRecovery;
    /**
     * True when the type byte was the variant two above the normal code for its type.
     */
    private boolean legacyFirmware;
    private boolean inUse = false;
    private String name = "ST-Link";
    private int counter = 0;

    public FirmwareUpgrader(UpgradeMain ui, STLinkNative device, DeviceSettings settings) {
        this.ui = ui;
        this.device = device;
        this.dfu = new DfuDevice(device);
        this.firmwareType = 0;
        this.requestedType = 0;
        this.settings = settings;
        this.opened = false;
        this.upgrading = false;
        this.inUse = false;
        this.legacyFirmware = false;
        this.needsRecovery = false;
    }

    /**
     * Close errors are only logged, so callers never see them.
     */
    public final void close() {
        try {
            this.dfu.close();
        }
        catch (STLinkException closeError) {
            this.log("Error during close: 0x" + Long.toHexString(closeError.getErrorCode()));
        }
    }

    @Override
    public final void log(final String message) {
        this.ui.log(message);
    }

    public final DeviceVersion getDeviceVersion() {
        // Null whenever the DFU link is down, even if a version was stored earlier.
        return this.dfu.isConnected() ? this.deviceVersion : null;
    }

    public final DeviceVersion getTargetVersion() {
        return this.targetVersion;
    }

    public final int getFirmwareType() {
        return this.firmwareType;
    }

    /**
     * Throws STLinkException: 20 for a null or unknown ID, 50 when DFU mode can't be
     * reached, 52 for an unsupported or mismatched device, 53 when already up to date and force is
     * false. opened becomes true only after every check passes.
     */
    public final void openDevice(final String deviceId, final boolean upgrade, final int wantedType, final boolean force) throws STLinkException {
        // On every exit through an exception, opened stays false.
        int index = 0;
        STLinkDevInfo devInfo = new STLinkDevInfo();
        this.opened = false;
        if (deviceId == null) {
            throw new STLinkException(20L);
        }
        // Linear search: index ends equal to the device count when no entry matches, which the
        // next check turns into error 20.
        while (index < this.device.countDevices(0)) {
            if (this.device.getDeviceInfo(0, index, devInfo) == 1L && devInfo.m_enumUniqueID.equals(deviceId)) break;
            ++index;
        }
        if (index >= this.device.countDevices(0)) {
            this.log("Can not find device on system with ID = " + deviceId);
            throw new STLinkException(20L);
        }
        try {
            // The first connect mode is tried silently; only a failure in the fallback mode is
            // explained and rethrown.
            this.dfu.connect(0, index, true);
        }
        catch (STLinkException firstError) {
            try {
                this.dfu.connect(0, index, false);
            }
            catch (STLinkException error) {
                if (error.getErrorCode() == 27L) {
                    String platformInfo = "";
                    if (devInfo.m_productId == 14148) {
                        platformInfo = " (ST-Link/V1";
                        if (this.device.getPlatform() != null) {
                            platformInfo = platformInfo + " on " + this.device.getPlatform();
                        }
                        platformInfo = platformInfo + ")";
                    }
                    this.log("ST-Link board not supported on the current platform" + platformInfo);
                } else if (error.getErrorCode() == 28L) {
                    this.log("Access to ST-Link was denied by the system. Ensure it is not already in use, and that you have enough rights.");
                } else {
                    this.log("Error connecting to device " + this.toString() + " (error 0x" + Long.toHexString(error.getErrorCode()) + "); check the USB connection and refresh the device list");
                }
                throw error;
            }
        }
        // The version is read before the first reset. Only loaders of 2.18 or newer, or any major
        // above 2, are sent to the USB loader: 2.17 is skipped and 2.18 is tried. Loader errors
        // are only logged, and code 51 is not logged at all; the reset and DFU check below decide
        // the outcome.
        DeviceVersion version = this.dfu.getDeviceVersion();
        this.dfu.reset();
        if (!this.dfu.isInDfuMode() && (version.major > 2 || version.major == 2 && version.minor >= 18)) {
            try {
                this.dfu.goToUsbLoader();
            }
            catch (STLinkException loaderError) {
                long code = loaderError.getErrorCode();
                if (code == 2L) {
                    this.log("ST-Link DLL error. Check software installation.");
                } else if (code == 4L) {
                    this.log("No ST-Link found after GoToUsbLoader command. Wait for the end of USB enumeration then try again.");
                } else if (code == 50L) {
                    this.log("Error in GoToUsbLoader command. Ensure the hardware is recent enough for the software. Try to restart it.");
                } else if (code == 33L) {
                    this.log("Error after GoToUsbLoader command. Ensure the hardware is recent enough for the software. Try to restart it.");
                } else if (code != 51L) {
                    if (code == 28L) {
                        this.log("Access to ST-Link was denied by the system. Ensure it is not already in use, and that you have enough rights.");
                    } else if (code == 29L) {
                        this.log("Error during ST-Link devices enumeration. Check the USB connection and refresh the device list.");
                    } else {
                        this.log("Unexpected error during opening (" + code + ").");
                    }
                }
            }
            this.dfu.reset();
        }
        if (!this.dfu.isInDfuMode()) {
            this.log("ST-Link is not in the DFU mode. Please restart it.");
            this.close();
            throw new STLinkException(50L);
        }
        this.dfu.initDevice();
        // Below 64 KiB is rejected. For loader major 2 or above, option flag bit 0 raises the size
        // to 128 KiB, and bit 1 reserves 20480 bytes, otherwise 0.
        this.flashSize = this.dfu.getFlashSize();
        if (this.flashSize < 64) {
            this.log("Unexpected flash size for ST-Link micro. Don't know how to upgrade.");
            throw new STLinkException(52L);
        }
        if (this.dfu.getMajorVersion() >= 2) {
            this.dfu.loadOptionBytes();
            if ((this.dfu.getOptionFlags() & 1) == 1) {
                this.flashSize = 128;
            }
            if ((this.dfu.getOptionFlags() & 2) == 2) {
                this.reservedSize = 20480;
            } else {
                this.reservedSize = 0;
            }
        }
        this.settings.setHidden(false);
        this.legacyFirmware = false;
        // Each kind has a normal code and a variant two higher that marks legacy firmware (65/67,
        // 66/68, 74/76, 77/79, 83/85). 255 means blank, and other values leave firmwareType
        // unchanged.
        switch (this.dfu.typeByte & 0xFF) {
            case 65: {
                this.firmwareType = 6;
                break;
            }
            case 67: {
                this.legacyFirmware = true;
                this.firmwareType = 6;
                break;
            }
            case 66: {
                this.firmwareType = 5;
                break;
            }
            case 68: {
                this.legacyFirmware = true;
                this.firmwareType = 5;
                break;
            }
            case 74: {
                this.firmwareType = 2;
                break;
            }
            case 76: {
                this.legacyFirmware = true;
                this.firmwareType = 2;
                break;
            }
            case 77: {
                this.firmwareType = 4;
                break;
            }
            case 79: {
                this.legacyFirmware = true;
                this.firmwareType = 4;
                break;
            }
            case 83: {
                this.firmwareType = 3;
                break;
            }
            case 85: {
                this.legacyFirmware = true;
                this.firmwareType = 3;
                break;
            }
            case 255: {
                this.firmwareType = 1;
            }
        }
        // This productId/minor pair is treated as type 5 whatever the type byte says.
        if (this.dfu.getDeviceVersion().productId == 14155 && this.dfu.getDeviceVersion().minor == 63) {
            this.firmwareType = 5;
        }
        // Products other than 14148 are accepted only with loader major 1 or 2.
        if (this.dfu.getDeviceVersion().productId != 14148 && this.dfu.getMajorVersion() != 1 && this.dfu.getMajorVersion() != 2) {
            this.log("Old firmware loader detected on ST-Link/V2.\r\nFor full operation (especially SWV support), please contact ST for upgrading.");
            throw new STLinkException(52L);
        }
        if (this.firmwareType == 0) {
            this.log("The content of the ST-Link is corrupt.");
            throw new STLinkException(52L);
        }
        this.deviceVersion = this.dfu.getDeviceVersion();
        // A blank probe reports version 0.0.0. When upgrading, it needs an explicit wanted type,
        // which it adopts. A programmed probe rejects a different wanted type unless that type is
        // 0 or the minor is 63.
        if (this.firmwareType == 1) {
            this.deviceVersion.major = 0;
            this.deviceVersion.minor = 0;
            this.deviceVersion.jtag = 0;
            if (upgrade) {
                if (wantedType == 0) {
                    this.log("ST-Link is blank. You must choose which firmware to program.");
                    throw new STLinkException(52L);
                }
                this.firmwareType = wantedType;
            }
        } else if (upgrade && this.firmwareType != wantedType && wantedType != 0 && this.deviceVersion.minor != 63) {
            this.log("The specified firmware type does not match the detected one: can not update.");
            throw new STLinkException(52L);
        }
        this.targetVersion = this.createVersion(this.firmwareType);
        // Type 2 compares minor only, type 3 jtag only, and types 4–6 both. Example: a type 4
        // probe at 2.28.7 against a 2.28.7 target counts as up to date and throws 53 unless force
        // is set.
        if (upgrade && this.deviceVersion != null && !force && (this.firmwareType == 2 && this.deviceVersion.minor >= this.targetVersion.minor || this.firmwareType == 3 && this.deviceVersion.jtag >= this.targetVersion.jtag || (this.firmwareType == 4 || this.firmwareType == 5 || this.firmwareType == 6) && this.deviceVersion.minor >= this.targetVersion.minor && this.deviceVersion.jtag >= this.targetVersion.jtag)) {
            this.log("Detected firmware is up to date; use -force_prog to enforce reprogramming.");
            throw new STLinkException(53L);
        }
        // Recovery applies to major 2 with minor 1–27, or to 15.63. Example: 2.27 sets it; 2.28
        // and a blank 0.0 do not.
        if (this.deviceVersion.major == 2 && this.deviceVersion.minor < 28 && this.deviceVersion.minor != 0 || this.deviceVersion.major == 15 && this.deviceVersion.minor == 63) {
            this.needsRecovery = true;
        } else {
            this.needsRecovery = false;
        }
        this.opened = true;
    }

    /**
     * Types 0 and 1 fall back to the detected type. The base is 1.13.4 when productId is 14148, else
     * 2.28.7. With no device version, major, minor and jtag stay 0. Example: type 5 on a non-14148
     * device gives 2.28.18.
     */
    private DeviceVersion createVersion(final int type) {
        final DeviceVersion deviceVersion = new DeviceVersion();
        // Other type values match no case, so minor and jtag stay 0.
        int firmwareType = (type == 1 || type == 0) ? this.firmwareType : type;
        int minor = 0;
        int jtag = 0;
        if (this.dfu.getDeviceVersion() != null) {
            deviceVersion.vendorId = this.dfu.getDeviceVersion().vendorId;
            deviceVersion.productId = this.dfu.getDeviceVersion().productId;
            if (deviceVersion.productId == 14148) {
                deviceVersion.major = 1;
                minor = 13;
                jtag = 4;
            } else {
                deviceVersion.major = 2;
                minor = 28;
                jtag = 7;
            }
        }
        switch (firmwareType) {
            case 2: {
                deviceVersion.minor = minor;
                deviceVersion.jtag = 0;
                break;
            }
            case 3: {
                deviceVersion.minor = 0;
                deviceVersion.jtag = jtag;
                break;
            }
            case 4: {
                deviceVersion.minor = minor;
                deviceVersion.jtag = jtag;
                break;
            }
            case 5: {
                deviceVersion.minor = minor;
                deviceVersion.jtag = 18;
                break;
            }
            case 6: {
                deviceVersion.minor = minor;
                deviceVersion.jtag = 1;
                break;
            }
            case 0:
            case 1: {
                deviceVersion.minor = 0;
                deviceVersion.jtag = 0;
                break;
            }
        }
        return deviceVersion;
    }

    public final void setTargetType(final int type) {
        this.targetVersion = this.createVersion(type);
    }

    /**
     * Each read of up to blockSize bytes is encrypted and written on its own at address plus the
     * bytes written so far. The loop ends when written reaches size, which programFirmware counted
     * from the same resource.
     */
    private void writeFirmwareChunks(final BufferedInputStream stream, final long size, long address, final int blockSize) throws STLinkException {
        long written = 0L;
        byte[] buffer = new byte[blockSize];
        try {
            while (written < size) {
                long read = stream.readNBytes(buffer, 0, blockSize);
                if (read == 0L) continue;
                this.writeEncrypted(Arrays.copyOf(buffer, (int)read), address + written, blockSize);
                written += read;
            }
        }
        catch (IOException readError) {
            this.log("Failure reading file: " + readError.getMessage());
            throw new STLinkException(52L);
        }
    }

    private void writeEncrypted(final byte[] data, long address, final int chunkSize) throws STLinkException {
        // Rounds the output up to whole 4-byte words: 3070 bytes give 3072. The key is derived
        // again on each call.
        byte[] encrypted = new byte[4 * ((data.length + 3) / 4)];
        byte[] key = new byte[16];
        Crypto.deriveKey(FIRMWARE_KEY_TEXT, key);
        Crypto.encrypt(data, encrypted, key, data.length);
        // Each chunk of at most chunkSize bytes is one writeData call and one progress step. A
        // 3072-byte block with a 3072 chunk size is a single step.
        while (encrypted.length > 0) {
            int length = encrypted.length > chunkSize ? chunkSize : encrypted.length;
            byte[] chunk = Arrays.copyOfRange(encrypted, 0, length);
            this.dfu.writeData(address, chunk, length);
            this.ui.advanceProgress();
            address += length;
            encrypted = Arrays.copyOfRange(encrypted, length, encrypted.length);
        }
    }

    /**
     * Order matters. The last 16 bytes of flash are blanked first and rewritten only after the
     * image and parameter block succeed, so an interrupted run leaves them blank. Failures throw;
     * those after the pre-write checks are logged and leave upgrading false.
     */
    public final void programFirmware() throws STLinkException {
        long firmwareSize = 0L;
        int type = this.requestedType;
        boolean isV1 = this.dfu.getDeviceVersion().productId == 14148;
        String resourceName = null;
        byte typeByte = -1;
        byte[] versionBytes = new byte[2];
        BufferedInputStream stream = null;
        // The type can change only from a blank probe; 0 or 1 means keep the detected type.
        if (type != 1 && type != 0 && type != this.firmwareType && this.firmwareType != 1) {
            this.log("Can not change the type of firmware from " + this.firmwareType + " to " + type);
            throw new STLinkException(52L);
        }
        if (type == 1 || type == 0) {
            type = this.firmwareType;
        }
        // major in the upper 4 bits, then the 6-bit minor, then the 6-bit JTAG version
        versionBytes[0] = (byte)(this.targetVersion.major << 4 & 0xF0 | this.targetVersion.minor >> 2 & 0xF);
        // Example: target 2.28.7 gives 0x27 and then 0x07, because only the low 2 bits of minor 28
        // go into the second byte and both are 0.
        versionBytes[1] = (byte)(this.targetVersion.minor << 6 & 0xC0 | this.targetVersion.jtag & 0x3F);
        // Types 2–4 pick an f1 resource on product 14148 and an f2 one otherwise; types 5 and 6
        // always use f2. Type 5 on a blank probe sets hidden, so getBytes writes its fixed name
        // when no name was given.
        switch (type) {
            case 2: {
                typeByte = 74;
                if (isV1) {
                    resourceName = "f1_1.bin";
                    break;
                }
                resourceName = "f2_1.bin";
                break;
            }
            case 3: {
                typeByte = 83;
                if (isV1) {
                    resourceName = "f1_2.bin";
                    break;
                }
                resourceName = "f2_2.bin";
                break;
            }
            case 4: {
                typeByte = 77;
                if (isV1) {
                    resourceName = "f1_3.bin";
                    break;
                }
                resourceName = "f2_3.bin";
                break;
            }
            case 5: {
                typeByte = 66;
                resourceName = "f2_4.bin";
                if (this.firmwareType != 1) break;
                this.settings.setHidden(true);
                break;
            }
            case 6: {
                typeByte = 65;
                resourceName = "f2_5.bin";
                break;
            }
        }
        // Keeps the legacy variant code that openDevice recognises as the same type.
        if (this.legacyFirmware) {
            typeByte = (byte)(typeByte + 2);
        }
        if (resourceName == null) {
            this.log("Can not find data for upgrade.");
            throw new STLinkException(52L);
        }
        try {
            // count the firmware bytes, then reopen the resource for writing
            stream = new BufferedInputStream(this.getClass().getResourceAsStream(resourceName));
            // A read error is logged and leaves read at -1, so counting stops there and size 0
            // aborts below.
            do {
                int read = -1;
                try {
                    read = stream.read();
                }
                catch (IOException openError) {
                    this.log("Failure opening file " + resourceName + ": " + openError.getMessage());
                }
                if (read == -1) break;
                ++firmwareSize;
            } while (true);
            stream.close();
            stream = new BufferedInputStream(this.getClass().getResourceAsStream(resourceName));
        }
        catch (IOException dataError) {
            this.log("Failure getting firmware data");
        }
        if (firmwareSize == 0L) {
            throw new STLinkException(52L);
        }
        // The image starts 16 KiB into flash and the last KiB is excluded. Example: 128 KiB with
        // no reservation allows (127 × 1024) − 16384 = 113664 bytes, or 93184 with the 20480-byte
        // reservation.
        if (firmwareSize > (this.flashSize - 1 << 10) - 16384 - this.reservedSize) {
            long excess = firmwareSize - (this.flashSize - 1 << 10) + 16384L + this.reservedSize;
            this.log("The up-to-date firmware is too big for this board (" + excess + " bytes in excess). Can't update.");
            throw new STLinkException(52L);
        }
        this.upgrading = true;
        // Ceiling division by 3072: 10000 bytes give 1 + 9999 / 3072 = 4 blocks. The 3 counts this
        // method's own steps for blanking, the parameter block and the end marker. The 2 covers
        // the product 14148 key data.
        long blockCount = firmwareSize == 0L ? 0L : 1L + (firmwareSize - 1L) / 3072L;
        long extraBlocks = 0L;
        if (isV1) {
            extraBlocks = 2L;
        }
        this.ui.setProgressMax((int)(blockCount + extraBlocks + 3L));
        byte[] block = new byte[1024];
        for (int i = 0; i < block.length; ++i) {
            block[i] = -1;
        }
        // Example: 128 KiB gives 134217728 + 131072 − 4; the write at 12 bytes below that covers
        // the last 16 bytes of flash with -1.
        long flashEnd = 134217728L + (this.flashSize << 10) - 4L;
        try {
            this.dfu.writeImage(flashEnd - 12L, block, 16L);
            this.ui.advanceProgress();
            // 134234112 is 16384 above the base used for flashEnd, which matches the 16384 taken
            // off in the size check.
            this.writeFirmwareChunks(stream, firmwareSize, 134234112L, 3072);
            if (isV1) {
                this.writeEncrypted(KeyData.data, 134270976L, 3072);
            }
        }
        catch (STLinkException writeError) {
            this.log("Upgrade Error, Please try again.");
            this.upgrading = false;
            throw writeError;
        }
        if (stream != null) {
            try {
                stream.close();
            }
            catch (IOException closeError) {
                this.log("Failure closing file: " + closeError.getMessage());
                this.upgrading = false;
                throw new STLinkException(52L);
            }
        }
        byte[] key = new byte[16];
        Crypto.deriveKey(PARAMETER_BLOCK_KEY_TEXT, key);
        // The block gets dfu.key transformed with the derived key, then the type code at 32, the
        // version at 1022–1023 and the 22 option bytes at 48–69.
        Crypto.transform(this.dfu.key, block, key, this.dfu.key.length);
        block[32] = typeByte;
        block[1022] = versionBytes[0];
        block[1023] = versionBytes[1];
        try {
            // Reloads the device's option bytes so getBytes merges the user's choices onto current
            // values, not onto an earlier run's block.
            this.settings.load(this.dfu);
        }
        catch (STLinkException loadError) {
            this.log("Error getting previous values of parameters (USB max current, volume name).");
            this.upgrading = false;
            throw loadError;
        }
        byte[] options = this.settings.getBytes();
        System.arraycopy(options, 0, block, 48, options.length);
        try {
            this.dfu.writeImage(134233088L, block, 1024L);
        }
        catch (STLinkException writeError) {
            this.log("Upgrade Error, Please try again.");
            this.upgrading = false;
            throw writeError;
        }
        this.ui.advanceProgress();
        // The copy always carries the legacy type code (normal plus 2).
        if (this.needsRecovery) {
            // The recovery copy is written at a fixed address, and a sector just below it is
            // erased afterwards.
            if (this.legacyFirmware) {
                block[32] = typeByte;
            } else {
                block[32] = (byte)(typeByte + 2);
            }
            try {
                this.dfu.writeImage(134346752L, block, 1024L);
                this.dfu.eraseSector(134345728L, 1L);
            }
            catch (STLinkException writeError) {
                this.log("Upgrade Error, Please try again.");
                this.upgrading = false;
                throw writeError;
            }
        }
        // The block is reused as the end marker: bytes 0–11 go back to -1 and bytes 12–15 get a
        // little-endian int. It goes to the same 16 bytes that were blanked first, so they are set
        // only when every earlier write succeeded.
        for (int i = 0; i < 12; ++i) {
            block[i] = -1;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(block);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(12, -1526716461);
        try {
            this.dfu.writeImage(flashEnd - 12L, block, 16L);
        }
        catch (STLinkException writeError) {
            this.log("Upgrade Error, Please try again.");
            this.upgrading = false;
            throw writeError;
        }
        this.ui.advanceProgress();
        this.upgrading = false;
    }

    /**
     * Returns quietly when not connected; the finally clears opened even if the release throws.
     */
    public final void disconnect() throws STLinkException {
        if (this.dfu == null || !this.dfu.isConnected()) {
            return;
        }
        try {
            this.dfu.releaseDevice();
            this.deviceVersion = this.dfu.getDeviceVersion();
        }
        finally {
            this.opened = false;
        }
    }

    public final void setLabel(final String label) {
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }

    public final boolean isOpened() {
        return this.opened;
    }

    public final boolean isUpgrading() {
        return this.upgrading;
    }

    public final void setInUse(final boolean inUse) {
        this.inUse = inUse;
    }

    public final void setName(final String name) {
        this.name = name;
    }

    @Override
    public final String toString() {
        return this.inUse ? this.name + " (in use)" : this.name;
    }

    /**
     * Always returns 0; the type takes effect only in the next programFirmware call.
     */
    public final long setRequestedType(final int type) {
        this.requestedType = type;
        return 0L;
    }
}

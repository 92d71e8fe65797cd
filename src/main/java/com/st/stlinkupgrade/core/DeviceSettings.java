/*
 * Merges user choices about USB current, volume name, lock, blank state, tag, hidden name and a
 * power flag into a 22-byte option block. load fills that block from the DFU device, the setters
 * record choices in fields, and getBytes applies those choices to the block. getBytes writes into
 * the block itself and returns that same array, so calling it again applies the choices on top of
 * the earlier result. load resets the block, so it must run before getBytes for the device's
 * current values to be the base.
 */
package com.st.stlinkupgrade.core;

import com.st.stlinkinterface.STLinkException;

public final class DeviceSettings {
    /**
     * Layout as used by getBytes: byte 0 is a marker for the current value in byte 1, byte 2 marks
     * the 11-byte name in bytes 3–13, byte 15 marks the 4-byte tag in bytes 16–19, and byte 20
     * marks the flag byte 21.
     */
    private byte[] optionBytes = new byte[22];
    /**
     * -1 means unset, and getBytes then leaves bytes 0 and 1 as loaded.
     */
    private int maxCurrent = -1;
    private boolean locked = false;
    private byte[] volumeName = new byte[11];
    private boolean blank;
    private boolean hasTag;
    private byte[] tag = new byte[4];
    private boolean hidden = false;
    private byte powerFlag = 0;

    public DeviceSettings() {
        this.locked = false;
        this.hasTag = false;
        this.blank = false;
        this.volumeName[0] = 0;
    }

    /**
     * The -1 fill comes first, so with a null device or a loader major below 2 the block stays all
     * -1.
     */
    public final void load(final DfuDevice dfuDevice) throws STLinkException {
        for (int i = 0; i < this.optionBytes.length; ++i) {
            this.optionBytes[i] = -1;
        }
        if (dfuDevice != null && dfuDevice.getMajorVersion() >= 2) {
            dfuDevice.readOptionBytes(this.optionBytes, this.optionBytes.length);
        }
    }

    public final byte[] getBytes() {
        if (this.maxCurrent != -1) {
            this.optionBytes[0] = 80;
            // Stores half the value, and the byte keeps only the low 8 bits: 500 gives 250.
            this.optionBytes[1] = (byte)(this.maxCurrent / 2);
        }
        // An explicit name wins over hidden, and hidden writes its fixed name only when byte 2 has
        // no name marker yet. The last two branches run only when neither applies and the loaded
        // name matches one of two fixed sequences; each then sets a tag.
        if (this.volumeName[0] != 0) {
            this.optionBytes[2] = 86;
            System.arraycopy(this.volumeName, 0, this.optionBytes, 3, 11);
        } else if (this.hidden) {
            if (this.optionBytes[2] != 86) {
                this.optionBytes[2] = 86;
                this.optionBytes[3] = 85;
                this.optionBytes[4] = 78;
                this.optionBytes[5] = 68;
                this.optionBytes[6] = 69;
                this.optionBytes[7] = 70;
                this.optionBytes[8] = 73;
                this.optionBytes[9] = 78;
                this.optionBytes[10] = 69;
                this.optionBytes[11] = 68;
                this.optionBytes[12] = 32;
                this.optionBytes[13] = 32;
            }
        } else if (this.optionBytes[15] != 66 && this.optionBytes[2] == 86 && this.optionBytes[3] == 68 && this.optionBytes[4] == 73 && this.optionBytes[5] == 83 && this.optionBytes[6] == 95 && this.optionBytes[7] == 70 && this.optionBytes[8] == 55 && this.optionBytes[9] == 52 && this.optionBytes[10] == 54 && this.optionBytes[11] == 78 && this.optionBytes[12] == 71) {
            this.setTag("0815");
        } else if (this.optionBytes[2] == 86 && this.optionBytes[3] == 78 && this.optionBytes[4] == 79 && this.optionBytes[5] == 68 && this.optionBytes[6] == 69 && this.optionBytes[7] == 95 && this.optionBytes[8] == 70 && this.optionBytes[9] == 52 && this.optionBytes[10] == 49 && this.optionBytes[11] == 51 && this.optionBytes[12] == 90 && this.optionBytes[13] == 72) {
            this.optionBytes[15] = 66;
            this.setTag("0742");
        }
        // Runs after the name step, so locking replaces the name marker even when a name was just
        // written.
        if (this.locked) {
            this.optionBytes[2] = -1;
        }
        // Blank takes precedence over a tag and leaves bytes 16–19 as loaded.
        if (this.blank) {
            this.optionBytes[15] = 32;
        } else if (this.hasTag) {
            this.optionBytes[15] = 66;
            System.arraycopy(this.tag, 0, this.optionBytes, 16, 4);
        }
        // Byte 21 is kept only when byte 20 already holds marker 70; otherwise it restarts from 0.
        // Example: with no marker and powerFlag 1, byte 21 becomes 1 and byte 20 becomes 70. With
        // powerFlag 2 and only bit 0 set, byte 21 becomes 0, so bytes 20 and 21 are both set to
        // -1.
        if (this.optionBytes[20] != 70) {
            this.optionBytes[21] = 0;
        }
        if (this.powerFlag == 1) {
            this.optionBytes[21] |= 1;
        }
        if (this.powerFlag == 2) {
            this.optionBytes[21] &= ~1;
        }
        if (this.optionBytes[21] == 0) {
            this.optionBytes[20] = -1;
            this.optionBytes[21] = -1;
        } else {
            this.optionBytes[20] = 70;
        }
        return this.optionBytes;
    }

    /**
     * Takes the first 11 characters and pads with spaces. Each keeps only its low 8 bits, and a
     * leading char 0 leaves the name unset.
     */
    public final void setVolumeName(final String name) {
        char[] chars = name.toCharArray();
        for (int i = 0; i < 11; ++i) {
            this.volumeName[i] = i < chars.length ? (byte)chars[i] : 32;
        }
    }

    public final void lock() {
        this.locked = true;
    }

    public final void markBlank() {
        this.blank = true;
    }

    /**
     * Keeps at most 4 chars, each cut to its low 8 bits, and fills the rest with byte 48. Setting
     * a tag also makes getBytes write it unless blank is set.
     */
    public final void setTag(final String tagText) {
        this.hasTag = true;
        char[] chars = tagText.toCharArray();
        int length = chars.length;
        if (length > 4) {
            length = 4;
        }
        for (int i = 0; i < length; ++i) {
            this.tag[i] = (byte)chars[i];
        }
        for (int i = length; i < 4; ++i) {
            this.tag[i] = 48;
        }
    }

    public final void setMaxCurrent(final int maxCurrent) {
        this.maxCurrent = maxCurrent;
    }

    /**
     * powerFlag 0, the initial value, leaves bit 0 of byte 21 alone; 1 sets it and 2 clears it.
     */
    public final void setPowerFlag(final boolean enabled) {
        if (enabled) {
            this.powerFlag = 1;
            return;
        }
        this.powerFlag = 2;
    }

    /**
     * Package-private; FirmwareUpgrader clears it on each open and sets it for a type 5 program of
     * a blank probe.
     */
    final void setHidden(final boolean hidden) {
        this.hidden = hidden;
    }
}

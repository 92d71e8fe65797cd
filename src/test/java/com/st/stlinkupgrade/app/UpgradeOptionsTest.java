/*
 * Checks that validateAndApply returns 0 for accepted options and 20 for rejected ones: a volume
 * name alone selects type 5 but clashes with -jtag or -deleteV, -board clashes with -deleteB, and
 * the current must lie in 100 to 500.
 */
package com.st.stlinkupgrade.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.st.stlinkupgrade.core.DeviceSettings;

import org.junit.jupiter.api.Test;

class UpgradeOptionsTest {
    private static UpgradeOptions parse(String... args) {
        UpgradeOptions options = new UpgradeOptions();
        options.parseArgs(args);
        return options;
    }

    @Test
    void volumeNameImpliesMassStorageOnly() {
        UpgradeOptions options = parse("-volume", "MYDISK");
        assertEquals(0L, options.validateAndApply(null, new DeviceSettings()));
        assertEquals(5, options.getFirmwareType());
        assertEquals(20L, parse("-jtag", "-volume", "MYDISK").validateAndApply(null, new DeviceSettings()));
        assertEquals(20L, parse("-volume", "MYDISK", "-deleteV").validateAndApply(null, new DeviceSettings()));
        assertEquals(20L, parse("-board", "12", "-deleteB").validateAndApply(null, new DeviceSettings()));
    }

    @Test
    void currentRangeIsInclusiveAndNeedsSettings() {
        assertEquals(0L, parse("-usb_max_current", "100").validateAndApply(null, new DeviceSettings()));
        DeviceSettings settings = new DeviceSettings();
        assertEquals(0L, parse("-usb_max_current", "500").validateAndApply(null, settings));
        // 500 mA is stored in settings byte 1 as 250, half the value.
        assertEquals((byte) 250, settings.getBytes()[1]);
        assertEquals(20L, parse("-usb_max_current", "501").validateAndApply(null, new DeviceSettings()));
        // Null settings are refused even when only -jtag is given.
        assertEquals(20L, parse("-jtag").validateAndApply(null, null));
    }
}

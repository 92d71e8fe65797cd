package com.st.stlinkupgrade.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class DeviceSettingsTest {
    private static String text(byte[] bytes, int from, int to) {
        return new String(bytes, from, to - from, StandardCharsets.ISO_8859_1);
    }

    @Test
    void lockAndBlankWinOverNameAndTag() throws Exception {
        DeviceSettings settings = new DeviceSettings();
        settings.load(null);
        settings.setVolumeName("NAME");
        settings.lock();
        settings.setTag("7");
        settings.markBlank();
        byte[] bytes = settings.getBytes();
        assertEquals("\u00FFNAME       ", text(bytes, 2, 14));
        assertEquals(" \u00FF\u00FF\u00FF\u00FF", text(bytes, 15, 20));
    }

    @Test
    void knownBoardVolumesGetTheirTag() throws Exception {
        DeviceSettings settings = new DeviceSettings();
        settings.load(null);
        byte[] bytes = settings.getBytes();
        System.arraycopy("VDIS_F746NG".getBytes(StandardCharsets.US_ASCII), 0, bytes, 2, 11);
        assertEquals("B0815", text(settings.getBytes(), 15, 20));

        settings = new DeviceSettings();
        settings.load(null);
        bytes = settings.getBytes();
        System.arraycopy("VNODE_F413ZH".getBytes(StandardCharsets.US_ASCII), 0, bytes, 2, 12);
        assertEquals("B0742", text(settings.getBytes(), 15, 20));
    }

    @Test
    void hiddenVolumeAndPowerFlag() throws Exception {
        DeviceSettings settings = new DeviceSettings();
        settings.load(null);
        settings.setHidden(true);
        settings.setPowerFlag(true);
        byte[] bytes = settings.getBytes();
        assertEquals("VUNDEFINED  ", text(bytes, 2, 14));
        assertEquals("F\u0001", text(bytes, 20, 22));
        settings.setPowerFlag(false);
        assertEquals("\u00FF\u00FF", text(settings.getBytes(), 20, 22));
    }
}

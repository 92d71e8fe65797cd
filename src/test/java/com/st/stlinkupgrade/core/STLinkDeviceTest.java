/*
 * Opens probe files from the folder named by STLINK_PROBES through DfuDevice, then checks the
 * version read at connect and the codes carried by STLinkException. Before each test the folder is
 * emptied and the driver loaded, so each test sees only the probes it creates.
 */
package com.st.stlinkupgrade.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.st.stlinkinterface.DeviceVersion;
import com.st.stlinkinterface.STLinkException;
import com.st.stlinkinterface.STLinkNative;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** STLinkDevice's rules, through DfuDevice on the stand-in probes of surefire's STLINK_PROBES. */
class STLinkDeviceTest {
    /**
     * STLINK_PROBES must be set, or Path.of throws when the test instance is built.
     */
    private final Path probes = Path.of(System.getenv("STLINK_PROBES"));
    private final STLinkNative jni = new STLinkNative(message -> { });

    @BeforeEach
    void emptyProbeFolder() throws Exception {
        Files.createDirectories(probes);
        // Try-with-resources closes the stream, and the Iterable cast lets for-each walk it.
        try (var files = Files.list(probes)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.delete(file);
            }
        }
        jni.load();
    }

    @Test
    void versionIsDecodedFromTheReply() throws Exception {
        byte[] flash = new byte[0x4000];
        // Read as 4 bits major, 6 bits minor and 6 bits jtag, 0x2745 gives the asserted 2.29.5; it
        // sits in the last two bytes of the 16 KiB flash.
        flash[0x3FFE] = 0x27;
        flash[0x3FFF] = 0x45;
        Files.write(probes.resolve("DECODE.14155"), flash);
        DfuDevice device = new DfuDevice(jni);
        device.connect(0, 0, true);
        DeviceVersion version = device.getDeviceVersion();
        assertEquals("2.29.5 1155 14155", version.major + "." + version.minor + "." + version.jtag
                + " " + version.vendorId + " " + version.productId);
    }

    @Test
    void failuresBecomeErrorCodes() throws Exception {
        Files.createFile(probes.resolve("CODES.14152"));
        DfuDevice device = new DfuDevice(jni);
        // Index 1 with a single probe present gives code 1.
        assertEquals(1L, assertThrows(STLinkException.class, () -> device.connect(0, 1, true))
                .getErrorCode());
        // readStatus on a device never connected gives 3.
        assertEquals(3L, assertThrows(STLinkException.class, device::readStatus).getErrorCode());
        device.connect(0, 0, true);
        device.reset();
        // The 16 bytes start 8 below 0x08020000 and run past that address, so the write gives 20.
        assertEquals(20L, assertThrows(STLinkException.class,
                () -> device.writeData(0x08020000L - 8, new byte[16], 16)).getErrorCode());
        // Never loaded, so its calls give 0x3000 and connect fails with 2.
        DfuDevice unloaded = new DfuDevice(new STLinkNative(message -> { }));
        assertEquals(2L, assertThrows(STLinkException.class, () -> unloaded.connect(0, 0, true))
                .getErrorCode());
    }

    @Test
    void failedVersionReadClosesTheDeviceAgain() throws Exception {
        // A folder stands for a probe whose flash can't be read.
        Files.createDirectory(probes.resolve("MUTE.14152"));
        DfuDevice device = new DfuDevice(jni);
        STLinkException error = assertThrows(STLinkException.class, () -> device.connect(0, 0, true));
        // The failed read's code, 20, is kept as the cause of 33, and connect leaves the probe
        // closed.
        assertEquals(33L, error.getErrorCode());
        assertEquals(20L, ((STLinkException) error.getCause()).getErrorCode());
        assertFalse(device.isConnected());
    }
}

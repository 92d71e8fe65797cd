package com.st.stlinkupgrade.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the console jobs as a user does, in a child process, on stand-in probes. */
class ConsoleJobsTest {
    private static final int PARAMS = 0x3C00;
    private static final int OPTIONS = PARAMS + 48;

    @TempDir
    Path probes;

    @Test
    void upgradeProgramsTheProbeOnceAndKeepsItsType() throws Exception {
        Path v2 = Files.createFile(probes.resolve("0670FF383930.14152"));
        String out = run("-jtag");
        assertTrue(out.contains("....Upgrade is successful.") && out.contains("Version read: 2.28.0"), out);
        byte[] flash = Files.readAllBytes(v2);
        assertEquals(74, flash[PARAMS + 32]);
        assertArrayEquals(new byte[] {0x27, 0}, Arrays.copyOfRange(flash, PARAMS + 1022, PARAMS + 1024));
        assertTrue(run("-jtag").contains(
                "Detected firmware is up to date; use -force_prog to enforce reprogramming."));
        assertTrue(run("-jtag", "-force_prog").contains("Upgrade is successful."));
        assertTrue(run("-swim").contains("does not match the detected one"));
        Files.delete(v2);

        Path blank = Files.createFile(probes.resolve("BLANK.14152"));
        assertTrue(run("-update").contains("ST-Link is blank. You must choose which firmware"));
        assertEquals(0, Files.size(blank));
        Files.delete(blank);

        Path v1 = Files.createFile(probes.resolve("V1.14148"));
        assertTrue(run("-jtag_swim").contains("Version read: 1.13.4"));
        flash = Files.readAllBytes(v1);
        assertEquals(77, flash[PARAMS + 32]);
        byte[] erased = new byte[6144];
        Arrays.fill(erased, (byte) 0xFF);
        assertFalse(Arrays.equals(erased, Arrays.copyOfRange(flash, 0xD000, 0xD000 + 6144)));
        Files.delete(v1);

        // A probe whose flash takes no write.
        Files.createSymbolicLink(probes.resolve("RO.14152"), Path.of("/proc/version"));
        out = run("-jtag");
        assertTrue(out.contains("Upgrade Error") && !out.contains("successful"), out);
    }

    @Test
    void checkVersionPrintsTheVersionAndWritesNothing() throws Exception {
        Path probe = probe("CV.14152", 74, 0x25, 0x00);
        byte[] before = Files.readAllBytes(probe);
        assertTrue(run("-checkVer").contains("Firmware version detected: V2J20"));
        assertArrayEquals(before, Files.readAllBytes(probe));
    }

    @Test
    void settingsAreMergedIntoTheOptionBytes() throws Exception {
        Path probe = Files.createFile(probes.resolve("MS.14154"));
        run("-usb_max_current", "300", "-volume", "mydisk", "-board", "12", "-dfuNoPowerOff");
        byte[] options = Arrays.copyOfRange(Files.readAllBytes(probe), OPTIONS, OPTIONS + 22);
        assertEquals(66, Files.readAllBytes(probe)[PARAMS + 32]);
        assertEquals("P\u0096Vmydisk     \u00FFB1200F\u0001",
                new String(options, StandardCharsets.ISO_8859_1));
        run("-force_prog", "-deleteV", "-deleteB", "-dfuPowerOffNormal");
        options = Arrays.copyOfRange(Files.readAllBytes(probe), OPTIONS, OPTIONS + 22);
        assertEquals("P\u0096\u00FFmydisk     \u00FF 1200\u00FF\u00FF",
                new String(options, StandardCharsets.ISO_8859_1));
    }

    @Test
    void serialNumberChoosesTheProbe() throws Exception {
        Path first = Files.createFile(probes.resolve("A1.14152"));
        Path second = Files.createFile(probes.resolve("B2.14152"));
        assertTrue(run("-jtag").contains("Caution: 2 detected."));
        assertTrue(Files.size(first) > 0 && Files.size(second) == 0);
        assertTrue(run("-sn", "b2", "-swim").contains("Upgrade is successful."));
        assertEquals(83, Files.readAllBytes(second)[PARAMS + 32]);
        assertTrue(run("-sn", "c3", "-jtag").contains("No ST-Link found with serial num = C3."));
    }

    @Test
    void argumentMistakesAreSaidAndProgramNothing() throws Exception {
        Path probe = Files.createFile(probes.resolve("E1.14152"));
        String[][] mistakes = {
            {"-jtag", "-bogus"}, {"-usb_max_current", "lots"}, {"-update", "-force_prog"},
            {"-jtag", "-swim"}, {"-volume", "Nucleo_1"}, {"-jtag", "-usb_max_current", "99"},
            {"-jtag", "-dfuNoPowerOff", "-dfuPowerOffNormal"},
        };
        String[] messages = {
            "Command syntax error", "A wrong string was given as number: lots",
            "update and force_prog flags simultaneously set", "must choose between jtag, swim",
            "-volume Nucleo_1 reserved for ST boards", "in the range 100 mA - 500 mA",
            "Incompatible instructions for DFU Power Off mode",
        };
        for (int i = 0; i < mistakes.length; i++) {
            assertTrue(run(mistakes[i]).contains(messages[i]), messages[i]);
        }
        assertEquals(0, Files.size(probe));
    }

    @Test
    void firmwareTypeAndUpToDateRules() throws Exception {
        probe("S1.14152", 83, 0x20, 0x07);
        Path jtagSwim = probe("J1.14152", 77, 0x27, 0x06);
        Path legacy = probe("L1.14152", 76, 0x26, 0xC0);
        probe("X1.14152", 0, 0x27, 0x00);
        // SWIM compares only the jtag part: 2.0.7 is up to date.
        assertTrue(run("-sn", "S1", "-swim").contains("up to date"));
        // JTAG+SWIM needs both parts: 2.28.6 is not.
        assertTrue(run("-sn", "J1", "-jtag_swim").contains("Version read: 2.28.7"));
        assertEquals(77, Files.readAllBytes(jtagSwim)[PARAMS + 32]);
        // A legacy code stays legacy, and 2.27 also gets the recovery copy.
        assertTrue(run("-sn", "L1", "-jtag").contains("Version read: 2.28.0"));
        byte[] flash = Files.readAllBytes(legacy);
        assertEquals(76, flash[PARAMS + 32]);
        assertEquals(76, flash[0x1F800 + 32]);
        assertEquals(-1, flash[0x1F400] & flash[0x1F7FF]);
        assertTrue(run("-sn", "X1", "-jtag").contains("The content of the ST-Link is corrupt."));
    }

    @Test
    void imageIsWrittenAsFarAsItGoesAndNoFurther() throws Exception {
        Path probe = Files.createFile(probes.resolve("T1.14152"));
        Path images = probes.resolve("images");
        Path image = images.resolve("com/st/stlinkupgrade/core/f2_1.bin");
        Files.createDirectories(image.getParent());
        Files.write(image, new byte[120000]);
        String out = java(probes.toString(), "target", images + ":target/classes", "-jtag");
        assertTrue(out.contains("too big for this board (6336 bytes in excess)"), out);
        assertEquals(0, Files.size(probe));

        // 4000 bytes fill one 3072-byte block and part of a second; the rest stays erased.
        Files.write(image, new byte[4000]);
        java(probes.toString(), "target", images + ":target/classes", "-jtag");
        byte[] flash = Files.readAllBytes(probe);
        byte[] erased = new byte[2144];
        Arrays.fill(erased, (byte) 0xFF);
        assertFalse(Arrays.equals(erased, Arrays.copyOfRange(flash, 0x4000 + 1856, 0x4000 + 4000)));
        assertArrayEquals(erased, Arrays.copyOfRange(flash, 0x4000 + 4000, 0x4000 + 6144));
    }

    @Test
    void missingDriverOrProbesIsSaid() throws Exception {
        assertTrue(java(null, "target", "target/classes", "-jtag").startsWith("No ST-Link detected"));
        assertTrue(java(probes.toString(), probes.toString(), "target/classes", "-jtag")
                .startsWith("Can not load the ST-Link driver library"));
    }

    /** A probe whose zeroed flash holds the type byte and packed version. */
    private Path probe(String name, int typeByte, int version0, int version1) throws IOException {
        byte[] flash = new byte[128 * 1024];
        flash[PARAMS + 32] = (byte) typeByte;
        flash[PARAMS + 1022] = (byte) version0;
        flash[PARAMS + 1023] = (byte) version1;
        return Files.write(probes.resolve(name), flash);
    }

    private String run(String... args) throws Exception {
        return java(probes.toString(), "target", "target/classes", args);
    }

    private String java(String probeFolder, String libraryPath, String classPath, String... args)
            throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.library.path=" + libraryPath, "-cp", classPath,
                UpgradeMain.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().remove("STLINK_PROBES");
        if (probeFolder != null) {
            builder.environment().put("STLINK_PROBES", probeFolder);
        }
        Process process = builder.start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return out;
    }
}

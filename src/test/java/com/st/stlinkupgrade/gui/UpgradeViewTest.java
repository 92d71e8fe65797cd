/*
 * Tests the Swing upgrade window. One test checks the version string built for each type code; the
 * other drives the running application end to end. The end-to-end test creates blank probe files
 * in the directory named by STLINK_PROBES, launches the app and finds the showing UpgradeView
 * frame. It then refreshes the list, opens a probe and upgrades it twice. Every read and click
 * goes through onEdt, which runs it on the Swing event thread and waits, and waitFor repeats such
 * a check until it returns non-null.
 */
package com.st.stlinkupgrade.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stlinkinterface.DeviceVersion;
import com.st.stlinkupgrade.app.UpgradeMain;

import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class UpgradeViewTest {
    @Test
    void formatVersionNamesThePartsOfTheType() {
        DeviceVersion version = new DeviceVersion();
        version.major = 2;
        version.minor = 28;
        version.jtag = 7;
        // With major 2, minor 28 and jtag 7, type 2 yields V2J28 from major and minor only, type 3
        // yields V2S7, and types 4 to 6 append the jtag value after a letter S, M or A.
        assertEquals("V2J28", UpgradeView.formatVersion(2, version));
        assertEquals("V2S7", UpgradeView.formatVersion(3, version));
        assertEquals("V2J28S7", UpgradeView.formatVersion(4, version));
        assertEquals("V2J28M7", UpgradeView.formatVersion(5, version));
        assertEquals("V2J28A7", UpgradeView.formatVersion(6, version));
    }

    /** Needs a display: the README's test command runs under Xvfb. */
    @Test
    void windowListsOpensAndUpgradesProbes() throws Exception {
        // createDirectories succeeds when the directory already exists, but createFile fails if
        // this probe file is already present.
        Path probes = Files.createDirectories(Path.of(System.getenv("STLINK_PROBES")));
        Path blank = Files.createFile(probes.resolve("WINDOW1.14152"));
        new UpgradeMain().run(new String[0]);
        UpgradeView view = waitFor(() -> Arrays.stream(Frame.getFrames())
                .filter(frame -> frame instanceof UpgradeView && frame.isShowing())
                .map(frame -> (UpgradeView) frame).findFirst().orElse(null));
        // Counting first lets the assertion hold whatever other probe files the directory already
        // contains.
        int listed = onEdt(view.devices::size);
        Files.createFile(probes.resolve("WINDOW2.14154"));
        // Clicking and reading in one event-thread task means the size is read after the refresh
        // has been handled.
        assertEquals(listed + 1, onEdt(() -> {
            view.refreshButton.doClick();
            return view.devices.size();
        }));

        // Selects the entry for the blank file, which the opened view reports as V0.
        String opened = onEdt(() -> {
            for (int i = 0; i < view.devices.size(); i++) {
                if (view.devices.get(i).getLabel().equals("WINDOW1")) {
                    view.deviceList.setSelectedIndex(i);
                }
            }
            view.openButton.doClick();
            return view.detected.getText() + " " + view.target.getText();
        });
        assertEquals("Detected firmware: V0 Target firmware: V2", opened);
        upgrade(view);
        // Checks the probe file itself was written, not only what the view shows.
        assertEquals(74, Files.readAllBytes(blank)[0x3C00 + 32]);
        assertEquals("Detected firmware: V2J28", onEdt(view.detected::getText));

        // Reopening the upgraded probe now detects the target version, and upgrading it again must
        // still succeed.
        SwingUtilities.invokeAndWait(view.openButton::doClick);
        assertEquals("Detected firmware: V2J28 Target firmware: V2J28",
                onEdt(() -> view.detected.getText() + " " + view.target.getText()));
        upgrade(view);
    }

    private static void upgrade(UpgradeView view) throws Exception {
        String before = onEdt(view.logArea::getText);
        SwingUtilities.invokeAndWait(view.upgradeButton::doClick);
        // Returns an empty string as a non-null token once the log has grown and the button is
        // re-enabled, or null to keep polling.
        waitFor(() -> view.logArea.getText().length() > before.length()
                && view.upgradeButton.isEnabled() ? "" : null);
        assertTrue(onEdt(view.logArea::getText).endsWith("Upgrade is successful. Version read: V2J28\n"));
        assertEquals(onEdt(view.progress::getMaximum), onEdt(view.progress::getValue));
    }

    private static <T> T onEdt(Callable<T> call) throws Exception {
        // A one-element array carries the result out of the lambda, because captured locals must
        // be effectively final.
        Object[] result = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                // invokeAndWait rethrows this wrapped in an InvocationTargetException, so the
                // failure still reaches the test.
                throw new IllegalStateException(e);
            }
        });
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    private static <T> T waitFor(Callable<T> check) throws Exception {
        // 200 polls with 50 ms sleeps allow about 10 seconds before timing out.
        for (int i = 0; i < 200; i++) {
            T value = onEdt(check);
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}

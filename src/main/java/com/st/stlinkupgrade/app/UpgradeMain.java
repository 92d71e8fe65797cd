/*
 * Drives the probe firmware upgrade either from the command line or through a Swing window. run
 * loads the native library and lists the probes as FirmwareUpgrader objects. When any argument was
 * given, it turns the options into DeviceSettings, picks a probe, enters upgrade mode, programs
 * the firmware, leaves upgrade mode and exits. With no arguments it creates UpgradeView and starts
 * the GUI on the event thread. log and the progress methods send output to the console or the
 * window based on the same hasOptions test, so options must be set before they are called, which
 * run does first. refreshDeviceList rebuilds the device list but keeps the existing upgrader
 * objects for probes that are still present.
 */
package com.st.stlinkupgrade.app;

import com.st.stlinkinterface.DeviceVersion;
import com.st.stlinkinterface.MessageSink;
import com.st.stlinkinterface.STLinkException;
import com.st.stlinkinterface.STLinkNative;
import com.st.stlinkinterface.jni.STLinkDevInfo;
import com.st.stlinkupgrade.core.DeviceSettings;
import com.st.stlinkupgrade.core.FirmwareUpgrader;
import com.st.stlinkupgrade.gui.UpgradeView;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class UpgradeMain implements MessageSink {
    /**
     * Holds only the probes whose info could be read, so it can have fewer entries than
     * deviceCount.
     */
    private List<FirmwareUpgrader> devices;
    /**
     * The raw count from the driver; run treats -1 as an enumeration failure (code 52).
     */
    private long deviceCount;
    private UpgradeOptions options;
    private DeviceSettings deviceSettings;
    private STLinkNative stlinkNative;
    protected UpgradeView window;
    private int progressMax;
    private int progressValue;

    public UpgradeMain() {
        super();
        devices = new ArrayList<FirmwareUpgrader>();
        deviceCount = 0;
    }

    public static void main(String[] args) {
        new UpgradeMain().run(args);
    }

    public final void run(String[] params) {
        long error = 0;
        FirmwareUpgrader concernedDevice = null;
        options = new UpgradeOptions();

        options.parseArgs(params);
        stlinkNative = new STLinkNative(this);
        if (stlinkNative.load() != true) {
            // Nothing can run without the native library, so the process ends at once with status
            // 0.
            System.exit(0);
        }

        deviceSettings = new DeviceSettings();
        refreshDeviceList();
        if (deviceCount == -1) {
            error = 52L;
        }
        // Any argument, even an unknown one, selects command-line mode.
        if (options.hasOptions()) {
            if (error == 0) {
                error = options.validateAndApply(this, deviceSettings);
            }
            if (error == 0) {
                if ((deviceCount == 0) || (devices.size() <= 0)) {
                    log(
                            "No ST-Link detected");
                    error = 52L;
                } else {
                    // Without -sn the first listed probe is used.
                    if (options.serialNumber == null) {
                        concernedDevice = devices.get(
                                0);
                        if (deviceCount > 1) {
                            log(
                                    "Caution: " + deviceCount + " detected. The upgrade will apply to the first one in the list.");
                        }
                    } else {
                        // The loop does not stop at a match, so if two labels matched, the later
                        // one would be used. The serial was upper-cased in parseArgs and equals is
                        // case-sensitive, so a label containing lower-case letters cannot match.
                        for (int i = 0; i < devices.size(); i++) {
                            if (options.serialNumber.equals(
                                    devices.get(
                                                            i)
                                            .getLabel())) {
                                concernedDevice = devices
                                        .get(i);
                            }
                        }
                        if (concernedDevice == null) {
                            log(
                                    "No ST-Link found with serial num = "
                                            + options.serialNumber
                                            + ". Check the parameter.");
                            // Returns directly, so the close, unload and System.exit below are not
                            // reached on this path.
                            return;
                        }
                    }

                    error = enterUpgradeMode(concernedDevice);

                    // After code 53 from entering upgrade mode the version is still printed, but
                    // programming below requires error 0.
                    if (error == 0L
                            || error == 53L) {
                        if (concernedDevice != null) {
                            log(
                                    "Firmware version detected: "
                                            + UpgradeView.formatVersion(
                                                    concernedDevice.getFirmwareType(),
                                                    concernedDevice.getDeviceVersion()));
                        }
                    }
                }
            }

            // Programming is skipped when -checkVer was given, unless -force_prog is also set.
            if ((error == 0L) && (concernedDevice != null)
                    && (!options.isCheckVersion() || options.isForceProg())) {
                error = programFirmware(concernedDevice);
                if (error == 0L) {
                    if (options.hasOptions()) {
                        log("Upgrade is successful.");
                    } else {
                        window.setProgress(progressMax);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(UpgradeMain.class.getName()).log(
                                    Level.SEVERE,
                                    null,
                                    ex);
                        }
                        window.setProgress(-1);
                    }
                }

                // Upgrade mode is left whatever programFirmware returned, and its error code is
                // overwritten by the exit result.
                error = exitUpgradeMode(concernedDevice);
                if (error != 0L) {
                    log(
                            "Failure exiting upgrade mode (Error " + error + ").");
                }
            }

            if (concernedDevice != null) {
                concernedDevice.close();
            }
            stlinkNative.unload();
            // The exit status is 0 whatever error was recorded; failures are reported only through
            // log.
            System.exit(0);
        } else {
            window = new UpgradeView();
            // The window object is created here, but GuiStarter starts the GUI on the Swing event
            // thread.
            SwingUtilities.invokeLater(new GuiStarter(this));
        }
    }

    public final void log(String message) {
        if (options.hasOptions()) {
            System.out.println(message);
        } else {
            // In GUI mode, before the window exists (for example during native loading or the
            // first enumeration), messages are also shown as dialogs.
            if (window == null) {
                System.out.println(message);
                JOptionPane.showMessageDialog(null, message);
            } else {
                window.appendLog(message);
            }
        }
    }

    public final void setProgressMax(int progressMax) {
        if (!options.hasOptions()) {
            // GUI only: the command line shows progress as dots and keeps no maximum.
            this.progressMax = progressMax;
            progressValue = 0;
            window.setMax(progressMax);
            window.setProgress(0);
        }
    }

    public final void advanceProgress() {
        if (options.hasOptions()) {
            System.out.print('.');
        } else {
            progressValue++;
            // Clamped so that extra calls leave the bar full instead of going past the maximum.
            if (progressValue > progressMax) {
                progressValue = progressMax;
            }
            window.setProgress(progressValue);
        }
    }

    public final long enterUpgradeMode(FirmwareUpgrader concernedDevice) {
        long error = 0;

        if (concernedDevice != null) {
            // The device is closed first so that openDevice reopens it by label with the requested
            // firmware type and force flag. The method returns 0 on success or the exception's
            // error code.
            concernedDevice.close();
            try {
                String lbl = concernedDevice.getLabel();

                concernedDevice.openDevice(lbl, options.hasOptions(),
                        options.getFirmwareType(), options.isForceProg());
            } catch (STLinkException e) {
                error = e.getErrorCode();
            }
        } else {
            log(
                    "Internal error when conected device (null object)");
            error = 20L;
        }
        return error;
    }

    public final long getDeviceCount() {
        return deviceCount;
    }

    public final FirmwareUpgrader getDevice(int index) {
        return devices.get(index);
    }

    public final long programFirmware(FirmwareUpgrader concernedDevice) {
        // Starts at 20 so that a null device returns the generic error.
        long error = 20L;

        if (concernedDevice != null) {
            try {
                concernedDevice.programFirmware();
                error = 0L;
            } catch (STLinkException e) {
                error = e.getErrorCode();
            }
        } else {
            log(
                    "Internal error: null pointer device in ProgramFirmware");
        }
        return error;
    }

    public final long selectDevice(int i, int targetType) {
        long error = 20L;
        boolean badIndex = true;
        FirmwareUpgrader concernedDevice;

        // The assignment sits inside the condition. An index at or beyond the list size, or a null
        // entry, leaves badIndex true and error at 20, which triggers the log below.
        if ((devices.size() > i) && ((concernedDevice = devices
                .get(i)) != null)) {
            badIndex = false;
            concernedDevice.setTargetType(targetType);
            // The target type is set before the requested type, and the code from the second call
            // is returned unchanged.
            error = concernedDevice.setRequestedType(targetType);
        }
        if (badIndex && error == 20L) {
            log(
                    "Internal error: Bad device selection index ("
                            + i
                            + ")");
        }

        return error;
    }

    public final long exitUpgradeMode(FirmwareUpgrader concernedDevice) {
        // A null device returns 20 without logging.
        long error = 20L;

        if (concernedDevice != null) {
            try {
                concernedDevice.disconnect();
                error = 0L;
            } catch (STLinkException e) {
                error = e.getErrorCode();
            }
            // The version is printed only in command-line mode and only after a clean disconnect.
            if (error == 0L
                    && options.hasOptions()) {
                DeviceVersion version = concernedDevice
                        .getDeviceVersion();

                log(
                        "Version read: "
                                + version.major
                                + "."
                                + version.minor
                                + "."
                                + version.jtag);
            }
        }
        return error;
    }

    public final void refreshDeviceList() {
        List<FirmwareUpgrader> updated = new ArrayList<FirmwareUpgrader>();
        STLinkDevInfo info;
        // The size of the old list, taken before the loop, so reused entries are searched for only
        // among the previous devices.
        int size = devices.size();

        // Only port 0 is enumerated.
        deviceCount = stlinkNative.countDevices(
          0);
        for (int i = 0; i < deviceCount; i++) {
            boolean foundOld = false;
            info = new STLinkDevInfo();
            // Entries whose info call does not return 1 are left out, so indices in devices can
            // differ from driver indices.
            if (stlinkNative.getDeviceInfo(
                    0, i,
                            info) == 1L) {
                // A probe already known by its unique id keeps its upgrader object, with only its
                // target type refreshed, so any state held in that object survives a refresh.
                for (int j = 0; j < size; j++) {
                    if (info.m_enumUniqueID.equals(
                            devices.get(j)
                                    .getLabel())) {
                        updated.add(devices.get(j));
                        devices.get(j)
                                .setTargetType(info.m_deviceUsed);
                        foundOld = true;
                        break;
                    }
                }
                if (foundOld == false) {
                    FirmwareUpgrader upgr = new FirmwareUpgrader(
                            this,
                            stlinkNative,
                            deviceSettings);
                    String description;

                    upgr.setLabel(info.m_enumUniqueID);
                    // Any product id other than the ones listed is labelled as too recent.
                    if (info.m_productId == 14148) {
                        description = "ST-LINK";
                    } else if (info.m_productId == 14152) {
                        description = "ST-LINK/V2";
                    } else if ((info.m_productId == 14154)
                            || (info.m_productId == 14155)) {
                        description = "ST-LINK/V2-1";
                    } else {
                        description = "ST-LINK (too recent)";
                    }
                    upgr.setTargetType(info.m_deviceUsed);
                    upgr.setName(description);
                    updated.add(upgr);
                }
            }
        }
        // Replacing the list drops the upgraders of probes that are no longer present.
        devices = updated;
    }
}

/*
 * Builds a Swing window whose buttons call into UpgradeMain. Refresh copies its probe list into
 * the list model, Open puts the selected probe into update mode and shows the detected and target
 * versions, and Upgrade programs the probe on a worker thread. setMax, setProgress and appendLog
 * post their work through invokeLater, so the worker thread may call them. open must run before
 * any button is used, since every action goes through main.
 */
package com.st.stlinkupgrade.gui;

import com.st.stlinkinterface.DeviceVersion;
import com.st.stlinkupgrade.app.UpgradeMain;
import com.st.stlinkupgrade.core.FirmwareUpgrader;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** The window: probe list, update mode, firmware type, upgrade with its progress and log. */
public class UpgradeView extends JFrame {
    /** Firmware type names, listed from type 2. */
    private static final String[] TYPES = {"JTAG", "SWIM", "JTAG + SWIM", "Mass storage", "Audio"};
    /**
     * Null until open is called, which sets it before the first refresh.
     */
    private UpgradeMain main;
    final DefaultListModel<FirmwareUpgrader> devices = new DefaultListModel<>();
    final JList<FirmwareUpgrader> deviceList = new JList<>(devices);
    final JButton refreshButton = new JButton("Refresh device list");
    final JButton openButton = new JButton("Open in update mode");
    /**
     * Selected index 0 to 4 maps to firmware types 2 to 6 in upgradeSelected.
     */
    final JComboBox<String> typeChoice = new JComboBox<>(TYPES);
    final JButton upgradeButton = new JButton("Upgrade");
    final JLabel detected = new JLabel("Detected firmware: -");
    final JLabel target = new JLabel("Target firmware: -");
    final JProgressBar progress = new JProgressBar();
    final JTextArea logArea = new JTextArea(10, 50);

    public UpgradeView() {
        super("ST-Link upgrade");
        JPanel controls = new JPanel(new GridLayout(0, 2, 4, 4));
        controls.add(refreshButton);
        controls.add(openButton);
        controls.add(detected);
        controls.add(target);
        controls.add(new JLabel("Firmware type for a blank ST-Link:"));
        controls.add(typeChoice);
        controls.add(upgradeButton);
        controls.add(progress);
        JPanel top = new JPanel(new BorderLayout(4, 4));
        top.add(new JScrollPane(deviceList), BorderLayout.CENTER);
        top.add(controls, BorderLayout.SOUTH);
        logArea.setEditable(false);
        add(top, BorderLayout.NORTH);
        add(new JScrollPane(logArea), BorderLayout.CENTER);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        refreshButton.addActionListener(e -> refresh());
        openButton.addActionListener(e -> openSelected());
        upgradeButton.addActionListener(e -> upgradeSelected());
    }

    /** Takes the program's actions and shows the window with its probes. */
    public void open(UpgradeMain upgradeMain) {
        main = upgradeMain;
        refresh();
        pack();
        setVisible(true);
    }

    /**
     * Rebuilds the model from main's list by index and selects the first probe, so Open and
     * Upgrade have a target without a click; an empty list leaves no selection.
     */
    private void refresh() {
        main.refreshDeviceList();
        devices.clear();
        for (int i = 0; i < main.getDeviceCount(); i++) {
            devices.addElement(main.getDevice(i));
        }
        if (!devices.isEmpty()) {
            deviceList.setSelectedIndex(0);
        }
    }

    private void openSelected() {
        FirmwareUpgrader device = deviceList.getSelectedValue();
        if (device == null) {
            appendLog("Select an ST-Link first.");
        } else if (main.enterUpgradeMode(device) == 0L) {
            detected.setText("Detected firmware: "
                    + formatVersion(device.getFirmwareType(), device.getDeviceVersion()));
            showTarget(device, device.getFirmwareType());
            appendLog(device + " is in update mode.");
        }
    }

    private void upgradeSelected() {
        int index = deviceList.getSelectedIndex();
        FirmwareUpgrader device = deviceList.getSelectedValue();
        if (device == null || !device.isOpened()) {
            appendLog("Open the ST-Link in update mode first.");
            return;
        }
        int type = device.getFirmwareType();
        // Type 1 takes its type from the choice box, for example Mass storage at index 3 gives 5,
        // and main is told of it before programming.
        if (type == 1) {
            type = typeChoice.getSelectedIndex() + 2;
            main.selectDevice(index, type);
            showTarget(device, type);
        }
        // An effectively final copy of type, so the worker lambda can capture it.
        int firmwareType = type;
        // Stays disabled until the worker's result is shown, so no second upgrade can start
        // meanwhile.
        upgradeButton.setEnabled(false);
        new Thread(() -> {
            boolean programmed = main.programFirmware(device) == 0L;
            // Leaving update mode is tried even when programming failed; success needs both calls
            // to return 0.
            boolean done = main.exitUpgradeMode(device) == 0L && programmed;
            // The labels and the button are Swing state, so the result is handed back to the event
            // thread.
            SwingUtilities.invokeLater(() -> {
                if (done) {
                    String version = formatVersion(firmwareType, device.getDeviceVersion());
                    detected.setText("Detected firmware: " + version);
                    appendLog("Upgrade is successful. Version read: " + version);
                } else {
                    appendLog("Upgrade failed.");
                }
                upgradeButton.setEnabled(true);
            });
        }).start();
    }

    private void showTarget(FirmwareUpgrader device, int type) {
        target.setText("Target firmware: " + formatVersion(type, device.getTargetVersion()));
    }

    public void setMax(int max) {
        SwingUtilities.invokeLater(() -> progress.setMaximum(max));
    }

    /** Values outside 0 to the maximum are held at its ends; -1 empties the bar. */
    public void setProgress(int value) {
        SwingUtilities.invokeLater(() -> progress.setValue(value));
    }

    public void appendLog(String message) {
        SwingUtilities.invokeLater(() -> logArea.append(message + "\n"));
    }

    /**
     * "V" major, then the parts that the type has: "J" minor for JTAG (all but SWIM alone), then
     * jtag as "S" for SWIM, "M" for mass storage or "A" for audio. Type 4 at 2.28.7 is V2J28S7.
     */
    public static String formatVersion(int firmwareType, DeviceVersion version) {
        // Type 6 at 2.28.7 gives V2J28A7, type 3 gives V2S7 with no J part, and types below 2 give
        // only V2. firmwareType must not exceed 6, since charAt reads one of the four letters.
        String text = "V" + version.major;
        if (firmwareType == 2 || firmwareType >= 4) {
            text += "J" + version.minor;
        }
        if (firmwareType >= 3) {
            text += "SSMA".charAt(firmwareType - 3) + Integer.toString(version.jtag);
        }
        return text;
    }
}

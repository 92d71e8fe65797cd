/*
 * Parses command-line arguments into flags and values, then checks them against each other and
 * writes the accepted settings into DeviceSettings. parseArgs must run first and only records what
 * it sees. validateAndApply runs all the checks in a fixed order and returns 20 at the first
 * failure, after logging through UpgradeMain when one is given. Settings are written only after
 * every check passes, so a rejected combination leaves DeviceSettings untouched. hasOptions tells
 * UpgradeMain whether to run in command-line or GUI mode.
 */
package com.st.stlinkupgrade.app;

import com.st.stlinkupgrade.core.DeviceSettings;

public final class UpgradeOptions {

    /**
     * Set by every argument, recognised or not, so any argument at all means command-line mode.
     */
    private boolean anyOption = false;
    private boolean updateFlag = false;
    private boolean forceProg = false;
    private boolean msvcpMode = false;
    private boolean jtagMode = false;
    private boolean swimMode = false;
    private boolean jtagSwimMode = false;
    private boolean audioMode = false;
    private boolean deleteVolume = false;
    private boolean unknownOption = false;
    private boolean deleteBoard = false;
    private boolean dfuNoPowerOff = false;
    private boolean dfuPowerOffNormal = false;
    /**
     * -1 means not given, so a value of -1 passed on the command line is treated as absent.
     */
    private int maxCurrent = -1;
    /**
     * Stays 0 when no mode option is given. Each mode option overwrites it, so the last one wins,
     * while all the mode flags stay set for the conflict count.
     */
    private int firmwareType = 0;
    private String volumeName = null;
    private String boardName = null;
    private String invalidNumber = null;
    /**
     * Package-private because UpgradeMain reads it directly to pick a probe; it is stored
     * upper-cased.
     */
    String serialNumber = null;
    private boolean checkVersion = false;

    final void parseArgs(String[] params) {
        // These counters mark that the next argument is the value of -usb_max_current, -volume,
        // -board or -sn. The value is taken before any option matching, so "-sn -jtag" stores
        // "-jtag" as the serial. An option of this kind given last leaves its counter set and
        // records nothing.
        int readParameter = 0;
        int getVolumeName = 0;
        int getBoardTag = 0;
        int getSerialNum = 0;

        for (int i = 0; i < params.length; i++) {
            if (readParameter == 1) {
                try {
                    maxCurrent = Integer.parseInt(params[i]);
                } catch (NumberFormatException e) {
                    // A non-numeric value is kept for validateAndApply to report instead of
                    // failing here, and maxCurrent stays at -1.
                    invalidNumber = params[i];
                }
                readParameter = 0;
            } else if (getVolumeName == 1) {
                volumeName = params[i];
                getVolumeName = 0;
            } else if (getBoardTag == 1) {
                boardName = params[i];
                getBoardTag = 0;
            } else if (getSerialNum == 1) {
                serialNumber = params[i].toUpperCase();
                getSerialNum = 0;
            } else if (params[i].equalsIgnoreCase(
                    "-jtag")) {
                firmwareType = 2;
                jtagMode = true;
                anyOption = true;
            } else if (params[i].equalsIgnoreCase(
                    "-swim")) {
                firmwareType = 3;
                swimMode = true;
                anyOption = true;
            } else if (params[i].equalsIgnoreCase(
                    "-jtag_swim")) {
                firmwareType = 4;
                jtagSwimMode = true;
                anyOption = true;
            } else if (params[i].equalsIgnoreCase(
                    "-msvcp")) {
                firmwareType = 5;
                msvcpMode = true;
                anyOption = true;
            } else if (params[i].equalsIgnoreCase(
                    "-audio")) {
                firmwareType = 6;
                audioMode = true;
                anyOption = true;
            } else if (params[i].equalsIgnoreCase(
                    "-update")) {
                updateFlag = true;
                anyOption = true;
            } else if (params[i].equalsIgnoreCase(
                    "-force_prog")) {
                forceProg = true;
                anyOption = true;
            } else if (params[i].equalsIgnoreCase(
                    "-usb_max_current")) {
                readParameter = 1;
                anyOption = true;
            } else if (params[i].equalsIgnoreCase(
                    "-volume")) {
                getVolumeName = 1;
                anyOption = true;
            } else if (params[i].equalsIgnoreCase(
                    "-deleteV")) {
                deleteVolume = true;
                anyOption = true;
            } else if (params[i].equalsIgnoreCase(
                    "-board")) {
                getBoardTag = 1;
                anyOption = true;
            } else if (params[i].equalsIgnoreCase(
                    "-deleteB")) {
                deleteBoard = true;
                anyOption = true;
            } else if (params[i].equalsIgnoreCase(
                    "-dfuNoPowerOff")) {
                dfuNoPowerOff = true;
                anyOption = true;
            } else if (params[i].equalsIgnoreCase(
                    "-dfuPowerOffNormal")) {
                dfuPowerOffNormal = true;
                anyOption = true;
            } else if (params[i].equalsIgnoreCase(
                    "-sn")) {
                getSerialNum = 1;
                anyOption = true;
            } else if (params[i].equalsIgnoreCase(
                    "-checkVer")) {
                checkVersion = true;
                anyOption = true;
            } else {
                // Anything unrecognised is only noted here; the error is raised later by
                // validateAndApply.
                unknownOption = true;
                anyOption = true;
            }
        }
    }

    final boolean hasOptions() {
        return anyOption;
    }

    final int getFirmwareType() {
        return firmwareType;
    }

    final boolean isForceProg() {
        return forceProg;
    }

    final boolean isCheckVersion() {
        return checkVersion;
    }

    final long validateAndApply(UpgradeMain main,
            DeviceSettings settings) {
        // Validate arguments

        if (unknownOption) {
            // Each check logs only when main is non-null, and returns 20 either way.
            if (main != null) {
                main.log("Command syntax error");
            }
            return 20L;
        }
        if (invalidNumber != null) {
            if (main != null) {
                main.log("A wrong string was given as number: "
                        + invalidNumber);
            }
            return 20L;
        }
        // In this class, updateFlag is consulted only for this conflict.
        if (updateFlag && forceProg) {
            if (main != null) {
                main.log(
                        "Parameter error: update and force_prog flags simultaneously set");
            }
            return 20L;
        }
        if (volumeName != null) {
            if (!msvcpMode) {
                // Without -msvcp, a volume name is checked against reserved prefixes
                // case-insensitively: "nucleo_1" upper-cases to "NUCLEO_1" and fails. Otherwise
                // the name switches on mass storage mode.
                if (volumeName.toUpperCase()
                        .startsWith("NUCLEO")
                        || volumeName.toUpperCase().startsWith("EVAL")
                        || volumeName.toUpperCase().startsWith("DIS")
                        || volumeName.toUpperCase().startsWith("NODE")) {
                    if (main != null) {
                        main.log("-volume "
                                + volumeName
                                + " reserved for ST boards");
                    }
                    return 20L;
                }
                msvcpMode = true;
                /*
                 * implicitly set mass storage mode if needed
                 * (-volume only with this mode)
                 */
                firmwareType = 5;
            }
            /*
             * volume name only compatible with mass storage firmware type;
             * not with others (jtag, ...)
             */
            if (jtagMode
                    || swimMode
                    || jtagSwimMode
                    || audioMode) {
                // After the block above, a volume name always leaves msvcpMode set, so any other
                // mode flag is a conflict here and is caught before the general count below.
                if (main != null) {
                    main.log(
                            "-volume NAME_OF_VOLUME: reserved for mass storage firmware type; ignored on other firmwares");
                }
                return 20L;
            }

            // Names longer than 11 characters only produce a warning; validation continues and the
            // full string is passed to setVolumeName.
            if (volumeName.length() > 11) {
                if (main != null) {
                    main.log(
                            "-volume NAME_OF_VOLUME: is limited to 11 characters and has been truncated");
                }
            }
        }

        // Counts the mode flags. More than one, as in "-jtag -swim", fails even though
        // firmwareType already holds the last one.
        int modeCount = 0;

        if (jtagMode) {
            modeCount++;
        }
        if (swimMode) {
            modeCount++;
        }
        if (jtagSwimMode) {
            modeCount++;
        }
        if (msvcpMode) {
            modeCount++;
        }
        if (audioMode) {
            modeCount++;
        }

        if (modeCount > 1) {
            if (main != null) {
                main.log(
                        "Parameter error: must choose between jtag, swim, jtag_swim, mass storage or audio");
            }
            return 20L;
        }

        // check max current
        if (maxCurrent != -1) {
            // The range is inclusive: 100 and 500 pass, while 600 fails and resets maxCurrent to
            // -1.
            if (!((maxCurrent >= 100) && (maxCurrent <= 500))) {
                if (main != null) {
                    main.log(
                            "-usb_max_current Val: max current expected on USB bus, in decimal, in the range 100 mA - 500 mA");
                }
                maxCurrent = -1;
                return 20L;
            }
        }
        if (dfuNoPowerOff && dfuPowerOffNormal) {
            if (main != null) {
                main.log(
                        "Incompatible instructions for DFU Power Off mode");
            }
            return 20L;
        }

        // Because these pairs are rejected here, the if/else branches below never see deleteVolume
        // together with a volume name, or deleteBoard together with a board name.
        if (volumeName != null && deleteVolume) {
            if (main != null) {
                main.log(
                        "volume ignored because of uncompatible command");
            }
            return 20L;
        }
        if (deleteBoard && (boardName != null)) {
            if (main != null) {
                main.log(
                        "board parameter ignored because of uncompatible command");
            }
            return 20L;
        }
        // A null settings object fails without logging, and only after all the argument checks
        // have passed.
        if (settings == null) {
            return 20L;
        }
        // Apply selected settings
        if (deleteVolume) {
            // The apply phase, reached only when every check above has passed.
            settings.lock();
        } else if (volumeName != null) {
            settings.setVolumeName(volumeName);
        }

        if (deleteBoard) {
            settings.markBlank();
        } else if (boardName != null) {
            settings.setTag(boardName);
        }

        // setMaxCurrent change the max current value only if it was set
        if (maxCurrent != -1) {
            settings.setMaxCurrent(maxCurrent);
        }

        // At most one of these runs, since both flags together were rejected above.
        if (dfuNoPowerOff) {
            settings.setPowerFlag(true);
        }
        if (dfuPowerOffNormal) {
            settings.setPowerFlag(false);
        }
        return 0L;
    }
}

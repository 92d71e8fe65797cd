package com.st.stlinkupgrade.app;

/** Shows the window that UpgradeMain.run created; run on the Swing thread. */
final class GuiStarter implements Runnable {
    private final UpgradeMain main;

    GuiStarter(UpgradeMain main) {
        this.main = main;
    }

    @Override
    public void run() {
        // Swing components are touched on this thread only. open also refreshes the probe list.
        main.window.open(main);
    }
}

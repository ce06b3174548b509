/*
 * Records the version 5 open or install analytics event when MarketLauncher reports its chosen
 * path.
 */
package app.calendar;

public final class Mt5Callback implements MarketLauncher.LaunchCallback {
    Mt5Callback() {
    }

    @Override
    public void onOpen() {
        AppAction.GoMT5.track();
    }

    @Override
    public void onInstall() {
        AppAction.InstallMT5.track();
    }
}

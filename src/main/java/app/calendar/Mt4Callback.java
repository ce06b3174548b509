/*
 * Records the version 4 open or install analytics event when MarketLauncher reports its chosen
 * path.
 */
package app.calendar;

public final class Mt4Callback implements MarketLauncher.LaunchCallback {
    Mt4Callback() {
    }

    @Override
    public void onOpen() {
        AppAction.GoMT4.track();
    }

    @Override
    public void onInstall() {
        AppAction.InstallMT4.track();
    }
}

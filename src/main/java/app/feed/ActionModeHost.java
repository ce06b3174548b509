package app.feed;

import android.view.ActionMode;

/**
 * Lets a screen start an action mode, set the toolbar's title, background and visibility, the
 * bottom navigation and the progress bar, go back, and open the time zones and the MT4 and MT5
 * platforms.
 */
public interface ActionModeHost {
    ActionMode startActionMode(ActionMode.Callback callback);
    void showTimeZones();
    void setToolbarHidden(boolean hidden);
    void setBottomNavVisible(boolean visible);
    void openMt4();

    void openMt5();
    void navigateBack();

    void setToolbarTitle(String title, Integer backgroundRes);
    void setProgressVisible(boolean visible);
}

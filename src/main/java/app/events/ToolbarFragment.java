/*
 * Base for fragments that drive the host activity's toolbar title and background, progress
 * indicator, bottom navigation and action mode through ActionModeHost. Each setter stores its
 * value and forwards it only while a host is attached, and onStart replays the stored values so
 * settings made while no host was present still reach it. The host is taken in onAttach when the
 * context implements ActionModeHost and cleared in onDetach.
 */
package app.events;

import android.content.Context;
import android.content.res.Resources;
import android.view.ActionMode;

import androidx.fragment.app.Fragment;

import app.feed.ActionModeHost;

public class ToolbarFragment extends Fragment {

    /**
     * Stays null when the context is not an ActionModeHost, so every host call is guarded.
     */
    private ActionModeHost host;
    private String title = "";
    private int toolbarBackground;
    /**
     * Progress and bottom navigation default to shown and the toolbar to not hidden; onStart sends
     * these unless a subclass changes them.
     */
    private boolean progressVisible = true;
    private boolean toolbarHidden;
    private boolean bottomNavVisible = true;

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    public final void navigateBack() {
        if (host != null) {
            host.navigateBack();
        }
    }

    /**
     * The string is resolved through the activity's resources. With no activity, or a null string,
     * the title becomes "" rather than null.
     */
    protected final void setTitleRes(int id, int background) {
        Context context = getActivity();
        Resources resources = context != null ? context.getResources() : null;
        String str;

        if (resources != null) {
            str = resources.getString(id);
        } else {
            str = "";
        }

        title = str == null ? "" : str;
        toolbarBackground = background;
        if (host != null) {
            host.setToolbarTitle(title, background);
        }
    }

    /**
     * Unlike setTitleRes, the string is stored exactly as given.
     */
    protected final void setTitleWithBackground(String string, int background) {
        title = string;
        toolbarBackground = background;
        if (host != null) {
            host.setToolbarTitle(title, toolbarBackground);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (host != null) {
            host.setProgressVisible(progressVisible);
        }
        if (host != null) {
            host.setToolbarHidden(toolbarHidden);
        }
        if (host != null) {
            host.setBottomNavVisible(bottomNavVisible);
        }
        if (host != null) {
            host.setToolbarTitle(title, toolbarBackground);
        }
    }

    protected final void setBottomNavVisible(boolean visible) {
        bottomNavVisible = visible;
        if (host != null) {
            host.setBottomNavVisible(visible);
        }
    }

    protected final void setProgressVisible(boolean visible) {
        progressVisible = visible;
        if (host != null) {
            host.setProgressVisible(visible);
        }
    }

    /**
     * Returns null when no host is attached, so callers must treat null as "no action mode
     * started".
     */
    public final ActionMode beginActionMode(ActionMode.Callback callback) {
        return host != null ? host.startActionMode(callback) : null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ActionModeHost) {
            host = (ActionModeHost)context;
        }
    }
}

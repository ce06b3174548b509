/*
 * Base fragment that keeps title, navigation, menu and home-button settings and pushes them to the
 * hosting activity when that activity implements FragmentHost. Each setter stores its value and
 * forwards it at once if a host is attached. onStart replays all four values, so settings made
 * before attaching still reach the host. The host reference exists only from onAttach to onDetach.
 */
package net.syronix.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.view.ActionMode;

import java.util.HashMap;

import net.syronix.ui.FragmentHost;

public class BaseFragment extends Fragment {

    /**
     * Null when the activity is not a FragmentHost and after onDetach. Every use is guarded by a
     * null check.
     */
    private FragmentHost host;
    private boolean navigationVisible = true;
    private boolean menuVisible = true;
    private boolean homeEnabled;
    private String title = "";
    private HashMap viewCache;

    public BaseFragment() {
    }

    protected final void setTitleRes(final int id) {
        final Activity activity = getActivity();
        // Without an activity or its resources, the title falls back to an empty string, so
        // calling this before attaching leaves the title empty.
        title = activity != null && activity.getResources() != null ? activity.getResources().getString(id) : null;

        if (title == null)
            title = "";

        if (host != null) {
            host.setTitle(title);
        }
    }

    protected final void setTitle(final String t) {
        // Unlike setTitleRes, a null argument is stored and forwarded unchanged.
        title = t;
        if (host != null) {
            host.setTitle(title);
        }
    }

    protected final void setNavigationVisible(final boolean visible) {
        navigationVisible = visible;
        if (host != null) {
            host.setNavigationVisible(navigationVisible);
        }
    }

    protected final void setMenuVisible(final boolean visible) {
        menuVisible = visible;
        if (host != null) {
            host.setMenuVisible(menuVisible);
        }
    }

    protected final void setHomeEnabled(final boolean enabled) {
        homeEnabled = enabled;
        if (host != null) {
            host.setHomeEnabled(homeEnabled);
        }
    }

    public final void refreshHost() {
        if (host != null) {
            host.refreshHost();
        }
    }

    public final ActionMode startActionMode(final ActionMode.Callback callback) {
        // Returns null without a host, so callers must tolerate a null mode.
        return host != null ? host.startActionMode(callback) : null;
    }

    // Fragment callbacks

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FragmentHost) {
            host = (FragmentHost) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so a host shared by several fragments is reset to this fragment's
        // settings.
        if (host != null) {
            host.setNavigationVisible(navigationVisible);
        }
        if (host != null) {
            host.setHomeEnabled(homeEnabled);
        }
        if (host != null) {
            host.setMenuVisible(menuVisible);
        }
        if (host != null) {
            host.setTitle(title);
        }
    }

    /**
     * Subclasses override this. onDestroyView calls it, which runs the subclass version.
     */
    public void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }
}

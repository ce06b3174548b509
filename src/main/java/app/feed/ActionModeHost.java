package app.feed;

import android.view.ActionMode;

/**
 * Lets a feed screen start and end an action mode and switch editing, selection and toolbar state.
 */
public interface ActionModeHost {
    ActionMode startActionMode(ActionMode.Callback callback);
    void finishActionMode();
    void setEditable(boolean editable);
    void setSelectable(boolean selectable);
    void clearSelection();

    void hideToolbar();
    void showToolbar();

    void showMessage(String text, Integer duration);
    void setLoading(boolean loading);
}

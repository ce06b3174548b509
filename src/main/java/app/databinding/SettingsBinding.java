/*
 * Inflates settings.xml and finds its single list_view, stored as listView; bind throws
 * NullPointerException if that view is missing and ClassCastException if the root is not a
 * LinearLayout.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import net.syronix.economiccalendar.R;

/**
 * View binding of layout settings.xml, in the shape of a generated binding.
 */
public final class SettingsBinding {
    private final LinearLayout rootView;

    public final ListView listView;

    private SettingsBinding(LinearLayout rootView, ListView listView) {
        this.rootView = rootView;
        this.listView = listView;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static SettingsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passing attachToParent true requires a parent; the view is added after inflating so bind
     * still receives the layout's root.
     */
    public static SettingsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SettingsBinding bind(View rootView) {
        ListView listView = rootView.findViewById(R.id.list_view);
        // A one-item loop, in the same shape as the other bindings, so a further required view
        // only needs adding to the array.
        for (Object view : new Object[]{listView}) {
            if (view == null) {
                throw new NullPointerException("Missing required view in settings.xml");
            }
        }
        return new SettingsBinding((LinearLayout) rootView, listView);
    }
}

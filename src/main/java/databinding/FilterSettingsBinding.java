/*
 * Inflates filter_settings.xml, a FrameLayout wrapping one ExpandableListView bound as list, and
 * fails in bind if that list is missing.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import net.syronix.economiccalendar.R;

/**
 * View binding of layout filter_settings.xml, in the shape of a generated binding.
 */
public final class FilterSettingsBinding {
    private final FrameLayout rootView;

    public final ExpandableListView list;

    private FilterSettingsBinding(FrameLayout rootView, ExpandableListView list) {
        this.rootView = rootView;
        this.list = list;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static FilterSettingsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The root, not parent, is returned; attachToParent true adds it to parent afterwards, so
     * parent must not be null then.
     */
    public static FilterSettingsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.filter_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FilterSettingsBinding bind(View rootView) {
        ExpandableListView list = rootView.findViewById(R.id.list);
        // Single-element check, throwing a NullPointerException that names the layout when id list
        // is absent.
        for (Object view : new Object[]{list}) {
            if (view == null) {
                throw new NullPointerException("Missing required view in filter_settings.xml");
            }
        }
        // ClassCastException here if the layout root is not a FrameLayout.
        return new FilterSettingsBinding((FrameLayout) rootView, list);
    }
}

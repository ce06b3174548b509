/*
 * Inflates fragment_select_time_zone.xml and binds its RecyclerView as list; the class name drops
 * the fragment prefix, but the layout it inflates and names in errors is
 * fragment_select_time_zone.xml.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;
import net.syronix.economiccalendar.R;

/**
 * View binding of layout fragment_select_time_zone.xml, in the shape of a generated binding.
 */
public final class SelectTimeZoneBinding {
    private final LinearLayout rootView;

    public final RecyclerView list;

    private SelectTimeZoneBinding(LinearLayout rootView, RecyclerView list) {
        this.rootView = rootView;
        this.list = list;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static SelectTimeZoneBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflated detached so the layout root comes back; attachToParent true needs a non-null
     * parent.
     */
    public static SelectTimeZoneBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_select_time_zone, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SelectTimeZoneBinding bind(View rootView) {
        RecyclerView list = rootView.findViewById(R.id.list);
        // Throws NullPointerException if id list is absent, before the root is cast.
        for (Object view : new Object[]{list}) {
            if (view == null) {
                throw new NullPointerException("Missing required view in fragment_select_time_zone.xml");
            }
        }
        // Requires a LinearLayout root.
        return new SelectTimeZoneBinding((LinearLayout) rootView, list);
    }
}

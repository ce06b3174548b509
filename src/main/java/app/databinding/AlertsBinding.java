/*
 * Inflates alerts.xml and looks up its banner, empty-state text and list by id, holding them in
 * final fields; inflate always goes through bind, which fails fast if any of the three is missing.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import net.syronix.economiccalendar.R;
import net.syronix.finteza.banner.FintezaBannerView;

/**
 * View binding of layout alerts.xml, in the shape of a generated binding.
 */
public final class AlertsBinding {
    private final LinearLayout rootView;

    public final FintezaBannerView banner;

    public final TextView emptyView;

    public final ListView list;

    private AlertsBinding(LinearLayout rootView, FintezaBannerView banner, TextView emptyView, ListView list) {
        this.rootView = rootView;
        this.banner = banner;
        this.emptyView = emptyView;
        this.list = list;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the root's own layout_ attributes have no parent to build layout params
     * from.
     */
    public static AlertsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated unattached so that the returned view is its own root rather than
     * parent; attaching afterwards needs a non-null parent, else addView throws
     * NullPointerException.
     */
    public static AlertsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.alerts, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static AlertsBinding bind(View rootView) {
        FintezaBannerView banner = rootView.findViewById(R.id.banner);
        TextView emptyView = rootView.findViewById(R.id.empty_view);
        ListView list = rootView.findViewById(R.id.list);
        for (Object view : new Object[]{banner, emptyView, list}) {
            if (view == null) {
                throw new NullPointerException("Missing required view in alerts.xml");
            }
        }
        // The cast throws ClassCastException if the layout's root is not a LinearLayout.
        return new AlertsBinding((LinearLayout) rootView, banner, emptyView, list);
    }
}

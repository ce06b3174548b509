/*
 * Inflates fragment_events.xml and binds its content frame, date picker, event list and the two
 * empty-state texts for no events and no results; bind requires all five views.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import net.syronix.economiccalendar.R;
import net.syronix.ui.controls.DatePickerView;

/**
 * View binding of layout fragment_events.xml, in the shape of a generated binding.
 */
public final class FragmentEventsBinding {
    private final LinearLayout rootView;

    /**
     * content is a FrameLayout looked up by id inside the root, distinct from the root
     * LinearLayout.
     */
    public final FrameLayout content;

    public final DatePickerView datePicker;

    public final ListView list;

    /**
     * The two empty-state TextViews, no_events_view and no_results_view, are bound separately, so
     * each can be shown or hidden on its own.
     */
    public final TextView noEventsView;

    public final TextView noResultsView;

    private FragmentEventsBinding(LinearLayout rootView, FrameLayout content, DatePickerView datePicker, ListView list, TextView noEventsView, TextView noResultsView) {
        this.rootView = rootView;
        this.content = content;
        this.datePicker = datePicker;
        this.list = list;
        this.noEventsView = noEventsView;
        this.noResultsView = noResultsView;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentEventsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflated detached so bind gets the layout root; with attachToParent true, a null parent
     * makes addView throw NullPointerException.
     */
    public static FragmentEventsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_events, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentEventsBinding bind(View rootView) {
        FrameLayout content = rootView.findViewById(R.id.content);
        DatePickerView datePicker = rootView.findViewById(R.id.date_picker);
        ListView list = rootView.findViewById(R.id.list);
        TextView noEventsView = rootView.findViewById(R.id.no_events_view);
        TextView noResultsView = rootView.findViewById(R.id.no_results_view);
        // One missing id among the five stops binding with a NullPointerException naming
        // fragment_events.xml.
        for (Object view : new Object[]{content, datePicker, list, noEventsView, noResultsView}) {
            if (view == null) {
                throw new NullPointerException("Missing required view in fragment_events.xml");
            }
        }
        // The root must be a LinearLayout for this cast.
        return new FragmentEventsBinding((LinearLayout) rootView, content, datePicker, list, noEventsView, noResultsView);
    }
}

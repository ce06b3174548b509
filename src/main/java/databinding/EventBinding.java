/*
 * Inflates event.xml, a ScrollView holding the event's title, country, importance, source, sector
 * and description texts, three tab labels with a segmented control, two chart views, two release
 * navigators, a history table and a banner container. bind looks up all twenty views by id and
 * throws before constructing anything if any of them is missing, so every public field is
 * non-null.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import net.syronix.economiccalendar.R;
import net.syronix.ui.controls.ChartView;
import net.syronix.ui.controls.EventsHistoryTable;
import net.syronix.ui.controls.IndicatorReleaseDetail;
import net.syronix.ui.controls.SegmentedControl;

/**
 * View binding of layout event.xml, in the shape of a generated binding.
 */
public final class EventBinding {
    /**
     * The inflated layout root, exposed only through getRoot.
     */
    private final ScrollView rootView;

    public final FrameLayout bannerContainer;

    /**
     * chartNavigator and eventNavigator share the type IndicatorReleaseDetail and differ only by
     * id, chart_navigator and event_navigator.
     */
    public final IndicatorReleaseDetail chartNavigator;

    public final LinearLayout chartSection;

    public final TextView chartTypeRow;

    /**
     * chartView and overviewView are both ChartView, found under chart_view and overview_view.
     */
    public final ChartView chartView;

    public final TextView countryText;

    public final TextView descriptionText;

    public final IndicatorReleaseDetail eventNavigator;

    public final TextView eventTypeRow;

    public final EventsHistoryTable historyView;

    public final TextView importanceText;

    public final ChartView overviewView;

    public final LinearLayout sectorRow;

    public final TextView sectorText;

    public final TextView sourceText;

    /**
     * The three tab labels are separate TextViews bound alongside tabs, the SegmentedControl, so
     * each label can be reached without going through it.
     */
    public final TextView tabChart;

    public final TextView tabHistory;

    public final TextView tabOverview;

    public final SegmentedControl tabs;

    public final TextView titleText;

    /**
     * All twenty-one arguments are positional and many are TextView, so a reordering in bind still
     * compiles but puts views in the wrong fields; keep this list and the call in bind in the same
     * order.
     */
    private EventBinding(ScrollView rootView, FrameLayout bannerContainer, IndicatorReleaseDetail chartNavigator, LinearLayout chartSection, TextView chartTypeRow, ChartView chartView, TextView countryText, TextView descriptionText, IndicatorReleaseDetail eventNavigator, TextView eventTypeRow, EventsHistoryTable historyView, TextView importanceText, ChartView overviewView, LinearLayout sectorRow, TextView sectorText, TextView sourceText, TextView tabChart, TextView tabHistory, TextView tabOverview, SegmentedControl tabs, TextView titleText) {
        this.rootView = rootView;
        this.bannerContainer = bannerContainer;
        this.chartNavigator = chartNavigator;
        this.chartSection = chartSection;
        this.chartTypeRow = chartTypeRow;
        this.chartView = chartView;
        this.countryText = countryText;
        this.descriptionText = descriptionText;
        this.eventNavigator = eventNavigator;
        this.eventTypeRow = eventTypeRow;
        this.historyView = historyView;
        this.importanceText = importanceText;
        this.overviewView = overviewView;
        this.sectorRow = sectorRow;
        this.sectorText = sectorText;
        this.sourceText = sourceText;
        this.tabChart = tabChart;
        this.tabHistory = tabHistory;
        this.tabOverview = tabOverview;
        this.tabs = tabs;
        this.titleText = titleText;
    }

    public ScrollView getRoot() {
        return rootView;
    }

    public static EventBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflated with attachToParent false so the returned view is event.xml's root; if
     * attachToParent is true, parent must be non-null, since addView is called on it.
     */
    public static EventBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.event, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each findViewById result is cast by assignment to its declared type, so a view of another
     * class under an id throws ClassCastException here, before the null check.
     */
    public static EventBinding bind(View rootView) {
        FrameLayout bannerContainer = rootView.findViewById(R.id.banner_container);
        IndicatorReleaseDetail chartNavigator = rootView.findViewById(R.id.chart_navigator);
        LinearLayout chartSection = rootView.findViewById(R.id.chart_section);
        TextView chartTypeRow = rootView.findViewById(R.id.chart_type_row);
        ChartView chartView = rootView.findViewById(R.id.chart_view);
        TextView countryText = rootView.findViewById(R.id.country_text);
        TextView descriptionText = rootView.findViewById(R.id.description_text);
        IndicatorReleaseDetail eventNavigator = rootView.findViewById(R.id.event_navigator);
        TextView eventTypeRow = rootView.findViewById(R.id.event_type_row);
        EventsHistoryTable historyView = rootView.findViewById(R.id.history_view);
        TextView importanceText = rootView.findViewById(R.id.importance_text);
        ChartView overviewView = rootView.findViewById(R.id.overview_view);
        LinearLayout sectorRow = rootView.findViewById(R.id.sector_row);
        TextView sectorText = rootView.findViewById(R.id.sector_text);
        TextView sourceText = rootView.findViewById(R.id.source_text);
        TextView tabChart = rootView.findViewById(R.id.tab_chart);
        TextView tabHistory = rootView.findViewById(R.id.tab_history);
        TextView tabOverview = rootView.findViewById(R.id.tab_overview);
        SegmentedControl tabs = rootView.findViewById(R.id.tabs);
        TextView titleText = rootView.findViewById(R.id.title_text);
        // The array lists every looked-up view once; a view added to the fields must be added here
        // too, or a missing id would pass as null.
        for (Object view : new Object[]{bannerContainer, chartNavigator, chartSection, chartTypeRow, chartView, countryText, descriptionText, eventNavigator, eventTypeRow, historyView, importanceText, overviewView, sectorRow, sectorText, sourceText, tabChart, tabHistory, tabOverview, tabs, titleText}) {
            if (view == null) {
                throw new NullPointerException("Missing required view in event.xml");
            }
        }
        // The root cast needs event.xml's top element to be a ScrollView.
        return new EventBinding((ScrollView) rootView, bannerContainer, chartNavigator, chartSection, chartTypeRow, chartView, countryText, descriptionText, eventNavigator, eventTypeRow, historyView, importanceText, overviewView, sectorRow, sectorText, sourceText, tabChart, tabHistory, tabOverview, tabs, titleText);
    }
}

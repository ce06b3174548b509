/*
 * A horizontal row that inflates record_alert_item into itself; setData writes the alert's date
 * and time, country name, title and the three value views, and setSelectionState switches the
 * check box independently of the data.
 */
package app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.syronix.economiccalendar.R;
import net.syronix.model.CalendarAlert;
import net.syronix.ui.controls.ValueView;

import app.calendar.DateFormatter;
import app.calendar.RegionCodes;

/**
 * One row of the alerts list: the event's time, country and title, the chosen alert offsets, the
 * forecast and previous values, and a check box shown while alerts are being selected.
 */
public final class AlertItemView extends LinearLayout {
    private final TextView time;
    private final TextView country;
    private final TextView title;
    private final ValueView alert;
    private final ValueView forecast;
    private final ValueView previous;
    private final CheckBox check;

    public AlertItemView(Context context) {
        this(context, null);
    }

    /**
     * The layout's views become children of this row, so the lookups must follow the inflate call.
     */
    public AlertItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        View.inflate(context, R.layout.record_alert_item, this);

        time = findViewById(R.id.time);
        country = findViewById(R.id.country);
        title = findViewById(R.id.title);
        alert = findViewById(R.id.alert);
        forecast = findViewById(R.id.forecast);
        previous = findViewById(R.id.previous);
        check = findViewById(R.id.check);
    }

    public void setData(CalendarAlert alert) {
        time.setText(DateFormatter.INSTANCE.formatDateTime(alert.eventTiming));
        // RegionCodes.countryName gives an empty string for an unknown country id, leaving the
        // text blank.
        country.setText(RegionCodes.countryName(alert.country));
        title.setText(alert.title);
        // The parameter shadows the field alert, so this.alert is the value view and the bare name
        // is the data.
        this.alert.setAlert(alert);
        forecast.setForecast(alert);
        previous.setPrevious(alert);
    }

    /**
     * The check box shows only while selectable, and is checked when this alert is selected.
     */
    public void setSelectionState(boolean selectable, boolean selected) {
        check.setVisibility(selectable ? View.VISIBLE : View.GONE);
        // The checked state is written even while the box is GONE, so the box never keeps a mark
        // from an earlier alert.
        check.setChecked(selected);
    }
}

/*
 * A vertical LinearLayout that inflates record_event_item into itself and keeps its child views.
 * setData fills in one event, while showDate and hideDate control the day header, which setData
 * leaves untouched, so the caller must call one of them every time a row is filled.
 */
package app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.syronix.economiccalendar.R;
import net.syronix.model.CalendarItem;
import net.syronix.ui.controls.ValueView;

import app.calendar.CountryFlags;
import app.calendar.DateFormatter;

/**
 * One row of the events feed: an optional day header above the event's time, importance mark,
 * country flag, title and its actual, forecast and previous values.
 */
public final class EventItemView extends LinearLayout {
    private final TextView dateHeader;
    private final TextView time;
    private final View importance;
    private final ImageView countryFlag;
    private final TextView title;
    private final ValueView actual;
    private final ValueView forecast;
    private final ValueView previous;

    public EventItemView(Context context) {
        this(context, null);
    }

    public EventItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        // Inflating with this as root adds the layout's views as children of this row, so the
        // lookups below must come after it.
        View.inflate(context, R.layout.record_event_item, this);

        dateHeader = findViewById(R.id.date_header);
        time = findViewById(R.id.time);
        importance = findViewById(R.id.importance);
        countryFlag = findViewById(R.id.country_flag);
        title = findViewById(R.id.title);
        actual = findViewById(R.id.actual);
        forecast = findViewById(R.id.forecast);
        previous = findViewById(R.id.previous);
    }

    /**
     * Overwrites every field except the header, so calling it again on the same view replaces all
     * the earlier event's values.
     */
    public void setData(CalendarItem item) {
        // An all-day item has no time of its own, so a word stands in for it.
        if (item.isAllDay()) {
            time.setText(R.string.all_day);
        } else {
            time.setText(DateFormatter.INSTANCE.formatTime(item.time));
        }
        importance.setBackgroundColor(item.getImportanceColor(getResources(), false));
        // An unknown country gives 0, which clears the image.
        countryFlag.setImageResource(CountryFlags.INSTANCE.getFlagResource(item.country));
        title.setText(item.title);
        actual.setActual(item);
        forecast.setForecast(item);
        previous.setPrevious(item);
    }

    /**
     * Shows the day header above the row, for the first event of a day.
     */
    public void showDate(long time) {
        // The header text is the long date of time; it is made visible here because hideDate may
        // have hidden it on this view before.
        dateHeader.setText(DateFormatter.INSTANCE.formatLongDate(time, true));
        dateHeader.setVisibility(View.VISIBLE);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden header takes no space in the row.
     */
    public void hideDate() {
        dateHeader.setVisibility(View.GONE);
    }
}

/*
 * Shows the history of one calendar item as a vertical table. A layout with a header row, a row
 * container and a loader is inflated, and populate fills the container with one HistoryRow per
 * past point that has an actual value. The reference column follows screen orientation:
 * onSizeChanged detects a change to or from landscape and posts refreshRows, which updates the
 * header and each child row.
 */
package net.syronix.ui.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

import net.syronix.economiccalendar.R;
import net.syronix.model.Calendar;
import net.syronix.model.CalendarDescription;
import net.syronix.model.CalendarItem;
import net.syronix.model.CalendarPoint;

public final class EventsHistoryTable extends LinearLayout {
    private boolean landscape;
    private ViewGroup rowContainer;
    private byte period;

    public EventsHistoryTable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Default period, used until populate finds a description with a non-zero id.
        this.period = (byte) 5;

        ViewGroup.inflate(context, R.layout.record_history_table, this);
        setOrientation(LinearLayout.VERTICAL);

        // The header row stays hidden until populate shows it together with data.
        this.rowContainer = (ViewGroup) findViewById(R.id.content);
        ((HistoryRow) findViewById(R.id.head)).setVisibility(View.GONE);
    }

    public EventsHistoryTable(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    private static final void refreshRows(EventsHistoryTable table) {
        ((HistoryRow) table.findViewById(R.id.head)).setReferenceVisible(table.landscape);
        int childCount = table.rowContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = table.rowContainer.getChildAt(i);
            if (childAt instanceof HistoryRow) {
                ((HistoryRow) childAt).setReferenceVisible(table.landscape);
            }
        }
    }

    /**
     * Removes all existing rows on each call, so calling it again does not duplicate rows.
     */
    public final void populate(List data, CalendarItem item, int limit) {
        Calendar.Companion companion = Calendar.Companion;
        CalendarDescription description = companion.getInstance().descriptionById(item.parentId);
        if (description.id != 0) {
            this.period = description.frequency;
        } else {
            this.period = (byte) 5;
        }
        // At most limit rows, taken from the start of data. Future points and points whose actual
        // value is Long.MIN_VALUE are skipped, so fewer rows may appear.
        int count = Math.min(limit, data.size());
        this.rowContainer.removeAllViews();
        long now = companion.getInstance().currentTimeMillis();

        HistoryRow headRow = (HistoryRow) findViewById(R.id.head);
        headRow.setReferenceVisible(this.landscape);
        headRow.setVisibility(View.VISIBLE);

        // rows are added from the newest point to the oldest
        for (int i = 0; i < count; i++) {
            // Index count - i - 1 walks the first count entries from last to first.
            if (((CalendarPoint) data.get(count - i - 1)).getTime() <= now) {
                long actualRv0 = ((CalendarPoint) data.get(count - i - 1)).getActualRv0();
                if (actualRv0 != Long.MIN_VALUE) {
                    HistoryRow row = new HistoryRow(getContext());
                    row.setReferenceVisible(this.landscape);
                    row.setDate(((CalendarPoint) data.get(count - i - 1)).getTime());
                    row.bindActual(actualRv0, item);
                    row.bindForecast(((CalendarPoint) data.get(count - i - 1)).getForecast(), item);
                    row.bindPrevious(((CalendarPoint) data.get(count - i - 1)).getPrevious(), item);
                    // impactRevision packs two values: the remainder by 255 is the impact, and the
                    // quotient, cast to byte, goes to setReferenceDate. For example, 512 gives 2
                    // and 2.
                    row.setImpact(((CalendarPoint) data.get(count - i - 1)).getImpactRevision() % 255);
                    row.setReferenceDate(((CalendarPoint) data.get(count - i - 1)).getPeriod(), this.period, (byte) (((CalendarPoint) data.get(count - i - 1)).getImpactRevision() / 255));
                    this.rowContainer.addView(row);
                }
            }
        }
        // The loader is hidden even when no point passed the filters.
        findViewById(R.id.loader).setVisibility(View.GONE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Orientation is read from the configuration, not from w and h.
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape != this.landscape) {
            this.landscape = isLandscape;
            // The refresh is posted, not run inline, so the rows are updated after the current
            // size change has been handled.
            post(() -> refreshRows(this));
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

}

/*
 * Detail panel comparing two releases of an indicator. bind fills the current group of text views
 * (actual, forecast, previous, time) from the first item and the next_ group from the second. Both
 * passes share applyValue, which writes the text and picks a colour. Each pass hides its group
 * when its item's time is 0. Only the actual value is tinted by the item's impact.
 */
package net.syronix.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.syronix.economiccalendar.R;
import net.syronix.model.CalendarItem;

import app.calendar.DateFormatter;

public final class IndicatorReleaseDetail extends FrameLayout {
	public IndicatorReleaseDetail(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupUi(context);
	}

	/**
	 * The grey dash colour wins whenever the value is missing, whatever the impact. An impact
	 * outside 0-2 keeps whatever colour the view had before.
	 */
	private void applyValue(TextView view, String text, boolean noValue, byte impact) {
		view.setText(text);
		// impact: 0 unknown, 1 positive, 2 negative
		if (noValue) {
			view.setTextColor(getResources().getColor(R.color.grayDash));
		} else if (impact == 0) {
			view.setTextColor(getResources().getColor(R.color.impactUnknown));
		} else if (impact == 1) {
			view.setTextColor(getResources().getColor(R.color.impactPositive));
		} else if (impact == 2) {
			view.setTextColor(getResources().getColor(R.color.impactNegative));
		}
	}

	private void setupEventCurrent(CalendarItem item) {
		TextView actualTextView = (TextView) findViewById(R.id.actual);
		String actualStr = item.actualStr();
		applyValue(actualTextView, actualStr, item.noActual(), item.impact);

		TextView forecastTextView = (TextView) findViewById(R.id.forecast);
		String forecastStr = item.forecastStr();
		// Passing 0 gives forecast and previous the unknown-impact colour unless they are missing.
		applyValue(forecastTextView, forecastStr, item.noForecast(), (byte) 0);

		TextView previousTextView = (TextView) findViewById(R.id.previous);
		String previousStr = item.previousStr();
		applyValue(previousTextView, previousStr, item.noPrevious(), (byte) 0);

		TextView timeTextView = (TextView) findViewById(R.id.time);
		// A time of 0 means there is no release time. The time text is cleared, the top hint
		// switches from the last string to the next string, and the value and mid-hint views are
		// hidden.
		boolean hasTime = item.time != 0;
		if (hasTime) {
			timeTextView.setText(DateFormatter.INSTANCE.formatDateTime(item.time));
			((TextView) findViewById(R.id.top_hint)).setText(R.string.last);
		} else {
			timeTextView.setText(null);
			((TextView) findViewById(R.id.top_hint)).setText(R.string.next);
		}

		int visibility = hasTime ? View.VISIBLE : View.GONE;
		timeTextView.setVisibility(visibility);
		((TextView) findViewById(R.id.actual)).setVisibility(visibility);
		((TextView) findViewById(R.id.forecast)).setVisibility(visibility);
		((TextView) findViewById(R.id.previous)).setVisibility(visibility);
		((TextView) findViewById(R.id.mid_hint)).setVisibility(visibility);
	}

	private void setupEventNext(CalendarItem item) {
		TextView actualTextView = (TextView) findViewById(R.id.next_actual);
		String actualStr = item.actualStr();
		applyValue(actualTextView, actualStr, item.noActual(), item.impact);

		TextView forecastTextView = (TextView) findViewById(R.id.next_forecast);
		String forecastStr = item.forecastStr();
		applyValue(forecastTextView, forecastStr, item.noForecast(), (byte) 0);

		TextView previousTextView = (TextView) findViewById(R.id.next_previous);
		String previousStr = item.previousStr();
		applyValue(previousTextView, previousStr, item.noPrevious(), (byte) 0);

		TextView nextTimeTextView = (TextView) findViewById(R.id.next_time);
		// Same rule as the current group, but there is no hint text to switch, so only the next_
		// views change visibility.
		boolean hasTime = item.time != 0;
		if (hasTime) {
			nextTimeTextView.setText(DateFormatter.INSTANCE.formatDateTime(item.time));
		} else {
			nextTimeTextView.setText(null);
		}

		int visibility = hasTime ? View.VISIBLE : View.GONE;
		nextTimeTextView.setVisibility(visibility);
		((TextView) findViewById(R.id.next_actual)).setVisibility(visibility);
		((TextView) findViewById(R.id.next_forecast)).setVisibility(visibility);
		((TextView) findViewById(R.id.next_previous)).setVisibility(visibility);
	}

	private void setupUi(Context context) {
		View.inflate(context, R.layout.record_indicator_release, this);
	}

	/**
	 * Neither item may be null, since both setup methods read its fields straight away.
	 */
	public final void bind(CalendarItem current, CalendarItem next) {
		setupEventCurrent(current);
		setupEventNext(next);
	}
}

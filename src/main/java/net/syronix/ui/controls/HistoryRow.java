/*
 * A row view for one past release of a calendar item. It inflates record_history_row and fills its
 * actual, forecast, previous, reference and time text views from values the caller passes in.
 * Three static SimpleDateFormat fields, set through Companion.init when the class loads, choose
 * how the reference date is printed for each period code. One static GMT Calendar builds the
 * quarter labels. Binding values and colouring by impact are separate calls, since setImpact only
 * recolours the actual value.
 */
package net.syronix.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.syronix.economiccalendar.R;
import net.syronix.model.CalendarItem;

import app.calendar.DateFormatter;

public final class HistoryRow extends FrameLayout {
	public static SimpleDateFormat yearFormat;
	public static SimpleDateFormat dateFormat;
	public static SimpleDateFormat monthYearFormat;
	/**
	 * Holder whose getters and setters read and write the static format fields. Its init runs once
	 * in the static block below; calling it again replaces the formats for every row.
	 */
	public static final Companion companion = new Companion();
	private static final TimeZone timeZone;
	private static final Calendar calendar;

	static {
		timeZone = TimeZone.getTimeZone("GMT");
		// One Calendar fixed to GMT is reused by every row, so quarter numbers come from the GMT
		// month of the timestamp.
		calendar = Calendar.getInstance(timeZone);
		companion.init(Locale.getDefault());
	}

	public HistoryRow(Context context) {
		this(context, null);
	}

	public HistoryRow(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HistoryRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		View.inflate(context, R.layout.record_history_row, this);
	}

	private String formatQuarter(long timestamp) {
		calendar.setTimeInMillis(timestamp);
		int year = calendar.get(Calendar.YEAR);
		// Calendar months count from 0, so integer division by 3 maps months 0-2 to 1, 3-5 to 2
		// and so on. For August (month 7), 7 / 3 + 1 gives quarter 3.
		int quarterNumber = calendar.get(Calendar.MONTH) / 3 + 1;
		return getResources().getString(R.string.quoter_description, quarterNumber, year);
	}

	private void bindValue(TextView view, long value, CalendarItem item) {
		// Long.MIN_VALUE marks a missing value, so the text is cleared rather than formatted.
		if (value == Long.MIN_VALUE) {
			view.setText(null);
		} else {
			view.setText(item.valueStr(value));
		}
	}

	public final void bindActual(long actual, CalendarItem item) {
		TextView view = findViewById(R.id.actual);
		bindValue(view, actual, item);
	}

	public final void bindForecast(long forecast, CalendarItem item) {
		TextView view = findViewById(R.id.forecast);
		bindValue(view, forecast, item);
	}

	public final void bindPrevious(long previous, CalendarItem item) {
		TextView view = findViewById(R.id.previous);
		bindValue(view, previous, item);
	}

	public final void setReferenceDate(long referenceDate, byte period, byte revisionStatus) {
		DateFormat format;
		String refDate;
		// Only period 2 gets month and year, and period 4 gets the year alone. Codes 1, 3, 5 and
		// any other value fall back to the day-month-year format, though for 3 the format is never
		// used.
		if (period == 1) {
			format = companion.getDateFormat();
		} else if (period == 2) {
			format = companion.getMonthYearFormat();
		} else if (period == 5) {
			format = companion.getDateFormat();
		} else if (period == 3) {
			format = companion.getDateFormat();
		} else if (period == 4) {
			format = companion.getYearFormat();
		} else {
			format = companion.getDateFormat();
		}

		// period 3 is shown as a quarter of the year
		if (period == 3) {
			refDate = formatQuarter(referenceDate);
		} else {
			refDate = format.format(new Date(referenceDate));
		}

		// revisions 0 and 3 are shown without the preliminary mark
		if (revisionStatus == 0 || revisionStatus == 3) {
			((TextView) findViewById(R.id.reference)).setText(refDate);
		} else {
			((TextView) findViewById(R.id.reference)).setText(getResources().getString(R.string.preliminary, refDate));
		}
	}

	public final void setReferenceVisible(boolean visible) {
		((TextView) findViewById(R.id.reference)).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public final void setDate(long date) {
		((TextView) findViewById(R.id.time)).setText(DateFormatter.INSTANCE.formatDate(date));
	}

	public final void setImpact(long impact) {
		// The cast keeps only the low 8 bits, so 257 becomes 1. A result other than 0, 1 or 2
		// leaves the current colour untouched.
		byte impactValue = (byte) impact;
		TextView actualTextView = (TextView) findViewById(R.id.actual);
		// impact: 0 unknown, 1 positive, 2 negative
		if (impactValue == 0) {
			actualTextView.setTextColor(getResources().getColor(R.color.impactUnknown));
		} else if (impactValue == 1) {
			actualTextView.setTextColor(getResources().getColor(R.color.impactPositive));
		} else if (impactValue == 2) {
			actualTextView.setTextColor(getResources().getColor(R.color.impactNegative));
		}
	}

	public static final class Companion {
		private Companion() {}

		public final SimpleDateFormat getDateFormat() {
			return dateFormat;
		}

		public final SimpleDateFormat getMonthYearFormat() {
			return monthYearFormat;
		}

		public final SimpleDateFormat getYearFormat() {
			return yearFormat;
		}

		public final void init(Locale locale) {
			setYearFormat(new SimpleDateFormat("yyyy", locale));
			setDateFormat(new SimpleDateFormat("d MMM yyyy", locale));
			setMonthYearFormat(new SimpleDateFormat("MMM yyyy", locale));
		}

		public final void setDateFormat(SimpleDateFormat simpleDateFormat) {
			HistoryRow.dateFormat = simpleDateFormat;
		}

		public final void setMonthYearFormat(SimpleDateFormat simpleDateFormat) {
			HistoryRow.monthYearFormat = simpleDateFormat;
		}

		public final void setYearFormat(SimpleDateFormat simpleDateFormat) {
			HistoryRow.yearFormat = simpleDateFormat;
		}
	}
}

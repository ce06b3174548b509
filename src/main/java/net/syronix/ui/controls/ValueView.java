/*
 * Compound view showing either a titled value or an alert image. setupUi inflates
 * record_value_view and caches the title, value and alert views, and each setter fills them from a
 * CalendarItem or a CalendarAlert. Value setters call showValue to show the number and hide the
 * alert image, while setAlert does the reverse. Missing values go through setNoValue, which prints
 * a shared dash in grey. The cached views can be replaced through their setters, which changes
 * where later calls write.
 */
package net.syronix.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import net.syronix.economiccalendar.R;
import net.syronix.model.CalendarAlert;
import net.syronix.model.CalendarItem;

import app.calendar.DateFormatter;

public final class ValueView extends FrameLayout {

	public ValueView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupUi(context);
	}

	private void showValue() {
		// Returns without changing visibility if either cached view is null.
		if (valueView == null || alertView == null) {
			return;
		}

		valueView.setVisibility(View.VISIBLE);
		alertView.setVisibility(View.GONE);
	}

	private void setupUi(Context context) {
		View.inflate(context, R.layout.record_value_view, this);

		titleView = (TextView) findViewById(R.id.value_title);
		valueView = (TextView) findViewById(R.id.value_num);
		alertView = findViewById(R.id.alert_image);
	}

	public final void setNoValue() {
		showValue();

		// Requires a non-null valueView. It writes the dash and the grey colour but leaves the
		// title alone.
		valueView.setText(dashText);
		valueView.setTextColor(getResources().getColor(R.color.grayDash));
	}

	public final View getAlertView() {
		return alertView;
	}

	public final TextView getTitleView() {
		return titleView;
	}

	public final TextView getValueView() {
		return valueView;
	}

	public final void setActual(CalendarItem item) {
		final TextView valueView = this.valueView;
		// Returns early without touching anything if the value or title view is missing.
		if (valueView == null) {
			return;
		}

		final TextView titleView = this.titleView;
		if (titleView == null) {
			return;
		}

		showValue();
		titleView.setText(R.string.actual);
		titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.title_of_value));

		// A missing actual shows the grey dash. Otherwise the colour follows the impact code, and
		// a code outside 0-2 keeps the previous colour.
		if (item.noActual()) {
			setNoValue();
		} else {
			valueView.setText(item.actualStr());
			int impact = item.impact;
			// impact: 0 unknown, 1 positive, 2 negative
			if (impact == 0) {
				valueView.setTextColor(ContextCompat.getColor(getContext(), R.color.impactUnknown));
			} else if (impact == 1) {
				valueView.setTextColor(ContextCompat.getColor(getContext(), R.color.impactPositive));
			} else if (impact == 2) {
				valueView.setTextColor(ContextCompat.getColor(getContext(), R.color.impactNegative));
			}
		}
	}

	public final void setAlert(CalendarAlert item) {
		final TextView valueView = this.valueView;
		if (valueView == null) {
			return;
		}

		final TextView titleView = this.titleView;
		if (titleView == null) {
			return;
		}

		final View alertView = this.alertView;
		if (alertView == null) {
			return;
		}

		valueView.setVisibility(View.GONE);
		alertView.setVisibility(View.VISIBLE);

		// Flags are checked from the longest lead time down, so an alert with both the 60- and
		// 15-minute flags gets the 60-minute title. With no flag set, the title shows the event's
		// time instead.
		if (item.hasM60()) {
			titleView.setText(R.string.alert_60min);
		} else if (item.hasM45()) {
			titleView.setText(R.string.alert_45min);
		} else if (item.hasM30()) {
			titleView.setText(R.string.alert_30min);
		} else if (item.hasM15()) {
			titleView.setText(R.string.alert_15min);
		} else if (item.hasM5()) {
			titleView.setText(R.string.alert_5min);
		} else {
			titleView.setText(DateFormatter.INSTANCE.formatTime(item.eventTiming));
		}
	}

	public final void setForecast(CalendarItem item) {
		TextView titleView = this.titleView;
		// There are no null checks here, so the title and value views must already be set.
		titleView.setText(R.string.forecast);
		titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.title_of_value));

		showValue();

		if (item.noForecast()) {
			setNoValue();
			return;
		}

		TextView valueView = this.valueView;
		valueView.setText(item.forecastStr());
		valueView.setTextColor(ContextCompat.getColor(getContext(), R.color.impactUnknown));
	}

	public final void setAlertView(View view) {
		alertView = view;
	}

	public final void setTitleView(TextView textView) {
		titleView = textView;
	}

	public final void setValueView(TextView textView) {
		valueView = textView;
	}

	public final void setPrevious(CalendarItem item) {
		TextView titleView = this.titleView;
		titleView.setText(R.string.previous);
		titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.title_of_value));

		showValue();

		if (item.noPrevious()) {
			setNoValue();
			return;
		}

		TextView valueView = this.valueView;
		valueView.setText(item.previousStr());
		valueView.setTextColor(ContextCompat.getColor(getContext(), R.color.impactUnknown));
	}

	public final void setForecast(CalendarAlert item) {
		TextView titleView = this.titleView;
		titleView.setText(R.string.forecast);
		titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.title_of_value));

		showValue();

		// Alerts test the Long.MIN_VALUE sentinel directly rather than through a no-value method.
		if (item.forecast == Long.MIN_VALUE) {
			setNoValue();
			return;
		}

		TextView valueView = this.valueView;
		valueView.setText(item.forecastStr());
		valueView.setTextColor(ContextCompat.getColor(getContext(), R.color.impactUnknown));
	}

	public final void setPrevious(CalendarAlert item) {
		TextView titleView = this.titleView;
		titleView.setText(R.string.previous);
		titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.title_of_value));

		showValue();

		if (item.noPrevious()) {
			setNoValue();
			return;
		}

		TextView valueView = this.valueView;
		valueView.setText(item.previousStr());
		valueView.setTextColor(ContextCompat.getColor(getContext(), R.color.impactUnknown));
	}

	public static final class Companion {
		private Companion() {}

		/**
		 * Public access to the private dash string for code outside this class.
		 */
		public final String getDash() {
            return ValueView.getDash();
		}
	}

	public final static Companion companion = new Companion();

	private final static String dashText;
	static {
		// Built once when the class loads and shared by every instance.
		char[] chars = Character.toChars(0x2014);
		dashText = new String(chars);
	}
	private static String getDash() {
		return dashText;
	}
	private TextView titleView;
	private TextView valueView;
	private View alertView;
}

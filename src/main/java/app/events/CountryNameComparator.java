/*
 * Orders CalendarCountry objects by their country_code strings, comparing with Kotlin's null-first
 * compareValues after casting both arguments.
 */
package app.events;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import net.syronix.model.CalendarCountry;

public final class CountryNameComparator implements Comparator {
	@Override
	public final int compare(Object a, Object b) {
		return ComparisonsKt.compareValues(
				((CalendarCountry) a).country_code,
				((CalendarCountry) b).country_code);
	}
}

/*
 * Immutable calendar entry, plus static helpers that turn stored numbers into display strings and
 * importance levels into color and view ids. Values are fixed-point longs scaled by VAL_DIV, and
 * Long.MIN_VALUE means no value. Each instance formatter passes the item's unit, multiplier,
 * country and digit count to the static valueStr, which builds on valueStrCompact and a shared
 * DecimalFormat.
 */
package net.syronix.model;

import android.content.res.Resources;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import net.syronix.economiccalendar.R;

import app.calendar.RegionCodes;

public final class CalendarItem {
    public static final byte IMPACT_NEGATIVE = 2;
    public static final byte IMPACT_POSITIVE = 1;
    public static final byte IMPACT_UNKNOWN = 0;
    public static final byte IMPORTANCE_HIGH = 3;
    public static final byte IMPORTANCE_LOW = 1;
    public static final byte IMPORTANCE_MID = 2;
    public static final byte IMPORTANCE_NONE = 0;
    public static final byte MULTIPLY_BILLIONS = 3;
    public static final byte MULTIPLY_MILLIONS = 2;
    public static final byte MULTIPLY_NO = 0;
    public static final byte MULTIPLY_THOUSANDS = 1;
    public static final byte MULTIPLY_TRILLIONS = 4;
    /**
     * One format from the default locale, shared by all calls; valueStrCompact overwrites its
     * fraction digit settings on every call, so a setting holds only until the next call.
     */
    private static final DecimalFormat sNumericFormat = (DecimalFormat)NumberFormat.getInstance();
    /**
     * The em dash character, U+2014, shown in place of a missing value.
     */
    public static final String sEmDash = new String(Character.toChars(8212));
    public static final byte TIME_MODE_DAY = 1;
    public static final byte TIME_MODE_EXACT = 0;
    public static final byte TIME_MODE_UNKNOWN = 2;
    public static final byte TIME_MODE_UNKNOWN_YET = 3;
    public static final byte UNIT_CURRENCY = 2;
    public static final byte UNIT_NONE = 0;
    public static final byte UNIT_PERCENT = 1;
    public static final byte UNIT_USD = 6;
    /**
     * Fixed-point scale: a stored 1500000 stands for 1.5.
     */
    public static final double VAL_DIV = 1000000.0D;
    /**
     * Equal to Long.MIN_VALUE, the marker the Str and no methods test for.
     */
    public static final long VAL_NULL = -9223372036854775808L;
    public final long actual;
    public final byte impact;
    public final byte importance;
    public final String title;
    public final byte timeMode;
    public final byte unit;
    public final boolean noTime;
    public final byte multiply;
    public final long forecast;
    public final long id;
    public final long parentId;
    public final long previous;
    public final long previousRv;
    public final long time;
    public final byte digits;
    public final int country;

    /**
     * Empty item with zero ids and numbers and an empty title; actual, previous and forecast are 0
     * rather than VAL_NULL, so they format as numbers, not dashes.
     */
    public CalendarItem() {
        this(0L, 0L, "", 0L, false, (byte)0, (byte)0, (byte)0, 0, 0L, 0L, 0L, 0L, (byte)0, (byte)0, (byte)0);
    }

    public CalendarItem(long id, long parentId, String title, long time, boolean noTime, byte unit, byte importance, byte multiply, int country, long actual, long previous, long previousRv, long forecast, byte impact, byte timeMode, byte digits) {
        this.id = id;
        this.parentId = parentId;
        this.title = title;
        this.time = time;
        this.noTime = noTime;
        this.unit = unit;
        this.importance = importance;
        this.multiply = multiply;
        this.country = country;
        this.actual = actual;
        this.previous = previous;
        this.previousRv = previousRv;
        this.forecast = forecast;
        this.impact = impact;
        this.timeMode = timeMode;
        this.digits = digits;
    }

    /**
     * Low importance gives the low contrast color when contrast is true and the plain low color
     * otherwise; mid and high ignore contrast. Any other value, including NONE, also gives the low
     * contrast color when contrast is true, and eventNone otherwise.
     */
    public static int getImportanceColor(Resources resources, byte importance, boolean contrast) {
        int colorId = R.color.eventLowContrast;
        if (importance == IMPORTANCE_LOW) {
            if (!contrast) {
                colorId = R.color.eventLow;
            }

            return resources.getColor(colorId);
        } else if (importance == IMPORTANCE_MID) {
            return resources.getColor(R.color.eventMid);
        } else if (importance == IMPORTANCE_HIGH) {
            return resources.getColor(R.color.eventHigh);
        } else {
            if (!contrast) {
                colorId = R.color.eventNone;
            }

            return resources.getColor(colorId);
        }
    }

    /**
     * Any value outside 1 to 3 maps to the none id.
     */
    public static int getImportanceId(byte importance) {
        if (importance == IMPORTANCE_LOW) {
            return R.id.importance_low;
        } else if (importance == IMPORTANCE_MID) {
            return R.id.importance_mid;
        } else {
            return importance == IMPORTANCE_HIGH ? R.id.importance_high : R.id.importance_none;
        }
    }

    /**
     * Formats the bare number, then adds a unit mark: a percent sign after it, or the country's
     * currency symbol or a dollar sign before it, or nothing for other units. A scale suffix comes
     * last. For example value 2500000, digits 1, UNIT_PERCENT and MULTIPLY_MILLIONS give "2.5% M"
     * in a locale that uses a dot as the decimal point.
     */
    public static String valueStr(long value, byte unit, byte multiply, int country, byte digits) {
        String result = valueStrCompact(value, digits);
        if (unit != UNIT_PERCENT) {
            if (unit != UNIT_CURRENCY) {
                if (unit == UNIT_USD) {
                    result = "$" + result;
                }
            } else {
                result = RegionCodes.getCurrencySymbol(country) + result;
            }
        } else {
            result = result + "%";
        }

        // Only multipliers 1 to 4 add a suffix (" K", " M", " B", " T"); MULTIPLY_NO and any other
        // value leave the string unchanged.
        if (multiply != MULTIPLY_THOUSANDS) {
            if (multiply != MULTIPLY_MILLIONS) {
                if (multiply != MULTIPLY_BILLIONS) {
                    if (multiply != MULTIPLY_TRILLIONS) {
                        return result;
                    } else {
                        result = result + " T";
                        return result;
                    }
                } else {
                    result = result + " B";
                    return result;
                }
            } else {
                result = result + " M";
                return result;
            }
        } else {
            result = result + " K";
            return result;
        }
    }

    /**
     * Divides by VAL_DIV and sets both the minimum and the maximum number of fraction digits to
     * digits, so the output has exactly that many decimals; for example 1234567 with digits 2
     * gives 1.23, with the separators of the default locale.
     */
    public static String valueStrCompact(long value, byte digits) {
        DecimalFormat format = sNumericFormat;
        format.setMaximumFractionDigits(digits);
        format.setMinimumFractionDigits(digits);
        return format.format(value / VAL_DIV);
    }

    /**
     * A missing actual value shows as the em dash, any other value through this item's valueStr.
     */
    public String actualStr() {
        return this.actual == Long.MIN_VALUE ? sEmDash : valueStr(this.actual);
    }

    public String forecastStr() {
        return this.forecast == Long.MIN_VALUE ? sEmDash : valueStr(this.forecast);
    }

    public int getImportanceColor(Resources resources, boolean contrast) {
        return getImportanceColor(resources, this.importance, contrast);
    }

    public int getImportanceId() {
        return getImportanceId(this.importance);
    }

    /**
     * True only for TIME_MODE_DAY; the unknown modes 2 and 3 make both isAllDay and isExact false.
     */
    public boolean isAllDay() {
        boolean result;
        if (this.timeMode == TIME_MODE_DAY) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public boolean isExact() {
        boolean result;
        if (this.timeMode == TIME_MODE_EXACT) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public boolean noActual() {
        boolean result;
        if (this.actual == Long.MIN_VALUE) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public boolean noForecast() {
        boolean result;
        if (this.forecast == Long.MIN_VALUE) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * True only when both the original and the revised previous value are missing.
     */
    public boolean noPrevious() {
        return this.previous == Long.MIN_VALUE && this.previousRv == Long.MIN_VALUE;
    }

    /**
     * Prefers the revised previous value, falls back to the original, and shows the em dash only
     * when both are missing.
     */
    public String previousStr() {
        long value = this.previousRv;
        if (value == Long.MIN_VALUE) {
            value = this.previous;
            return value == Long.MIN_VALUE ? sEmDash : valueStr(value);
        } else {
            return valueStr(value);
        }
    }

    /**
     * Formats with this item's own unit, multiplier, country and digit count.
     */
    public String valueStr(long value) {
        return valueStr(value, this.unit, this.multiply, this.country, this.digits);
    }

    public String valueStrCompact(long value) {
        return valueStrCompact(value, this.digits);
    }
}

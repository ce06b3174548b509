/*
 * Immutable record of one alert on a calendar event, with forecast and previous values rendered
 * through CalendarItem.valueStr. Two bit masks, mask and triggerMask, each hold a set of the
 * MINUTES flags: the hasM methods read mask and the triggerM methods read triggerMask. A missing
 * value is stored as Long.MIN_VALUE and shown as an em dash. Two alerts count as the same when
 * they share an event id and a mask.
 */
package net.syronix.model;

public class CalendarAlert {
   /**
    * Each flag is a distinct power of two (MINUTES0 1, MINUTES5 2, MINUTES15 4, MINUTES30 8,
    * MINUTES45 16, MINUTES60 32), so several combine in one mask; for example 4 | 32 = 36 selects
    * the 15 and 60 minute flags.
    */
   public static final int MINUTES0 = 1;
   public static final int MINUTES15 = 4;
   public static final int MINUTES30 = 8;
   public static final int MINUTES45 = 16;
   public static final int MINUTES5 = 2;
   public static final int MINUTES60 = 32;
   public final int country;
   public final int mask;
   public final String source;
   public final String title;
   public final int triggerMask;
   public final long eventId;
   public final long eventTiming;
   public final long forecast;
   public final long parentId;
   public final long previous;
   public final long previousRv;
   public final boolean repeat;
   public final byte importance;
   public final byte multiply;
   public final byte unit;
   public final byte digits;

   public CalendarAlert(long eventId, long parentId, int country, long eventTiming, int mask, int triggerMask, boolean repeat, String source, String title, byte importance, long previous, long previousRv, long forecast, byte unit, byte multiply, byte digits) {
      this.eventId = eventId;
      this.parentId = parentId;
      this.country = country;
      this.eventTiming = eventTiming;
      this.mask = mask;
      this.triggerMask = triggerMask;
      this.repeat = repeat;
      this.source = source;
      this.title = title;
      this.importance = importance;
      this.previous = previous;
      this.previousRv = previousRv;
      this.forecast = forecast;
      this.unit = unit;
      this.multiply = multiply;
      this.digits = digits;
   }

   /**
    * Equal only when both eventId and mask match; title, triggerMask and the values are ignored,
    * so one event can have separate alerts that differ in mask.
    */
   public boolean equals(Object other) {
      boolean result = other instanceof CalendarAlert;
      if (result) {
         CalendarAlert alert = (CalendarAlert)other;
         result = false;
         if (this.eventId == alert.eventId) {
            result = false;
            if (this.mask == alert.mask) {
               result = true;
            }
         }

         return result;
      } else {
         return false;
      }
   }

   /**
    * Long.MIN_VALUE marks a missing forecast and gives the em dash; otherwise the number is
    * formatted with this alert's unit, multiplier, country and digit count.
    */
   public String forecastStr() {
      return this.forecast == Long.MIN_VALUE ? CalendarItem.sEmDash : CalendarItem.valueStr(this.forecast, this.unit, this.multiply, this.country, this.digits);
   }

   /**
    * Tests one bit of mask; for example mask 3 makes hasM0 and hasM5 true and the other hasM
    * methods false.
    */
   public final boolean hasM0() {
      boolean result;
      if ((this.mask & MINUTES0) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final boolean hasM15() {
      boolean result;
      if ((this.mask & MINUTES15) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final boolean hasM30() {
      boolean result;
      if ((this.mask & MINUTES30) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final boolean hasM45() {
      boolean result;
      if ((this.mask & MINUTES45) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final boolean hasM5() {
      boolean result;
      if ((this.mask & MINUTES5) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final boolean hasM60() {
      boolean result;
      if ((this.mask & MINUTES60) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * Uses the low 32 bits of eventId; alerts that are equal share an eventId, so they also share a
    * hash code.
    */
   public int hashCode() {
      return (int)this.eventId;
   }

   /**
    * Reports no previous value only when both the original and the revised previous value are
    * Long.MIN_VALUE.
    */
   public boolean noPrevious() {
      return this.previous == Long.MIN_VALUE && this.previousRv == Long.MIN_VALUE;
   }

   /**
    * The revised previous value wins when present; previous is used only if previousRv is
    * Long.MIN_VALUE, and the em dash only when both are missing.
    */
   public String previousStr() {
      long value = this.previousRv;
      if (value == Long.MIN_VALUE) {
         value = this.previous;
         return value == Long.MIN_VALUE ? CalendarItem.sEmDash : CalendarItem.valueStr(value, this.unit, this.multiply, this.country, this.digits);
      } else {
         return CalendarItem.valueStr(value, this.unit, this.multiply, this.country, this.digits);
      }
   }

   /**
    * Same bit test as hasM0 but on triggerMask; for example triggerMask 2 makes only triggerM5
    * true.
    */
   public final boolean triggerM0() {
      boolean result;
      if ((this.triggerMask & MINUTES0) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final boolean triggerM15() {
      boolean result;
      if ((this.triggerMask & MINUTES15) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final boolean triggerM30() {
      boolean result;
      if ((this.triggerMask & MINUTES30) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final boolean triggerM45() {
      boolean result;
      if ((this.triggerMask & MINUTES45) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final boolean triggerM5() {
      boolean result;
      if ((this.triggerMask & MINUTES5) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final boolean triggerM60() {
      boolean result;
      if ((this.triggerMask & MINUTES60) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }
}

/*
 * Immutable description of one calendar entry: its kind, economic sector, release frequency, short
 * and full titles, source, link and country. The byte and int constants list the codes the
 * frequency, sector and type fields take.
 */
package net.syronix.model;

public class CalendarDescription {
   /**
    * Codes for the frequency byte; they are not in period order, since week is 1, month 2, quarter
    * 3, year 4 and day 5.
    */
   public static final byte FREQUENCY_DAY = 5;
   public static final byte FREQUENCY_MONTH = 2;
   public static final byte FREQUENCY_QUARTER = 3;
   public static final byte FREQUENCY_WEEK = 1;
   public static final byte FREQUENCY_YEAR = 4;
   /**
    * Revision codes from 0 for no revision up to 3 for final; no field of this class stores one.
    */
   public static final byte REVISION_FINAL = 3;
   public static final byte REVISION_FIRST = 1;
   public static final byte REVISION_NO = 0;
   public static final byte REVISION_SECOND = 2;
   /**
    * Sector codes run from 0 to 12, with SECTOR_NONE as 0.
    */
   public static final int SECTOR_ACCOMMODATION = 10;
   public static final int SECTOR_BUSINESS = 8;
   public static final int SECTOR_CONSUMER = 9;
   public static final int SECTOR_GDP = 2;
   public static final int SECTOR_GOVERNMENT = 7;
   public static final int SECTOR_HOLIDAYS = 12;
   public static final int SECTOR_MARKET = 1;
   public static final int SECTOR_MONEY = 5;
   public static final int SECTOR_NONE = 0;
   public static final int SECTOR_PRICES = 4;
   public static final int SECTOR_TAXES = 11;
   public static final int SECTOR_TRADE = 6;
   public static final int SECTOR_WORK = 3;
   /**
    * Codes for the type field: 0 for an event, 1 for an indicator and 2 for a holiday.
    */
   public static final int TYPE_EVENT = 0;
   public static final int TYPE_HOLIDAY = 2;
   public static final int TYPE_INDICATOR = 1;
   public final int country;
   public final String source;
   public final String title;
   public final String titleFull;
   public final String url;
   public final byte frequency;
   public final int sector;
   public final int type;
   public final long id;

   public CalendarDescription(long id, int type, int sector, byte frequency, String title, String titleFull, String source, String url, int country) {
      this.id = id;
      this.type = type;
      this.sector = sector;
      this.frequency = frequency;
      this.title = title;
      this.titleFull = titleFull;
      this.source = source;
      this.url = url;
      this.country = country;
   }
}

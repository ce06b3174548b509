/*
 * Plain mutable holder pairing a numeric country id with its currency code and symbol and two
 * country code strings; the constructor fills every field and nothing else changes them here.
 */
package net.syronix.model;

public class CalendarCountry {
   public String country_alpha_code;
   public String country_code;
   public int country_id;
   public String currency_code;
   public String currency_symbol;

   public CalendarCountry(int country_id, String currency_code, String currency_symbol, String country_alpha_code, String country_code) {
      this.country_id = country_id;
      this.currency_code = currency_code;
      this.currency_symbol = currency_symbol;
      this.country_alpha_code = country_alpha_code;
      this.country_code = country_code;
   }
}

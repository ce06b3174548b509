/*
 * Maps a calendar country id to a Region by scanning the enum, and from that Region gives the
 * currency sign, the display name or that name lowercased; every lookup returns an empty string
 * for an id with no Region.
 */
package app.calendar;

import java.util.Locale;

/**
 * The calendar's regions. A region's id is the calendar's country id (ISO 3166 numeric, 999 for
 * the euro area, 0 for the world), the same ids the calendar server serves.
 */
public final class RegionCodes {
    /**
     * Several regions share a sign (the euro-area members, ¥ for Japan and China, kr for Sweden
     * and Norway), so a sign alone can't tell these apart.
     */
    public enum Region {
        WW(0, "", "World"),
        EU(999, "€", "European Union"),
        US(840, "$", "United States"),
        JP(392, "¥", "Japan"),
        GB(826, "£", "United Kingdom"),
        CA(124, "C$", "Canada"),
        AU(36, "A$", "Australia"),
        CH(756, "Fr.", "Switzerland"),
        CN(156, "¥", "China"),
        NZ(554, "NZ$", "New Zealand"),
        SE(752, "kr", "Sweden"),
        FR(250, "€", "France"),
        DE(276, "€", "Germany"),
        IT(380, "€", "Italy"),
        ES(724, "€", "Spain"),
        ZA(710, "R", "South Africa"),
        BR(76, "R$", "Brazil"),
        HK(344, "HK$", "Hong Kong"),
        SG(702, "S$", "Singapore"),
        KR(410, "₩", "South Korea"),
        RU(643, "₽", "Russia"),
        NO(578, "kr", "Norway"),
        IN(356, "₹", "India"),
        TR(792, "₺", "Turkey"),
        MX(484, "Mex$", "Mexico");

        /** The calendar's country id; code is the same id under the name CountryFlags reads. */
        public final int id;
        public final int code;
        public final String symbol;
        public final String display;

        Region(int id, String symbol, String display) {
            this.id = id;
            this.code = id;
            this.symbol = symbol;
            this.display = display;
        }
    }

    private RegionCodes() {
    }

    /**
     * Linear scan in declaration order that returns the first match, or null when none matches;
     * the ids are all distinct, so the order doesn't change the result.
     */
    private static Region find(int country) {
        for (Region region : Region.values()) {
            if (region.id == country) {
                return region;
            }
        }
        return null;
    }

    /** The currency sign put before a value in the country's currency; empty when unknown. */
    public static String getCurrencySymbol(int country) {
        Region region = find(country);
        return region == null ? "" : region.symbol;
    }

    /** The country part of an event's web address, e.g. "united states"; empty when unknown. */
    public static String countryCode(int country) {
        Region region = find(country);
        // Locale.ROOT keeps the lowercasing the same whatever the device language is, e.g. "India"
        // stays "india" rather than taking a dotless i under a Turkish locale.
        return region == null ? "" : region.display.toLowerCase(Locale.ROOT);
    }

    /**
     * The display name exactly as written in the enum, e.g. 840 gives "United States".
     */
    public static String countryName(int country) {
        Region region = find(country);
        return region == null ? "" : region.display;
    }
}

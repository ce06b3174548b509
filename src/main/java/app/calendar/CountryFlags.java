/*
 * Maps an integer region code to a flag drawable or a display name. Both methods compare the code
 * against the code fields of RegionCodes.Region constants in a fixed if-chain, and the first match
 * decides. getFlagResource reserves 0 for the global flag. getCountryName uses string resources
 * for eight major regions, then falls back to a constant's display text, then to a literal.
 */
package app.calendar;

import android.content.Context;

import net.syronix.economiccalendar.R;

import kotlin.jvm.internal.Intrinsics;

/**
 * The country/region flags class
 */
public final class CountryFlags {

    /**
     * Stateless singleton; the private constructor leaves INSTANCE as the only object.
     */
    public static final CountryFlags INSTANCE = new CountryFlags();

    private CountryFlags() {
    }

    /**
     * Get the icon by region code
     *
     * @param code region code
     * @return region drawable id, or 0 for an unknown code
     */
    public final int getFlagResource(int code) {
        int icon = 0;
        // Code 0 is tested before any Region, so it yields the global flag even if a Region
        // constant also used 0. Any code with no branch leaves icon at its initial 0.
        if (code == 0) icon = R.drawable.ic_flag_global;
        else if (code == RegionCodes.Region.AU.code) icon = R.drawable.ic_australia;
        else if (code == RegionCodes.Region.CA.code) icon = R.drawable.ic_canada;
        else if (code == RegionCodes.Region.CN.code) icon = R.drawable.ic_china;
        else if (code == RegionCodes.Region.GB.code) icon = R.drawable.ic_england;
        else if (code == RegionCodes.Region.EU.code) icon = R.drawable.ic_eur;
        else if (code == RegionCodes.Region.JP.code) icon = R.drawable.ic_japan;
        else if (code == RegionCodes.Region.NZ.code) icon = R.drawable.ic_new_zealand;
        else if (code == RegionCodes.Region.SE.code) icon = R.drawable.ic_sweden;
        else if (code == RegionCodes.Region.CH.code) icon = R.drawable.ic_switzerland;
        else if (code == RegionCodes.Region.US.code) icon = R.drawable.ic_usa;
        else if (code == RegionCodes.Region.FR.code) icon = R.drawable.ic_france;
        else if (code == RegionCodes.Region.DE.code) icon = R.drawable.ic_germany;
        else if (code == RegionCodes.Region.IT.code) icon = R.drawable.ic_italy;
        else if (code == RegionCodes.Region.ES.code) icon = R.drawable.ic_spain;
        else if (code == RegionCodes.Region.ZA.code) icon = R.drawable.ic_south_africa;
        else if (code == RegionCodes.Region.BR.code) icon = R.drawable.ic_br;
        else if (code == RegionCodes.Region.HK.code) icon = R.drawable.ic_hk;
        else if (code == RegionCodes.Region.SG.code) icon = R.drawable.ic_sg;
        else if (code == RegionCodes.Region.KR.code) icon = R.drawable.ic_kr;
        else if (code == RegionCodes.Region.RU.code) icon = R.drawable.ic_russia;
        else if (code == RegionCodes.Region.NO.code) icon = R.drawable.ic_norway;
        else if (code == RegionCodes.Region.IN.code) icon = R.drawable.ic_india;
        else if (code == RegionCodes.Region.TR.code) icon = R.drawable.ic_turkey;
        else if (code == RegionCodes.Region.MX.code) icon = R.drawable.ic_mexico;
        return icon;
    }

    /**
     * Get the country name by region code
     *
     * @param context The context to access resources
     * @param code region code
     * @return The region's display name, or "World" for an unknown code
     */
    public final String getCountryName(Context context, int code) {
        Intrinsics.checkNotNullParameter(context, "context");

        // These eight regions take localized names from string resources through the context, and
        // for them the loop below is never reached.
        if (code == RegionCodes.Region.US.code) return context.getString(R.string.country_us);
        else if (code == RegionCodes.Region.EU.code) return context.getString(R.string.country_eu);
        else if (code == RegionCodes.Region.JP.code) return context.getString(R.string.country_jp);
        else if (code == RegionCodes.Region.GB.code) return context.getString(R.string.country_gb);
        else if (code == RegionCodes.Region.CA.code) return context.getString(R.string.country_ca);
        else if (code == RegionCodes.Region.AU.code) return context.getString(R.string.country_au);
        else if (code == RegionCodes.Region.CH.code) return context.getString(R.string.country_ch);
        else if (code == RegionCodes.Region.CN.code) return context.getString(R.string.country_cn);

        // Other regions: the display of the first Region constant, in declaration order, whose
        // code matches.
        for (RegionCodes.Region region : RegionCodes.Region.values()) {
            // For codes outside the eight above, this costs a scan over all Region constants.
            if (region.code == code) {
                String name = region.display;
                // Throws if the matching constant has a null display, rather than returning null
                // to callers.
                Intrinsics.checkNotNullExpressionValue(name, "display");
                return name;
            }
        }
        // Reached only when no Region constant carries the code. Unlike the first eight cases,
        // this text is not read from resources.
        return "World";
    }
}

/*
 * Holds an insertion-ordered map with integer keys and can move every key by a fixed offset.
 */
package app.calendar;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.collections.MapsKt;

public final class ShiftableMap {
    private Map entries = new LinkedHashMap();

    // Adds the shift to every integer key, keeping the entry order.
    public final void shiftKeys(int shift) {
        if (shift == 0 || this.entries.isEmpty()) {
            return;
        }

        Map newEntries = new LinkedHashMap(MapsKt.mapCapacity(this.entries.size()));

        for (Map.Entry<?, ?> entry : (Set<Map.Entry<?, ?>>) this.entries.entrySet()) {
            // For example, keys 1 and 5 with shift 3 become 4 and 8. Keys must be Numbers, or the
            // cast throws.
            newEntries.put(((Number) entry.getKey()).intValue() + shift, entry.getValue());
        }

        this.entries = MapsKt.toMap(newEntries);
    }
}

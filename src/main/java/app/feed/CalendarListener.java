package app.feed;

import net.syronix.model.CalendarDescription;
import net.syronix.model.CalendarItem;

/**
 * Carries out the actions on a calendar item: details, alert dialog, device calendar, share and copy
 * of its link, and opens the filter settings. Every call except openEventDetails and
 * showFilterSettings also carries the item's description.
 */
public interface CalendarListener {
    void setPendingCalendarEvent(CalendarItem item, CalendarDescription description);
    void addToCalendar(CalendarItem item, CalendarDescription description);
    void openEventDetails(CalendarItem item);
    void showAlertDialog(CalendarItem item, CalendarDescription description);
    void showFilterSettings();
    void shareEventLink(CalendarItem item, CalendarDescription description);
    void copyEventLink(CalendarItem item, CalendarDescription description);
}

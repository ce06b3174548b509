package app.feed;

import net.syronix.model.CalendarDescription;
import net.syronix.model.CalendarItem;

/**
 * Receives calendar item changes. Every callback except removeItem and refresh also carries the
 * item's description.
 */
public interface CalendarListener {
    void updateItem(CalendarItem item, CalendarDescription description);
    void insertItem(CalendarItem item, CalendarDescription description);
    void removeItem(CalendarItem item);
    void editItem(CalendarItem item, CalendarDescription description);
    void refresh();
    void moveItem(CalendarItem item, CalendarDescription description);
    void changeItem(CalendarItem item, CalendarDescription description);
}

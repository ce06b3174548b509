package events;

/** Stand-in for the analytics SDK's TrackEvent (an outside service, not rebuilt). */
public class TrackEvent extends Event {
}

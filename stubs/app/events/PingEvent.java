package events;

/** Stand-in for the analytics SDK's PingEvent (an outside service, not rebuilt). */
public class PingEvent extends TrackEvent {
}

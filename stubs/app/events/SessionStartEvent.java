package events;

/** Stand-in for the analytics SDK's SessionStartEvent (an outside service, not rebuilt). */
public class SessionStartEvent extends TrackEvent {
}

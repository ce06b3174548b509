package events;

/** Stand-in for the analytics SDK's CustomEvent (an outside service, not rebuilt). */
public class CustomEvent extends TrackEvent {
}

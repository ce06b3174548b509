package connect;

/** Stand-in for the Play services connection listener (an outside service, not rebuilt). */
public interface ConnectListener {
}

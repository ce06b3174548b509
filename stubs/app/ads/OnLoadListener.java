package ads;

/** Stand-in for the ad SDK's load listener (an ad service, not rebuilt). */
public interface OnLoadListener {
}

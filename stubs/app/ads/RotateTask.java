package ads;

/** Stand-in for the ad SDK's banner rotation (an ad service, not rebuilt): a new request, answered as RefreshTask answers it. */
public class RotateTask extends RefreshTask {
    public RotateTask(BannerController controller) {
        super(controller);
    }
}

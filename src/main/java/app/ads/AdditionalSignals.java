/*
 * Exposes one shared p3.c_2 instance, named additional_video_csi with 1L, and a one-element array
 * holding that same instance.
 */
package app.ads;

/**
 * Declares the additional_video_csi feature.
 */
public abstract class AdditionalSignals {
    public static final p3.c_2 additionalVideoCsi =
            new p3.c_2("additional_video_csi", 1L);

    public static final p3.c_2[] additionalVideoCsiArray = {
            additionalVideoCsi
    };
}

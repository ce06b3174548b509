/*
 * Immutable pairing of a tag with a work spec id; the constructor rejects null for either value
 * through Kotlin null checks, so both getters return non-null strings.
 */
package work.tags;

import kotlin.jvm.internal.Intrinsics;

public final class WorkTagPair {
    private final String tag;
    private final String workSpecId;

    public WorkTagPair(String tag, String workSpecId) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(workSpecId, "workSpecId");
        this.tag = tag;
        this.workSpecId = workSpecId;
    }

    public final String getTag() {
        return this.tag;
    }

    public final String getWorkSpecId() {
        return this.workSpecId;
    }
}

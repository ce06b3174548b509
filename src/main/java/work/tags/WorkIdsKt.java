/*
 * Extension-style helper that turns a WorkSpecInfo into a WorkIdPair of its id and revision; a
 * null argument throws.
 */
package work.tags;

import kotlin.jvm.internal.Intrinsics;

public abstract class WorkIdsKt {
    public static final WorkIdPair toIdPair(WorkSpecInfo workSpec) {
        Intrinsics.checkNotNullParameter(workSpec, "<this>");
        return new WorkIdPair(workSpec.id, workSpec.getRevision());
    }
}

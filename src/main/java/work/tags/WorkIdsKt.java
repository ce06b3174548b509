package work.tags;

import x5.l_2;

public abstract class WorkIdsKt {
    /**
     * Pairs the spec's id with its current revision, so each revision gives a distinct pair.
     */
    public static final WorkIdPair toIdPair(WorkSpecInfo workSpec) {
        l_2.e(workSpec, "<this>");
        return new WorkIdPair(workSpec.id, workSpec.getRevision());
    }
}

/*
 * Supplies the Random held in its own RandomStore; getRandom throws if the store returns null.
 */
package app.random;

import java.util.Random;

import kotlin.jvm.internal.Intrinsics;

public final class PerThreadRandom extends RandomProvider {
    private final RandomStore store = new RandomStore();

    @Override
    public Random getRandom() {
        Random random = (Random) store.get();
        Intrinsics.checkNotNullExpressionValue(random, "get(...)");
        return random;
    }
}

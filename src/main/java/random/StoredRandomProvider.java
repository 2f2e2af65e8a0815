package random;

import checks.NullChecks;

import java.util.Random;

public final class StoredRandomProvider extends RandomProvider {
    public final RandomStore randomStore = new RandomStore();

    /**
     * The cast assumes randomStore holds a Random; any other type throws ClassCastException.
     */
    @Override
    public final Random getRandom() {
        Object value = this.randomStore.get();
        NullChecks.checkExpressionValue("implStorage.get()", value);
        return (Random) value;
    }
}

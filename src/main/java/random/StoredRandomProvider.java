/*
 * Hands out the Random kept in its RandomStore field, passing the stored value through
 * NullChecks.checkExpressionValue before returning it.
 */
package random;

import checks.NullChecks;

import java.util.Random;

public final class StoredRandomProvider extends RandomProvider {
    public final RandomStore randomStore = new RandomStore();

    @Override
    public final Random getRandom() {
        Random value = this.randomStore.get();
        NullChecks.checkExpressionValue("implStorage.get()", value);
        return value;
    }
}

package random;

import java.util.Random;

/**
 * Each thread gets its own Random on its first get(), and the same one on every later call.
 */
public final class RandomStore extends ThreadLocal<Random> {
    @Override
    protected Random initialValue() {
        return new Random();
    }
}

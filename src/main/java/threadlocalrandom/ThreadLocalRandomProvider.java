/*
 * Returns the calling thread's ThreadLocalRandom as the Random, so each thread gets its own
 * generator with no sharing or locking between threads.
 */
package threadlocalrandom;

import checks.NullChecks;

import random.RandomProvider;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomProvider extends RandomProvider {
    @Override
    public final Random getRandom() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        NullChecks.checkExpressionValue("current()", current);
        return current;
    }
}

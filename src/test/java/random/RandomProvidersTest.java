/*
 * Checks that StoredRandomProvider keeps one Random per thread, and that ThreadLocalRandomProvider
 * hands out the calling thread's ThreadLocalRandom.
 */
package random;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import threadlocalrandom.ThreadLocalRandomProvider;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public class RandomProvidersTest {
    @Test
    public void storedProviderGivesEachThreadItsOwnGenerator() throws Exception {
        StoredRandomProvider provider = new StoredRandomProvider();
        Random here = provider.getRandom();
        // Repeated calls on one thread return the same generator.
        assertSame(here, provider.getRandom());
        Random[] there = new Random[2];
        // The other thread's two results go into an array that is read after join, which makes
        // them visible here.
        Thread other = new Thread(() -> {
            there[0] = provider.getRandom();
            there[1] = provider.getRandom();
        });
        other.start();
        other.join();
        assertSame(there[0], there[1]);
        // The other thread's generator must differ from this thread's.
        assertNotSame(here, there[0]);
    }

    @Test
    public void threadLocalProviderGivesTheCallingThreadsGenerator() {
        assertSame(ThreadLocalRandom.current(), new ThreadLocalRandomProvider().getRandom());
    }
}

/*
 * Abstract source of a Random; subclasses decide which instance getRandom returns.
 */
package random;

import java.util.Random;

public abstract class RandomProvider {
    public abstract Random getRandom();
}

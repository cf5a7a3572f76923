// Stands in for the valvadex agent, which supplies this class at run time.
package valvadex.util;

import java.util.concurrent.ThreadLocalRandom;

public class KeyGen {
    /** A random non-zero long. */
    public static long next() {
        long k;
        do {
            k = ThreadLocalRandom.current().nextLong();
        } while (k == 0);
        return k;
    }
}

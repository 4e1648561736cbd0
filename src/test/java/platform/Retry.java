package platform;

import java.io.IOException;
import java.util.concurrent.Callable;

/** A server on the platform listens from its first accept on: clients retry until it does. */
class Retry {

    /**
     * Up to 101 calls, 20 ms apart, about 2 s in all. The last IOException is rethrown, and other
     * exceptions pass through at once.
     */
    static <T> T connect(Callable<T> connect) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return connect.call();
            } catch (IOException e) {
                if (i == 100)
                    throw e;
                Thread.sleep(20);
            }
        }
    }
}

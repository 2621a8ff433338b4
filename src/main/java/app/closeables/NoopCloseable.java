/*
 * Closeable whose close does nothing; get ignores both arguments and returns one shared static
 * instance, built by a constructor that also ignores its arguments.
 */
package app.closeables;

import java.io.Closeable;

public final class NoopCloseable implements Closeable {
    private static final NoopCloseable NOOP = new NoopCloseable(false, null);
    
    public static NoopCloseable get(boolean enabled, CloseableConfig config) {
        return NoopCloseable.NOOP;
    }
    
    @Override
    public final void close() {
    }
    
    private NoopCloseable(final boolean enabled, final CloseableSource source) {
    }
}

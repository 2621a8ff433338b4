package app.closeables;

public final class CloseableConfig {
}

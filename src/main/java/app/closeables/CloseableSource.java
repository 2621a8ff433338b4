package app.closeables;

public final class CloseableSource {
}

package app.carousel;

public enum IndicatorAnimation {
    THIN_WORM
}

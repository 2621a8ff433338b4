package app.carousel;

public enum CarouselOffset {
    CENTER,
    START
}

/*
 * Integer resource identifiers that ViewUtils reads as animation durations in milliseconds.
 */
package app.res;

public abstract class DurationRes {

    public static final int longDuration = 2131361862;

    public static final int shortDuration = 2131361860;
}

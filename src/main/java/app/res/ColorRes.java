/*
 * Holds two color resource identifiers as compile-time integer constants.
 */
package app.res;

public abstract class ColorRes {
    public static final int accentColor = 2131100424;
    public static final int primaryColor = 2131100423;
}

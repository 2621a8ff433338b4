/*
 * Holds two layout resource identifiers as compile-time integer constants.
 */
package app.res;

public abstract class LayoutRes {
    public static final int layoutOne = 2131493157;
    public static final int layoutTwo = 2131493158;
}

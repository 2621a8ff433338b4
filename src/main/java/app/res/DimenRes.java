/*
 * Groups four dimension resource identifiers as compile-time integer constants.
 */
package app.res;

public abstract class DimenRes {
    public static final int dimenFour = 2131165996;
    public static final int dimenOne = 2131165993;
    public static final int dimenThree = 2131165995;
    public static final int dimenTwo = 2131165994;
}

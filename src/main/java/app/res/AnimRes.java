/*
 * Holds animation resource identifiers; ViewUtils loads fadeIn and fadeOut through AnimationUtils.
 */
package app.res;

public abstract class AnimRes {

    public static final int fadeIn = 2130772012;
    public static final int fadeOut = 2130772013;
    public static final int slideIn = 2130772010;
    public static final int slideOut = 2130772011;
}
